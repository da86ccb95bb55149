package com.ibm.jsse2.util;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Validates and builds chains of certificates between a certificate and a
 * list of trusted certificates.
 */
public final class PKIXChainBuilder extends CertificateValidator {

    private static final boolean ENABLED = true;

    private final Set trustedCerts; // <X509Certificate>

    private final PKIXBuilderParameters parameters;

    private Set trustedSubjects; //<X500Principal>

    private CertificateFactory certFactory;

    /**
     * Create an instance of a <tt>PKIXChainBuilder</t> using the specified
     * variant and trust anchors.
     */
    PKIXChainBuilder(String variant, Collection trustAnchors) {
	super(decode("\u006d\u007c\u0072\u0075"), variant);

	if (trustAnchors instanceof Set) {
	    trustedCerts = (Set) trustAnchors;
	} else {
	    trustedCerts = new HashSet(trustAnchors);
	}

	Set anchors = new HashSet();
	for (Iterator iter = trustAnchors.iterator(); iter.hasNext();) {
	    X509Certificate anchor = (X509Certificate) iter.next();
	    anchors.add(new TrustAnchor(anchor, null));
	}

	try {
	    parameters = new PKIXBuilderParameters(anchors, null);
	} catch (InvalidAlgorithmParameterException e) {
	    throw new RuntimeException(decode("") + e.toString(), e);
	}

	disableRevocation(variant);
	initialize();
    }

    /**
     * Create an instance of a <tt>PKIXChainBuilder</t> using the specified
     * variant and build parameters
     */
    PKIXChainBuilder(String variant, PKIXBuilderParameters parameters) {
	super(decode("\u006d\u007c\u0072\u0075"), variant);

	// extract the trusted certificates from the build parameters
	trustedCerts = new HashSet();
	for (Iterator iter = parameters.getTrustAnchors().iterator(); iter.hasNext();) {
	    TrustAnchor anchor = (TrustAnchor) iter.next();
	    X509Certificate cert = anchor.getTrustedCert();
	    if (cert != null) {
		trustedCerts.add(cert);
	    }
	}

	this.parameters = parameters;

	initialize();
    }

    /**
     * Perform initialization.  This is shared by both constructors.
     */
    private void initialize() {

	// iterate through the trusted certificates and build the trusted
	// subject set
	trustedSubjects = new HashSet();
	for (Iterator iter = trustedCerts.iterator(); iter.hasNext();) {

	    // add each certificate's subject into the set so it can be looked
	    // up quickly
	    X509Certificate cert = (X509Certificate) iter.next();
	    trustedSubjects.add(cert.getSubjectX500Principal());
	}

	try {
	    certFactory = CertificateFactory.getInstance(decode("\u0065\u0019\u000e\u001d\u0036"), decode("\u006e\u0062\u0075"));
	} catch (CertificateException e) {
	    throw new RuntimeException(decode(""), e);
	} catch (NoSuchProviderException e) {
	    throw new RuntimeException(decode(""), e);
	}
    }

    /**
     * Gets the collection of trusted certificates that is used for
     * validation.
     */
    public Collection getCertificates() {
	return trustedCerts;
    }

    /**
     * Disables revocation checking on the build parameters.
     */
    private void disableRevocation(String variant) {
	parameters.setRevocationEnabled(false);
    }

    /**
     * Get the PKIXBuildParameters/PKIXParameters that is used for validation.
     *
     * No need to clone parameters because it will be cloned inside
     * validatePath or buildPath methods
     */
    public PKIXBuilderParameters getParameters() {
	return parameters;
    }

    /**
     * Validate the certificate chain.  Certificates in parameter unknown may
     * be used to build the path.
     */
    X509Certificate[] validateChain(X509Certificate[] certs, Collection unknown, Object parameter) throws CertificateException {
	if (certs == null || certs.length == 0) {
	    throw new CertificateException((decode("")));
	}

	for (int i = 0; i < certs.length; i++) {
	    if (trustedCerts.contains(certs[i])) {

		// if the first certificate on the chain is trusted, then
		// return just that certificate.
		if (i == 0) {
		    return new X509Certificate[] { certs[0] };
		}

		// copy the portion of the chain before the trusted certificate
		X509Certificate[] trustedChain = new X509Certificate[i];
		System.arraycopy(certs, 0, trustedChain, 0, i);

		return validatePath(trustedChain);
	    }
	}

	// if the issuer of the last certificate on the chain is a trusted
	// subject and is not the subject itself, then validate the chain
	// against the trusted certificates
	X509Certificate last = certs[certs.length - 1];
	X500Principal subject = last.getSubjectX500Principal();
	X500Principal issuer = last.getIssuerX500Principal();
	if (trustedSubjects.contains(issuer) && !issuer.equals(subject)) {
	    return validatePath(certs);
	}

	return buildPath(certs, unknown);
    }

