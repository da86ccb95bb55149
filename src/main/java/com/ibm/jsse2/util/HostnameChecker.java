package com.ibm.jsse2.util;

import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X500Name;

import java.io.IOException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.security.auth.x500.X500Principal;

/**
 * <p>
 * Class implementing the TLS and LDAP hostname verification algorithms.
 * 
 * <p>
 * To get an instance, use {@link #forType forType()}, specifying the type (algorithm) you
 * want. The type is defined as a byte constant, {@link #TYPE_TLS TYPE_TLS} or {@link #TYPE_LDAP
 * TYPE_LDAP}.
 * 
 */
public class HostnameChecker {
	// subjectAltName entry types
	private static final int DNS_NAME_TYPE = 2;
	private static final int IP_ADDRESS_TYPE = 7;

	// type byte constant for TLS variant of the algorithm
	public static final byte TYPE_TLS = 1;

	private final static HostnameChecker TLS_CHECKER = new HostnameChecker(TYPE_TLS);

	// type byte constant for LDAP variant of the algorithm
	public static final byte TYPE_LDAP = 2;

	private final static HostnameChecker LDAP_CHECKER = new HostnameChecker(TYPE_LDAP);

	private final byte type;

	private HostnameChecker(byte type) {
		this.type = type;
	}

	/**
	 * Get a HostnameChecker instance for the given type. The type must be either TYPE_TLS or
	 * TYPE_LDAP. The returned instance is shared.
	 */
	public static HostnameChecker forType(byte type) {
		if (type == TYPE_TLS) {
			return TLS_CHECKER;
		} else if (type == TYPE_LDAP) {
			return LDAP_CHECKER;
		} else {
			throw new IllegalArgumentException(decodeString("") + type);
		}
	}

	/**
	 * Perform the check. Verify that the given certificate matches the names we expect.
	 */
	public void verify(String expectedName, X509Certificate cert) throws CertificateException {
		if (isIpAddress(expectedName)) {
			verifyIp(expectedName, cert);
		} else {
			verifyDns(expectedName, cert);
		}
	}

	/*
	 * Simple IP address check: a name starting with a decimal digit counts as an address, as does
	 * a name ending with a hexadecimal digit that contains at least two colons.
	 */
	private static boolean isIpAddress(String name) {
		int length = name.length();

		if (length == 0) {
			// an empty name is not treated as an IP address
			return false;
		}

		char direct = name.charAt(0);

		if (isDigit(direct)) {
			return true;
		}

		if (!isHexDigit(name.charAt(length - 1))) {
			return false;
		}

		int i = name.indexOf(':');

		if ((i != -1) && (name.lastIndexOf(':') != i)) {
			return true;
		}

		return false;
	}

	/*
	 * Returns true if argument is a decimal digit: [0-9], and false otherwise.
	 */
	private static boolean isDigit(char c) {
		return (c >= '0' && c <= '9');
	}

	/*
	 * Returns true if argument is a hexadecimal digit: [0-9a-fA-F], and false otherwise.
	 */
	private static boolean isHexDigit(char c) {
		return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
	}

	/*
	 * Verify the IP address in the certificate.
	 */
	private static void verifyIp(String expectedName, X509Certificate cert) throws CertificateException {
		Collection subjectAltNames = cert.getSubjectAlternativeNames();

		if (subjectAltNames == null) {
			throw new CertificateException(decodeString(""));
		}

		for (Iterator i = subjectAltNames.iterator(); i.hasNext();) {
			List next = (List) i.next();

			int type = ((Integer) next.get(0)).intValue();

			if (type == IP_ADDRESS_TYPE) {
				String ip = (String) next.get(1);

				if (expectedName.equalsIgnoreCase(ip)) {
					return;
				}
			}
		}

		throw new CertificateException(decodeString("") + expectedName + decodeString(""));
	}

