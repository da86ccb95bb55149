package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import com.ibm.jsse2.HandshakeMessage.CertificateMessage;
import com.ibm.jsse2.HandshakeMessage.CertificateRequestMessage;
import com.ibm.jsse2.HandshakeMessage.CertificateVerifyMessage;
import com.ibm.jsse2.HandshakeMessage.ClientHelloMessage;
import com.ibm.jsse2.HandshakeMessage.ClientKeyExchangeMessage;
import com.ibm.jsse2.HandshakeMessage.FinishedMessage;
import com.ibm.jsse2.HandshakeMessage.HelloRequestMessage;
import com.ibm.jsse2.HandshakeMessage.ServerHelloDoneMessage;
import com.ibm.jsse2.HandshakeMessage.ServerHelloMessage;
import com.ibm.jsse2.HandshakeMessage.ServerKeyExchangeMessage;

/**
 * Client side of the SSLv3/TLS handshake.
 * Processes the handshake messages received from the server and produces
 * the client's messages, either directly or through delegated tasks.
 */
final class ClientHandshake extends SslHandshakeState {

    ClientHandshake(ProtocolSession session,
            SslContextImpl context,
            ProtocolVersionList versions,
            boolean renegotiating) {
        super(session, context, versions, true, true);
        this.renegotiating = renegotiating;
    }


    private boolean renegotiating;

    /**
     * Public key of the server, taken from its certificate or key exchange.
     */
    private PublicKey serverPublicKey;

    /**
     * Public DH value sent by the server.
     */
    private BigInteger peerDhPublic;

    /**
     * A cached DhKeyPair object used during DH/DHE key exchange.
     */
    private DhKeyPair dhKeyPair;

    /**
     * A remembered CertificateRequestMessage.
     */
    private CertificateRequestMessage certificateRequest;

    /**
     * A flag indicating that the ServerKeyExchange message is received during
     * this handshake.
     */
    private boolean serverKeyExchangeSeen;

    /**
     * The version this client offered in its hello, which the RSA premaster
     * secret carries.
     */
    private ProtocolVersion helloVersion;

    //------------------------------------------------------------------------
    // Common

    /**
     * Receives given handshake message type from peer and handles it.
     */
    void handleRecord(byte type, int length) throws IOException {
        // Some sanity checks.
        if (state >= type && type != 0) {
            throw new SSLProtocolException(
                    decryptString("") + type);
        }
        switch (type) {
            case 0: {
                // HELLO_REQUEST
                handleHelloRequest(new HelloRequestMessage(input));
                break;
            }
            case 2: {
                // SERVER_HELLO
                serverHello(new ServerHelloMessage(input, length));
                break;
            }
            case 11: {
                // CERTIFICATE
                if (cipherType == CipherSuiteConstants.DH_ANON_EXCHANGE) {
                    connection.sendAlertWithMessage(
                            (byte)10,
                            decryptString(""));
                }
                if (delegateTasks) {
                    // Certificate verification is left to a delegated task.
                    CertificateMessage certMsg = new CertificateMessage(input);
                    X509Certificate[] certificates = certMsg.getCertificates();
                    if (debugLog != null &&
                        Debug.isOn(decryptString(""))) {
                        certMsg.print(System.out);
                    }
                    if (certificates.length == 0) {
                        connection.sendAlertWithMessage(
                                        (byte)42,
                                        decryptString(""));
                    }

                    CertVerifyTask task = new CertVerifyTask(certificates);
                    delegatedTasks.put(decryptString("\u0040\u007b\u0050\u007e\u0057\u0066\u006c\u004b\u006c\u0078\u0057\u007f\u0051\u0061"), task);
                    // Keep or compare the digest of the peer certificate.
                    if (samePeerCertificate) {
                        MessageDigest digest = CryptoProviderFactory.createShaDigest();
                        byte [] fingerPrint = null;
                        try {
                            fingerPrint = digest.digest(certificates[0].getEncoded());
                        }
                        catch (CertificateEncodingException ex) {
                            connection.sendAlertWithMessage(
                                    (byte)40,
                                    decryptString(""));
                        }
                        if (renegotiating) {
                            if (connection.getPeerCertificateDigest() == null) {
                                connection.sendAlertWithMessage(
                                        (byte)40,
                                        decryptString(""));
                            } else {
                                if (!MessageDigest.isEqual(connection.getPeerCertificateDigest(), fingerPrint)) {
                                    connection.sendAlertWithMessage(
                                            (byte)40,
                                            decryptString(""));
                                }
                            }
                        }
                        else {
                            connection.setPeerCertificateDigest(fingerPrint);
                        }
                    }
                    session.setPeerCertificates(certificates);
                    serverPublicKey = certificates[0].getPublicKey();
                    if (Debug.isOn(decryptString(""))) {
                        Debug.log(Debug.INFO,
                            decryptString(""));
                    }
                    break;
                }
                handleCertificate(new CertificateMessage(input));
                serverPublicKey = session.getPeerCertificates()[0].getPublicKey();
                break;
            }
            case 12: {
                // SERVER_KEY_EXCHANGE
                serverKeyExchangeSeen = true;

                if (cipherType == CipherSuiteConstants.RSA_EXCHANGE) {
                    // A temporary RSA key is only defined for export suites.
                    throw new SSLProtocolException(
                            "Unexpected ServerKeyExchange message for cipher suite " + cipherSuite);
                } else if (cipherType == CipherSuiteConstants.RSA_EXPORT_EXCHANGE) {
                    try {
                        handleKeyExchange(new ClientKeyExchangeMessage(
                                        input,
                                        serverPublicKey,
                                        length));
                    }
                    catch (GeneralSecurityException ex) {
                        throwSSLException(decryptString(""), ex);
                    }
                } else if (cipherType == CipherSuiteConstants.DH_ANON_EXCHANGE) {
                    try {
                        handleServerKeyExchange(new ServerKeyExchangeMessage(input, cipherSuite.exportable));
                    }
                    catch (GeneralSecurityException ex) {
                        throwSSLException(decryptString(""), ex);
                    }
                } else if (cipherType == CipherSuiteConstants.DHE_DSS_EXCHANGE
                        || cipherType == CipherSuiteConstants.DHE_RSA_EXCHANGE) {
                    try {
                        handleServerKeyExchange(new ServerKeyExchangeMessage(input,
                                          serverPublicKey,
                                          clientRandom.randomBytes,
                                          serverRandom.randomBytes,
                                          length, cipherSuite.exportable));
                    }
                    catch (GeneralSecurityException ex) {
                        throwSSLException(decryptString(""), ex);
                    }
                } else {
                    throw new SSLProtocolException(
                            decryptString("") + cipherType);
                }
                break;
            }
            case 13: {
                // CERTIFICATE_REQUEST
                if (cipherType == CipherSuiteConstants.DH_ANON_EXCHANGE) {
                    throw new SSLHandshakeException(
                            decryptString(""));
                }
                certificateRequest = new CertificateRequestMessage(input);
                if (debugLog != null &&
                    Debug.isOn(decryptString(""))) {
                    certificateRequest.print(System.out);
                }
                break;
            }
            case 14: {
                // SERVER_HELLO_DONE
                handleServerHelloDone(new ServerHelloDoneMessage(input));
                break;
            }
            case 20: {
                // FINISHED
                handleFinished(new FinishedMessage(version, input));
                break;
            }
            default: {
                throw new SSLProtocolException(
                        decryptString("") + type);
            }
        }
        if (state < type) {
            state = type;
        }
    }

