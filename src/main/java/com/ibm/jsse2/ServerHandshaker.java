package com.ibm.jsse2;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
  * <code>ServerHandshaker</code> does the protocol handshaking from the
  * point of view of a server.  Expensive steps may be handed to delegated
  * tasks, and client authentication is supported.
  */

final
class ServerHandshaker extends SslHandshakeState {

    // client authentication: 0 none, 1 requested, 2 required
    private byte clientAuthMode;
    private X509Certificate[] serverCertChain;
    private PrivateKey serverPrivateKey;

    // whether an ephemeral RSA key is sent in the ServerKeyExchange
    private boolean useEphemeralRsa = false;
    // set once the client sent a Certificate, cleared by its CertificateVerify
    private boolean clientCertVerified = false;

    private PrivateKey ephemeralPrivateKey;
    private PublicKey ephemeralPublicKey;
    private DhKeyPair ephemeralKeyGen;

    // the client version (as presented by client in ClientHello)
    private ProtocolVersion clientVersion;

    // checks postponed until the delegated tasks have run
    private HashMap deferredChecks = new HashMap();

    final boolean secureRenegotiation = true;

    final boolean unsafeLegacyMode = false;

    // whether this handshake renegotiates an established connection
    private boolean renegotiating;

    /**
     * Create a handshaker from an inbound connection.
     */
    ServerHandshaker(ProtocolSession session, SslContextImpl sslContext,
	    ProtocolVersionList configuredVersions, byte clientAuth,
	    boolean renegotiating) {
	super(session, sslContext, configuredVersions, clientAuth != SSLSocketImpl.NO_CLIENT_AUTH, false);

	clientAuthMode = clientAuth;
	this.renegotiating = renegotiating;
    }


    void setClientAuth(byte clientAuthMode) {
	this.clientAuthMode = clientAuthMode;
    }


    /*
     * Fetch a temporary RSA keypair for suites that need one
     * in the ServerKeyExchange.
     */
    private boolean generateKeyPair(boolean exportable) {
	KeyPair kp = sslContext.getSessionCache().getEphemeralRSAKeyPair(exportable, sslContext.getRandom());
	if (kp == null)
	    return false;
	ephemeralPublicKey = (RSAPublicKey) kp.getPublic();
	ephemeralPrivateKey = kp.getPrivate();
	return true;
    }

    /*
     * Locally generate short term Diffie-Hellman keys for cipher suites
     */
    private void initEphemeralKeys(boolean usable) {
	boolean exportable = !usable;
	ephemeralKeyGen = new DhKeyPair(exportable);
	ephemeralKeyGen.generate(sslContext.getRandom(), exportable ? 512 : 1024);
    }


    ////////////////////////////////////////////////////////////////////
    //
    // HANDSHAKE MESSAGE DISPATCH
    //
    ////////////////////////////////////////////////////////////////////

    /**
     * Hook: handshake message handling.
     */
    void handleRecord(byte hrecType, int hrecLen) throws IOException {
	// messages must arrive in increasing order
	if (state >= hrecType && state != 16 && hrecType != 15) {
	    throw new SSLProtocolException(new StringBuffer()
		    .append(decode(""))
		    .append(state).append(decode("")).append(hrecType).toString());
	}

	switch (hrecType) {
	case 1: {
	    input.mark(hrecLen);
	    HandshakeMessage.ClientHelloMessage ch = new HandshakeMessage.ClientHelloMessage(input, hrecLen);
	    input.reset(); // back up to mark
	    input.skip(hrecLen);
	    handleClientHello(ch);
	    break;
	}

	case 11:
	    if (clientAuthMode == SSLSocketImpl.NO_CLIENT_AUTH)
		connection.sendAlertWithMessage((byte) 10,
			decode(""));
	    handleCertificate(new HandshakeMessage.CertificateMessage(input));
	    break;

	case 15:
	    handleCertificateVerify(new HandshakeMessage.CertificateVerifyMessage(input));
	    break;

	case 16: {
	    byte[] keyExchData;
	    if (cipherType != CipherSuiteConstants.RSA_EXCHANGE && cipherType != CipherSuiteConstants.RSA_EXPORT_EXCHANGE) {
		keyExchData = decryptPreMaster(new DhServerTransport(input));
	    } else {
		keyExchData = getEncryptedKey(new DhClientTransport(version, clientVersion, sslContext.getRandom(), input, hrecLen, serverPrivateKey));
	    }

	    // with delegated tasks the key computation is run later
	    if (delegateTasks) {
		DeferredKeyExchange dke = new DeferredKeyExchange(keyExchData);
		delegatedTasks.put(decode("\u0023\u0013\u005a\u0002\u0076\u0015\u0013\u0058\u002c\u0061\u001e\u0033\u0044\u0004\u006c\u0006\u0018\u005b\u0002"), dke);
		if (Debug.isOn(decode("")))
		    Debug.println(Debug.out, decode(""));
		break;
	    }
	    generateFinished(keyExchData);

	    // Zap password from memory.
	    Arrays.fill(keyExchData, (byte) 0);
	    break;
	}

	case 20:
	    handleClientFinished(new HandshakeMessage.FinishedMessage(version, input));
	    break;

	default:
	    throw new SSLProtocolException(new StringBuffer()
		    .append(decode(""))
		    .append(hrecType).toString());
	}

	// CertificateVerify moves the state past the following type
	if (state < hrecType) {
	    if (hrecType == 15) {
		state = hrecType + 2;
	    } else {
		state = hrecType;
	    }
	}
    }

