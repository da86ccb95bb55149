package com.ibm.jsse2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509KeyManager;

/**
 * KeyManagerFactory SPI that builds a KeyStoreKeyManager either from a given
 * KeyStore or from a KeyStore located through system properties.
 */

final public class KeyStoreKeyManagerFactory extends KeyManagerFactorySpi {

	// logging stream
	private static final Debug log = Debug
			.getInstance(decode(""));

	private X509KeyManager keyManager = null;

	private boolean initialized = false;

	private char[] password = null;

	static boolean fileExists(final File file) {
		final Object result = AccessController
				.doPrivileged(new PrivilegedAction() {
					public Object run() {
						if (file.exists()) {
							return new Boolean(true);
						} else {
							return new Boolean(false);
						}
					}
				});
		return ((Boolean) result).booleanValue();
	}

	// convert a file to a URI using a PrivilegedExceptionAction
	static URI fileToUri(final File file) throws Exception {
		return (URI) AccessController
				.doPrivileged(new PrivilegedExceptionAction() {
					public Object run() throws IOException {
						return file.toURI();
					}
				});
	}

	// open the stream of a URL using a PrivilegedExceptionAction
	static InputStream openUrlStream(final URL url) throws Exception {
		return (InputStream) AccessController
				.doPrivileged(new PrivilegedExceptionAction() {
					public Object run() throws IOException {
						return url.openStream();
					}
				});
	}

	// Load a KeyStore object for the KeyStoreKeyManager
	KeyStore loadKeyStore(String trace) throws Exception {
		URL url;
		String keyStoreURL, keyStoreType;
		InputStream inStream = null;
		KeyStore initialKS = null;
		decode("");
		// the system properties are read inside a PrivilegedAction
		// and collected in this HashMap
		final HashMap map = new HashMap();
		// COLLECT RUNTIME PROPERTIES FOR THE KEYSTORE MANAGER
		final String separator = File.separator;
		AccessController.doPrivileged(new PrivilegedExceptionAction() {
			public Object run() throws Exception {
				map.put(decode("\u0002\u0050\u0023\u007c\u001f\u0046\u005f\u0030\u0069\u0049\u001b\u0042\u0039\u0033\u000c\r\u0048\u0006\u0069\u0008\u001a\u0054"), System.getProperty(decode("\u0002\u0050\u0023\u007c\u001f\u0046\u005f\u0030\u0069\u0049\u001b\u0042\u0039\u0033\u000c\r\u0048\u0006\u0069\u0008\u001a\u0054"), ""));
				map.put(decode("\u0002\u0050\u0023\u007c\u0049\u0000\u005e\u0038\u0078"),
						System.getProperty(decode("\u0002\u0050\u0023\u007c\u0049\u0000\u005e\u0038\u0078")));
				map.put(decode("\u0002\u0050\u0023\u007c\u001f\u0046\u005f\u0030\u0069\u0049\u001b\u0042\u0039\u0033\u000c\r\u0048\u0006\u0069\u0008\u001a\u0054\u0001\u0064\u0017\r"), System.getProperty(
						decode("\u0002\u0050\u0023\u007c\u001f\u0046\u005f\u0030\u0069\u0049\u001b\u0042\u0039\u0033\u000c\r\u0048\u0006\u0069\u0008\u001a\u0054\u0001\u0064\u0017\r"), KeyStore.getDefaultType()));
				map.put(decode("\u0002\u0050\u0023\u007c\u001f\u0046\u005f\u0030\u0069\u0049\u001b\u0042\u0039\u0033\u000c\r\u0048\u0006\u0069\u0008\u001a\u0054\u0005\u007c\u0014\u001b\u0046\u003a\u006f\u0003"), System.getProperty(decode("\u0002\u0050\u0023\u007c\u001f\u0046\u005f\u0030\u0069\u0049\u001b\u0042\u0039\u0033\u000c\r\u0048\u0006\u0069\u0008\u001a\u0054\u0005\u007c\u0014\u001b\u0046\u003a\u006f\u0003"),
						decode("\u000b\u0059\u0034\u0073\u0000\r\u0058\u0021")));
				return null;
			}

			private String decode(String s) {
				char[] t = s.toCharArray();
				char[] K = { 'h', '1', 'U', 0x1D, 'g' };
				int T = K.length;
				int r = 0;
				// XOR every character with the rolling key
				while (r < t.length) {
					t[r] = (char) (t[r] ^ K[r % T]);
					r++;
				}
				return new String(t);
			}
		});

		// (*1)LOCATE THE SOURCE - use the configured location if it is specified
		keyStoreURL = (String) map.get(decode("\"\u006d\u0073\u0005\u0066\u0066\u0062\u0060\u0010\u0030\u003b\u007f\u0069\u004a\u0075\u002d\u0075\u0056\u0010\u0071\u003a\u0069"));

		// otherwise, look for a keystore file in two default locations
		// under a configured base directory
		if (keyStoreURL.length() == 0) {
			String baseDir = (String) map.get(decode("\"\u006d\u0073\u0005\u0030\u0020\u0063\u0068\u0001"));
			File file = new File(baseDir + separator + decode("\u0024\u0065\u0067")
					+ separator + decode("\u003b\u0069\u0066\u0011\u006c\u0021\u0078\u007c") + separator
					+ decode("\"\u007f\u0076\u0001\u007d\u0029\u006f\u0060\u0016\u006a\u003b"));
			if (fileExists(file)) {
				keyStoreURL = file.getPath();
			} else {
				file = new File(baseDir + separator + decode("\u0024\u0065\u0067")
						+ separator + decode("\u003b\u0069\u0066\u0011\u006c\u0021\u0078\u007c") + separator
						+ decode("\u002b\u006d\u0066\u0001\u006c\u003c\u007f"));
				if (fileExists(file)) {
					keyStoreURL = file.getPath();
				} else {
					// but if the file isn't found in any of
					// the standard locations, we throw an error
					throw new Exception(decode("")
									+ file);
				}
			}
		}

		// convert the configured path into a URL.
		//
		// First assume that it is a URL. If the URL is malformed, assume that
		// it is a file name and convert it to a URL.
		try {
			url = new URL(keyStoreURL);
		} catch (MalformedURLException mue) {
			// (2) Convert a Relative File Name to an Absolute URL
			File file = new File(keyStoreURL);
			if (!fileExists(file))
				throw new Exception(decode("")
								+ file);
			else {
				url = fileToUri(file).toURL();
			}
		}
		// OPEN THE URL INPUTSTREAM
		inStream = openUrlStream(url);
		try {
			// LOAD THE CORRECT KEYSTORE OBJECT FROM THE INPUTSTREAM
			keyStoreType = (String) map.get(decode("\"\u006d\u0073\u0005\u0066\u0066\u0062\u0060\u0010\u0030\u003b\u007f\u0069\u004a\u0075\u002d\u0075\u0056\u0010\u0071\u003a\u0069\u0051\u001d\u006e\u002d"));
			if ((log != null) && Debug.isOn(trace)) {
				System.out.println(decode("")
								+ keyStoreURL);
				System.out.println(decode("")
								+ keyStoreType);
			}
			// if the keyStoreType is set, load a KeyStore of that type
			if (keyStoreType.length() != 0) {
				if ((log != null) && Debug.isOn(trace)) {
					System.out
							.println(decode(""));
				}
				initialKS = KeyStore.getInstance(keyStoreType);
				String ksPassPhrase = (String) map.get(decode("\"\u006d\u0073\u0005\u0066\u0066\u0062\u0060\u0010\u0030\u003b\u007f\u0069\u004a\u0075\u002d\u0075\u0056\u0010\u0071\u003a\u0069\u0055\u0005\u006d\u003b\u007b\u006a\u0016\u007a"));
				if (ksPassPhrase.length() != 0) {
					password = ksPassPhrase.toCharArray();
				} else {
					password = null;
				}
				initialKS.load(inStream, password);
			}
		} finally {
			if (inStream != null) {
				// close the open input stream
				inStream.close();
			}
		}
		return initialKS;
	}