    /**
     * Handles HELLO_REQUEST message.
     * The client is being asked to start handshake.
     */
    private void handleHelloRequest(HelloRequestMessage msg)
            throws IOException {
        if (debugLog != null && Debug.isOn(decryptString(""))) {
            msg.print(System.out);
        }
        if (state < 1) {
            sendHandshake();
        }
    }

    /**
     * Handles SERVER_HELLO message.
     * Server chosen some parameters for the session.
     */
    private void serverHello(ServerHelloMessage msg) throws IOException {
        serverKeyExchangeSeen = false;
        if (debugLog != null && Debug.isOn(decryptString(""))) {
            msg.print(System.out);
        }

        // An anonymous key exchange is checked against the trust manager.
        if (msg.cipherSuite.keyExchange == CipherSuiteConstants.DH_ANON_EXCHANGE) {
            X509TrustManager manager = sslContext.getTrustManager();
            X509TrustManager delegate = ((TrustManagerWrapper)manager).delegate;
            if (delegate instanceof KeyStoreTrustManager) {
                throw new SSLHandshakeException(
                        decryptString("") + msg.cipherSuite);
            }

            String keyExchangeName = msg.cipherSuite.keyExchange.name;
            if (!delegateTasks) {
                try {
                    manager.checkServerTrusted(null, keyExchangeName);
                }
                catch (IllegalArgumentException e) {
                    throw new SSLHandshakeException(
                            decryptString("") + delegate.getClass().getName() + decryptString("") + msg.cipherSuite);
                }
                catch (CertificateException e) {
                    throw new SSLHandshakeException(
                            decryptString("") + delegate.getClass().getName() + decryptString("") + msg.cipherSuite);
                }
            }
            else {
                CertVerifyTask task = new CertVerifyTask(null);
                task.setPeerName(keyExchangeName);
                delegatedTasks.put(decryptString("\u0040\u007b\u0050\u007e\u0057\u0066\u006c\u004b\u006c\u0078\u0057\u007f\u0051\u0061"), task);
                if (Debug.isOn(decryptString(""))) {
                    Debug.log(Debug.INFO,
                              decryptString(""));
                }
            }
            // An anonymous server has no certificate digest.
            if (samePeerCertificate) {
                if (renegotiating) {
                    if (connection.getPeerCertificateDigest() != null) {
                        connection.sendAlertWithMessage(
                                (byte)40,
                                decryptString(""));
                    }
                }
                else {
                    connection.setPeerCertificateDigest(null);
                }
            }
        }

        // Verify protocol version that it is supported.
        ProtocolVersion newVersion = msg.version;
        if (!versions.isEnabled(newVersion)) {
            throw new SSLHandshakeException(
                    decryptString("") + newVersion);
        }
        setVersion(newVersion);

        serverRandom = msg.random;

        if (!isSuiteUsable(msg.cipherSuite)) {
            connection.sendAlertWithMessage(
                    (byte)47,
                    decryptString("") + cipherSuite);
        }

        setCipherSuite(msg.cipherSuite);

        if (msg.compressionMethod != 0) {
            connection.sendAlertWithMessage(
                    (byte)47,
                    decryptString("") + msg.compressionMethod);
        }

        boolean secureRenegotiation;
        // support secure renegotiation
        if (!renegotiating) {
            secureRenegotiation = checkRenegotiationInfo(msg);
            connection.setSecureRenegotiation(secureRenegotiation);

            if (!secureRenegotiation) {
                if ((initialHandshakeMode == AUTH_REQUESTED)
                        || (initialHandshakeMode == AUTH_DEFAULT)) {
                    connection.sendAlertWithMessage(
                        (byte) 40,
                        decryptString(""));
                } else {
                    if (debugLog != null && Debug.isOn(decryptString(""))) {
                        System.out.println(
                                decryptString(""));
                    }
                }
            }
        } else {
            // secure renegotiation is pending.
            if (connection.isSecureRenegotiation()) {
                verifyRenegotiationInfo(msg);

            } else {
                if (renegotiationMode == MODE_ON) {
                    // The "renegotiation_info" extension must not be present here.
                    if (msg.extensions.get(ExtensionType.RENEGOTIATION_INFO)
                            != null) {
                        connection.sendAlertWithMessage(
                                (byte) 40,
								decryptString(""));
                    }
                    
                    if (debugLog != null && Debug.isOn(decryptString(""))) {
                        System.out.println(decryptString(""));
                    }   
                } else if (version.code >= ProtocolVersion.TLS_1_0.code) {

                    // Send a no_renegotiation warning, then a fatal
                    // handshake failure alert.
                    if (debugLog != null && Debug.isOn(decryptString(""))) {
                        System.out
                                .println(decryptString(""));
                    }

                    connection
                            .sendWarning((byte) 100);

                    connection.sendAlertWithMessage(
                            (byte) 40,
							decryptString(""));

                } else {
                    if (debugLog != null && Debug.isOn(decryptString(""))) {
                        System.out.println(decryptString(""));
                    }      
                    connection.sendAlertWithMessage(
                            (byte) 40,
							decryptString(""));
                }

            }
        }

        // Check if we have an existing session to resume.
        if (session != null) {
            if (session.getSessionId().equals(msg.sessionId)) {
                CipherSuite resumeSuite = session.getCipherSuiteInfo();
                if (cipherSuite != resumeSuite) {
                    throw new SSLProtocolException(
                            decryptString(""));
                }
                ProtocolVersion resumeVersion = session.getVersion();
                if (version != resumeVersion) {
                    throw new SSLProtocolException(
                            decryptString(""));
                }
                // We are resuming a previous session.
                resumingSession = true;
                state = 19;
                if (delegateTasks) {
                    KeyDerivationTask task = new KeyDerivationTask(session.getMasterSecret());
                    delegatedTasks.put(decryptString("\u0048\u007b\u005b\u004e\u0064\u0071\u0077\u0054\u006b\u0075\u006a\u0071\u004c\u005e\u0060\u0070\u0075"), task);
                    pendingState = 19;
                    if (Debug.isOn(decryptString(""))) {
                        Debug.log(Debug.INFO, decryptString(""));
                    }
                }
                else {
                    deriveKeyBlock(session.getMasterSecret());
                }
                if (debugLog != null && Debug.isOn(decryptString(""))) {
                    System.out.println(decryptString("") + session);
                }
                return;
            }
            session = null;
            if (!sessionCreationEnabled) {
                throw new SSLException(decryptString(""));
            }
        }

        // Only the renegotiation_info extension is accepted from the server.
        for (HandshakeExtension ext : (List<HandshakeExtension>) msg.extensions.getAll()) { 
        	ExtensionType extType = ext.type;       	
        	if(extType != ExtensionType.RENEGOTIATION_INFO){
        		
        		connection.sendAlertWithMessage(
                        (byte)110,
						decryptString("") + extType);
        	}
        	
        }

        // Create a new SessionImpl instance.
        session = new SessionImpl(
                version,
                cipherSuite,
                msg.sessionId,
                connection.getPeerHost(),
                connection.getPort()
        );

        if (debugLog != null && Debug.isOn(decryptString(""))) {
            System.out.println(decryptString("") + cipherSuite);
        }
    }