    /**
     * Handle the ClientHello: pick the version, resume a session or
     * select a cipher suite, and send the server's first flight.
     */
    private void handleClientHello(HandshakeMessage.ClientHelloMessage clientHello) throws IOException {

	if (debugLog != null && Debug.isOn(decode("")))
	    clientHello.dump(System.out);

	input.finishRecord();

	HandshakeMessage.ServerHelloMessage serverHello = new HandshakeMessage.ServerHelloMessage();

	clientVersion = clientHello.version;
	if (clientVersion.code < versions.minVersion.code) {
	    throw new SSLHandshakeException(new StringBuffer()
		    .append(decode(""))
		    .append(clientVersion)
		    .append(decode(""))
		    .toString());
	}

	ProtocolVersion highestVersion;
	if (clientVersion.code <= versions.maxVersion.code) {
	    highestVersion = clientVersion;
	} else {
	    highestVersion = versions.maxVersion;
	}
	setVersion(highestVersion);
	serverHello.version = version;

	clientRandom = clientHello.random;
	serverRandom = new HelloRandom(sslContext.getRandom());
	serverHello.random = serverRandom;

	boolean secureRenegotiation;
	if (!renegotiating) {
	    secureRenegotiation = checkRenegotiationInfo(clientHello);
	    connection.setSecureRenegotiation(secureRenegotiation);
	    if (secureRenegotiation) {
		serverHello.extensions.add(RenegotiationInfo.EMPTY);
	    } else if (initialHandshakeMode != AUTH_NONE && initialHandshakeMode != AUTH_REQUESTED) {
		if (debugLog != null && Debug.isOn(decode("")))
		    System.out.println(decode(""));
		connection.sendAlertWithMessage((byte) 40,
			decode(""));
	    } else if (debugLog != null && Debug.isOn(decode(""))) {
		System.out.println(decode(""));
	    }
	} else {
	    if (renegotiationMode == MODE_DEFAULT) {
		if (version.code >= ProtocolVersion.TLS_1_0.code) {
		    connection.sendWarning((byte) 100);
		    connection.sendAlertWithMessage((byte) 40,
			    decode(""));
		} else {
		    connection.sendAlertWithMessage((byte) 40,
			    decode(""));
		}
	    }

	    secureRenegotiation = connection.isSecureRenegotiation();

	    if (secureRenegotiation) {
		// SCSV is not allowed in a secure renegotiation
		if (clientHello.cipherSuites.contains(CipherSuite.RENEGOTIATION_SCSV)) {
		    if (debugLog != null && Debug.isOn(decode("")))
			System.out.println(decode(""));
		    connection.sendAlertWithMessage((byte) 40,
			    decode(""));
		}

		verifyRenegotiationInfo(clientHello);

		serverHello.extensions.add(
		    new RenegotiationInfo(connection.getClientVerifyData(),
		    connection.getServerVerifyData()));
	    } else if (renegotiationMode != MODE_OFF) {
		if (clientHello.cipherSuites.contains(CipherSuite.RENEGOTIATION_SCSV)
		 || clientHello.extensions.get(ExtensionType.RENEGOTIATION_INFO) != null) {
		    connection.sendAlertWithMessage((byte) 40,
			    decode(""));
		}

		if (debugLog != null && Debug.isOn(decode("")))
		    System.out.println(decode(""));
	    } else {
		if (debugLog != null && Debug.isOn(decode("")))
		    System.out.println(decode(""));

		if (version.code >= ProtocolVersion.TLS_1_0.code) {
		    connection.sendWarning((byte) 100);
		    connection.sendAlertWithMessage((byte) 40,
			    decode(""));
		} else {
		    connection.sendAlertWithMessage((byte) 40,
			    decode(""));
		}
	    }
	}

	//
	// See if we can resume security properties from an old
	// security context.
	//
	session = null;
	if (clientHello.sessionId.length() != 0) {
	    SessionImpl cachedSession = ((SessionCache) sslContext.engineGetServerSessionContext()).findSession(clientHello.sessionId.copyBytes());
	    if (cachedSession == null) {
		resumingSession = false;
		if (renegotiating && !secureRenegotiation) {
		    if (debugLog != null && Debug.isOn(decode("")))
			System.out.println(decode(""));
		    rejectNoClientCert();
		}
	    }

	    // a renegotiation may only resume the connection's own session
	    OpaqueBytes idToCheck = connection.getSessionInfo();
	    if (!clientHello.sessionId.equals(idToCheck) && renegotiating && !secureRenegotiation) {
		cachedSession = null;
		resumingSession = false;
		if (debugLog != null && Debug.isOn(decode("")))
		    System.out.println(decode(""));
		rejectNoClientCert();
	    }

	    if (cachedSession != null) {
		resumingSession = cachedSession.isResumable();
		if (resumingSession && cachedSession.getVersion() != version) {
		    if (renegotiating && !secureRenegotiation && debugLog != null && Debug.isOn(decode("")))
			System.out.println(decode(""));
		    resumingSession = false;
		}

		// a session that required client authentication needs a peer certificate
		if (resumingSession && clientAuthMode != SSLSocketImpl.NO_CLIENT_AUTH) {
		    try {
			cachedSession.getPeerCertificates();
		    } catch (SSLPeerUnverifiedException sslex) {
			if (renegotiating && !secureRenegotiation && debugLog != null && Debug.isOn(decode("")))
			    System.out.println(decode(""));
			resumingSession = false;
		    }
		}

		if (resumingSession) {
		    CipherSuite suite = cachedSession.getCipherSuiteInfo();

		    /*
		     * Check if it is acceptable to resume with this ciphersuite.
		     */
		    if (isSuiteUsable(suite) && clientHello.cipherSuites.contains(suite)) {
			if (renegotiating && !secureRenegotiation) {
			    if (debugLog != null && Debug.isOn(decode("")))
				System.out.println(decode(""));
			    rejectUnverifiedClient();
			}
			setCipherSuite(suite);
		    } else {
			if (renegotiating && !secureRenegotiation && debugLog != null && Debug.isOn(decode("")))
			    System.out.println(decode(""));
			resumingSession = false;
		    }
		}

		if (resumingSession) {
		    session = cachedSession;
		    if (debugLog != null &&
			(Debug.isOn(decode("")) || Debug.isOn(decode("")))) {
			System.out.println(new StringBuffer().append(decode("")).append(session)
				.toString());
		    }
		} else if (renegotiating && !secureRenegotiation) {
		    if (debugLog != null && Debug.isOn(decode("")))
			System.out.println(decode(""));
		    rejectNoClientCert();
		}
	    }
	} else if (renegotiating && !secureRenegotiation) {
	    if (debugLog != null && Debug.isOn(decode("")))
		System.out.println(decode(""));
	    rejectNoClientCert();
	}

	/**
	 * Not using a cached session ... select cipher suite and
	 * create a new session.
	 */
	if (session == null) {
	    if (!sessionCreationEnabled) {
		throw new SSLException(decode(""));
	    }
	    if (delegateTasks) {
		DeferredHandshake dh = new DeferredHandshake(clientHello, serverHello, highestVersion);
		delegatedTasks.put(decode("\u0023\u0013\u005a\u0002\u0076\u0015\u0013\u0058\u002f\u0065\u0009\u0012\u004f\u000f\u0065\u000c\u0013"), dh);
		pendingState = 2;
		if (Debug.isOn(decode("")))
		    Debug.println(Debug.out, decode(""));
		return;
	    }
	    selectKeyExchange(clientHello, highestVersion);

	    session = new SessionImpl(version, cipherSuite, sslContext.getRandom(), connection.getPeerAddress(), connection.getPort());
	}

	serverHello.cipherSuite = cipherSuite;
	serverHello.sessionId = session.getSessionId();
	serverHello.compressionMethod = session.getCompressionMethod();
	if (debugLog != null && Debug.isOn(decode(""))) {
	    serverHello.dump(System.out);
	    System.out.println(new StringBuffer().append(decode(""))
		    .append(session.getCipherSuiteInfo()).toString());
	}
	serverHello.writeTo(output);

	// a resumed session goes straight to ChangeCipherSpec and Finished
	if (resumingSession) {
	    if (delegateTasks) {
		KeyDerivationTask keygen = new KeyDerivationTask(session.getMasterSecret());
		delegatedTasks.put(decode("\u002c\u0013\u0045\u0023\u0061\u0015\u001f\u004a\u0006\u0070\u000e\u0019\u0052\u0033\u0065\u0014\u001d"), keygen);
		pendingState = 3;
		if (Debug.isOn(decode("")))
		    Debug.println(Debug.out, decode(""));
		return;
	    }

	    deriveKeyBlock(session.getMasterSecret());
	    sendFinished(true);
	    return;
	}

	//
	// Write away any Certificate message.
	//
	if (cipherType != CipherSuiteConstants.DH_ANON_EXCHANGE) {
	    if (serverCertChain == null)
		throw new RuntimeException(decode(""));
	    HandshakeMessage.CertificateMessage certs = new HandshakeMessage.CertificateMessage(serverCertChain);
	    session.setLocalCertificates(serverCertChain);
	    if (debugLog != null && Debug.isOn(decode("")))
		certs.dump(System.out);
	    certs.writeTo(output);
	} else if (serverCertChain != null) {
	    throw new RuntimeException(decode(""));
	}

	HandshakeMessage.KeyExchangeMessage sxg;

	if (cipherType == CipherSuiteConstants.RSA_EXCHANGE) {
	    // only sent when a temporary RSA key is in use
	    if (!useEphemeralRsa) {
		sxg = null;
	    } else {
		try {
		    sxg = new HandshakeMessage.ClientKeyExchangeMessage(ephemeralPublicKey,
			serverPrivateKey, clientRandom, serverRandom, sslContext.getRandom());
		    serverPrivateKey = ephemeralPrivateKey;
		} catch (GeneralSecurityException e) {
		    throwSSLException(decode(""),
			    e);
		    sxg = null;
		}
	    }
	} else if (cipherType == CipherSuiteConstants.RSA_EXPORT_EXCHANGE) {
	    PublicKey publicKey = serverCertChain[0].getPublicKey();
	    if (!useEphemeralRsa && ((RSAPublicKey) publicKey).getModulus().bitLength() <= 512) {
		sxg = null;
	    } else {
		try {
		    sxg = new HandshakeMessage.ClientKeyExchangeMessage(ephemeralPublicKey, serverPrivateKey, clientRandom, serverRandom, sslContext.getRandom());
		    serverPrivateKey = ephemeralPrivateKey;
		} catch (GeneralSecurityException e) {
		    throwSSLException(decode(""),
			    e);
		    sxg = null;
		}
	    }
	} else if (cipherType != CipherSuiteConstants.DHE_DSS_EXCHANGE && cipherType != CipherSuiteConstants.DHE_RSA_EXCHANGE) {
	    if (cipherType != CipherSuiteConstants.DH_ANON_EXCHANGE) {
		throw new RuntimeException(new StringBuffer()
			.append(decode("")).append(cipherType).toString());
	    }
	    sxg = new HandshakeMessage.ServerKeyExchangeMessage(ephemeralKeyGen);
	} else {
	    try {
		sxg = new HandshakeMessage.ServerKeyExchangeMessage(ephemeralKeyGen, serverPrivateKey, clientRandom.randomBytes, serverRandom.randomBytes, sslContext.getRandom());
	    } catch (GeneralSecurityException e) {
		throwSSLException(decode(""),
			e);
		sxg = null;
	    }
	}

	if (sxg != null) {
	    if (debugLog != null && Debug.isOn(decode("")))
		sxg.dump(System.out);
	    sxg.writeTo(output);
	}

	//
	// Ask for a client certificate if configured; DH_anon doesn't need this.
	//
	if (clientAuthMode != SSLSocketImpl.NO_CLIENT_AUTH && cipherType != CipherSuiteConstants.DH_ANON_EXCHANGE) {
	    X509Certificate[] issuers = sslContext.getTrustManager().getAcceptedIssuers();
	    HandshakeMessage.CertificateRequestMessage creq = new HandshakeMessage.CertificateRequestMessage(issuers, cipherType);
	    if (debugLog != null && Debug.isOn(decode("")))
		creq.dump(System.out);
	    creq.writeTo(output);
	}

	//
	// ServerHelloDone terminates the server's flight.
	//
	HandshakeMessage.ServerHelloDoneMessage shd = new HandshakeMessage.ServerHelloDoneMessage();
	if (debugLog != null && Debug.isOn(decode("")))
	    shd.dump(System.out);
	shd.writeTo(output);

	output.flush();
    }

