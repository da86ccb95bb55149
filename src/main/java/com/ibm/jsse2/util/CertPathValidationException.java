package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Exception raised when certificate path validation failed.
 *
 * Certificate path validation errors come in various kinds.  It is often
 * useful to know, for a given exception, what kind of error predicated
 * the exception.  This class adds a simple interface for that purpose.
 *
 * @see com.ibm.jsse2.util.ChainValidator
 */
public class CertPathValidationException extends CertificateException {

    /** Indicates that this exception arose from no path found. */
    public static final Object NO_PATH;
    static {
        NO_PATH = decode("");
    }

    public static final Object POLICY_VIOLATION;
    static {
        POLICY_VIOLATION = decode("");
    }

    /**
     * Indicates that this exception arose because the certificate contains
     * extensions that violate one or more constraints.
     */
    public static final Object CONSTRAINT_VIOLATION;
    static {
        CONSTRAINT_VIOLATION = decode("");
    }

    /** Indicates that this exception arose because the certificate expired. */
    public static final Object EXPIRED;
    static {
        EXPIRED = decode("\u002c\u0079\u0077\u0068\u0015\u002c\u0065");
    }

    /** Indicates that this exception occurred because the certificate was not yet valid. */
    public static final Object NOT_YET_VALID;
    static {
        NOT_YET_VALID = decode("\u0027\u006e\u0073\u0021\u001e\u002c\u0075\u0027\u0077\u0006\u0025\u0068\u0063");
    }

    /** Indicates a failure in certificate signature validation. */
    public static final Object SIGNATURE_FAILURE;
    static {
        SIGNATURE_FAILURE = decode("");
    }

    /**
     * Indicates that the issuer of a certificate does not match the subject
     * of the next certificate on the chain.
     */
    public static final Object ISSUER_MISMATCH;
    static {
        ISSUER_MISMATCH = decode("");
    }

    /** The error condition associated with this exception (could be null). */
    private Object type;

    /** The certificate that is the topic of the exception - can be null. */
    private X509Certificate cert;

    /**
     * Constructs this exception with only the detail message.
     */
    public CertPathValidationException(String msg) {
        super(msg);
    }

    /**
     * Constructs this exception with a detail message and throwable cause.
     */
    public CertPathValidationException(String msg, Throwable t) {
        super(msg);
        initCause(t);
    }

    /**
     * Creates an instance of this exception with an error type.
     */
    public CertPathValidationException(Object type) {
        this(type, null);
    }

    /**
     * Creates an instance of this exception with an error type and the
     * certificate that caused the exception.
     */
    public CertPathValidationException(Object type, X509Certificate cert) {
        super((String) type);

        this.type = type;
        this.cert = cert;
    }

    /**
     * Creates an instance of this exception with an error type and the
     * certificate that caused the exception.  Instantiated with a cause.
     */
    public CertPathValidationException(Object type, X509Certificate cert, Throwable cause) {
        this(type, cert);
        initCause(cause);
    }

    /**
     * Constructs this exception with a detail message, error type and
     * certificate.
     */
    public CertPathValidationException(String msg, Object type, X509Certificate cert) {
        super(msg);

        this.type = type;
        this.cert = cert;
    }

    /**
     * Constructs this exception with a detail message, error type,
     * certificate and throwable cause.
     */
    public CertPathValidationException(String msg, Object type, X509Certificate cert, Throwable cause) {
        this(msg, type, cert);
        initCause(cause);
    }

    /**
     * Gets the type of error that the exception represents.
     *
     * @return the type of error that the exception represents
     */
    public Object getErrorType() {
        return type;
    }

    /**
     * Gets the certificate that was the topic of this exception.
     *  
     * @return the certificate that was the topic of this exception
     */
    public X509Certificate getCertificate() {
        return cert;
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
                    key = 73;
                    break;
                case 1:
                    key = 1;
                    break;
                case 2:
                    key = 7;
                    break;
                case 3:
                    key = 1;
                    break;
                default:
                    key = 103;
                    break;
            }
            s[i] = (char) (s[i] ^ key);
            i++;
        }
        return new String(s);
    }
}