    /**
     * Handles the RSA server key exchange message and takes the
     * public key it carries.
     */
    private void handleKeyExchange(ClientKeyExchangeMessage msg)
            throws IOException, GeneralSecurityException {
        if (debugLog != null && Debug.isOn(decryptString(""))) {
            msg.print(System.out);
        }
        if (!msg.verify(serverPublicKey, clientRandom, serverRandom)) {
            connection.sendAlertWithMessage(
                    (byte)40,
                    decryptString(""));
        }

        // use public key transferred over the wire
        serverPublicKey = msg.getPublicKey();
    }

    /**
     * Initializes DhKeyPair object from parameters.
     */
    private void initDhKeyPair(BigInteger p, BigInteger alpha, boolean export) {
        dhKeyPair = new DhKeyPair(p, alpha);
        int l = !export ? 1024 : 512;
        dhKeyPair.generate(sslContext.getRandom(), l);
    }

    private void handleServerKeyExchange(ServerKeyExchangeMessage msg)
            throws IOException {
        if (debugLog != null &&
            Debug.isOn(decryptString(""))) {
            msg.print(System.out);
        }
        if (delegateTasks)
        {
            DhKeyGenTask task =
                new DhKeyGenTask(msg.getModulus(),
                                 msg.getGenerator(), 
                                 msg.getExport());
            delegatedTasks.put(decryptString("\u0047\u0076\u0069\u006f\u0078\u0044\u007b\u004c\u005e\u0060\u0070\u0075"), task);
            if (Debug.isOn(decryptString(""))) {
                Debug.log(Debug.INFO,
                          decryptString(""));
            }
        }
        else {
            initDhKeyPair(msg.getModulus(), msg.getGenerator(), msg.getExport());
        }
        peerDhPublic = msg.getPublicValue();
    }

