package com.ibm.jsse2.util;

import com.ibm.jsse2.Debug;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.NetscapeCertTypeExtension;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Certificate chain validator that checks chains against a collection of
 * trusted certificates.
 */
public final class ChainValidator extends CertificateValidator {

    static final String EXTENSION_OID_A;
    static {
    	EXTENSION_OID_A = "";
    }
        
    static final String EXTENSION_OID_B;
    static {
    	EXTENSION_OID_B = "";
    }

    static final String EXTENSION_OID_C;
    static {
    	EXTENSION_OID_C = "";
    }

    static final String EXTENSION_OID_D;
    static {
    	EXTENSION_OID_D = "";
    }

    static final String EXTENSION_OID_E;
    static {
    	EXTENSION_OID_E = "";
    }

    private static final String BLANK_TEXT = "";

    private static final String EMPTY_TEXT = "";
    
    /** Logger used by this class. */
    private final static Debug LOGGER;
    static {
        LOGGER = Debug.getInstance(decode(""));
    }

    /** A map used to search for trusted certificates by subject. */
    private Map subjectIndex;

    /** The collection of trusted certificates. */
    private Collection certificates;

    /** A well known OID for the special Netscape certificate type extension. */
    static final ObjectIdentifier NETSCAPE_CERT_TYPE_OID;
    static {
        NETSCAPE_CERT_TYPE_OID = NetscapeCertTypeExtension.NetscapeCertType_Id;
    }

    /**
     * Create an instance of a <tt>ChainValidator</t> using the specified
     * variant and trusted certificates.
     */
    ChainValidator(String variant, Collection trustedEntities) {
	super(decode("\u000c\u0003\u006f\u007b\u0011\u003a"), variant);
	this.certificates = trustedEntities;

	subjectIndex = new HashMap();

	// load up a subjectIndex used to search for certificates by subject
	for (Iterator iter = certificates.iterator(); iter.hasNext();) {

            // cast the entity to the appropriate X.509 object
            X509Certificate target = (X509Certificate) iter.next();

            X500Principal subject = target.getSubjectX500Principal();

	    List entities = (List) subjectIndex.get(subject);
	    if (entities == null) {
		entities = new ArrayList(2);
		subjectIndex.put(subject, entities);
	    }
	    entities.add(target);
	}
    }

    /**
     * @see CertificateValidator#getCertificates()
     */
    public Collection getCertificates() {
        return certificates;
    }

    /**
     * @see CertificateValidator#validateChain(X509Certificate[], Collection, Object)
     */
    X509Certificate[] validateChain(X509Certificate[] certs, Collection unknown, Object parameter) throws CertificateException {
        if (certs == null || certs.length == 0) {
            throw new CertificateException((decode("")));
        }

        // get the validation date (for expiration checks)
        Date validationDate = this.validationDate;
        if (validationDate == null) {
            validationDate = new Date();
        }

        // build the path from the trusted certificates
        X509Certificate[] path = buildFromStore(certs, validationDate);

        // check each certificate against its issuer
        for (int i = path.length - 2; i >= 0; i--) {
            X509Certificate issuer = path[i+1];
            X509Certificate entity = path[i];
    
            // verify the validity
            try {
                entity.checkValidity(validationDate);
            } catch (CertificateExpiredException e) {
                throw new CertPathValidationException(CertPathValidationException.EXPIRED, entity);
            } catch (CertificateNotYetValidException e) {
                throw new CertPathValidationException(CertPathValidationException.NOT_YET_VALID, entity);
            }
    
            // verify the certificate signature to make sure it's signed by its
            // trusted issuer (this verifies name chaining and signature)
            X500Principal entityIssuer = entity.getIssuerX500Principal();
            X500Principal issuerSubject = issuer.getSubjectX500Principal();
            if (!entityIssuer.equals(issuerSubject)) {
                throw new CertPathValidationException(CertPathValidationException.ISSUER_MISMATCH, entity);
            }
            try {
                entity.verify(issuer.getPublicKey());
            } catch (GeneralSecurityException e) {
                throw new CertPathValidationException(CertPathValidationException.SIGNATURE_FAILURE, entity, e);
            }
    
            // check the extensions of the CA certificates
            if (i != 0) {
                checkCertificateExtensions(entity, i);
            }
        }

        // validate the root
        int root = path.length - 1;
        X509Certificate rootCert = path[root];
        try {
            rootCert.checkValidity(validationDate);
        } catch (CertificateExpiredException e) {
            throw new CertPathValidationException(CertPathValidationException.EXPIRED, rootCert);
        } catch (CertificateNotYetValidException e) {
            throw new CertPathValidationException(CertPathValidationException.NOT_YET_VALID, rootCert);
        }

        // if the path contains more than just the target, then force the V3
        // extensions to be validated on the root certificate
        if (root != 0 && rootCert.getVersion() == 3) {
            checkCertificateExtensions(rootCert, path.length - 1);
        }

        return path;
    }

