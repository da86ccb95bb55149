package com.ibm.jsse2;

import com.ibm.crypto.pkcs11impl.provider.PKCS11DSAPrivateKey;
import com.ibm.crypto.pkcs11impl.provider.PKCS11RSAPrivateKey;

import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Factory for creating the JCE engine, secure random, and
 * message digest classes.
 */
final class CryptoProviderFactory {
    private static final Debug traceSettings = Debug.getInstance(decodeString(""));
    private static java.security.SecureRandom cachedRandom = null;
    private static java.util.Map cipherProviderCache= java.util.Collections.synchronizedMap(new java.util.HashMap());
    private static java.util.Map generatorCache= java.util.Collections.synchronizedMap(new java.util.HashMap());
    
    final static String primaryProperty = System.getProperty(decodeString("\u0038\u0075\u0003\u0066\u0041\u003a\u0063"));
    final static String secondaryProperty = System.getProperty(decodeString("\u0038\u0075\u0003\u0069\u0052\u0034\u006e"));
    
    //True when both system properties match one of the expected values
    final static boolean propertiesMatch = 
         ( (secondaryProperty.equals(decodeString("")) ||
            secondaryProperty.equals(decodeString("")) ||
            secondaryProperty.equals(decodeString("")))
            &&
          (primaryProperty.equals(decodeString("")) ||
           primaryProperty.equals(decodeString(""))));
    
    static final String emptyText1 = "";
    static final String emptyText2 = "";
    static final String emptyText3 = "";
    static final String emptyText4 = "";
    static final String emptyText5 = "";
    static final String emptyText6 = "";
    static final String emptyText7 = "";
    static final String emptyText8 = "";
    static final String emptyText9 = "";
    static final String emptyText10 = "";
    static final String emptyText11 = "";
    static final String emptyText12 = "";
    
    private CryptoProviderFactory() {
    }
    
    /**
     * Create a JCE Cipher with the specified transformation.  This method
     * obtains a <code>Cipher</code> instance using a preferred JCE provider, or
     * the platform JCE provider on error.
     * @param transformation a standard JCE transformation
     * @return a JCE Cipher
     * @exception NoSuchAlgorithmException if a JCE Cipher could not be created for
     * the transformation
     */
    static Cipher createCipher(String transformation) throws NoSuchAlgorithmException {
        Cipher c = null;        
        
        /* Check to see if we can retrieve the cipher from the cache */
        if (cipherProviderCache.containsKey(transformation)) {
            try {
                String providerName = (String)cipherProviderCache.get(transformation);                
                c = Cipher.getInstance(transformation, providerName);
                    
                //Debugging
                if (traceSettings != null && Debug.isOn(decodeString(""))) {
                    System.out.println(decodeString("") + transformation + decodeString("") + c.getProvider().getName());
                }
                return c;
            } catch (Exception e) {
                String errorMessage = decodeString("") + transformation + decodeString("");
                System.out.println(errorMessage);
                throw new NoSuchAlgorithmException(errorMessage);
            }
        } else {
            /* There is no Cipher in the hashtable so we will have to do a lookup */          
            if (Platform.isDefaultProviderOnly()) {
                return createCipherFallback(transformation);          
            } else if (propertiesMatch) {
                if (Security.getProvider(decodeString("")) == null) {
                    //Fallback to default provider
                    return createCipherFallback(transformation);
                } else {
                    return createCipherWithProvider(transformation, decodeString(""));  
                }
            } else {
                if (Security.getProvider(decodeString("")) == null ) {
                    //Fallback to default provider
                    return createCipherFallback(transformation);
                } else {
                    return createCipherWithProvider(transformation, decodeString(""));                    
                }
            }
        }      
    }
    
    /**
     * Create a JCE Cipher with the specified transformation from the default
     * JCE provider.
     * @param transformation a standard JCE cipher transformation
     * @return a JCE Cipher from the default JCE provider for the platform
     * @exception NoSuchAlgorithmException if the default JCE provider cannot
     * create the Cipher
     */
    private static Cipher createCipherFallback(String transformation)
        throws NoSuchAlgorithmException {
        try {
            Cipher fcs = Cipher.getInstance(transformation, Platform.getDefaultProviderName());
            if (traceSettings != null && Debug.isOn(decodeString(""))) {
                System.out.println(decodeString("") + transformation + decodeString("") + Platform.getDefaultProviderName());
            }
            cipherProviderCache.put(transformation, Platform.getDefaultProviderName());
            return fcs;
        } catch (Exception e) {
            //Could not find Cipher with the Fallback provider
            String errorMessage = decodeString("") + transformation + decodeString("");
            throw new NoSuchAlgorithmException(errorMessage);
        }
    }
    