    private void handleServerHelloDone(ServerHelloDoneMessage msg)
            throws IOException {
        if (debugLog != null &&
            Debug.isOn(decryptString(""))) {
            msg.print(System.out);
        }

        input.finishRecord();

        PrivateKey privateKey = null;

        if (certificateRequest != null) {
            // Get the key and certificate chains.
            X509KeyManager manager = sslContext.getKeyManager();
            if (debugLog != null &&
                Debug.isOn(decryptString(""))) {
                System.out.println(
                   decryptString("") +
                        manager.getClass().getName());
            }

            String alias = null;
            CertificateMessage certMsg = null;
            X509Certificate[] certificates = null;

            ArrayList list = new ArrayList<String>(4);
            for (int i = 0; i < certificateRequest.certificateTypes.length; i++) {

                String type;
                switch (certificateRequest.certificateTypes[i]) {
                    case 1:
                        type = decryptString("\u0051\u004d\u0063");
                        break;
                    case 2:
                        type = decryptString("\u0047\u004d\u0063");
                        break;
                    case 3:
                        type = decryptString("\u0047\u0056\u007d\u0058\u0052\u0042");
                        break;
                    case 4:
                        type = decryptString("\u0047\u0056\u007d\u004e\u0052\u0042");
                        break;
                    default:
                        type = null;
                        break;
                }

                if (type != null && !list.contains(type)) {
                    list.add(type);
                }
            }
                  
            int length = list.size();
            if (length != 0) {
                String[] keyTypes = new String[list.size()];
                keyTypes = (String[])list.toArray(keyTypes);

                // Certificate selection is left to a delegated task.
                if (delegateTasks) {
                    ClientCertSelector selector = null;
                    try {
                        selector =
                            new ClientCertSelector(keyTypes, certificateRequest.getAuthorities());
                    }
                    catch (IOException e1) {
                        if (Debug.isOn(decryptString(""))) {
                            Debug.trace(Debug.INFO, e1.toString());
                            e1.printStackTrace();
                        }
                    }
                    if (selector != null) {
                        delegatedTasks.put(decryptString("\u0040\u0072\u004b\u006f\u006f\u0077\u005d\u0047\u0078\u0075\u0050\u007b\u004e\u006f\u0062\u0077\u0071\u0050"), selector);
                        if (Debug.isOn(decryptString(""))) {
                            Debug.log(Debug.INFO,
                                      decryptString(""));
                        }
                    }
                }
                else {
                    alias = manager.chooseClientAlias(keyTypes, certificateRequest.getAuthorities(), null);
                }
            }
            if (!delegateTasks) {
                if (alias != null) {
                    certificates = manager.getCertificateChain(alias);
                    certMsg = new CertificateMessage(certificates);
                    privateKey = manager.getPrivateKey(alias);
                    session.setClientAuthenticated(true);
                }
                else if (version.code >= ProtocolVersion.TLS_1_0.code) {
                    certMsg = new CertificateMessage(new X509Certificate[0]);
                }
                else {
                    connection.sendWarning((byte) 41);
                }

                if (certMsg != null) {
                    session.setLocalCertificates(certificates);
                    if (debugLog != null && Debug.isOn(decryptString(""))) {
                        certMsg.print(System.out);
                    }
                    certMsg.write(output);
                }
            }
        }

        if (delegateTasks) {
            // The premaster secret is computed by a delegated task.
            PremasterTask prTask = new PremasterTask();
            delegatedTasks.put(decryptString("\u0053\u006c\u0047\u0067\u0060\u0070\u006a\u0047\u0078\u0055\u0062\u006d\u0049"), prTask);
            pendingState =  14;
            if (Debug.isOn(decryptString(""))) {
                Debug.log(Debug.INFO, decryptString(""));
            }
        }
        else {
            HandshakeMessage cke;
            if (cipherType == CipherSuiteConstants.RSA_EXCHANGE 
                    || cipherType == CipherSuiteConstants.RSA_EXPORT_EXCHANGE) {
                cke = new DhClientTransport(version, helloVersion,
                        sslContext.getRandom(), serverPublicKey);
            } else if (cipherType == CipherSuiteConstants.DH_RSA_EXCHANGE
                    || cipherType == CipherSuiteConstants.DH_DSS_EXCHANGE) {
                cke = new DhServerTransport();
            } else if (cipherType == CipherSuiteConstants.DHE_RSA_EXCHANGE
                    || cipherType == CipherSuiteConstants.DHE_DSS_EXCHANGE
                    || cipherType == CipherSuiteConstants.DH_ANON_EXCHANGE) {
                cke = new DhServerTransport(dhKeyPair.getPublicKey());
            } else {
                throw new RuntimeException(
                        decryptString("") + cipherType);
            }

            if (debugLog != null && Debug.isOn(decryptString(""))) {
                cke.print(System.out);
            }
            cke.write(output);
            output.commit();
            output.flush();

            byte[] preMasterSecret;
            // "cke" is a DhClientTransport if we are using RSA
            if (cipherType == CipherSuiteConstants.RSA_EXPORT_EXCHANGE 
                    || cipherType == CipherSuiteConstants.RSA_EXCHANGE) {
                preMasterSecret = ((DhClientTransport) cke).premasterSecret;
            } else {
                // DH or DHE key exchange
                preMasterSecret = dhKeyPair.computeSecret(peerDhPublic, true);
            }

            generateFinished(preMasterSecret);
            Arrays.fill(preMasterSecret, (byte) 0);

            if (privateKey != null) {
                CertificateVerifyMessage cvm;
                try {
                    cvm = new CertificateVerifyMessage(version,
                                                       handshakeHash,
                                                       privateKey,
                                                       session.getMasterSecret(), 
                                                       sslContext.getRandom());
                }
                catch (GeneralSecurityException e) {
                    connection.fatalAlert((byte) 40,
                                                  decryptString(""),
                                                  e);
                    cvm = null;
                }
                if (debugLog != null && Debug.isOn(decryptString(""))) {
                    cvm.print(System.out);
                }
                cvm.write(output);
                output.commit();
            }

            sendFinished();
        }
    }

    private void handleFinished(FinishedMessage msg) throws IOException {
        if (debugLog != null && Debug.isOn(decryptString(""))) {
            msg.print(System.out);
        }

        boolean verified = msg.verify(version, handshakeHash, 2, session.getMasterSecret());

        connection.setServerVerifyData(msg.getVerifyData());

        if (!verified) {
            connection.sendAlertWithMessage(
                    (byte)47,
                    decryptString(""));
        }

        if (resumingSession) { // if resumed session
            // send FINISHED to finish handshake
            input.finishRecord();
            sendFinished();
            pendingState =  20;
        }

        // Must set the last access time before putting it into the Cache.
        session.setLastAccessedTime(System.currentTimeMillis());

        if (!resumingSession) {
            // adding session to cache if it is resumable
            if (session.isResumable()) {
                if (debugLog != null && Debug.isOn(decryptString(""))) {
                    System.out.println(
                            decryptString(""));
                }
                ((SessionCache) sslContext.engineGetClientSessionContext()).addSession(session);
            } else if (debugLog != null && Debug.isOn(decryptString(""))) {
                System.out.println(
                        decryptString("") + session);
            }
        }
    }