    private void selectKeyExchange(HandshakeMessage.ClientHelloMessage clientHello, ProtocolVersion highestVersion) throws IOException {

	boolean serversFavoriteCipher = true;

	//
	// First pass: suites usable with the configured credentials;
	// second pass: suites needing temporary keys.
	//
	for (int pass = 0; pass <= 1; pass++) {
	    Iterator iterator = clientHello.cipherSuites.iterator();
	    while (iterator.hasNext()) {
		CipherSuite suite = (CipherSuite) iterator.next();
		// no anonymous suites when client authentication is required
		if (isSuiteUsableForVersion(suite, highestVersion)
			&& (clientAuthMode != SSLSocketImpl.NEED_CLIENT_AUTH || suite.keyExchange != CipherSuiteConstants.DH_ANON_EXCHANGE)
			&& tryKeyExchange(suite, serversFavoriteCipher)) {
		    return;
		}
	    }
	    serversFavoriteCipher = false;
	}
	// error handling -- reject connection.
	connection.sendAlertWithMessage((byte) 40, decode(""));
    }

    boolean tryKeyExchange(CipherSuite suite, boolean serversFavoriteCipher) {

	// a resumed session keeps its suite
	if (resumingSession) {
	    return true;
	}

	CipherSuite.KeyExchange keyExchange = suite.keyExchange;

	serverPrivateKey = null;
	serverCertChain = null;
	ephemeralKeyGen = null;
	ephemeralPrivateKey = null;
	ephemeralPublicKey = null;

	if (serversFavoriteCipher) {
	    if (keyExchange == CipherSuiteConstants.RSA_EXCHANGE || keyExchange == CipherSuiteConstants.RSA_EXPORT_EXCHANGE || keyExchange == CipherSuiteConstants.DHE_RSA_EXCHANGE) {
		if (!loadServerCredentials(decode("\u0035\u0025\u007d")))
		    return false;

		/*
		 * Do we need an ephemeral RSA key?
		 */
		if (keyExchange == CipherSuiteConstants.RSA_EXPORT_EXCHANGE) {
		    PublicKey publicKey = serverCertChain[0].getPublicKey();
		    if (!(publicKey instanceof RSAPublicKey)) {
			return false;
		    }
		    if (((RSAPublicKey) publicKey).getModulus().bitLength() > 512 && !generateKeyPair(suite.exportable)) {
			return false;
		    }
		} else if (keyExchange == CipherSuiteConstants.DHE_RSA_EXCHANGE) {
		    initEphemeralKeys(!suite.exportable);
		}
	    } else if (keyExchange == CipherSuiteConstants.DHE_DSS_EXCHANGE) {
		if (!loadServerCredentials(decode("\u0023\u0025\u007d")))
		    return false;

		initEphemeralKeys(!suite.exportable);
	    } else if (keyExchange == CipherSuiteConstants.DH_ANON_EXCHANGE) {
		initEphemeralKeys(!suite.exportable);
	    } else {
		throw new RuntimeException(new StringBuffer()
			.append(decode("")).append(suite).toString());
	    }
	} else {
	    if (keyExchange != CipherSuiteConstants.RSA_EXCHANGE && keyExchange != CipherSuiteConstants.RSA_EXPORT_EXCHANGE && keyExchange != CipherSuiteConstants.DH_ANON_EXCHANGE) {
		return false;
	    }
	    if (keyExchange == CipherSuiteConstants.DH_ANON_EXCHANGE) {
		initEphemeralKeys(!suite.exportable);
	    } else {
		if (!loadServerCredentials(decode("\u0035\u0025\u007d")))
		    return false;
		if (!generateKeyPair(suite.exportable))
		    return false;

		useEphemeralRsa = true;
	    }
	}

	setCipherSuite(suite);

	return true;
    }

