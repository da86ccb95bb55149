/*
 * Applies extra checks to an end-entity certificate according to the variant chosen at creation.
 * check picks, for each variant it knows, the key usage bit, the extended key usage identifiers
 * and the Netscape type that the certificate must allow. Each helper throws a
 * CertPathValidationException marked as a policy violation at the first failure. Any other variant
 * passes without checks.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

/**
 * The checks on the end entity of a validated path, by variant: the key usage
 * (for a TLS server, as the key exchange needs it), the extended key usage and
 * the Netscape certificate type.
 */
final class ValidationPolicy {

    /**
     * Positions in the boolean array from getKeyUsage, following the order of the X.509 KeyUsage
     * bits.
     */
    private static final int DIGITAL_SIGNATURE = 0;
    private static final int KEY_ENCIPHERMENT = 2;
    private static final int KEY_AGREEMENT = 4;

    /**
     * The anyExtendedKeyUsage identifier: a certificate that lists it passes every extended key
     * usage check.
     */
    private static final String ANY_USAGE = "2.5.29.37.0";

    private final String variant;

    private ValidationPolicy(String variant) {
        this.variant = variant;
    }

    static ValidationPolicy create(String type, String variant) {
        return new ValidationPolicy(variant);
    }

    void check(X509Certificate cert, Object parameter) throws CertificateException {
        if (variant.equals(CertificateValidator.TLS_SERVER_VARIANT)) {
            // For the TLS server variant the parameter is the authentication type of the key
            // exchange. A null type skips only the key usage check; the extended key usage and
            // Netscape checks still run.
            String authType = (String) parameter;
            if ("RSA".equals(authType)) {
                checkKeyUsage(cert, KEY_ENCIPHERMENT);
            } else if ("DH_RSA".equals(authType) || "DH_DSS".equals(authType)) {
                checkKeyUsage(cert, KEY_AGREEMENT);
            } else if (authType != null) {
                // Any other non-null type, such as DHE_RSA, needs the digitalSignature bit.
                checkKeyUsage(cert, DIGITAL_SIGNATURE);
            }
            checkExtendedKeyUsage(cert, "1.3.6.1.5.5.7.3.1", "2.16.840.1.113730.4.1", "1.3.6.1.4.1.311.10.3.3");
            checkNetscapeType(cert, "ssl_server");
        } else if (variant.equals(CertificateValidator.TLS_CLIENT_VARIANT)) {
            checkKeyUsage(cert, DIGITAL_SIGNATURE);
            checkExtendedKeyUsage(cert, "1.3.6.1.5.5.7.3.2");
            checkNetscapeType(cert, "ssl_client");
        } else if (variant.equals(CertificateValidator.CODE_SIGNING_VARIANT)
                || variant.equals(CertificateValidator.PLUGIN_CODE_SIGNING_VARIANT)) {
            checkKeyUsage(cert, DIGITAL_SIGNATURE);
            checkExtendedKeyUsage(cert, "1.3.6.1.5.5.7.3.3");
            checkNetscapeType(cert, "object_signing");
        }
    }

    private static void checkKeyUsage(X509Certificate cert, int bit) throws CertificateException {
        boolean[] usage = cert.getKeyUsage();
        // A certificate without the extension (null) passes. An array too short to hold the bit
        // counts as the bit being clear, so bit 4 in a 3-element array fails.
        if (usage != null && (usage.length <= bit || !usage[bit])) {
            throw violation("key usage does not permit this use", cert);
        }
    }

    private static void checkExtendedKeyUsage(X509Certificate cert, String... allowed)
            throws CertificateException {
        List<String> usages;
        try {
            usages = cert.getExtendedKeyUsage();
        } catch (CertificateParsingException e) {
            // An extension that cannot be parsed is reported as a policy violation rather than as
            // a parsing error.
            throw violation("extended key usage cannot be read", cert);
        }
        // A missing extension or anyExtendedKeyUsage accepts the certificate. Otherwise at least
        // one of the allowed identifiers must appear.
        if (usages == null || usages.contains(ANY_USAGE)) {
            return;
        }
        for (String usage : allowed) {
            if (usages.contains(usage)) {
                return;
            }
        }
        throw violation("extended key usage does not permit " + Arrays.asList(allowed), cert);
    }

    private static void checkNetscapeType(X509Certificate cert, String type) throws CertificateException {
        if (!ChainValidator.hasNetscapeCertType(cert, type)) {
            throw violation("Netscape certificate type does not permit " + type, cert);
        }
    }

    private static CertPathValidationException violation(String message, X509Certificate cert) {
        return new CertPathValidationException(message, CertPathValidationException.POLICY_VIOLATION, cert);
    }
}