    private void sendFinished() throws IOException {
        FinishedMessage msg = new FinishedMessage(version,
                                                  handshakeHash,
                                                  1,
                                                  session.getMasterSecret());
        connection.setClientVerifyData(msg.getVerifyData());
        sendMessage(msg);
        state = 19;
    }

    //------------------------------------------------------------------------
    // Client specific

    /**
     * Creates and initializes the CLIENT_HELLO message.
     * @return a new created CLIENT_HELLO message.
     */
    HandshakeMessage createHandshakeMessage() throws SSLException {
        ClientHelloMessage msg =
            new ClientHelloMessage(sslContext.getRandom(), version);

        clientRandom = msg.random;

        // Try to get a session from the client cache.
        session = ((SessionCache) sslContext
                        .engineGetClientSessionContext()).findSessionByHost(
                connection.getPeerHost(), connection.getPort());

        if (debugLog != null && Debug.isOn(decryptString(""))) {
            if (session != null) {
                System.out.println(
                        decryptString("")                                
                                + session
                                + (session.isResumable() ? "" : decryptString("")));
            } else {
                System.out.println(
                		decryptString(""));
            }
        }

        // get a session suitable for resumption
        if (session != null) {
            // the CipherSuite of the session we are going to resume
            CipherSuite oldCipherSuite = session.getCipherSuiteInfo();
            ProtocolVersion oldProtocol = session.getVersion();

            if (!isSuiteUsable(oldCipherSuite)) {
                if (debugLog != null && Debug.isOn(decryptString(""))) {
                    System.out.println(
                            decryptString(""));
                }
                session = null;
            }

            if (session != null && !versions.isEnabled(oldProtocol)) {
                if (debugLog != null && Debug.isOn(decryptString(""))) {
                    System.out.println(decryptString(""));
                }
                session = null;
            }

            if (session != null) {
                if (debugLog != null &&
                    (Debug.isOn(decryptString("")) ||
                     Debug.isOn(decryptString("")))) {
                    System.out.println(
                            decryptString("") + session);
                }
                
                msg.sessionId = session.getSessionId();
                msg.version = oldProtocol;
                setVersion(oldProtocol);
            }

            if (!sessionCreationEnabled) {
                if (session == null) {
                    throw new SSLException(
                            decryptString(""));
                } else {
                    // Offer only the cipher suite of the session being resumed.
                    msg.cipherSuites = new CipherSuiteList(oldCipherSuite);

                    if ( renegotiating) {
                        msg.extensions.add(new RenegotiationInfo(connection.getClientVerifyData()));
                    }
                    else if (!msg.cipherSuites.contains(CipherSuite.RENEGOTIATION_SCSV)) {
                        msg.extensions.add(RenegotiationInfo.EMPTY);
                    }

                    helloVersion = msg.version;
                    return msg;
                }
            }
        }

        if (session == null) {
            if (!sessionCreationEnabled) {
                throw new SSLException(
                        decryptString(""));
            }
            msg.sessionId = SessionImpl.NULL_SESSION.getSessionId();
        }

        msg.cipherSuites = enabledCipherSuites;

        if (renegotiating) {
            msg.extensions.add(new RenegotiationInfo(connection.getClientVerifyData()));
        }
        else if (!msg.cipherSuites.contains(CipherSuite.RENEGOTIATION_SCSV)) {
            msg.extensions.add(RenegotiationInfo.EMPTY);
        }

        helloVersion = msg.version;
        return msg;
    }

    //------------------------------------------------------------------------
    // Common

    void handleRecordType(byte type) throws
            SSLProtocolException {
        String alertDescription = DelegatingSocket.alertDescription(type);

        if (debugLog != null && Debug.isOn(decryptString(""))) {
            System.out.println(
                    decryptString("") + alertDescription);
        }

        throw new SSLProtocolException(decryptString("") + alertDescription);
    }

    /**
     * Handles CERTIFICATE message. The certificate chain of the server
     * is checked by the trust manager and stored in the session.
     */
    private void handleCertificate(CertificateMessage msg) throws IOException {
        if (debugLog != null &&
            Debug.isOn(decryptString(""))) {
            msg.print(System.out);
        }

        X509Certificate[] certificates = msg.getCertificates();

        if (certificates.length == 0) {
            connection.sendAlertWithMessage(
                    (byte)42,
                    decryptString(""));
        }
        
        X509TrustManager manager = sslContext.getTrustManager();
        try {
            String peerName;
            if (cipherType == CipherSuiteConstants.RSA_EXPORT_EXCHANGE 
                    && !serverKeyExchangeSeen) {
                peerName = CipherSuiteConstants.RSA_EXCHANGE.name;
            } else {
                peerName = cipherType.name;
            }

            manager.checkServerTrusted(certificates, peerName);
        }
        catch (CertificateException ex) {
            // Translate exception if the message signals the appropriate alert.
            String message = ex.getMessage();
            if (message != null) {
                if (message.indexOf(decryptString("\u0066\u0066\u0052\u0063\u0073\u0066\u007a")) != -1 || message.indexOf(decryptString("\u006d\u0071\u0056\u002a\u0078\u0066\u006a\u0002\u007c\u0060\u006f\u0077\u0046")) != -1) {
                    connection.sendAlertWithCause(
                            (byte)45,
                            ex);
                }
                if (message.indexOf(decryptString("\u0071\u007b\u0054\u0065\u006a\u0066\u007a")) != -1) {
                    connection.sendAlertWithCause(
                            (byte)44,
                            ex);
                }
            }
            connection.sendAlertWithCause(
                    (byte)46,
                    ex);
        }

        // Keep or compare the digest of the peer certificate.
        if (samePeerCertificate) {
            MessageDigest digest = CryptoProviderFactory.createShaDigest();
            byte [] fingerPrint = null;
            try {
                fingerPrint = digest.digest(certificates[0].getEncoded());
            }
            catch (CertificateEncodingException ex) {
                connection.sendAlertWithMessage(
                        (byte)40,
                        decryptString(""));
            }
            if (renegotiating) {
                if (connection.getPeerCertificateDigest() == null) {
                    connection.sendAlertWithMessage(
                            (byte)40,
                            decryptString(""));
                } else {
                    if (!MessageDigest.isEqual(connection.getPeerCertificateDigest(), fingerPrint)) {
                        connection.sendAlertWithMessage(
                                (byte)40,
                                decryptString(""));
                    }
                }
            }
            else {
                connection.setPeerCertificateDigest(fingerPrint);
            }
        }

        // Add peer certificate chain to our current session.
        session.setPeerCertificates(certificates);
    }