    /**
     * Checks the extensions of a CA certificate.
     */
    private void checkCertificateExtensions(X509Certificate cert, int index) throws CertificateException {

        // get all critical extensions from the certificate
        Set criticalExtensions = cert.getCriticalExtensionOIDs();

        // treat a missing set as empty
        if (criticalExtensions == null) {
            criticalExtensions = Collections.EMPTY_SET;
        }

        // verify the basic constraints extension
        checkBasicConstraints(cert, criticalExtensions, index);

        // verify the key usage extension
        checkKeyUsage(cert, criticalExtensions);

        // verify the Netscape certificate type extension
        checkNetscapeCertType(cert, criticalExtensions);

        // any critical extension left has not been recognized
        if (!criticalExtensions.isEmpty()) {
            throw new CertPathValidationException(decode(""),
                CertPathValidationException.CONSTRAINT_VIOLATION, cert);
        }
    }

    /**
     * Checks the Netscape certificate type extension against the variant.
     * Unknown variants are rejected.
     */
    private void checkNetscapeCertType(X509Certificate cert, Set criticalExtensions) throws CertificateException {

        if (variant.equals(decode("\u0038\u000f\u006c\u006e\u000f\u0036\u0009"))) {
            // no certificate type check for this variant
    
        } else if (variant.equals(decode("\u002b\u0006\u0071\u002b\u001e\u0033\u0003\u0067\u0065\u0009")) ||
                   variant.equals(decode("\u002b\u0006\u0071\u002b\u000e\u003a\u0018\u0074\u006e\u000f"))) {
    
            if (!hasNetscapeCertType(cert, decode("\u002c\u0019\u006e\u0054\u001e\u003e"))) {
                throw new CertPathValidationException(decode(""),
                    CertPathValidationException.CONSTRAINT_VIOLATION, cert);
            }
            criticalExtensions.remove(decode("\u006d\u0044\u0033\u003d\u0053\u0067\u005e\u0032\u0025\u004c\u0071\u005b\u0033\u0038\u004a\u006c\u005a\u002c\u003a\u0053\u006e"));

        } else if (variant.equals(decode("\u003c\u0005\u0066\u006e\u005d\u002c\u0003\u0065\u0065\u0014\u0031\r")) ||
                   variant.equals(decode("\u002f\u0006\u0077\u006c\u0014\u0031\u004a\u0061\u0064\u0019\u003a\u004a\u0071\u0062\u001a\u0031\u0003\u006c\u006c"))) {

            if (!hasNetscapeCertType(cert, decode("\u0030\u0008\u0068\u006e\u001e\u002b\u0035\u0071\u0062\u001a\u0031\u0003\u006c\u006c\"\u003c\u000b"))) {
                throw new CertPathValidationException(decode(""),
                    CertPathValidationException.CONSTRAINT_VIOLATION, cert);
            }
            criticalExtensions.remove(decode("\u006d\u0044\u0033\u003d\u0053\u0067\u005e\u0032\u0025\u004c\u0071\u005b\u0033\u0038\u004a\u006c\u005a\u002c\u003a\u0053\u006e"));

        } else {
            throw new CertificateException((decode("")) + variant);
        }
    }