    private boolean loadServerCredentials(String algorithm) {

	X509KeyManager km = sslContext.getKeyManager();
	String alias = km.chooseServerAlias(algorithm, null, null);
	if (alias == null)
	    return false;

	PrivateKey privateKey = km.getPrivateKey(alias);
	if (privateKey == null)
	    return false;

	X509Certificate[] certChain = km.getCertificateChain(alias);
	if (certChain == null || certChain.length == 0) {
	    return false;
	}

	PublicKey publicKey = certChain[0].getPublicKey();

	// both keys must be of the requested algorithm
	if (privateKey.getAlgorithm().equals(algorithm) && publicKey.getAlgorithm().equals(algorithm)) {
		serverPrivateKey = privateKey;
		serverCertChain = certChain;
		return true;
 	}

	return false;
    }


    private byte[] decryptPreMaster(DhServerTransport st)
    throws IOException {
	if (debugLog != null && Debug.isOn(decode("")))
	    st.dump(System.out);

	return ephemeralKeyGen.decrypt(st.readBytes(), true);
    }

    /**
     * Check the client's CertificateVerify signature over the
     * handshake messages.
     */
    private void handleCertificateVerify(
        HandshakeMessage.CertificateVerifyMessage ch) throws IOException {

	if (debugLog != null && Debug.isOn(decode("")))
	    ch.dump(System.out);

	try {
	    PublicKey publicKey = session.getPeerCertificates()[0].getPublicKey();

	    if (!delegateTasks) {
		if (!ch.verify(version, handshakeHash, publicKey, session.getMasterSecret())) {
		    connection.sendAlertWithMessage((byte) 42,
			    decode(""));
		}
	    } else if (((DeferredKeyExchange) delegatedTasks.get(decode("\u0023\u0013\u005a\u0002\u0076\u0015\u0013\u0058\u002c\u0061\u001e\u0033\u0044\u0004\u006c\u0006\u0018\u005b\u0002"))).getState() == 0) {
		// master secret not derived yet: verify later
		CertVerifyCheck cv = new CertVerifyCheck(ch, handshakeHash, publicKey);
		deferredChecks.put(decode("\u0024\u0013\u004e\u0013\u0052\u0002\u0004\u0055\u0001\u007d\u0024\u001e\u0059\u0004\u006f"), cv);
		if (Debug.isOn(decode("")))
		    Debug.println(Debug.out, decode(""));
	    } else if (!ch.verify(version, handshakeHash, publicKey, session.getMasterSecret())) {
		connection.sendAlertWithMessage((byte) 42,
			decode(""));
	    }
	} catch (GeneralSecurityException e) {
	    connection.fatalAlert((byte) 42,
		    decode(""),
		    e);
	}

	clientCertVerified = false;
    }


    /**
     * Read the client's Finished message, and send ours in return.
     */
    private void handleClientFinished(HandshakeMessage.FinishedMessage fm) throws IOException {

	if (debugLog != null && Debug.isOn(decode("")))
	    fm.dump(System.out);

	//
	// A required client certificate must be present.
	//
	if (clientAuthMode == SSLSocketImpl.NEED_CLIENT_AUTH) {
	    session.getPeerCertificates();
	}

	//
	// A client certificate must have been followed by CertificateVerify.
	//
	if (clientCertVerified) {
	    connection.sendAlertWithMessage((byte) 40,
		    decode(""));
	}

	if (session.getMasterSecret() != null) {
	    boolean isNotTampered = fm.verify(version, handshakeHash, 1, session.getMasterSecret());
	    connection.setClientVerifyData(fm.getVerifyData());
	    if (!isNotTampered) {
		connection.sendAlertWithMessage((byte) 40,
			decode(""));
	    }

	    if (delegateTasks) {
		if (resumingSession) {
		    pendingState = 20;
		    session.setLastAccessedTime(System.currentTimeMillis());
		} else {
		    pendingState = 19;
		}
		return;
	    }
	} else {
	    // master secret still pending: verify Finished later
	    if (delegateTasks) {
		KeyExchangeCheck kx = new KeyExchangeCheck(fm);
		deferredChecks.put(decode("\u002c\u0013\u0045\"\u007c\u0004\u001e\u005d\u0009\u0063\u0002\u0035\u0054\u0002\u0067\u000c"), kx);
		pendingState = 19;
		if (Debug.isOn(decode("")))
		    Debug.println(Debug.out, decode(""));
		return;
	    }
	    connection.sendAlertWithMessage((byte) 40,
		    decode(""));
	}

	if (!resumingSession) {
	    input.finishRecord();
	    sendFinished(false);
	}

	//
	// Cache new resumable sessions.
	//
	session.setLastAccessedTime(System.currentTimeMillis());
	if (!resumingSession && session.isResumable()) {
	    ((SessionCache) sslContext.engineGetServerSessionContext()).addSession(session);
	    if (debugLog != null && Debug.isOn(decode("")))
		System.out.println(new StringBuffer()
			.append(decode(""))
			.append(session).toString());
	} else if (!resumingSession && debugLog != null && Debug.isOn(decode(""))) {
	    System.out.println(new StringBuffer()
		    .append(decode(""))
		    .append(session).toString());
	}
    }


    /**
     * Send the server's Finished message.
     */
    private void sendFinished(boolean saveHandshakeState) throws IOException {
	output.flush();

	HandshakeMessage.FinishedMessage finishedMsg = new HandshakeMessage.FinishedMessage(version, handshakeHash, 2, session.getMasterSecret());
	connection.setServerVerifyData(finishedMsg.getVerifyData());
	sendMessage(finishedMsg);

	if (!saveHandshakeState || !resumingSession) {
	    state = 20;
	}
    }


    ////////////////////////////////////////////////////////////////////
    //
    // UTILITIES
    //
    ////////////////////////////////////////////////////////////////////

    /**
     * Returns a HelloRequest message ... used when renegotiating this
     * session.
     */
    HandshakeMessage createHandshakeMessage()
    {
	return new HandshakeMessage.HelloRequestMessage();
    }

    /**
     * A missing client certificate is tolerated only when client
     * authentication is merely requested.
     */
    void handleRecordType(byte recType)
	throws SSLProtocolException, IOException
    {
	String s = DelegatingSocket.alertDescription(recType);

	if (debugLog != null && Debug.isOn(decode(""))) {
	    System.out.println(new StringBuffer()
		    .append(decode("")).append(s)
		    .toString());
	}

	if (recType == 41) {
	    if (clientAuthMode == SSLSocketImpl.WANT_CLIENT_AUTH) {
		return;
	    }
	    if (clientAuthMode == SSLSocketImpl.NEED_CLIENT_AUTH) {
		connection.sendAlertWithMessage((byte) 40, decode(""));
	    }
	}
	throw new SSLProtocolException(new StringBuffer()
		.append(decode("")).append(s).toString());
    }

    private byte[] getEncryptedKey(DhClientTransport ct)
        throws IOException
    {
	if (debugLog != null && Debug.isOn(decode("")))
	    ct.dump(System.out);

	return ct.premasterSecret;
    }