    // Check the renegotiation_info extension
    private boolean checkRenegotiationInfo(ServerHelloMessage serverHello)
            throws IOException {
        boolean renegotiationIndication = false;

        RenegotiationInfo renegoInfo = (RenegotiationInfo) serverHello.extensions
                .get(ExtensionType.RENEGOTIATION_INFO);
        if (renegoInfo == null) { // not found

            return renegotiationIndication;
        } else if (renegoInfo.dataLength == 0) { // empty status
            // server indicates the secure renegotiation
            renegotiationIndication = true;
        } else { // invalid
            if (debugLog != null && Debug.isOn(decryptString(""))) {
                System.out.println(decryptString(""));
            }
            // Fatal handshake_failure alert.
            connection
                    .sendAlertWithMessage((byte) 40,
							decryptString(""));
        }

        return renegotiationIndication;
    }


    //------------------------------------------------------------------------
    // Handshake state machine support (special wrap/unwrap)
    //

    /**
     * Writes the pending handshake messages once their delegated tasks are done.
     */
    ProtoSSLEngineResult.Status doWrap() throws IOException {
        switch (pendingState) {
        case 14: {
            // All of these tasks must be done before the client key
            // exchange is written.
            if (!(checkDelegatedTask(decryptString("\u0040\u007b\u0050\u007e\u0057\u0066\u006c\u004b\u006c\u0078\u0057\u007f\u0051\u0061")) 
                      && checkDelegatedTask(decryptString("\u0047\u0076\u0069\u006f\u0078\u0044\u007b\u004c\u005e\u0060\u0070\u0075")) 
                      && checkDelegatedTask(decryptString("\u0040\u0072\u004b\u006f\u006f\u0077\u005d\u0047\u0078\u0075\u0050\u007b\u004e\u006f\u0062\u0077\u0071\u0050")) 
                      && checkDelegatedTask(decryptString("\u0053\u006c\u0047\u0067\u0060\u0070\u006a\u0047\u0078\u0055\u0062\u006d\u0049")))) {
                return ProtoSSLEngineResult.Status.HS_NEED_TASK;
            }
            HandshakeMessage cke;
            CertificateMessage certMsg = null;
            if (certificateRequest != null) {
                ClientCertSelector selector = (ClientCertSelector) delegatedTasks.get(decryptString("\u0040\u0072\u004b\u006f\u006f\u0077\u005d\u0047\u0078\u0075\u0050\u007b\u004e\u006f\u0062\u0077\u0071\u0050"));
                X509Certificate [] certificates = selector.getCertificateChain();
                if (certificates != null) {
                    certMsg = new CertificateMessage(certificates);
                    session.setLocalCertificates(certificates);
                }
                else if (version.code >= ProtocolVersion.TLS_1_0.code) {
                    certMsg = new CertificateMessage(new X509Certificate[0]);
                }
                else {
                    connection.sendWarning((byte) 41);
                }
            }
            if (cipherType == CipherSuiteConstants.RSA_EXCHANGE 
                    || cipherType == CipherSuiteConstants.RSA_EXPORT_EXCHANGE) {
                PremasterTask task = (PremasterTask) delegatedTasks.get(decryptString("\u0053\u006c\u0047\u0067\u0060\u0070\u006a\u0047\u0078\u0055\u0062\u006d\u0049"));
                cke = task.getMessage();
            } else if (cipherType == CipherSuiteConstants.DH_RSA_EXCHANGE
                    || cipherType == CipherSuiteConstants.DH_DSS_EXCHANGE) {
                cke = new DhServerTransport();
            } else if (cipherType == CipherSuiteConstants.DHE_RSA_EXCHANGE ||
                    cipherType == CipherSuiteConstants.DHE_DSS_EXCHANGE ||
                    cipherType == CipherSuiteConstants.DH_ANON_EXCHANGE) {
                DhKeyGenTask task = (DhKeyGenTask) delegatedTasks.get(decryptString("\u0047\u0076\u0069\u006f\u0078\u0044\u007b\u004c\u005e\u0060\u0070\u0075"));
                cke = new DhServerTransport(dhKeyPair.getPublicKey());
            } else {
                throw new RuntimeException(
                        decryptString("") + cipherType);
            }
            if (certMsg != null) {
                if (Debug.isOn(decryptString(""))) {
                    Debug.trace(Debug.INFO, decryptString(""));
                    certMsg.print(System.out);
                }
                certMsg.write(output);
            }
            if (Debug.isOn(decryptString(""))) {
                Debug.trace(Debug.INFO, decryptString(""));
                cke.print(System.out);
            }
            cke.write(output);
            output.commit();
            output.flush();
            pendingState = 16;
            return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
        }
        
        case 16: {
            CertificateVerifyMessage cvm;
            ClientCertSelector selector = (ClientCertSelector) delegatedTasks.get(decryptString("\u0040\u0072\u004b\u006f\u006f\u0077\u005d\u0047\u0078\u0075\u0050\u007b\u004e\u006f\u0062\u0077\u0071\u0050"));
            if (selector != null) {
                PrivateKey privateKey = selector.getPrivateKey();
                if (privateKey != null) {
                    try {
                        cvm = new CertificateVerifyMessage(version,
                                                       handshakeHash,
                                                       privateKey,
                                                       session.getMasterSecret(), 
                                                       sslContext.getRandom());
                    }
                    catch (GeneralSecurityException e) {
                        if (Debug.isOn(decryptString(""))) {
                            Debug.trace(Debug.INFO, e.toString());
                            e.printStackTrace();
                        }
                        connection.fatalAlert((byte) 40,
                                                  decryptString(""),
                                                  e);
                        cvm = null;
                    }
                    if (Debug.isOn(decryptString(""))) {
                        Debug.trace(Debug.INFO, decryptString(""));
                        cvm.print(System.out);
                    }
                    cvm.write(output);
                    output.commit();
                    output.flush();
                    pendingState = 15;
                    return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                }
            }
            // no certificate verify to send, go on to the finished message
            pendingState = 15;
        }
        // fall through
        case 15: {
            PremasterTask task = (PremasterTask) delegatedTasks.get(decryptString("\u0053\u006c\u0047\u0067\u0060\u0070\u006a\u0047\u0078\u0055\u0062\u006d\u0049"));
            switch (task.getStatus()) {
            case 0:
                return ProtoSSLEngineResult.Status.HS_NEED_TASK;
            case 1:
                sendFinished();
                pendingState =  20;
                return ProtoSSLEngineResult.Status.HS_NEED_WRAP;

            case 2:
                throw new SSLException(decryptString(""));
            default:
                break;
            }
        }
        // fall through
        case 19: {
            TaskBase task = (TaskBase) delegatedTasks.get(decryptString("\u0048\u007b\u005b\u004e\u0064\u0071\u0077\u0054\u006b\u0075\u006a\u0071\u004c\u005e\u0060\u0070\u0075"));
            if (task != null && task.getStatus() == 0) {
                return ProtoSSLEngineResult.Status.HS_NEED_TASK;
            }
            return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
        }
        case 20: {
            return ProtoSSLEngineResult.Status.OK;
        }
        }
        return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
    }

