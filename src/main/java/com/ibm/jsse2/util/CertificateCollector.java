package com.ibm.jsse2.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * Class with a static method to collect certificates from a KeyStore.
 */
public class CertificateCollector {
	private CertificateCollector() { // disallow instances of this class
		super();
	}

	/**
	 * Determine if a certificate is valid at the given date. Expired certificates are not valid,
	 * certificates that are not yet valid are treated as valid.
	 * 
	 */
	private static boolean isValidAt(X509Certificate cert, Date validationDate) {
		try {
			cert.checkValidity(validationDate);
			return true;
		} catch (CertificateExpiredException e) {
			return false;
		} catch (CertificateNotYetValidException e) {
			/*
			 * Though the certificate is not valid yet, it will become valid in the future.
			 */
			return true;
		}
	}

	/**
	 * Enumerate a KeyStore, picking out all X509Certificates.
	 */
	public static Set collectCertificates(KeyStore ks) throws KeyStoreException {
		Set certs = new HashSet();

		for (Enumeration aliases = ks.aliases(); aliases.hasMoreElements();) {
			String alias = (String) aliases.nextElement();

			if (ks.isCertificateEntry(alias)) {
				Certificate cert = ks.getCertificate(alias);

				if (cert instanceof X509Certificate) {
					certs.add(cert);
				}
			} else if (ks.isKeyEntry(alias)) {
				Certificate[] chain = ks.getCertificateChain(alias);

				if ((chain != null) && (chain.length > 0) && (chain[0] instanceof X509Certificate)) {

					certs.add(chain[0]);
				}
			}
		}

		return certs;
	}
}