    /**
     * Create a JCE Cipher with the specified transformation and the provided
     * JCE provider.
     * @param transformation a standard JCE cipher transformation
     * @param cryptoProviderName the name of the crypto provider installed in
     * the environment
     * @return a JCE Cipher from the provided JCE provider, or the default on
     * error
     * @exception NoSuchAlgorithmException if the provided JCE provider cannot
     * be found.  There is an attempt to obtain the default provider, and on
     * error an exception is thrown.
     */
    private static Cipher createCipherWithProvider(String transformation, String cryptoProviderName)
        throws NoSuchAlgorithmException {
        try {
            Cipher cs = Cipher.getInstance(transformation, cryptoProviderName);
            
            //Debugging
            if (traceSettings != null && Debug.isOn(decodeString(""))) {
                System.out.println(decodeString("") + transformation + decodeString("") + cryptoProviderName);
            }
            
            /* For these transformations, try to encrypt some data and use
             * the default provider if that fails.
             */
            if (transformation.equals(decodeString("")) || transformation.equals(decodeString(""))) {
                try {
                    byte[] iv = { ((byte) 0x00), ((byte) 0x01), ((byte) 0x02), ((byte) 0x03),
                                  ((byte) 0x04), ((byte) 0x05), ((byte) 0x06), ((byte) 0x07) };
                    SecretKeySpec sks = null;
                    byte[] keydata;
                    AlgorithmParameterSpec params = null;
                    SecureRandom rand = createSecureRandom(decodeString(""));
                    
                    //Need to use the correct key length depending on the transformation
                    if (transformation.equals(decodeString(""))) {
                        keydata = new byte[]{ ((byte) 0x00), ((byte) 0x01), ((byte) 0x02), ((byte) 0x03),
                                              ((byte) 0x04), ((byte) 0x05), ((byte) 0x06), ((byte) 0x07) };  
                        sks = new SecretKeySpec(keydata, decodeString(""));
                    } else {
                        keydata = new byte[]{ ((byte) 0x00), ((byte) 0x01), ((byte) 0x02), ((byte) 0x03),
                                              ((byte) 0x04), ((byte) 0x05), ((byte) 0x06), ((byte) 0x07),
                                              ((byte) 0x00), ((byte) 0x01), ((byte) 0x02), ((byte) 0x03), ((byte) 0x04), ((byte) 0x05),
                                              ((byte) 0x06), ((byte) 0x07), ((byte) 0x00), ((byte) 0x01), ((byte) 0x02), ((byte) 0x03), ((byte) 0x04), ((byte) 0x05),
                                              ((byte) 0x06), ((byte) 0x07) };
                        sks = new SecretKeySpec(keydata, decodeString(""));
                    }
                      
                    params = new IvParameterSpec(iv);
                     
                    cs.init(Cipher.ENCRYPT_MODE, sks, params, rand);
                    cs.doFinal();
                } catch (Exception e) {
                    //Could not properly encrypt the data with the JCE provider.  Use fallback
                    if (traceSettings != null && Debug.isOn(decodeString(""))) {
                        System.out.println(decodeString("") + transformation + decodeString("") + cryptoProviderName);
                    }
                    return createCipherFallback(transformation);
                }
            }
            cipherProviderCache.put(transformation, cryptoProviderName);
            return cs;
        } catch (Exception e) {
            //Cipher not available with cryptoProviderName
            return createCipherFallback(transformation);
        }
    }
    