    /**
     * Tells what the engine has to do next in the handshake.
     */
    ProtoSSLEngineResult.Status doUnwrap() {
        ProtoSSLEngineResult.Status status = null;
        // more data is needed from the peer
        if (isIncomplete()) {
             status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
        }

        // delegated tasks are waiting to run
        else if (getNextDelegatedTask() != null) {
            status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
        }
        else {
            switch (pendingState) {
            case -1:
                 status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                break;
            case 14:
            case 15:
            case 16:
                 status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                break;
            case 19:
                 status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                break;
            case 20:
                 status = state == 20 ? ProtoSSLEngineResult.Status.HS_FINISHED
                         : ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                break;
            default:
                 status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                break;
            }
        }
    
        if (Debug.isOn(decryptString(""))) {
            Debug.log(Debug.INFO, decryptString("") + status +
                    decryptString("") + handshakeTypeName(pendingState));
        }

        return status;
    }

    // Reverses the XOR masking of string constants.
    private static String decryptString(String s) {
        char[] cs = s.toCharArray();
        int i = 0;
        while (i < cs.length) {
            int key;
            switch (i % 5) {
                case 0: key = 3; break;
                case 1: key = 30; break;
                case 2: key = 34; break;
                case 3: key = 10; break;
                default: key = 1; break;
            }
            cs[i] = (char) (cs[i] ^ key);
            i++;
        }
        return new String(cs);
    }
    
    /**
     * Checks the server certificate chain as a delegated task.
     */
    class CertVerifyTask extends TaskBase implements Runnable
    {
        private X509Certificate[] certificateChain;
        private String peerName;

        CertVerifyTask(X509Certificate[] certs)
        {
            this.certificateChain = certs;
        }

        void setPeerName(String name)
        {
            this.peerName = name;
        }

        public synchronized void run()
        {
            if (state != 0) {
                return;
            }
            X509TrustManager manager = sslContext.getTrustManager();
            if (peerName == null) {
                if (cipherType == CipherSuiteConstants.RSA_EXPORT_EXCHANGE
                        && !serverKeyExchangeSeen) {
                    peerName = CipherSuiteConstants.RSA_EXCHANGE.name;
                } else {
                    peerName = cipherType.name;
                }
            }

            try
            {
                manager.checkServerTrusted(certificateChain, peerName);
            }
            catch (CertificateException ex) {
                if (Debug.isOn(decryptString(""))) {
                    Debug.trace(Debug.INFO, decryptString("") + ex.toString());
                    ex.printStackTrace();
                }
                try {
                    // Translate exception if the message signals the
                    // appropriate alert.
                    String message = ex.getMessage();
                    if (message != null) {
                        if (message.indexOf(decryptString("\u0066\u0066\u0052\u0063\u0073\u0066\u007a")) != -1 || message.indexOf(decryptString("\u006d\u0071\u0056\u002a\u0078\u0066\u006a\u0002\u007c\u0060\u006f\u0077\u0046")) != -1) {
                            connection.sendAlertWithCause(
                                          (byte)45,
                                          ex);
                        }
                        if (message.indexOf(decryptString("\u0071\u007b\u0054\u0065\u006a\u0066\u007a")) != -1) {
                            connection.sendAlertWithCause(
                                (byte)44,
                                ex);
                        }
                    }
                    connection.sendAlertWithCause(
                                  (byte)46,
                                  ex);
                }
                catch (IOException e2) {
                    if (Debug.isOn(decryptString(""))) {
                        Debug.trace(Debug.INFO, decryptString("") + e2.toString());
                        e2.printStackTrace();
                    }
                }
                error = (IOException)new IOException(ex.getMessage()).initCause(ex);
                state = 2;
                return;
            }
            state = 1;
            if (Debug.isOn(decryptString(""))) {
                Debug.log(Debug.INFO,
                         decryptString(""));
            }
        }