	/*
	 * Verify the DNS name in the certificate.
	 */
	private void verifyDns(String expectedName, X509Certificate cert) throws CertificateException {
		/*
		 * If a subjectAltName entry of type dNSName is present, it is used as the identity.
		 * Otherwise the most specific common name of the certificate subject is used.
		 */
		Collection subjectAltNames = cert.getSubjectAlternativeNames();

		if (subjectAltNames != null) {
			boolean foundDnsName = false;

			for (Iterator i = subjectAltNames.iterator(); i.hasNext();) {
				List next = (List) i.next();

				int type = ((Integer) next.get(0)).intValue();

				if (type == DNS_NAME_TYPE) {
					foundDnsName = true;

					String dnsName = (String) next.get(1);

					if (matchName(expectedName, dnsName)) {
						return;
					}
				}
			}

			// if there was any dNSName entry in the subjectAltNames
			// extension, we cannot fall back to the common name.
			if (foundDnsName) {
				throw new CertificateException(decodeString("") + expectedName + decodeString(""));
			}
		}

		X500Name x500Name = getSubjectName(cert);

		DerValue derValue = x500Name.findMostSpecificAttribute(X500Name.commonName_oid);

		if (derValue != null) {
			try {
				if (matchName(expectedName, derValue.getAsString())) {
					return;
				}
			} catch (IOException e) {
				// ignored
			}
		}

		String msg = decodeString("") + expectedName + decodeString("");
		throw new CertificateException(msg);
	}

	/*
	 * Return the subject of a certificate as X500Name, by reparsing if necessary.
	 */
	public static X500Name getSubjectName(X509Certificate cert) throws CertificateParsingException {
		try {
			Principal subjectDN = cert.getSubjectDN();

			if (subjectDN instanceof X500Name) {
				return (X500Name) subjectDN;
			} else {
				X500Principal subjectX500 = cert.getSubjectX500Principal();
				return new X500Name(subjectX500.getEncoded());
			}
		} catch (IOException e) {
			throw (CertificateParsingException) new CertificateParsingException().initCause(e);
		}
	}

	/*
	 * Match the name in the certificate against the name we expect to see. While doing the match,
	 * ignore case.
	 */
	private boolean matchName(String expectedName, String cn) {
		if (type == TYPE_TLS) {
			return matchTls(expectedName, cn);
		} else if (type == TYPE_LDAP) {
			return matchLdap(expectedName, cn);
		} else {
			return false;
		}
	}

	/*
	 * TLS variant of the name match, token by token.
	 */
	private static boolean matchTls(String expectedName, String cn) {
		expectedName = expectedName.toLowerCase();
		cn = cn.toLowerCase();

		StringTokenizer st1 = new StringTokenizer(expectedName, ".");
		StringTokenizer st2 = new StringTokenizer(cn, ".");

		if (st1.countTokens() != st2.countTokens()) {
			return false;
		}

		while (st1.hasMoreTokens()) {
			String token1 = st1.nextToken();
			String token2 = st2.nextToken();

			if (!matchWildcard(token1, token2)) {
				return false;
			}
		}

		return true;
	}

	/*
	 * LDAP variant of the name match: only the leading part is matched against the template,
	 * the rest must be equal.
	 */
	private static boolean matchLdap(String expectedName, String cn) {
		expectedName = expectedName.toLowerCase();
		cn = cn.toLowerCase();

		int cnPos = cn.indexOf(".");
		int enPos = expectedName.indexOf(".");

		if (cnPos == -1) {
			cnPos = cn.length();
		}

		if (enPos == -1) {
			enPos = expectedName.length();
		}

		if (matchWildcard(expectedName.substring(0, enPos), cn.substring(0, cnPos))) {
			return cn.substring(cnPos).equals(expectedName.substring(enPos));
		} else {
			return false;
		}
	}

	/*
	 * Match a name against a template: the template's pieces must appear in order, the first one
	 * at the start of the name and the last one at its end.
	 */
	private static boolean matchWildcard(String name, String template) {
		int wildcardIndex = template.indexOf("*");

		if (wildcardIndex == -1) {
			return name.equals(template);
		}

		boolean isBeginning = true;
		String beforeWildcard = "";
		String afterWildcard = template;

		while (wildcardIndex != -1) {
			beforeWildcard = afterWildcard.substring(0, wildcardIndex);
			afterWildcard = afterWildcard.substring(wildcardIndex + 1);

			int beforeStart = name.indexOf(beforeWildcard);

			if (beforeStart == -1 || (isBeginning && beforeStart != 0)) {
				return false;
			}

			isBeginning = false;
			name = name.substring(beforeStart + beforeWildcard.length());
			wildcardIndex = afterWildcard.indexOf("*");
		}

		return name.endsWith(afterWildcard);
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
				c = (char) (c ^ 64);
				break;
			case 1:
				c = (char) (c ^ 17);
				break;
			case 2:
				c = (char) (c ^ 34);
				break;
			case 3:
				c = (char) (c ^ 77);
				break;
			default:
				c = (char) (c ^ 50);
				break;
			}

			ca[i] = c;
			i++;
			ck = true;
		}
	}
}