    /**
     * Create a JCE Cipher.  The <code>PrivateKey</code> is checked to make
     * sure the private key can be used with the cryptographic transformation.
     * If the private key can be used, a <code>Cipher</code> is constructed
     * based on the <code>PrivateKey</code> implementation.
     * @param transformation a standard JCE transformation
     * @param privateKey a <code>PrivateKey</code>
     * @return a JCE Cipher
     * @exception NoSuchAlgorithmException if a JCE Cipher could not be created for
     * the transformation and private key
     */
    static Cipher getCipher(String transformation, PrivateKey privateKey)
        throws NoSuchAlgorithmException {
        String algorithm = null;
        String cryptoProviderName = null;
      
        algorithm = privateKey.getAlgorithm();
       
        try {
            if (algorithm.equalsIgnoreCase(decodeString("\u0005\u0055\u006c"))) { 
                if (privateKey instanceof PKCS11RSAPrivateKey) {
                    cryptoProviderName = decodeString("");
                    if (Platform.isDefaultProviderOnly()) {
                        String errorMessage = decodeString("");
                        throw new NoSuchAlgorithmException(errorMessage);
                    }
                } else if (privateKey instanceof RSAPrivateKey) {
                    if (propertiesMatch) {
                        if (privateKey.getClass().getName().equals(decodeString(""))) {
                            cryptoProviderName = decodeString("");
                            if (Platform.isDefaultProviderOnly()) {
                                String errorMessage = decodeString("");
                                throw new NoSuchAlgorithmException(errorMessage);    
                            }                  
                        } else {
                            cryptoProviderName = Platform.getDefaultProviderName();
                        }
                    } else {
                        cryptoProviderName = Platform.getDefaultProviderName();
                    }                    
                } else {
                    String errorMessage = decodeString("") + (Object) privateKey;
                    throw new NoSuchAlgorithmException(errorMessage);
                }
                Cipher cs = Cipher.getInstance(transformation, cryptoProviderName);
                //Debugging
                if (traceSettings != null && Debug.isOn(decodeString(""))) {
                    System.out.println(decodeString("") + algorithm + decodeString("") + cryptoProviderName); 
                }
                return cs;
            } else {
                //Check for DSA private keys
                if (privateKey instanceof PKCS11DSAPrivateKey) {
                    cryptoProviderName = decodeString("");	
                    if (Platform.isDefaultProviderOnly()) {
                        String errorMessage = decodeString("");
                        throw new NoSuchAlgorithmException(errorMessage);
                    }	
                } else if (privateKey instanceof DSAPrivateKey) {
                    cryptoProviderName = Platform.getDefaultProviderName();
                } else if (privateKey.getClass().getName().equals(decodeString("")) == true) {
                    cryptoProviderName = decodeString("");
                    if (Platform.isDefaultProviderOnly()) {
                        String errorMessage = decodeString("");
                        throw new NoSuchAlgorithmException(errorMessage);
                    }
                } else {
                    String errorMessage = decodeString("") + (Object) privateKey;
                    throw new NoSuchAlgorithmException(errorMessage);
                }
                Cipher cs = Cipher.getInstance(transformation, cryptoProviderName);
                //Debugging
                if (traceSettings != null && Debug.isOn(decodeString(""))) {
                    System.out.println(decodeString("") + algorithm + decodeString("") + cryptoProviderName); 
                }
                
                return cs;  
            }   
        } catch (Exception e) {
            if (traceSettings != null && Debug.isOn(decodeString("")) == true) {
                String errorMessage = e.getMessage();
                if (errorMessage != null)
                    System.out.println(errorMessage);
                System.out.println(decodeString("") + transformation + decodeString(""));
            }
            throw new NoSuchAlgorithmException(decodeString("") + transformation + decodeString(""));
        }
    }
    
    /**
     * Create a JCE <code>Signature</code>.
     * This method obtains a <code>Signature</code> instance using the
     * platform JCE provider.
     * @param algorithm a JCE signature algorithm
     * @return a JCE Signature
     * @exception NoSuchAlgorithmException if a JCE Signature could not be created for
     * the algorithm
     */
    static Signature createSignature(String algorithm) throws NoSuchAlgorithmException {
        try {
            Signature s = Signature.getInstance(algorithm, Platform.getDefaultProviderName());
            if (traceSettings != null && Debug.isOn(decodeString("")) == true) {
                System.out.println(decodeString("") + algorithm + decodeString("") + Platform.getDefaultProviderName()); 
            }
            return s;
        } catch (Exception e) {
            throw new NoSuchAlgorithmException(decodeString("") + 
                                               algorithm + decodeString("") + Platform.getDefaultProviderName());
        }
    }
    