    /**
     * Get the client's certificate chain and verify it.
     */
    private void handleCertificate(HandshakeMessage.CertificateMessage cm)
    throws IOException {
	if (debugLog != null && Debug.isOn(decode("")))
	    cm.dump(System.out);

	X509Certificate[] cc = cm.getCertificates();
	if (cc.length == 0) {
	    // an empty certificate message is fine only when authentication is optional
	    if (clientAuthMode == SSLSocketImpl.WANT_CLIENT_AUTH) {
		if (samePeerCertificate) {
		    if (renegotiating) {
			if (connection.getPeerCertificateDigest() != null)
			    connection.sendAlertWithMessage((byte) 40,
				    decode(""));
		    } else
			connection.setPeerCertificateDigest(null);
		}
		return;
	    }
	    connection.sendAlertWithMessage((byte) 40, decode(""));
	}

	// fingerprint the client certificate so a renegotiation must present the same one
	if (samePeerCertificate) {
	    MessageDigest md = CryptoProviderFactory.createShaDigest();
	    byte[] digest = null;

	    try {
		digest = md.digest(cc[0].getEncoded());
	    } catch (CertificateEncodingException e) {
		connection.sendAlertWithMessage((byte) 40,
			decode(""));
	    }

	    if (renegotiating) {
		if (connection.getPeerCertificateDigest() == null || !MessageDigest.isEqual(connection.getPeerCertificateDigest(), digest)) {
		    connection.sendAlertWithMessage((byte) 40,
			    decode(""));
		}
	    } else
		connection.setPeerCertificateDigest(digest);
	}

	if (delegateTasks) {
	    DeferredClientTrust dct = new DeferredClientTrust(cc);
	    delegatedTasks.put(decode("\u0023\u0013\u005a\u0002\u0076\u0015\u0013\u0058\u0024\u0068\u000e\u0013\u0052\u0013\u0050\u0015\u0003\u004f\u0013"), dct);
	    if (Debug.isOn(decode("")))
		Debug.println(Debug.out, decode(""));
	} else {
	    //
	    // validate client cert chain
	    //
	    X509TrustManager tm;
	    tm = sslContext.getTrustManager();

	    if (debugLog != null && Debug.isOn(decode("")))
		System.out.println(new StringBuffer()
			.append(decode(""))
			.append(tm.getClass().getName()).toString());

	    try {
		String s;
		PublicKey publicKey = cc[0].getPublicKey();
		if (publicKey instanceof RSAPublicKey)
		    s = decode("\u0035\u0025\u007d");
		else if (publicKey instanceof DSAPublicKey)
		    s = decode("\u0023\u0025\u007d");
		else
		    s = decode("\u0032\u0038\u0077\u0029\u004b\u0030\u0038");
		tm.checkClientTrusted(cc, s);
	    }
	    catch (CertificateException e) {
		String message = e.getMessage();

		if (message != null) {
		    if (message.indexOf(decode("\u0002\u000e\u004c\u000e\u0076\u0002\u0012")) != -1
			|| message.indexOf(decode("\u0009\u0019\u0048\u0047\u007d\u0002\u0002\u001c\u0011\u0065\u000b\u001f\u0058")) != -1) {
			connection.sendAlertWithCause((byte) 45, e);
		    }
		    if (message.indexOf(decode("\u0015\u0013\u004a\u0008\u006f\u0002\u0012")) != -1) {
			connection.sendAlertWithCause((byte) 44, e);
		    }
		}
		connection.sendAlertWithCause((byte) 46, e);
	    }
	}
	clientCertVerified = true;
	session.setPeerCertificates(cc);
    }


    private void rejectNoClientCert() throws IOException {
	if (renegotiationMode == MODE_ON) {
	    if (debugLog != null && Debug.isOn(decode("")))
	        System.out.println(decode(""));
	} else {
	    if (debugLog != null && Debug.isOn(decode("")))
	        System.out.println(decode(""));
	    if (version.code >= ProtocolVersion.TLS_1_0.code) {
	        connection.sendWarning((byte) 100);
	        connection.sendAlertWithMessage((byte) 40,
			decode(""));
	    } else {
	        connection.sendAlertWithMessage((byte) 40,
			decode(""));
	    }
	}
    }

    private void rejectUnverifiedClient() throws IOException {
	if (renegotiationMode != MODE_ON && renegotiationMode != MODE_OPTIONAL) {
	    if (debugLog != null && Debug.isOn(decode("")))
	        System.out.println(decode(""));
	    if (version.code >= ProtocolVersion.TLS_1_0.code) {
	        connection.sendWarning((byte) 100);
	        connection.sendAlertWithMessage((byte) 40,
			decode(""));
	    } else {
	        connection.sendAlertWithMessage((byte) 40,
			decode(""));
	    }
	} else if (debugLog != null && Debug.isOn(decode(""))) {
	    System.out.println(decode(""));
	}
    }

    private boolean checkRenegotiationInfo(HandshakeMessage.ClientHelloMessage hello) throws IOException {
	/*
	 * The SCSV cipher suite signals support for secure renegotiation.
	 */
	boolean secure = false;
	if (hello.cipherSuites.contains(CipherSuite.RENEGOTIATION_SCSV)) {
	    secure = true;
	}

	/*
	 * An initial handshake may only carry an empty renegotiation info.
	 */
	RenegotiationInfo renegoInfo = (RenegotiationInfo) hello.extensions.get(ExtensionType.RENEGOTIATION_INFO);
	if (renegoInfo == null) {
	    return secure;
	}
	if (renegoInfo.dataLength == 0) {
	    secure = true;
	} else {
	    if (debugLog != null && Debug.isOn(decode("")))
		System.out.println(decode(""));

	    connection.sendAlertWithMessage((byte) 40,
		    decode(""));
	}

	return secure;
    }

    ////////////////////////////////////////////////////////////////////
    //
    // ASYNC CALLBACK SUPPORT
    //
    // Finishes up the steps of message processing that were handed
    // to delegated tasks.
    //
    ////////////////////////////////////////////////////////////////////