    /**
     * Add a trusted anchor to the end of the certificate path.
     *
     * @param path   the certificate path to append the anchor to
     * @param anchor the anchor to append
     *
     * @return return the certificate path with the trusted anchor appended
     */
    private static X509Certificate[] appendTrustAnchor(CertPath path, TrustAnchor anchor) throws CertificateException {

	// get the validation chain and add an extra element
	List certs = path.getCertificates();
	X509Certificate[] validatorChain = new X509Certificate[certs.size() + 1];

	// convert the CertPath to an X509Certificate[] - add one array slot on
	// the end for the trusted anchor
	certs.toArray(validatorChain);

	X509Certificate trustedCert = anchor.getTrustedCert();
	if (trustedCert == null) {
	    throw new CertPathValidationException((decode("")));
	}

	// append the trusted anchor on the end
	validatorChain[validatorChain.length - 1] = trustedCert;

	return validatorChain;
    }

    /**
     * If a validation date was set, then apply the date to the build
     * parameters.
     *
     * @param parameters the parameters to apply the date to
     */
    private void applyDate(PKIXBuilderParameters parameters) {
	if (validationDate != null) {
	    parameters.setDate(validationDate);
	}
    }

    /**
     * Validate the specified certificate chain.
     *
     * @param certs the certificates to validate
     *
     * @return returns the certificate path, including the trusted root
     *
     * @throws CertPathValidationException if the certificate path is
     *         invalid.
     */
    private X509Certificate[] validatePath(X509Certificate[] certs) throws CertificateException {
	try {
	    PKIXBuilderParameters newParams = (PKIXBuilderParameters) parameters.clone();
	    applyDate(newParams);

	    // set up the validator and the parameters
	    CertPathValidator validator = CertPathValidator.getInstance(decode("\u006d\u007c\u0072\u0075"), decode("\u006e\u0062\u0075"));

	    // convert the array parameter into a CertPath object
	    CertPath path = certFactory.generateCertPath(Arrays.asList(certs));

	    // validate the path
	    PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult) validator.validate(path, newParams);

	    return appendTrustAnchor(path, result.getTrustAnchor());
	} catch (GeneralSecurityException e) {
	    throw new CertPathValidationException(((decode(""))) + e.toString(), e);
	}
    }

    /**
     * Build the certificate path to the specified certificate/trusted CA.
     *
     * @param certs the certificate chain to build the path
     * @param unknown the collection of intermediate certificates that are
     *        used to build the path.  This will be joined with certs.
     *
     * @return the built certificate path, always includes the trusted CA
     */
    private X509Certificate[] buildPath(X509Certificate[] certs, Collection unknown) throws CertificateException {
	try {
	    PKIXBuilderParameters newParams = (PKIXBuilderParameters) parameters.clone();
	    applyDate(newParams);

	    // the target is the first certificate on the chain
	    X509CertSelector target = new X509CertSelector();
	    target.setCertificate(certs[0]);
	    newParams.setTargetCertConstraints(target);

	    Collection certPool = new ArrayList();
	    certPool.addAll(Arrays.asList(certs));
	    if (unknown != null) {
		certPool.addAll(unknown);
	    }
	    newParams.addCertStore(CertStore.getInstance(decode("\u007e\u0058\u0057\u0041\u006a\u005e\u0043\u0052\u0042\u0061"), new CollectionCertStoreParameters(
		certPool), decode("\u006e\u0062\u0075")));

	    CertPathBuilder builder = CertPathBuilder.getInstance(decode("\u006d\u007c\u0072\u0075"), decode("\u006e\u0062\u0075"));
	    PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) builder.build(newParams);

	    return appendTrustAnchor(result.getCertPath(), result.getTrustAnchor());
	} catch (GeneralSecurityException e) {
	    throw new CertPathValidationException(((decode(""))) + e.toString(), e);
	}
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
                    key = 61;
                    break;
                case 1:
                    key = 55;
                    break;
                case 2:
                    key = 59;
                    break;
                case 3:
                    key = 45;
                    break;
                default:
                    key = 15;
                    break;
            }
            s[i] = (char) (s[i] ^ key);
            i++;
        }
        return new String(s);
    }
}