    /**
     * Use the crypto provider that fits the <code>PrivateKey</code>
     * implementation to create a <code>Signature</code>.
     * @param privateKey a <code>PrivateKey</code>
     * @param algorithm a JCE signature algorithm
     * @return a Signature
     * @exception NoSuchAlgorithmException if a Signature could not be created for
     * the algorithm
     */
    static Signature getSignature(PrivateKey privateKey, String algorithm)
        throws NoSuchAlgorithmException {
        String cryptoProviderName = null;
        String keyType = null;
        keyType = privateKey.getAlgorithm();
        
        try {
            if (keyType.equalsIgnoreCase(decodeString("\u0005\u0055\u006c"))) {
                if (privateKey instanceof PKCS11RSAPrivateKey) {
                    cryptoProviderName = decodeString("");
                    if (Platform.isDefaultProviderOnly()) {
                        String errorMessage = decodeString("");
                        throw new NoSuchAlgorithmException(errorMessage);
                    }
                } else if (privateKey instanceof RSAPrivateKey) {
                    if (propertiesMatch) {
                        if (privateKey.getClass().getName().equals(decodeString("")) == true) {
                            cryptoProviderName = decodeString("");
                            if (Platform.isDefaultProviderOnly()) {
                                String errorMessage = decodeString("");
                                throw new NoSuchAlgorithmException(errorMessage);    
                            }
                        } else {
                            cryptoProviderName = Platform.getDefaultProviderName();
                        }
                    } else {
                        cryptoProviderName = Platform.getDefaultProviderName();
                    }
                } else {
                    //Invalid key / provider combination
                    String errorMessage = decodeString("") + (Object) privateKey;
                    throw new NoSuchAlgorithmException(errorMessage);
                }
            } else {
                if (privateKey instanceof PKCS11DSAPrivateKey) {
                    cryptoProviderName = decodeString("");
                    if (Platform.isDefaultProviderOnly()) {
                        String errorMessage = decodeString("");
                        throw new NoSuchAlgorithmException(errorMessage);
                    }
                } else if (privateKey instanceof DSAPrivateKey) {
                    cryptoProviderName = Platform.getDefaultProviderName();
                } else if (privateKey.getClass().getName().equals(decodeString("")) == true) {
                    cryptoProviderName = decodeString("");
                    if (Platform.isDefaultProviderOnly()) {
                        String errorMessage = decodeString("");
                        throw new NoSuchAlgorithmException(errorMessage);
                    }
                } else {
                    //Invalid key / provider combination
                    String errorMesage = decodeString("") + (Object) privateKey;
                    throw new NoSuchAlgorithmException(errorMesage);
                }
            }
            Signature s = Signature.getInstance(algorithm, cryptoProviderName);
            //Debug message
            if (traceSettings != null && Debug.isOn(decodeString("")) == true) {
                System.out.println(decodeString("") + algorithm + decodeString("") + cryptoProviderName);
            }
            return s;
        } catch (Exception e) {
            String errorMessage = decodeString("") + algorithm + decodeString("") + Platform.getDefaultProviderName();
            if (traceSettings != null && Debug.isOn(decodeString("")) == true) {
                String exception = e.getMessage();
                if (exception != null) {
                    System.out.println(e.getMessage());
                }
                System.out.println(errorMessage);
            }
            throw new NoSuchAlgorithmException(errorMessage);
        }
    }
    
    /**
     * Create a <code>MessageDigest</code> using the default crypto provider.
     * @return a MessageDigest
     * @throws RuntimeException if there is a problem with the default crypto
     * provider being improperly configured
     */
    static MessageDigest createMd5Digest() {
        return newMessageDigest(decodeString("\u001a\u0042\u0018"), Platform.getDefaultProviderName());
    }
    
    /**
     * Create a <code>MessageDigest</code>, using a preferred provider when it
     * is installed and the default crypto provider otherwise.
     * @return a MessageDigest
     * @throws RuntimeException if there is a problem with the security
     * providers being used
     */
    static MessageDigest createShaDigest() {
        if (propertiesMatch) {
            if (Security.getProvider(decodeString("")) == null) {
                /* The preferred provider is unavailable and we will
                 * use the default crypto provider.
                 */
                return newMessageDigest(decodeString("\u0004\u004e\u006c"), Platform.getDefaultProviderName());
            } else {
                if (Platform.isDefaultProviderOnly()) {
                    String name = decodeString("");
                    throw new RuntimeException(name);
                }
                return newMessageDigest(decodeString("\u0004\u004e\u006c"), decodeString(""));
            }
        } else {
            return newMessageDigest(decodeString("\u0004\u004e\u006c"), Platform.getDefaultProviderName());            
        }
    }
    
