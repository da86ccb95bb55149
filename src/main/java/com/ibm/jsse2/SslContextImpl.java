package com.ibm.jsse2;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * This is the internal data structure representing an SSLContext. It is the
 * SSLContext SPI implementation returned by the SSLContext wrapper class'
 * getInstance method.
 */
public class SslContextImpl extends SSLContextSpi {

	// SINGLETON CONTEXT IMPLEMENTATION
	private static SslContextImpl instance;

	private X509KeyManager keyManager;

	private X509TrustManager trustManager;

	private SecureRandom random;

	private ByteEncoder sessionCache;

	private SessionCache clientSessionContext;

	private SessionCache serverSessionContext;

	// LOG STREAM
	private static final Debug log = Debug
			.getInstance(decode(""));

	// INITIALIZED FLAGS
	private boolean initialized = false;

	String[] protocols = null;

	// USES THE DEFAULT PROTOCOL LIST
	public SslContextImpl() {
		sessionCache = new ByteEncoder();
		clientSessionContext = new SessionCache();
		serverSessionContext = new SessionCache();
		protocols = ProtocolVersion.sslV2Names;
	}

	// THIS CLASS CAN IMPLEMENT DIFFERENT PROTOCOLS SPECIFIED IN THE LIST
	public SslContextImpl(String[] protocols) {
		sessionCache = new ByteEncoder();
		clientSessionContext = new SessionCache();
		serverSessionContext = new SessionCache();
		this.protocols = protocols;
	}

	// INITIALIZE THE CONTEXT
	protected void engineInit(KeyManager[] km, TrustManager[] tm,
			SecureRandom random) throws KeyManagementException {

		// INITIALIZE KEY MANAGER
		this.keyManager = new X509KeyManagerDelegate(km);

		// INITIALIZE TRUST MANAGER
		if (tm == null) {
			try {
				// NULL KEYSTORE DEFAULTS TO SYSTEM TRUST STORE
				TrustManagerFactory tmf = TrustManagerFactory
						.getInstance(decode("\u0075\u000e\u0028\u0067"));
				tmf.init((KeyStore)null);
				tm = tmf.getTrustManagers();
			} catch (Exception ex) {
				// ignored; the wrapper is built from the given list
			}
		}
		this.trustManager = new TrustManagerWrapper(tm);

		// INITIALIZE SECURERANDOM - create a default one if none passed
		if (random == null) {
			try {
				random = CryptoProviderFactory
						.createSecureRandom(decode("\u0069\u007e\u005e\u001f\u0058\u0061\u006f"));
			} catch (NoSuchAlgorithmException ne) {
				throw new KeyManagementException(
						decode("")
								+ ne);
			}
		}
		this.random = random;
		if ((log != null) && Debug.isOn(decode(""))) {
			System.out
					.println(decode(""));
		}
		// MAKE THE FIRST CALL TO THE PRNG
		random.nextInt();
		if ((log != null) && Debug.isOn(decode(""))) {
			System.out
					.println(decode(""));
		}
		initialized = true;
	}

	// FACTORY TO CREATE SOCKET INSTANCES THAT USE THE
	// CURRENT CONTEXT
	protected SSLSocketFactory engineGetSocketFactory() {
		if (!initialized)
			throw new IllegalStateException(
					decode(""));
		return new SSLSocketFactoryImpl(this);
	}

	// FACTORY TO CREATE SERVER SOCKET INSTANCES THAT USE THE
	// CURRENT CONTEXT
	protected SSLServerSocketFactory engineGetServerSocketFactory() {
		if (!initialized) {
			throw new IllegalStateException(
					decode(""));
		}
		return new SSLServerSocketFactoryImpl(this);
	}

	/**
	 * Returns the session context used by clients.
	 */
	protected SSLSessionContext engineGetClientSessionContext() {
		return clientSessionContext;
	}

	/**
	 * Returns the session context used by servers.
	 */
	protected SSLSessionContext engineGetServerSessionContext() {
		return serverSessionContext;
	}

	// RETURN SECURERANDOM WITH THE CONTEXT
	SecureRandom getRandom() {
		return random;
	}

	// RETURN KEYMANAGER CONNECTED TO THE CONTEXT
	X509KeyManager getKeyManager() {
		return keyManager;
	}

	// RETURN THE TRUSTMANAGER WITH THE CONTEXT
	X509TrustManager getTrustManager() {
		return trustManager;
	}

	// RETURN THE ENCODED SESSION CACHE
	ByteEncoder getSessionCache() {
		return sessionCache;
	}

	static synchronized SslContextImpl getDefault() {
		if (instance != null)
			return instance;

		try {
			KeyManager[] km = null;
			if ((log != null) && Debug.isOn(decode(""))) {
				System.out
						.println(decode("")
								+ KeyManagerFactory.getDefaultAlgorithm());
			}
			KeyManagerFactory km_factory = KeyManagerFactory
					.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			km_factory.init(null, null);
			km = km_factory.getKeyManagers();

			TrustManagerFactory tm_factory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tm_factory.init((KeyStore)null);

			TrustManager[] tm = null;
			tm = tm_factory.getTrustManagers();
			if ((log != null) && Debug.isOn(decode(""))) {
				System.out
						.println(decode(""));
			}
			SslContextImpl context;
			if (Platform.isRestricted()) {
				// restrict the context to a single protocol
				String[] tmpList = { decode("\u0079\u0077\u004b\u0028\u003c") };
				context = new SslContextImpl(tmpList);
			} else {
				context = new SslContextImpl();
			}
			context.engineInit(km, tm, null);
			instance = context;
		} catch (RuntimeException e) {
			if ((log != null) && Debug.isOn(decode(""))) {
				System.out
						.println(decode("")
								+ e);
			}
			throw (e);
		} catch (Exception e) {
			if ((log != null) && Debug.isOn(decode(""))) {
				System.out
						.println(decode("")
								+ e);
			}
			throw new RuntimeException(
					decode("")
							+ e.getMessage());
		} catch (Error e) {
			if ((log != null) && Debug.isOn(decode(""))) {
				System.out
						.println(decode("")
								+ e);
			}
			throw (e);
		}
		return instance;
	}

	private static String decode(String s) {
		char[] t = s.toCharArray();
		char[] K = { '-', ';', 0x18, '^', 0xD };
		int T = K.length;
		int r = 0;
		// XOR every character with the rolling key
		while (r < t.length) {
			t[r] = (char) (t[r] ^ K[r % T]);
			r++;
		}
		return new String(t);
	}

	@Override
	protected SSLEngine engineCreateSSLEngine() {
		return new HandshakeSSLEngine(this);
	}

	@Override
	protected SSLEngine engineCreateSSLEngine(String arg0, int arg1) {
		return new HandshakeSSLEngine(this, arg0, arg1);
	}
}
