package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class is a wrapper around javax.crypto to make it a little simpler to use.
 */
abstract class CipherEngine implements CipherSuiteConstants {
    final static CipherEngine NULL_CIPHER_ENGINE = PassThroughCipher.getInstance();
    
    abstract int outputSize (int inSize);
    abstract int doFinal (byte[] buf, int offset, int count, int extra) throws BadPaddingException;
    abstract int update (byte[] buf, int offset, int count);
    abstract boolean hasPadding();
    static final Debug debug = Debug.getInstance (decodeString (""));
    
    final ProtocolVersion protocolVersion;
    CipherEngine (ProtocolVersion protocolVersion) { this.protocolVersion = protocolVersion; }
    
    static CipherEngine create (ProtocolVersion protocolVersion, CipherSuite.BulkCipher bulkCipher, byte[] key, byte[] iv, boolean isEncrypting)
            throws NoSuchAlgorithmException {
        
        if (!bulkCipher.supportedByProvider) throw new NoSuchAlgorithmException (decodeString ("") + bulkCipher);
        
        if (bulkCipher == NULL_CIPHER) return PassThroughCipher.getInstance();
        
        if (bulkCipher == RC4_40_CIPHER)
            return PaddedCipher.create (protocolVersion, bulkCipher.name, decodeString ("\u0055\u0037\u0029"),
                    key, iv, isEncrypting);
        
        if (bulkCipher == RC2_40_CIPHER)
            return PaddedCipher.create (protocolVersion, bulkCipher.name, decodeString ("\u0055\u0037\u002f\u004f\u0076\u0045\u0037\u0032\u002e\u005a\u0057\u0015\u0079\u0004\\\u0069\u0013"), 
                    key, iv, isEncrypting);
        
        if (bulkCipher == DES40_CIPHER)
            return PaddedCipher.create (protocolVersion, bulkCipher.name, decodeString ("\u0043\u0031\u004e\u004f\u0076\u0045\u0037\u0032\u002e\u005a\u0057\u0015\u0079\u0004\\\u0069\u0013"),
                    key, iv, isEncrypting);
        
        if (bulkCipher == DES_CIPHER)
            return PaddedCipher.create (protocolVersion, bulkCipher.name, decodeString ("\u0043\u0031\u004e\u004f\u0076\u0045\u0037\u0032\u002e\u005a\u0057\u0015\u0079\u0004\\\u0069\u0013"),
                    key, iv, isEncrypting);
        
        if (bulkCipher == TRIPLE_DES_CIPHER)
            return PaddedCipher.create (protocolVersion, bulkCipher.name, decodeString ("\u0043\u0031\u004e\u0005\u0051\u0062\u005b\u005e\"\u0076\u0028\u003a\u0072\u0030\u0054\u0063\u0010\u0074\u000e\u0052"),
                    key, iv, isEncrypting);
        
        if (bulkCipher == RC4_CIPHER)
            return PaddedCipher.create (protocolVersion, bulkCipher.name, decodeString ("\u0055\u0037\u0029"),
                    key, iv, isEncrypting);
        
        if (bulkCipher == AES128_CIPHER || bulkCipher == AES256_CIPHER)
            return PaddedCipher.create (protocolVersion, bulkCipher.name, decodeString ("\u0046\u0031\u004e\u004f\u0076\u0045\u0037\u0032\u002e\u005a\u0057\u0015\u0079\u0004\\\u0069\u0013"),
                    key, iv, isEncrypting);
        
        throw new NoSuchAlgorithmException (decodeString ("") + bulkCipher); }
    
    boolean checkLength (int length, int dstOff) { return true; }
    
    // XOR each character with a five-value rolling key
    private static String decodeString (String s) {
        char[] c = s.toCharArray();
        int i = 0;
        while (i < c.length) {
            switch (i % 5) {
            case 0: c[i] ^= 0x07; break;
            case 1: c[i] ^= 0x74; break;
            case 2: c[i] ^= 0x1D; break;
            case 3: c[i] ^= 0x60; break;
            default: c[i] ^= 0x35; break; }
            i++; }
        return new String (c); }
    