    /**
     * Use to construct a <code>MessageDigest</code>.
     * @param name a <code>MessageDigest</code> algorithm
	 * @param providerName a crypto provider
     * @return a MessageDigest
     * @throws RuntimeException if the provider could not be found or if there
     * was a problem with the algorithm
     */
    private static MessageDigest newMessageDigest(String name, String providerName) {
        String errorMessage;
        
        try {
            MessageDigest md = MessageDigest.getInstance(name, providerName);
            
            //Debugging
            if (traceSettings != null && Debug.isOn(decodeString(""))) {
                System.out.println(decodeString("") + name + decodeString("") + providerName);
            }
            return md;
        } catch (NoSuchAlgorithmException nsae) {
            errorMessage = decodeString("") + name + decodeString("") + providerName;
            if (traceSettings != null && Debug.isOn(decodeString(""))) {
                System.out.println(errorMessage);
            }
            throw new RuntimeException(decodeString("") + name + decodeString(""), nsae);
        } catch (NoSuchProviderException nspe) {
            errorMessage = decodeString("") + providerName;
            if (traceSettings != null && Debug.isOn(decodeString(""))) {
                System.out.println(errorMessage);
            }
            throw new RuntimeException(decodeString("") + providerName, nspe);
        }
    }
    
    /**
     * Create a <code>KeyPairGenerator</code> with the specified algorithm.  A
     * preferred crypto provider is used when it is installed, and if this fails
     * then an attempt is made to return a <code>KeyPairGenerator</code> from the
     * default crypto provider.
     * @param algorithm a standard JCE algorithm for generating keys
     * @return a KeyPairGenerator for generating keys.
     * @exception NoSuchAlgorithmException if the algorithm for generating keys
     * is not supported by the underlying providers
     */
    static KeyPairGenerator createKeyPairGenerator(String algorithm) throws NoSuchAlgorithmException {
        /* Check to see if we can retrieve the KeyPairGenerator from the cache */
        if (generatorCache.containsKey(algorithm)) {
            KeyPairGenerator generator = (KeyPairGenerator)generatorCache.get(algorithm);
                        
            //Debugging
            if (traceSettings != null && Debug.isOn(decodeString(""))) {
                System.out.println(decodeString("") + algorithm + decodeString("") + generator.getProvider().getName());
            }
            return generator;
        }
          
        /* There is no KeyPairGenerator in the hashtable so we will have to do a lookup */          
        if (Platform.isDefaultProviderOnly()) {
            //Use the default provider only
            return createDefaultKeyPairGenerator(algorithm);
        } else if (propertiesMatch) {
            if (Security.getProvider(decodeString("")) == null) {
                //Fallback to default provider
                return createDefaultKeyPairGenerator(algorithm);
            } else {
                return createKeyPairGeneratorWithProvider(algorithm, decodeString(""));  
            }
        } else {
            if (Security.getProvider(decodeString("")) == null) {
                //Fallback to default provider
                return createDefaultKeyPairGenerator(algorithm);
            } else {
                return createKeyPairGeneratorWithProvider(algorithm, decodeString(""));                    
            }
        }      
        
    }
    
    /**
     * Create a <code>KeyPairGenerator</code> using the specified algorithm which
     * will be obtained from the default Java crypto provider.
     * @param algorithm a standard JCE algorithm for generating keys
     * @return a KeyPairGenerator for generating keys.
     * @exception NoSuchAlgorithmException if the algorithm for generating keys
     * is not supported by the underlying providers
     */
    private static KeyPairGenerator createDefaultKeyPairGenerator(String algorithm) throws NoSuchAlgorithmException {
        try {
            KeyPairGenerator fkpg = KeyPairGenerator.getInstance(algorithm, Platform.getDefaultProviderName());
            
            //Debugging
            if (traceSettings != null && Debug.isOn(decodeString(""))) {
                System.out.println(decodeString("") + algorithm + decodeString("") + Platform.getDefaultProviderName());
            }
            generatorCache.put(algorithm, fkpg);
            return fkpg;
        } catch (Exception e) {
           //Could not find KeyPairGenerator with the Fallback provider
           String errorMessage = decodeString("") + algorithm + decodeString("") + Platform.getDefaultProviderName();
           throw new NoSuchAlgorithmException(errorMessage);
       }
    }
    
    /**
     * Create a <code>KeyPairGenerator</code> using the specified algorithm which
     * will be obtained from a specified Java crypto provider.
     * @param algorithm a standard JCE algorithm for generating keys
     * @param cryptoProviderName the name of the crypto provider that is installed in the environment
     * @return a KeyPairGenerator for generating keys.
     * @exception NoSuchAlgorithmException if the algorithm for generating keys
     * is not supported by the underlying providers
     */    
    private static KeyPairGenerator createKeyPairGeneratorWithProvider(String algorithm, String cryptoProviderName) throws NoSuchAlgorithmException {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm, cryptoProviderName);
            
