package com.ibm.jsse2;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

import com.ibm.jsse2.util.CertificateCollector;
import com.ibm.jsse2.util.CertificateValidator;
import com.ibm.jsse2.util.PKIXChainBuilder;

final class KeyStoreTrustManager implements X509TrustManager {
	private static final Debug debug = Debug.getInstance(decrypt(""));

	private static final boolean revocationEnabled = Debug.getBooleanProperty(decrypt("\u000f\u0005\u0062\u002d\u004b\u000e\u0007\u0021\u0069\u0051\u001f\u000f\u003d\u002d\u0041\u0004\u000f\u006c\u0068\u0070\u0009\u001c\u0060\u0060\u0043\u0018\u0003\u0060\u006d"), false);

	private final String name;

	private final Set trustedCerts;

	private volatile CertificateValidator clientValidator;

	private volatile CertificateValidator serverValidator;

	KeyStoreTrustManager(String certificateType, KeyStore ks) throws KeyStoreException {
		this.name = certificateType;

		if (ks == null) {
			trustedCerts = Collections.EMPTY_SET;
		} else {
			trustedCerts = CertificateCollector.collectCertificates(ks);
		}

		if (debug != null && Debug.isOn(decrypt(""))) {
			for (Iterator i = trustedCerts.iterator(); i.hasNext();) {
				System.out.println(decrypt(""));
				X509Certificate cert = (X509Certificate) i.next();
				System.out.println(decrypt("") + cert.getSubjectX500Principal());
				System.out.println(decrypt("") + cert.getIssuerX500Principal());
				System.out.println(decrypt("") + cert.getPublicKey().getAlgorithm() + decrypt("")
						+ cert.getSerialNumber().toString(16));
				System.out.println(decrypt("") + cert.getNotBefore() + decrypt("") + cert.getNotAfter());

				System.out.println();
			}
		}
	}

	private void configureRevocation(CertificateValidator validator) {
		if (validator instanceof PKIXChainBuilder) {
			PKIXChainBuilder ev = (PKIXChainBuilder) validator;
			ev.getParameters().setRevocationEnabled(revocationEnabled);
		}
	}

	public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
		CertificateValidator validator = clientValidator;
		if (validator == null) {
			synchronized (this) {
				if (validator == null) {
					validator = CertificateValidator.newFromCollection(name, decrypt("\u0018\u0006\u007c\u0023\u0041\u0000\u0003\u006a\u006d\u0056"), trustedCerts);
					configureRevocation(validator);
					clientValidator = validator;
				}
			}
		}
		validator.validate(chain);
	}

	public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
		CertificateValidator validator = serverValidator;
		if (validator == null) {
			synchronized (this) {
				if (validator == null) {
					validator = CertificateValidator.newFromCollection(name, decrypt("\u0018\u0006\u007c\u0023\u0051\u0009\u0018\u0079\u0066\u0050"), trustedCerts);
					configureRevocation(validator);
					serverValidator = validator;
				}
			}
		}
		validator.validate(chain, null, type);
	}

	public X509Certificate[] getAcceptedIssuers() {
		X509Certificate[] certs = new X509Certificate[trustedCerts.size()];
		trustedCerts.toArray(certs);
		return certs;
	}

	// XOR decoding with a five-character key; an empty string stays empty
	private static String decrypt(String s) {
		char[] ret = s.toCharArray();
		for (int i = 0, n = ret.length; i < n; i++)
			ret[i] ^= i % 5 == 0 ? 'l' : i % 5 == 1 ? 'j' : i % 5 == 2 ? '\017' : i % 5 == 3 ? '\003' : '"';
		return new String(ret);
	}
}