    ProtoSSLEngineResult.Status doWrap() throws IOException {
	ProtoSSLEngineResult.Status result = null;
	writeCertificateRequest: {
	    writeServerCertificate: {
		switch (pendingState) {
		case 2:
		    if (checkDelegatedTask(decode("\u0023\u0013\u005a\u0002\u0076\u0015\u0013\u0058\u002f\u0065\u0009\u0012\u004f\u000f\u0065\u000c\u0013"))) {
			HandshakeMessage.ServerHelloMessage msg = ((DeferredHandshake) delegatedTasks.get(decode("\u0023\u0013\u005a\u0002\u0076\u0015\u0013\u0058\u002f\u0065\u0009\u0012\u004f\u000f\u0065\u000c\u0013"))).getHandshakeState();
			msg.cipherSuite = cipherSuite;
			msg.sessionId = session.getSessionId();
			msg.compressionMethod = session.getCompressionMethod();
			if (Debug.isOn(decode(""))) {
			    Debug.print(Debug.out, decode(""));
			    msg.dump(System.out);
			}
			msg.writeTo(output);
			pendingState = 11;
			break writeServerCertificate;
		    }
		    return ProtoSSLEngineResult.Status.HS_NEED_TASK;
		case 3:
		    output.flush();
		    pendingState = 18;
		    if (checkDelegatedTask(decode("\u002c\u0013\u0045\u0023\u0061\u0015\u001f\u004a\u0006\u0070\u000e\u0019\u0052\u0033\u0065\u0014\u001d"))) {
			return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
		    }
		    return ProtoSSLEngineResult.Status.HS_NEED_TASK;
		case 11:
		    break writeServerCertificate;
		case 12:
		    break writeCertificateRequest;
		case 14:
		    if (getNextDelegatedTask() != null) {
			return ProtoSSLEngineResult.Status.HS_NEED_TASK;
		    }
		    return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
		case 18:
		    break;
		case 19: {
		    if (resumingSession) {
			return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
		    }
		    if (getNextDelegatedTask() != null) {
			return ProtoSSLEngineResult.Status.HS_NEED_TASK;
		    }
		    Object verifyCheck = deferredChecks.get(decode("\u0024\u0013\u004e\u0013\u0052\u0002\u0004\u0055\u0001\u007d\u0024\u001e\u0059\u0004\u006f"));
		    if (verifyCheck != null) {
			boolean ok = ((CertVerifyCheck) verifyCheck).verify();
			deferredChecks.remove(decode("\u0024\u0013\u004e\u0013\u0052\u0002\u0004\u0055\u0001\u007d\u0024\u001e\u0059\u0004\u006f"));
			if (!ok) {
			    connection.sendAlertWithMessage((byte) 42,
				    decode(""));
			}
		    }
		    Object finishedCheck = deferredChecks.get(decode("\u002c\u0013\u0045\"\u007c\u0004\u001e\u005d\u0009\u0063\u0002\u0035\u0054\u0002\u0067\u000c"));
		    if (finishedCheck != null) {
			boolean ok = ((KeyExchangeCheck) finishedCheck).verify();
			deferredChecks.remove(decode("\u002c\u0013\u0045\"\u007c\u0004\u001e\u005d\u0009\u0063\u0002\u0035\u0054\u0002\u0067\u000c"));
			if (!ok) {
			    connection.sendAlertWithMessage((byte) 40,
				    decode(""));
			}
		    }
		    input.finishRecord();
		    sendFinished(false);
		    session.setLastAccessedTime(System.currentTimeMillis());
		    if (!resumingSession && session.isResumable()) {
			((SessionCache) sslContext.engineGetServerSessionContext()).addSession(session);
			if (Debug.isOn(decode(""))) {
			    Debug.println(Debug.out, new StringBuffer()
				    .append(decode(""))
				    .append(session).toString());
			}
		    } else if (!resumingSession && Debug.isOn(decode(""))) {
			Debug.println(Debug.out, new StringBuffer()
				.append(decode(""))
				.append(session).toString());
		    }
		    result = ProtoSSLEngineResult.Status.HS_FINISHED;
		    pendingState = 20;
		    return result;
		}
		default:
		    return result;
		}
		// send the Finished message once the key derivation has run
		if (((TaskBase) delegatedTasks.get(decode("\u002c\u0013\u0045\u0023\u0061\u0015\u001f\u004a\u0006\u0070\u000e\u0019\u0052\u0033\u0065\u0014\u001d"))).getState() == 0) {
		    return ProtoSSLEngineResult.Status.HS_NEED_TASK;
		}
		sendFinished(true);
		result = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
		pendingState = 19;
		return result;
	    }

	    //
	    // Write away any Certificate message.
	    //
	    if (cipherType != CipherSuiteConstants.DH_ANON_EXCHANGE) {
		if (serverCertChain == null)
		    throw new RuntimeException(decode(""));
		HandshakeMessage.CertificateMessage certs = new HandshakeMessage.CertificateMessage(serverCertChain);
		session.setLocalCertificates(serverCertChain);
		if (Debug.isOn(decode(""))) {
		    Debug.print(Debug.out, decode(""));
		    certs.dump(System.out);
		}
		certs.writeTo(output);
	    } else if (serverCertChain != null) {
		throw new RuntimeException(decode(""));
	    }

	    HandshakeMessage.KeyExchangeMessage sxg;
	    if (cipherType == CipherSuiteConstants.RSA_EXCHANGE) {
		// only sent when a temporary RSA key is in use
		if (!useEphemeralRsa) {
		    sxg = null;
		} else {
		    try {
			sxg = new HandshakeMessage.ClientKeyExchangeMessage(ephemeralPublicKey, serverPrivateKey, clientRandom, serverRandom, sslContext.getRandom());
			serverPrivateKey = ephemeralPrivateKey;
		    } catch (GeneralSecurityException e) {
			throwSSLException(decode(""),
				e);
			sxg = null;
		    }
		}
	    } else if (cipherType == CipherSuiteConstants.RSA_EXPORT_EXCHANGE) {
		PublicKey publicKey = serverCertChain[0].getPublicKey();
		if (!useEphemeralRsa && ((RSAPublicKey) publicKey).getModulus().bitLength() <= 512) {
		    sxg = null;
		} else {
		    try {
			sxg = new HandshakeMessage.ClientKeyExchangeMessage(ephemeralPublicKey, serverPrivateKey, clientRandom, serverRandom, sslContext.getRandom());
			serverPrivateKey = ephemeralPrivateKey;
		    } catch (GeneralSecurityException e) {
			throwSSLException(decode(""),
				e);
			sxg = null;
		    }
		}
	    } else if (cipherType != CipherSuiteConstants.DHE_DSS_EXCHANGE && cipherType != CipherSuiteConstants.DHE_RSA_EXCHANGE) {
		if (cipherType != CipherSuiteConstants.DH_ANON_EXCHANGE) {
		    throw new RuntimeException(new StringBuffer()
			    .append(decode("")).append(cipherType).toString());
		}
		sxg = new HandshakeMessage.ServerKeyExchangeMessage(ephemeralKeyGen);
	    } else {
		try {
		    sxg = new HandshakeMessage.ServerKeyExchangeMessage(ephemeralKeyGen, serverPrivateKey, clientRandom.randomBytes, serverRandom.randomBytes, sslContext.getRandom());
		} catch (GeneralSecurityException e) {
		    throwSSLException(decode(""),
			    e);
		    sxg = null;
		}
	    }
	    if (sxg != null) {
		if (Debug.isOn(decode(""))) {
		    Debug.print(Debug.out, decode(""));
		    sxg.dump(System.out);
		}
		sxg.writeTo(output);
	    }
	    pendingState = 12;
	}

	//
	// CertificateRequest needs the issuer list loaded by its task.
	//
	if (clientAuthMode != SSLSocketImpl.NO_CLIENT_AUTH && cipherType != CipherSuiteConstants.DH_ANON_EXCHANGE) {
	    TaskBase issuerTask = (TaskBase) delegatedTasks.get(decode("\u0023\u0013\u005a\u0002\u0076\u0015\u0013\u0058\u002e\u0077\u0014\u0003\u0059\u0015\u0048\u0008\u0017\u0058"));
	    if (issuerTask.getState() != 1) {
		return ProtoSSLEngineResult.Status.HS_NEED_TASK;
	    }
	    HandshakeMessage.CertificateRequestMessage creq = new HandshakeMessage.CertificateRequestMessage(((DeferredIssuerLoad) issuerTask).getIssuers(), cipherType);
	    if (Debug.isOn(decode(""))) {
		Debug.print(Debug.out, decode(""));
		creq.dump(System.out);
	    }
	    creq.writeTo(output);
	}

	HandshakeMessage.ServerHelloDoneMessage shd = new HandshakeMessage.ServerHelloDoneMessage();
	if (Debug.isOn(decode(""))) {
	    Debug.print(Debug.out, decode(""));
	    shd.dump(System.out);
	}
	shd.writeTo(output);

	output.flush();
	pendingState = 14;
	result = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
	return result;
    }