        private static String decryptString(String s) {
            char[] cs = s.toCharArray();
            int i = 0;
            while (i < cs.length) {
                int key;
                switch (i % 5) {
                    case 0: key = 30; break;
                    case 1: key = 97; break;
                    case 2: key = 4; break;
                    case 3: key = 61; break;
                    default: key = 47; break;
                }
                cs[i] = (char) (cs[i] ^ key);
                i++;
            }
            return new String(cs);
        }
    }

    /**
     * Generates the client DH key pair as a delegated task.
     */
    class DhKeyGenTask extends TaskBase implements Runnable
    {
        BigInteger modulus;
        BigInteger exponent;
        boolean export;

        DhKeyGenTask(BigInteger modulus, BigInteger exponent, boolean export)
        {
            this.modulus = modulus;
            this.exponent = exponent;
            this.export = export;
        }

        public synchronized void run()
        {
            if (state != 0) {
                return;
            }
            initDhKeyPair(modulus, exponent, export);
            state = 1;
            if (Debug.isOn(decryptString(""))) {
                Debug.log(Debug.INFO,
                         decryptString(""));
            }
        }

        private static String decryptString(String s) {
            char[] cs = s.toCharArray();
            int i = 0;
            while (i < cs.length) {
                int key;
                switch (i % 5) {
                    case 0: key = 78; break;
                    case 1: key = 9; break;
                    case 2: key = 44; break;
                    case 3: key = 87; break;
                    default: key = 113; break;
                }
                cs[i] = (char) (cs[i] ^ key);
                i++;
            }
            return new String(cs);
        }
    }

    /**
     * Computes the premaster secret as a delegated task.
     */
    class PremasterTask extends TaskBase implements Runnable
    {
        HandshakeMessage message;

        PremasterTask() throws IOException
        {
            if (cipherType == CipherSuiteConstants.RSA_EXCHANGE 
                    || cipherType == CipherSuiteConstants.RSA_EXPORT_EXCHANGE) {
                message = new DhClientTransport(version, helloVersion,
                        sslContext.getRandom(), serverPublicKey);
            }
        }

        HandshakeMessage getMessage()
        {
            return message;
        }
        public synchronized void run()
        {
            if (state != 0) {
                return;
            }
            byte[] preMasterSecret = null;
            if (message != null) {
                preMasterSecret = ((DhClientTransport) message).premasterSecret;
            }
            else {
                try {
                    preMasterSecret = dhKeyPair.computeSecret(peerDhPublic, true);
                }
                catch (IOException e) {
                    error = (IOException)new IOException(e.getMessage()).initCause(e);
                    state = 2;
                    if (Debug.isOn(decryptString(""))) {
                        Debug.trace(Debug.INFO, decryptString(""));
                    }
                }
            }
            if (preMasterSecret != null) {
                generateFinished(preMasterSecret);
                Arrays.fill(preMasterSecret, (byte) 0);
                state = 1;
            }
            if (Debug.isOn(decryptString(""))) {
                Debug.log(Debug.INFO,
                         decryptString(""));
            }
        }

        private static String decryptString(String s) {
            char[] cs = s.toCharArray();
            int i = 0;
            while (i < cs.length) {
                int key;
                switch (i % 5) {
                    case 0: key = 24; break;
                    case 1: key = 50; break;
                    case 2: key = 13; break;
                    case 3: key = 95; break;
                    default: key = 31; break;
                }
                cs[i] = (char) (cs[i] ^ key);
                i++;
            }
            return new String(cs);
        }
    }

    /**
     * Selects the client certificate and private key as a delegated task.
     */
    class ClientCertSelector extends TaskBase implements Runnable
    {
        private X509Certificate[] certificateChain;
        private PrivateKey privateKey;
        private String [] keyTypes;
        private X500Principal [] issuers;

        ClientCertSelector(String [] keyTypes, X500Principal [] issuers)
        {
            this.keyTypes = keyTypes;
            this.issuers = issuers;
        }

        public synchronized void run()
        {
            if (state != 0) {
                return;
            }
            // Get the key and certificate chains.
            X509KeyManager manager = sslContext.getKeyManager();
            String alias = manager.chooseClientAlias(keyTypes,
                                              issuers,
                                              null);
            if (alias != null) {
                certificateChain = manager.getCertificateChain(alias);
                privateKey = manager.getPrivateKey(alias);
                session.setClientAuthenticated(true);
                if (Debug.isOn(decryptString(""))) {
                    Debug.log(Debug.INFO, decryptString("") + alias);
                    for (int i =0; i < certificateChain.length; i++) {
                        Debug.log(Debug.INFO, certificateChain[i].toString());
                    }
                }
            }
            state = 1;
        }

        public PrivateKey getPrivateKey()
        {
            return privateKey;
        }

        public X509Certificate [] getCertificateChain()
        {
            return certificateChain;
        }

        private static String decryptString(String s) {
            char[] cs = s.toCharArray();
            int i = 0;
            while (i < cs.length) {
                int key;
                switch (i % 5) {
                    case 0: key = 59; break;
                    case 1: key = 121; break;
                    case 2: key = 62; break;
                    case 3: key = 17; break;
                    default: key = 16; break;
                }
                cs[i] = (char) (cs[i] ^ key);
                i++;
            }
            return new String(cs);
        }
    }
}