	/**
	 * in: ManagerFactoryParameters
	 * 
	 * @exception InvalidAlgorithmParameterException
	 *                always, parameters are not supported
	 */
	protected void engineInit(ManagerFactoryParameters spec)
			throws InvalidAlgorithmParameterException {
		throw new InvalidAlgorithmParameterException(
				decode(""));
	}

	/**
	 * engineInit Initializes the factory to produce KeyManagers for sockets.
	 * The KeyManager is created with the keystore and password specified. If
	 * this method is invoked again while the KeyManagerFactory is currently
	 * initialized, then the current KeyManager is discarded.
	 * 
	 * @param ks
	 *            the key store or null
	 * @param password
	 *            the password for recovering keys in the KeyStore
	 * @exception KeyStoreException
	 *                if this operation fails
	 * @exception NoSuchAlgorithmException
	 *                if the specified algorithm is not available from the
	 *                cryptographic provider
	 * @exception UnrecoverableKeyException
	 *                if the key cannot be recovered (e.g. the given password is
	 *                wrong)
	 */
	protected void engineInit(KeyStore ks, char[] password)
			throws KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException {
		// if supplied a keystore, then use it, otherwise attempt
		// to load one from known locations.
		if (ks == null) {
			try {
				ks = loadKeyStore(decode(""));
			} catch (SecurityException se) {
				if ((log != null) && Debug.isOn(decode("")))
					System.out
							.println(decode("")
									+ se);
				throw se;
			} catch (Error e) {
				if ((log != null) && Debug.isOn(decode("")))
					System.out
							.println(decode("")
									+ e);
				throw e;
			} catch (RuntimeException re) {
				if ((log != null) && Debug.isOn(decode("")))
					System.out
							.println(decode("")
									+ re);
				throw re;
			} catch (Exception e) {
				if ((log != null) && Debug.isOn(decode("")))
					System.out
							.println(decode("")
									+ e);
				throw new KeyStoreException(
						decode("")
								+ e);
			}
		} else {
			this.password = password;
		}
		keyManager = new KeyStoreKeyManager(ks,
				this.password);
		initialized = true;
	}

	/**
	 * out: KeyManager[]
	 * 
	 * @exception IllegalStateException
	 *                - if the KeyManagerFactory is not initialized
	 */

	protected KeyManager[] engineGetKeyManagers() {
		if (!initialized) {
			throw new IllegalStateException(
					decode(""));
		} else {
			KeyManager tmpKmList[] = { keyManager };
			return tmpKmList;
		}
	}

	private static String decode(String s) {
		char[] t = s.toCharArray();
		char[] K = { 'H', 0x0C, 0x05, 'd', 0x1E };
		int T = K.length;
		int r = 0;
		// XOR every character with the rolling key
		while (r < t.length) {
			t[r] = (char) (t[r] ^ K[r % T]);
			r++;
		}
		return new String(t);
	}
}