    final static class PassThroughCipher extends CipherEngine {
        private PassThroughCipher() { super (ProtocolVersion.defaultVersion); }
        public String toString() { return decodeString (""); }
        int update (byte[] buf, int offset, int count) { return count; }
        int doFinal (byte[] buf, int offset, int count, int extra) { return count; }
        int outputSize (int outputSize) { return outputSize; }
        private static PassThroughCipher INSTANCE = new PassThroughCipher();
        static CipherEngine getInstance() { return INSTANCE; }
        boolean hasPadding() { return false; }
        // XOR each character with a five-value rolling key
        private static String decodeString (String s) {
            char[] c = s.toCharArray();
            int i = 0;
            while (i < c.length) {
                switch (i % 5) {
                case 0: c[i] ^= 0x3C; break;
                case 1: c[i] ^= 0x44; break;
                case 2: c[i] ^= 0x27; break;
                case 3: c[i] ^= 0x66; break;
                default: c[i] ^= 0x78; break; }
                i++; }
            return new String (c); } }
    static class PaddedCipher extends CipherEngine {
        
        private String transformation;
        private String algorithm;
        private Cipher cipher;
        private int blockSize;
        private boolean isPadded;
        
        PaddedCipher (ProtocolVersion protocolVersion, String bulkCipherName, String transformation)
                throws NoSuchAlgorithmException {
            super (protocolVersion);
            cipher = CryptoProviderFactory.createCipher (transformation);
            blockSize = cipher.getBlockSize();
            if (blockSize == 1) blockSize = 0;
            this.transformation = transformation;
            String[] tokens = transformation.split ("/");
            isPadded = tokens.length <= 1 ? false : decodeString ("\u005d\u0060\u001f").equalsIgnoreCase (tokens[1]);
            this.algorithm = bulkCipherName; }
        
        static CipherEngine create (ProtocolVersion pv, String bulkCipherName, String transformation, 
                byte[] key, byte[] iv, boolean isEncrypting)
                throws NoSuchAlgorithmException {
            
            try {
                PaddedCipher cipher = new PaddedCipher (pv, bulkCipherName, transformation);
                cipher.init (key, iv, isEncrypting);
                return cipher; }
            catch (Exception e) {
                throw (NoSuchAlgorithmException) new NoSuchAlgorithmException (
                        decodeString ("") + bulkCipherName).initCause (e); }
            catch (ExceptionInInitializerError e) {
                throw (NoSuchAlgorithmException) new NoSuchAlgorithmException
                        (decodeString ("") + bulkCipherName).initCause (e); } }
        
        public String toString() { return decodeString ("") + algorithm; }
        
        void init (byte[] key, byte[] iv, boolean isEncrypting) throws InvalidKeyException, InvalidAlgorithmParameterException {
            
            SecureRandom random = null;
            try { random = CryptoProviderFactory.createSecureRandom (decodeString ("\u005a\u0067\u001a\u001b\u0031\u0052\u0076")); }
            catch (Exception e) { throw new RuntimeException (decodeString ("") + e); }
            
            int slash = transformation.indexOf ('/');
            if (slash == -1) slash = transformation.length();
            String algorithmName = transformation.substring (0, slash);
            SecretKeySpec keyObj = new SecretKeySpec (key, algorithmName);
            
            AlgorithmParameterSpec algoSpec = null;
            if (iv != null) {
                if (algorithmName.equalsIgnoreCase (decodeString ("\u004c\u0061\u006e")))
                    algoSpec = new RC2ParameterSpec (key.length * 8, iv);
                else algoSpec = new IvParameterSpec (iv); }
            
            int mode = isEncrypting ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            cipher.init (mode, keyObj, algoSpec, random); }
        
        int update (byte[] buf, int offset, int count) {
            try {
                if (blockSize != 0) count = pad (buf, offset, count, blockSize);
                if (debug != null && Debug.isEnabled (decodeString ("")))
                    try {
                        HexDumpEncoder hd = new HexDumpEncoder();
                        System.out.println (decodeString ("") + count);
                        ByteArrayOutputStream sw = new ByteArrayOutputStream();
                        hd.encodeBuffer (new ByteArrayInputStream (buf, offset, count), sw);
                        System.out.println (sw.toString (decodeString (""))); }
                    catch (IOException e) {}
                
                int ctSizeUpdate = cipher.update (buf, offset, count, buf, offset);
                if (ctSizeUpdate != count) throw new RuntimeException (decodeString ("") + cipher.getProvider().getName());
                return ctSizeUpdate; }
            catch (ShortBufferException e) {
                throw new ArrayIndexOutOfBoundsException (e.toString()); } }
        