            //Debugging
            if (traceSettings != null && Debug.isOn(decodeString(""))) {
                System.out.println(decodeString("") + algorithm + decodeString("") + cryptoProviderName);
            }
            generatorCache.put(algorithm, kpg);
            return kpg;
        } catch (Exception e) {
            //Fall back to the default crypto provider and attempt to create the KeyPairGenerator
            return createDefaultKeyPairGenerator(algorithm);
        }
    }    
    
    /**
     * Create a <code>SecureRandom</code> using the specified algorithm.
     * @param algorithm a SecureRandom algorithm from the default security
     * provider
     * @return a SecureRandom
     * @exception NoSuchAlgorithmException if the algorithm or provider for
     * creating a SecureRandom is not found
     */
    static SecureRandom createSecureRandom(String algorithm) throws NoSuchAlgorithmException {
               
        if (cachedRandom != null) {
            
            //Debugging
            if (traceSettings != null && Debug.isOn(decodeString(""))) {
                System.out.println(decodeString("") + algorithm + decodeString("") + cachedRandom.getProvider().getName());
            }
            return cachedRandom; 
        }
        
        if (Platform.isDefaultProviderOnly()) {
        //Use the default provider only
            return createDefaultSecureRandom(algorithm);
        } else if (propertiesMatch) {
            if (Security.getProvider(decodeString("")) == null ) {
            //Fallback to default provider
                return createDefaultSecureRandom(algorithm);
            } else {
                return createSecureRandomWithProvider(algorithm, decodeString("")); 
            }
        } else {
            if (Security.getProvider(decodeString("")) == null ) {
        //Fallback to default provider
                return createDefaultSecureRandom(algorithm);
            } else {
                return createSecureRandomWithProvider(algorithm, decodeString(""));
            }
        }
    }
    
    /**
     * Create a <code>SecureRandom</code> using the specified algorithm and crypto provider.
     * @param algorithm a SecureRandom algorithm from the default security
     * provider
     * @return a SecureRandom
     * @exception NoSuchAlgorithmException if the algorithm or provider for
     * creating a SecureRandom is not found
     */
    private static SecureRandom createSecureRandomWithProvider(String algorithm, String cryptoProviderName)
        throws NoSuchAlgorithmException {
        try {                          
            cachedRandom = SecureRandom.getInstance(algorithm, cryptoProviderName);
            
            //Debugging
            if (traceSettings != null && Debug.isOn(decodeString(""))) {
                System.out.println(decodeString("") + algorithm + decodeString("") + cryptoProviderName);
            }
            return cachedRandom; 
        } catch (Exception e) {
            //Fall back to the default SecureRandom
            return createDefaultSecureRandom(algorithm);
        }
    }
    
    /**
     * Create a <code>SecureRandom</code> using the specified algorithm and the default crypto provider.
     * @param algorithm a SecureRandom algorithm from the default security
     * provider
     * @return a SecureRandom
     * @exception NoSuchAlgorithmException if the algorithm or provider for
     * creating a SecureRandom is not found
     */    
    private static SecureRandom createDefaultSecureRandom(String algorithm) throws NoSuchAlgorithmException {
        try {                          
            cachedRandom = SecureRandom.getInstance(algorithm, Platform.getDefaultProviderName());
            
            //Debugging
            if (traceSettings != null && Debug.isOn(decodeString(""))) {
                System.out.println(decodeString("") + algorithm + decodeString("") + Platform.getDefaultProviderName());
            }
            return cachedRandom; 
        } catch (Exception e) {
            //Fall back failed
            String errorMessage = decodeString("") + algorithm + decodeString("") + Platform.getDefaultProviderName();
            if (traceSettings != null && Debug.isOn(decodeString(""))) {
                System.out.println(errorMessage);
            }
            throw new NoSuchAlgorithmException(errorMessage);
        }
    }
    
    /**
     * Decodes a string hidden within this file by XOR with a repeating key.
     */
     
    private static String decodeString (String target) {
        
        char[] targetChars = target.toCharArray();
        char[] key = new char[] {0x57, 0x06, 0x2D, 0x08, 0x20};
          
        int targetSize = targetChars.length;
        
        int i = 0;
        while (i < targetSize) {
            targetChars[i] = ((char) (targetChars[i] ^ key[i % key.length]));
            i++;
        }
       
        return new String(targetChars);
    } 
}