    ProtoSSLEngineResult.Status doUnwrap() throws IOException {
	Object pendingCheck = null;
	ProtoSSLEngineResult.Status result;
	if (isIncomplete()) {
	    result = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
	} else {
	    switch (pendingState) {
	    case -1:
		result = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
		break;
	    case 2:
	    case 11:
	    case 12:
		if (getNextDelegatedTask() != null) {
		    result = ProtoSSLEngineResult.Status.HS_NEED_TASK;
		    break;
		}
		result = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
		break;
	    case 3:
		result = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
		break;
	    case 14:
		if (getNextDelegatedTask() != null) {
		    result = ProtoSSLEngineResult.Status.HS_NEED_TASK;
		    break;
		}
		switch (state) {
		case 1:
		case 11:
		case 16:
		    result = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
		    break;
		case 15: {
		    Object verifyCheck = deferredChecks.get(decode("\u0024\u0013\u004e\u0013\u0052\u0002\u0004\u0055\u0001\u007d\u0024\u001e\u0059\u0004\u006f"));
		    if (verifyCheck != null) {
			boolean ok = ((CertVerifyCheck) verifyCheck).verify();
			deferredChecks.remove(decode("\u0024\u0013\u004e\u0013\u0052\u0002\u0004\u0055\u0001\u007d\u0024\u001e\u0059\u0004\u006f"));
			if (!ok) {
			    connection.sendAlertWithMessage((byte) 42,
				    decode(""));
			}
		    }
		    result = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
		    break;
		}
		default:
		    result = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
		    break;
		}
		break;
	    case 18:
		if (getNextDelegatedTask() != null) {
		    result = ProtoSSLEngineResult.Status.HS_NEED_TASK;
		    break;
		}
		result = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
		break;
	    case 19: {
		if (getNextDelegatedTask() != null) {
		    result = ProtoSSLEngineResult.Status.HS_NEED_TASK;
		    break;
		}
		if (resumingSession) {
		    result = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
		    break;
		}
		Object finishedCheck = deferredChecks.get(decode("\u002c\u0013\u0045\"\u007c\u0004\u001e\u005d\u0009\u0063\u0002\u0035\u0054\u0002\u0067\u000c"));
		if (finishedCheck != null) {
		    boolean ok = ((KeyExchangeCheck) finishedCheck).verify();
		    deferredChecks.remove(decode("\u002c\u0013\u0045\"\u007c\u0004\u001e\u005d\u0009\u0063\u0002\u0035\u0054\u0002\u0067\u000c"));
		    if (!ok) {
			connection.sendAlertWithMessage((byte) 40,
				decode(""));
		    }
		}
		result = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
		break;
	    }
	    case 20:
		result = ProtoSSLEngineResult.Status.HS_FINISHED;
		break;
	    default:
		result = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
		break;
	    }
	}
	if (Debug.isOn(decode(""))) {
	    Debug.println(Debug.out, new StringBuffer()
		    .append(decode(""))
		    .append(result).append(decode("")).append(handshakeTypeName(pendingState)).toString());
	}
	return result;
    }

    // XOR-decodes an encoded string constant
    private static String decode(String s1) {
	char[] cs = s1.toCharArray();
	int length = cs.length;
	int index = 0;
	int done;
	if (length == 1) {
	    done = 0;
	} else {
	    done = 1;
	}
	while (true) {
	    if (done != 0) {
		if (index >= length) {
		    return new String(cs);
		}
		done = 0;
		continue;
	    }
	    char[] chars = cs;
	    int pos = index;
	    while (true) {
		char c1 = chars[pos];
		int key;
		switch (index % 5) {
		case 0:
		    key = 103;
		    break;
		case 1:
		    key = 118;
		    break;
		case 2:
		    key = 60;
		    break;
		case 3:
		    key = 103;
		    break;
		default:
		    key = 4;
		    break;
		}
		chars[pos] = (char) (c1 ^ key);
		index++;
		if (length != 0) {
		    done = 1;
		    break;
		}
		chars = cs;
		pos = length;
	    }
	}
    }

    // deferred verification of the client's Finished message
    class KeyExchangeCheck {
	private HandshakeMessage.FinishedMessage message;
	static final String TAG = "";

	KeyExchangeCheck(HandshakeMessage.FinishedMessage m) {
	    message = m;
	}

	boolean verify() {
	    return message.verify(ServerHandshaker.this.version, ServerHandshaker.this.handshakeHash, 1, ServerHandshaker.this.session.getMasterSecret());
	}
    }

    // deferred verification of the CertificateVerify message
    class CertVerifyCheck {
	private HandshakeMessage.CertificateVerifyMessage certMessage;
	private MessageDigest firstDigest;
	private MessageDigest secondDigest;
	private PublicKey peerKey;
	static final String TAG = "";

	CertVerifyCheck(HandshakeMessage.CertificateVerifyMessage m, ProtocolConfig c, PublicKey key) {
	    certMessage = m;
	    peerKey = key;
	    firstDigest = c.getFirstDigest();
	    secondDigest = c.getSecondDigest();
	}

	boolean verify() {
	    try {
		return certMessage.verify(ServerHandshaker.this.version, firstDigest, secondDigest, peerKey, ServerHandshaker.this.session.getMasterSecret());
	    } catch (GeneralSecurityException gse) {
		return false;
	    }
	}
    }

    class DeferredKeyExchange extends TaskBase implements Runnable {
	byte[] premaster;
	static final String TAG = "";

	public DeferredKeyExchange(byte[] premaster) {
	    this.premaster = premaster;
	}

	/** Derive the master secret from the premaster secret, then wipe it. */
	public synchronized void run() {
	    if (state == 0) {
		ServerHandshaker.this.generateFinished(premaster);
		Arrays.fill(premaster, (byte) 0);
		state = 1;
		if (Debug.isOn(decode(""))) {
		    Debug.println(Debug.out, decode(""));
		}
	    }
	}

	// XOR-decodes an encoded string constant
	private static String decode(String s1) {
	    char[] cs = s1.toCharArray();
	    int length = cs.length;
	    int index = 0;
	    int done;
	    if (length == 1) {
		done = 0;
	    } else {
		done = 1;
	    }
	    while (true) {
		if (done != 0) {
		    if (index >= length) {
			return new String(cs);
		    }
		    done = 0;
		    continue;
		}
		char[] chars = cs;
		int pos = index;
		while (true) {
		    char c1 = chars[pos];
		    int key;
		    switch (index % 5) {
		    case 0:
			key = 77;
			break;
		    case 1:
			key = 20;
			break;
		    case 2:
			key = 46;
			break;
		    case 3:
			key = 74;
			break;
		    default:
			key = 18;
			break;
		    }
		    chars[pos] = (char) (c1 ^ key);
		    index++;
		    if (length != 0) {
			done = 1;
			break;
		    }
		    chars = cs;
		    pos = length;
		}
	    }
	}
    }

    class DeferredClientTrust extends TaskBase implements Runnable {
	private X509Certificate[] clientChain;
	static final String TAG = "";

	public DeferredClientTrust(X509Certificate[] cc) {
	    clientChain = cc;
	}

