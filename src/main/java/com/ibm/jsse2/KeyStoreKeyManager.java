/*
 * Selects private keys and X.509 certificate chains from a KeyStore for TLS handshakes. The
 * constructor scans the store once and keeps each alias whose entry holds a private key and a
 * chain led by an X509Certificate; later calls only read that map. Client and server alias choice
 * both go through findAliases, which matches the leaf's public-key algorithm and, when issuers are
 * given, any issuer in the chain. Server choices with no issuer list are memoised per key type in
 * serverAliasCache.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.X509KeyManager;
import javax.security.auth.x500.X500Principal;

final class KeyStoreKeyManager implements X509KeyManager {
	private static final Debug debug = Debug.getInstance(decrypt(""));

	/**
	 * Maps alias to KeyEntry and is filled only by the constructor; being a HashMap, the order of
	 * returned aliases follows hash order, not keystore order.
	 */
	private Map keyEntries;
	/**
	 * Maps key type to its matching alias array; synchronized because alias selection may run on
	 * several handshake threads at once.
	 */
	private Map serverAliasCache;

	KeyStoreKeyManager(KeyStore ks, char[] passphrase) throws KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException {
		keyEntries = new HashMap();
		serverAliasCache = Collections.synchronizedMap(new HashMap());

		// A null keystore yields a manager with no entries, so every lookup returns null.
		if (ks == null) {
			return;
		}

		Enumeration aliases = ks.aliases();

		while (aliases.hasMoreElements()) {
			String alias = (String) aliases.nextElement();
			if (!ks.isKeyEntry(alias)) {
				continue;
			}

			// The same passphrase is used for every entry, and any UnrecoverableKeyException
			// escapes the constructor.
			Key key = ks.getKey(alias, passphrase);
			if (!(key instanceof PrivateKey)) {
				continue;
			}

			Certificate[] certs = ks.getCertificateChain(alias);
			if (certs == null || certs.length == 0 || !(certs[0] instanceof X509Certificate)) {
				continue;
			}

			// The keystore may return a plain Certificate[] even when every element is an
			// X509Certificate, so the array is copied into a typed array to make the cast below
			// succeed.
			if (!(certs instanceof X509Certificate[])) {
				X509Certificate[] x509certs = new X509Certificate[certs.length];
				System.arraycopy(certs, 0, x509certs, 0, certs.length);
				certs = x509certs;
			}
			KeyEntry entry = new KeyEntry((PrivateKey) key, (X509Certificate[]) certs);

			keyEntries.put(alias, entry);

			if (debug != null && Debug.isOn(decrypt(""))) {
				System.out.println(decrypt(""));
				System.out.println(decrypt("") + alias);
				for (int i = 0; i < certs.length; i++) {
					System.out.println(decrypt("") + i + decrypt("") + certs[i]);
				}
				System.out.println(decrypt(""));
			}
		}
	}

	public X509Certificate[] getCertificateChain(String alias) {
		if (alias == null) {
			return null;
		}

		KeyEntry entry = (KeyEntry) keyEntries.get(alias);

		if (entry == null) {
			return null;
		}

		// Cloned so callers cannot replace elements of the stored chain.
		return entry.certificateChain.clone();
	}

	public PrivateKey getPrivateKey(String alias) {
		if (alias == null) {
			return null;
		}

		KeyEntry entry = (KeyEntry) keyEntries.get(alias);

		if (entry == null) {
			return null;
		}

		return entry.privateKey;
	}

	public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
		if (keyTypes == null) {
			return null;
		}

		// Key types are tried in the given order and the first type with any match wins, e.g.
		// {"RSA","EC"} returns an RSA alias whenever one exists, even if EC aliases exist too.
		for (int i = 0; i < keyTypes.length; i++) {
			String[] aliases = getClientAliases(keyTypes[i], issuers);
			if (aliases != null && aliases.length > 0) {
				return aliases[0];
			}
		}

		return null;
	}

	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		if (keyType == null) {
			return null;
		}

		// Only issuer-free requests are cached, since their result depends on the key type alone
		// and keyEntries never changes after construction.
		if (issuers == null || issuers.length == 0) {
			String[] aliases = (String[]) serverAliasCache.get(keyType);
			if (aliases == null) {
				aliases = getServerAliases(keyType, issuers);
				if (aliases == null) {
					// An empty array marks the key type as known to have no match; storing null
					// would look like a cache miss and repeat the search.
					aliases = NO_ALIASES;
				}

				serverAliasCache.put(keyType, aliases);
			}

			if (aliases != null && aliases.length > 0) {
				return aliases[0];
			} else {
				return null;
			}
		} else {
			String[] aliases = getServerAliases(keyType, issuers);
			if (aliases != null && aliases.length > 0) {
				return aliases[0];
			} else {
				return null;
			}
		}
	}

	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return findAliases(keyType, issuers);
	}

	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return findAliases(keyType, issuers);
	}

	private String[] findAliases(String keyType, Principal[] issuers) {
		if (keyType == null) {
			return null;
		}

		// Null issuers mean no issuer restriction.
		if (issuers == null) {
			issuers = new X500Principal[0];
		}

		if (!(issuers instanceof X500Principal[])) {
			issuers = toX500Principals(issuers);
		}

		X500Principal[] issuers1 = (X500Principal[]) issuers;

		List matches = new ArrayList();

		for (Iterator i = keyEntries.entrySet().iterator(); i.hasNext();) {
			Map.Entry mapEntry = (Map.Entry) i.next();
			String alias = (String) mapEntry.getKey();
			KeyEntry entry = (KeyEntry) mapEntry.getValue();

			// The key type must equal the leaf public key's algorithm name exactly, case included.
			if (!keyType.equals(entry.certificateChain[0].getPublicKey().getAlgorithm())) {
				continue;
			}

			if (issuers.length == 0) {
				matches.add(alias);
				if (debug != null && Debug.isOn(decrypt(""))) {
					System.out.println(decrypt("") + alias);
				}
				continue;
			} else {
				// An alias matches when any requested issuer issued any certificate in its chain,
				// not only the leaf.
				Set entryIssuers = entry.getIssuers();
				for (int j = 0; j < issuers1.length; j++) {
					if (entryIssuers.contains(issuers[j])) {
						matches.add(alias);
						if (debug != null && Debug.isOn(decrypt(""))) {
							System.out.println(decrypt("") + alias);
						}
						break;
					}
				}
			}
		}

		String[] aliases = (String[]) matches.toArray(NO_ALIASES);

		// Returns null rather than an empty array when nothing matches.
		return aliases.length == 0 ? null : aliases;
	}

	private static X500Principal[] toX500Principals(Principal[] issuers) {
		List list = new ArrayList(issuers.length);
		for (int i = 0; i < issuers.length; i++) {
			Principal issuer = issuers[i];
			if (issuer instanceof X500Principal) {
				list.add(issuer);
			} else {
				try {
					// Other principals are rebuilt from getName(); names X500Principal rejects are
					// dropped, so the result can be shorter than the input.
					X500Principal x500Principal = new X500Principal(issuer.getName());
					list.add(x500Principal);
				} catch (IllegalArgumentException e) {
					// skip over this name
					continue;
				}
			}
		}
		return (X500Principal[]) list.toArray(new X500Principal[list.size()]);
	}

	private static class KeyEntry {
		PrivateKey privateKey;

		X509Certificate[] certificateChain;

		private Set issuers;

		KeyEntry(PrivateKey privateKey, X509Certificate[] certificateChain) {
			this.privateKey = privateKey;
			this.certificateChain = certificateChain;
		}

		/**
		 * Built once on first use and then reused; synchronized so concurrent callers do not see a
		 * half-filled set.
		 */
		synchronized Set getIssuers() {
			if (issuers == null) {
				issuers = new HashSet();

				for (int i = 0; i < certificateChain.length; i++) {
					X509Certificate certificate = certificateChain[i];
					Principal issuer = certificate.getIssuerX500Principal();
					issuers.add(issuer);
				}
			}
			return issuers;
		}
	}

	/**
	 * Serves both as the typed template for toArray and as the cached no-match marker.
	 */
	private static final String[] NO_ALIASES = new String[0];

	// XOR decoding with a five-character key; an empty string stays empty
	private static String decrypt(String s) {
		char[] ret = s.toCharArray();
		for (int i = 0, n = ret.length; i < n; i++)
			ret[i] ^= i % 5 == 0 ? '_' : i % 5 == 1 ? '\001' : i % 5 == 2 ? '\003' : i % 5 == 3 ? 'O' : '\\';
		return new String(ret);
	}
}
