package com.ibm.jsse2.util;

import com.ibm.jsse2.Debug;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

/**
 * CertificateValidator is the base class for all validators.
 *
 */

public abstract class CertificateValidator {
	static final X509Certificate[] EMPTY_CERTS = new X509Certificate[0];

	// validator types, then variants
	public static final String DEFAULT_TYPE = "Simple";

	public static final String PKIX_TYPE = "PKIX";

	public static final String GENERIC_VARIANT = "generic";

	public static final String CODE_SIGNING_VARIANT = "code signing";

	public static final String TLS_CLIENT_VARIANT = "tls client";

	public static final String TLS_SERVER_VARIANT = "tls server";

	public static final String PLUGIN_CODE_SIGNING_VARIANT = "plugin code signing";

	// fields
	final ValidationPolicy policy;
	final String variant;

	/** Overriding Date setting. */
	volatile Date validationDate;

	// Debug tracing
	private final static Debug tracer = Debug.getTracer(decodeString(""));

	// Instance initializer
	CertificateValidator(String type, String variant) {
		this.variant = variant;
		this.policy = ValidationPolicy.create(type, variant);
	}

	/**
	 * Create a CertificateValidator populated from a KeyStore.
	 */
	public static CertificateValidator newFromKeyStore(String type, String variant, KeyStore ks) throws KeyStoreException {
		return newFromCollection(type, variant, CertificateCollector.collectCertificates(ks));
	}

	/**
	 * Create a new CertificateValidator using Certificates from a Collection.
	 */
	public static CertificateValidator newFromCollection(String type, String variant, Collection ksCerts) {
		if (type.equals(decodeString("\u0019\u0027\u000b\u0079\u0039\u002f"))) {
			return new ChainValidator(variant, ksCerts);
		} else if (type.equals(decodeString("\u001a\u0005\u002f\u0051"))) {
			return new PKIXChainBuilder(variant, ksCerts);
		} else {
			throw new IllegalArgumentException(decodeString("") + type);
		}
	}

	/**
	 * Create a new CertificateValidator from PKIXBuilderParameters.
	 */
	public static CertificateValidator newFromParameters(String type, String variant, PKIXBuilderParameters parms) {
		if (!type.equals(decodeString("\u001a\u0005\u002f\u0051"))) {
			throw new IllegalArgumentException(decodeString(""));
		}

		return new PKIXChainBuilder(variant, parms);
	}

	/**
	 * Check an X.509 certificate chain against the policies represented by this validator.
	 */
	public final X509Certificate[] validate(X509Certificate[] chain) throws CertificateException {
		return validate(chain, null, null);
	}

	/**
	 * Check an X.509 certificate chain against the policies represented by this validator.
	 */
	public final X509Certificate[] validate(X509Certificate[] chain, Collection otherCerts) throws CertificateException {
		return validate(chain, otherCerts, null);
	}

	/**
	 * Check an X.509 certificate chain against the policies represented by this validator.
	 */
	public final X509Certificate[] validate(X509Certificate[] chain, Collection otherCerts, Object bhp) throws CertificateException {
		// validation of the cert chain
		X509Certificate[] path = validateChain(chain, otherCerts, bhp);

		// the policy check on the end entity applies only to paths longer than one certificate
		if (path.length > 1) {
			policy.check(path[0], bhp);
		}

		return path;
	}

	/**
	 * Check an X.509 certificate chain and return the validated path.
	 */
	abstract X509Certificate[] validateChain(X509Certificate[] initialChain, Collection otherCerts, Object bhp) throws CertificateException;

	/**
	 * Get Collection of trusted certificates from which this instance was built or configured.
	 * 
	 */
	public abstract Collection getCertificates();

	/**
	 * Set a non-default Date for use determining certificate validity.
	 */
	public void setValidationDate(Date date) {
		validationDate = date;
	}

	// Decodes an obfuscated string literal by XOR with a repeating five-value key.
	@SuppressWarnings("all")
	private static String decodeString(String str) {
		final char[] ca = str.toCharArray();
		boolean ck = true;

		for (int i = 0;;) {
			if (ck) {
				if (i < ca.length) {
					ck = false;
					continue;
				}
				return new String(ca);
			}

			char c = ca[i];

			switch (i % 5) {
			case 0:
				c = (char) (c ^ 74);
				break;
			case 1:
				c = (char) (c ^ 78);
				break;
			case 2:
				c = (char) (c ^ 102);
				break;
			case 3:
				c = (char) (c ^ 9);
				break;
			default:
				c = (char) (c ^ 85);
				break;
			}

			ca[i] = c;
			i++;
			ck = true;
		}
	}
}