        int doFinal (byte[] buf, int offset, int count, int extra) throws BadPaddingException {
            try {
                int ctSizeUpdate = cipher.update (buf, offset, count, buf, offset);
                if (ctSizeUpdate != count) throw new RuntimeException (decodeString ("") + cipher.getProvider().getName());
                if (debug != null && Debug.isEnabled (decodeString ("")))
                    try {
                        HexDumpEncoder hd = new HexDumpEncoder();
                        System.out.println (decodeString ("") + ctSizeUpdate);
                        ByteArrayOutputStream sw = new ByteArrayOutputStream();
                        hd.encodeBuffer (new ByteArrayInputStream (buf, offset, ctSizeUpdate), sw);
                        System.out.println (sw.toString (decodeString (""))); }
                    catch (IOException e) {}
                int ptSize = blockSize != 0
                        ? unpad (buf, offset, ctSizeUpdate, extra, blockSize, protocolVersion) : ctSizeUpdate;
                return ptSize; }
            catch (ShortBufferException e) {
                throw new ArrayIndexOutOfBoundsException (e.toString()); } }
        
        boolean hasPadding() { return isPadded; }
        
        boolean checkLength (int ptSize, int ctSize) {
            
            if (!hasPadding()) return ctSize >= ptSize;
            return ctSize % blockSize == 0 ? ctSize >= Math.max (ptSize + 1, blockSize) : false; }
        
        static int pad (byte[] buf, int offset, int size, int blockSize) {
            
            int ptlmpad1 = size + 1;
            int ptsize = ptlmpad1 % blockSize != 0
                    ? ptlmpad1 + (blockSize - 1) - (ptlmpad1 + (blockSize - 1)) % blockSize 
                            : ptlmpad1;
            byte npad = (byte) (ptsize - size);
            if (buf.length < ptsize + offset) throw new IllegalArgumentException (decodeString (""));
            int idx = offset + size;
            for (int i = 0; i < npad; i++) buf[idx++] = (byte) (npad - 1);
            return ptsize; }

        private static int[] getZeroOneBytes (byte[] buf, int offset, int numPaddingBytes, byte correctPaddingByte) {
            if (numPaddingBytes <= 0) throw new RuntimeException (decodeString (""));
            int[] retval = new int[] {0,0};
            int i = 0;
            while (i <= 256) {
                int j = 0; while (j < numPaddingBytes) {
                    if (i > 256) break;
                    if (buf[offset + j] != correctPaddingByte) retval[0]++; else retval[1]++;
                    j++; i++; } }
            return retval; }
        
        int outputSize (int inputSize) {
            int nSize = blockSize != 0
                    ? (inputSize + 1) % blockSize != 0
                    ? (inputSize + 1) + (blockSize - 1) - ((inputSize + 1) + (blockSize - 1)) % blockSize
                            : inputSize + 1
                            : inputSize;
            return nSize; }
        static int unpad (byte[] buf, int offset, int count, int macSize, int blockSize, ProtocolVersion protocolVersion) throws BadPaddingException {
            
            int npad = 0xff & buf[offset + count - 1];
            int ptSizeMacPad1 = count - (npad + 1);
            if (ptSizeMacPad1 - macSize < 0) {
                getZeroOneBytes (buf, offset, count, (byte) (npad & 0xFF));
                throw new BadPaddingException (decodeString ("") + npad); }
            int[] zOneInts = getZeroOneBytes (
                    buf, offset + ptSizeMacPad1, // start of padding
                    npad + 1, // npad + the final byte specifying npad
                    (byte) (npad & 0xFF)); //correct padding byte value
                            if (protocolVersion.code >= ProtocolVersion.TLS_1_0.code) { // TLS 1.0
                                if (zOneInts[0] != 0)
                                    throw new BadPaddingException (decodeString (""));
                            } else if (npad > blockSize) throw new BadPaddingException (decodeString (""));
                            return ptSizeMacPad1; }
        // XOR each character with a five-value rolling key
        private static String decodeString (String s) {
            char[] c = s.toCharArray();
            int i = 0;
            while (i < c.length) {
                switch (i % 5) {
                case 0: c[i] ^= 0x1E; break;
                case 1: c[i] ^= 0x22; break;
                case 2: c[i] ^= 0x5C; break;
                case 3: c[i] ^= 0x5A; break;
                default: c[i] ^= 0x64; break; }
                i++; }
            return new String (c); } } }