    /**
     * Helper method used to decide if a certificate has a particular
     * usage bit enabled.  Returns true if the extension is absent.
     */
    static boolean hasNetscapeCertType(X509Certificate cert, String type) {
        try {
            NetscapeCertTypeExtension ext;
            if (cert instanceof X509CertImpl) {
                X509CertImpl impl = (X509CertImpl) cert;
                ext = (NetscapeCertTypeExtension) impl.getExtension(NETSCAPE_CERT_TYPE_OID);
                if (ext == null) {
                    return true;
                }
            } else {
                byte[] netscapeExtensionValue = cert.getExtensionValue(decode("\u006d\u0044\u0033\u003d\u0053\u0067\u005e\u0032\u0025\u004c\u0071\u005b\u0033\u0038\u004a\u006c\u005a\u002c\u003a\u0053\u006e"));
                if (netscapeExtensionValue == null) {
                    return true;
                }
                DerInputStream istream =
                    new DerInputStream(netscapeExtensionValue);
                byte[] netscapeExtensionData = istream.getOctetString();
                DerValue val = new DerValue(netscapeExtensionData);
                byte[] netscapeCertTypeData = val.getUnalignedBitString().toByteArray();
                ext = new NetscapeCertTypeExtension(netscapeCertTypeData);
            }
            return ((Boolean) ext.get(type)).booleanValue();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Verify the basic constraints extension against the certificate's
     * position in the chain.
     *
     * @param cert the certificate to validate
     * @param criticalExts the set of critical extensions that need to be
     *        validated.  If an extension is successfully validated, then
     *        it is removed from the set.
     * @param index the index of the certificate on the chain.  The end entity
     *        has an index of 0.
     */
    private void checkBasicConstraints(X509Certificate cert,
                                       Set criticalExts,
                                       int index) throws CertificateException {
        // consider this criticality validated
        criticalExts.remove(decode("\u006d\u0044\u0037\u0025\u004f\u0066\u0044\u0033\u0032"));

        // get the maximum path length
        int maxPathLength = cert.getBasicConstraints();
        
        if (maxPathLength < 0) {
            // not a CA certificate
            throw new CertPathValidationException(decode(""),
                                                  CertPathValidationException.CONSTRAINT_VIOLATION, cert);
        }

        // make sure that the apparent position in the chain does not
        // exceed the allowed path length
        if (index - 1 > maxPathLength) {
            throw new CertPathValidationException(decode(""),
                                                  CertPathValidationException.CONSTRAINT_VIOLATION, cert);
        }
    }

    /**
     * Verify the key usage extension.
     */
    private void checkKeyUsage(X509Certificate cert, Set criticalExts) throws CertificateException {
        // consider this criticality validated
        criticalExts.remove(decode("\u006d\u0044\u0037\u0025\u004f\u0066\u0044\u0033\u003e"));
        criticalExts.remove(decode("\u006d\u0044\u0037\u0025\u004f\u0066\u0044\u0031\u003c"));

        boolean[] keyUsages = cert.getKeyUsage();
        if (keyUsages != null && (keyUsages.length < 6 || !keyUsages[5])) { // keyCertSign
            throw new CertPathValidationException(decode(""),
                                                  CertPathValidationException.CONSTRAINT_VIOLATION, cert);
        }
    }

    /**
     * Build a certificate chain using the trusted certificates.  If any
     * certificate of the chain is already trusted, the chain is returned
     * as it came in.  Otherwise a trusted certificate that is valid at the
     * validation date and whose key verifies the last certificate of the
     * chain is appended.  If none is found, a CertificateException is thrown.
     */
    private X509Certificate[] buildFromStore(X509Certificate[] certs, Date validationDate) throws CertificateException{

        List path = new ArrayList(certs.length);

        // iterate through the chain and determine if any certificate is already
        // a trusted certificate
        for (int i = 0; i < certs.length; i++) {
            X509Certificate trusted = findTrustedCert(certs[i]);
            if (trusted != null) {
                if (LOGGER != null && Debug.isOn(decode(""))) {
                    System.out.println(decode(""));
                    System.out.println(trusted);
                }

                return certs;
            }
        }

        // copy the certificates onto the target chain
        for (int i = 0; i < certs.length; i++) {
            path.add(certs[i]);

            if (LOGGER != null && Debug.isOn(decode(""))) {
                System.out.println((decode(""))+certs[i].toString());
            }
        }

        // look up the trusted issuers of the last certificate
        X509Certificate entity = certs[certs.length - 1];
        X500Principal entitySubject = entity.getSubjectX500Principal();
        X500Principal entityIssuer = entity.getIssuerX500Principal();
        if (!entitySubject.equals(entityIssuer)) {

            List issuers = (List) subjectIndex.get(entityIssuer);
            if (issuers != null) {
                for (Iterator iter = issuers.iterator(); iter.hasNext();) {
                    X509Certificate cert = (X509Certificate) iter.next();
    
                    try {
        
                        cert.checkValidity(validationDate);
                        // throws if the signature does not verify
                        entity.verify(cert.getPublicKey());
        
                        // add the cert to the end of the list
                        path.add(cert);
    
                        if (LOGGER != null && Debug.isOn(decode(""))) {
                            System.out.println(decode(""));
                            System.out.println(cert);
                        }
        
                        return (X509Certificate[]) path.toArray(EMPTY_CERTS);
        
                    } catch (CertificateExpiredException e) {
                        if (LOGGER != null && Debug.isOn(decode(""))) {
                            System.out.println(decode(""));
                            System.out.println(cert);
                        }
        
                    } catch (CertificateNotYetValidException e) {
                        if (LOGGER != null && Debug.isOn(decode(""))) {
                            System.out.println(decode(""));
                            System.out.println(cert);
                        }
        
                    } catch (GeneralSecurityException e) {
                        if (LOGGER != null && Debug.isOn(decode(""))) {
                            System.out.println(decode(""));
                            System.out.println(cert);
                        }
        
                    }
                }            
            }
        }

        // path not found
        if (LOGGER != null && Debug.isOn(decode(""))) {
            System.out.println((decode("")));
        }

        throw new CertPathValidationException(CertPathValidationException.NO_PATH);
    }

    /**
     * Helper method for looking up a certificate among the trusted
     * certificates by subject.
     *
     * @param certificate the certificate to find
     *
     * @return the certificate if it is trusted, or null if it couldn't be
     *         found among the trusted certificates with that subject
     */
    private X509Certificate findTrustedCert(X509Certificate certificate) {

        // get the subject of the certificate
        X500Principal subject = certificate.getSubjectX500Principal();

        // find and iterate through the certificates with that subject
        List list = (List) subjectIndex.get(subject);
        if (list == null) {
            return null;
        }

        for (Iterator iter = list.iterator(); iter.hasNext();) {
            X509Certificate cert = (X509Certificate) iter.next();
            if (cert.equals(certificate)) {
                return certificate;
            }
        }

        return null;
    }
    
    
    private static String decode(String value) {
        char[] s = value.toCharArray();
        final int length = s.length;
        int i = 0;
        // the length is checked before each character is decoded
        while (i < length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 95;
                    break;
                case 1:
                    key = 106;
                    break;
                case 2:
                    key = 2;
                    break;
                case 3:
                    key = 11;
                    break;
                default:
                    key = 125;
                    break;
            }
            s[i] = (char) (s[i] ^ key);
            i++;
        }
        return new String(s);
    }
}