	/**
	 * Do client certificate validation.
	 */
	public synchronized void run() {
	    if (state == 0) {
		X509TrustManager tm = ServerHandshaker.this.sslContext.getTrustManager();

		try {
		    PublicKey publicKey = clientChain[0].getPublicKey();
		    String keytype;
		    if (publicKey instanceof RSAPublicKey)
			keytype = decode("");
		    else if (publicKey instanceof DSAPublicKey)
			keytype = decode("");
		    else
			keytype = decode("");
		    tm.checkClientTrusted(clientChain, keytype);
		    state = 1;
		    if (Debug.isOn(decode(""))) {
			Debug.println(Debug.out, decode(""));
		    }
		} catch (CertificateException e) {
		    if (Debug.isOn(decode(""))) {
			Debug.println(Debug.out, decode(""));
			Debug.println(Debug.out, e.toString());
		    }
		    try {
			String message = e.getMessage();

			if (message != null) {
			    if (message.indexOf(decode("\u0002\u000e\u004c\u000e\u0076\u0002\u0012")) != -1
				    || message.indexOf(decode("\u0009\u0019\u0048\u0047\u007d\u0002\u0002\u001c\u0011\u0065\u000b\u001f\u0058")) != -1) {
				ServerHandshaker.this.connection.sendAlertWithCause((byte) 45, e);
			    }
			    if (message.indexOf(decode("\u0015\u0013\u004a\u0008\u006f\u0002\u0012")) != -1) {
				ServerHandshaker.this.connection.sendAlertWithCause((byte) 44, e);
			    }
			}
			ServerHandshaker.this.connection.sendAlertWithCause((byte) 46, e);
		    } catch (IOException ignore) {
		    }
		    state = 2;
		    error = (IOException) new IOException(e.getMessage()).initCause(e);
		}
	    }
	}

	// XOR-decodes an encoded string constant
	private static String decode(String s1) {
	    char[] cs = s1.toCharArray();
	    int length = cs.length;
	    int index = 0;
	    int done;
	    if (length == 1) {
		done = 0;
	    } else {
		done = 1;
	    }
	    while (true) {
		if (done != 0) {
		    if (index >= length) {
			return new String(cs);
		    }
		    done = 0;
		    continue;
		}
		char[] chars = cs;
		int pos = index;
		while (true) {
		    char c1 = chars[pos];
		    int key;
		    switch (index % 5) {
		    case 0:
			key = 108;
			break;
		    case 1:
			key = 44;
			break;
		    case 2:
			key = 71;
			break;
		    case 3:
			key = 93;
			break;
		    default:
			key = 99;
			break;
		    }
		    chars[pos] = (char) (c1 ^ key);
		    index++;
		    if (length != 0) {
			done = 1;
			break;
		    }
		    chars = cs;
		    pos = length;
		}
	    }
	}
    }

    class DeferredIssuerLoad extends TaskBase implements Runnable {
	private X509Certificate[] issuers;
	static final String TAG = "";

	public synchronized void run() {
	    if (state == 0) {
		issuers = ServerHandshaker.this.sslContext.getTrustManager().getAcceptedIssuers();
		state = 1;
		if (Debug.isOn(decode(""))) {
		    Debug.println(Debug.out, decode(""));
		    if (issuers != null) {
			for (int i = 0; i < issuers.length; i++) {
			    Debug.println(Debug.out, new StringBuffer().append(decode(""))
				    .append(issuers[i].getIssuerDN().toString())
				    .append(decode(""))
				    .append(issuers[i].getSerialNumber()).append(decode(""))
				    .append(issuers[i].getSubjectDN().toString()).toString());
			}
		    }
		}
	    }
	}

	public X509Certificate[] getIssuers() {
	    return issuers;
	}

	// XOR-decodes an encoded string constant
	private static String decode(String s1) {
	    char[] cs = s1.toCharArray();
	    int length = cs.length;
	    int index = 0;
	    int done;
	    if (length == 1) {
		done = 0;
	    } else {
		done = 1;
	    }
	    while (true) {
		if (done != 0) {
		    if (index >= length) {
			return new String(cs);
		    }
		    done = 0;
		    continue;
		}
		char[] chars = cs;
		int pos = index;
		while (true) {
		    char c1 = chars[pos];
		    int key;
		    switch (index % 5) {
		    case 0:
			key = 41;
			break;
		    case 1:
			key = 72;
			break;
		    case 2:
			key = 102;
			break;
		    case 3:
			key = 74;
			break;
		    default:
			key = 14;
			break;
		    }
		    chars[pos] = (char) (c1 ^ key);
		    index++;
		    if (length != 0) {
			done = 1;
			break;
		    }
		    chars = cs;
		    pos = length;
		}
	    }
	}
    }

    class DeferredHandshake extends TaskBase implements Runnable {
	private HandshakeMessage.ClientHelloMessage clientHello;
	private HandshakeMessage.ServerHelloMessage handshakeState;
	private ProtocolVersion negotiatedVersion;
	static final String TAG = "";

	DeferredHandshake(HandshakeMessage.ClientHelloMessage hello, HandshakeMessage.ServerHelloMessage hsmsg, ProtocolVersion version) {
	    clientHello = hello;
	    handshakeState = hsmsg;
	    negotiatedVersion = version;
	}

	/** Select the cipher suite and create the new session. */
	public synchronized void run() {
	    if (state == 0) {
		try {
		    ServerHandshaker.this.selectKeyExchange(clientHello, negotiatedVersion);
		    ServerHandshaker.this.session = new SessionImpl(ServerHandshaker.this.version, ServerHandshaker.this.cipherSuite, ServerHandshaker.this.sslContext.getRandom(), ServerHandshaker.this.connection.getPeerAddress(), ServerHandshaker.this.connection.getPort());
		    state = 1;
		    if (ServerHandshaker.this.clientAuthMode != SSLSocketImpl.NO_CLIENT_AUTH && ServerHandshaker.this.cipherType != CipherSuiteConstants.DH_ANON_EXCHANGE) {
			DeferredIssuerLoad dil = new DeferredIssuerLoad();
			ServerHandshaker.this.delegatedTasks.put(decode("\u003b\u006d\u0007\u006b\u0051\r\u006d\u0005\u0047\u0050\u000c\u007d\u0004\u007c\u006f\u0010\u0069\u0005"), dil);
			if (Debug.isOn(decode(""))) {
			    Debug.println(Debug.out, decode(""));
			}
		    }
		    if (Debug.isOn(decode(""))) {
			Debug.println(Debug.out, new StringBuffer()
				.append(decode(""))
				.append(ServerHandshaker.this.cipherSuite.toString()).toString());
		    }
		} catch (IOException e) {
		    error = e;
		    state = 2;
		    if (Debug.isOn(decode(""))) {
			Debug.print(Debug.out, decode(""));
			e.printStackTrace();
		    }
		}
	    }
	}

	public HandshakeMessage.ServerHelloMessage getHandshakeState() {
	    return handshakeState;
	}

	// XOR-decodes an encoded string constant
	private static String decode(String s1) {
	    char[] cs = s1.toCharArray();
	    int length = cs.length;
	    int index = 0;
	    int done;
	    if (length == 1) {
		done = 0;
	    } else {
		done = 1;
	    }
	    while (true) {
		if (done != 0) {
		    if (index >= length) {
			return new String(cs);
		    }
		    done = 0;
		    continue;
		}
		char[] chars = cs;
		int pos = index;
		while (true) {
		    char c1 = chars[pos];
		    int key;
		    switch (index % 5) {
		    case 0:
			key = 127;
			break;
		    case 1:
			key = 8;
			break;
		    case 2:
			key = 97;
			break;
		    case 3:
			key = 14;
			break;
		    default:
			key = 35;
			break;
		    }
		    chars[pos] = (char) (c1 ^ key);
		    index++;
		    if (length != 0) {
			done = 1;
			break;
		    }
		    chars = cs;
		    pos = length;
		}
	    }
	}
    }
}
