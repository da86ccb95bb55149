package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

abstract class SslHandshakeState implements CipherSuiteConstants {

    ProtocolVersion version;

    ProtocolVersionList versions;

    final boolean client;

    ProtocolSession connection;

    ProtocolConfig handshakeHash;

    AlertSender input;

    OutputSink output;

    int state;

    int pendingState = -1;

    SslContextImpl sslContext;

    HelloRandom clientRandom;

    HelloRandom serverRandom;

    SessionImpl session;

    boolean delegateTasks;

    LinkedHashMap delegatedTasks = new LinkedHashMap();

    private MessageDigest md5Digest;

    private MessageDigest shaDigest;

    CipherSuiteList enabledCipherSuites;

    CipherSuite cipherSuite;

    CipherSuite.KeyExchange cipherType;

    boolean resumingSession;

    boolean sessionCreationEnabled;

    boolean incomplete;

    private byte clientWriteKey[], serverWriteKey[];

    private byte clientIv[], serverIv[];

    private byte clientMacSecret[], serverMacSecret[];

    static final Debug debugLog = Debug.getInstance(decode(""));

    static int renegotiationMode;

    static final int MODE_OFF = 0;

    static final int MODE_ON = 1;

    static final int MODE_OPTIONAL = 2;

    static final int MODE_DEFAULT = 3;

    static int initialHandshakeMode;

    static final int AUTH_NONE = 0;

    static final int AUTH_REQUESTED = 1;

    static final int AUTH_REQUIRED = 2;

    static final int AUTH_DEFAULT = 3;

    static boolean samePeerCertificate;

    static {
        String[] values = (String[]) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return new String[]{
                        System.getProperty(decode("\u0053\u0068\u0054\u005a\u0030\u0052\u006a\u0017\u001e\u002a\u0043\u0062\u000b\u005a\u0029\u0042\u0068\u004d\u001b\u003a\u005f\u006b\u0074\u001b\u003d\u0055"), decode("\u007f\u0041\u007f")),
                        System.getProperty(decode("\u0053\u0068\u0054\u005a\u0030\u0052\u006a\u0017\u001e\u002a\u0043\u0062\u000b\u005a\u0030\u005e\u006e\u004d\u001d\u0038\\\u004f\u0058\u001a\u003d\u0043\u006f\u0058\u001f\u003c\u007d\u0068\u005d\u0011"),
                                decode("\u007e\u0048\u0077\u0031")),
                        System.getProperty(decode("\u0053\u0068\u0054\u005a\u0030\u0052\u006a\u0017\u001e\u002a\u0043\u0062\u000b\u005a\u002a\u0043\u006b\u007d\u0011\u003b\u0045\u0060"),
                                decode("\u0056\u0066\u0055\u0007\u003c"))
                };
            }

            private static String decode(String text) {
                char[] chars = text.toCharArray();
                int i = 0;

                // the length is checked first, so an empty input gives an empty string
                while (i < chars.length) {
                    chars[i] ^= (i % 5) == 0 ? 48 : ((i % 5) == 1 ? 0x07 : ((i % 5) == 2 ? 0x39 : ((i % 5) == 3 ? 0x74 : 0x59)));
                    i++;
                }

                return new String(chars);
            }
        });

        if (values[0].equalsIgnoreCase(decode("\u006b\u0079"))) {
            renegotiationMode = MODE_ON;
            if (debugLog != null && Debug.isOn(decode("")))
                System.out.println(decode(""));
        } else if (values[0].equalsIgnoreCase(decode("\u006b\u0067\u0066\u0069\u0067\u006a\u0076\u007e"))) {
            renegotiationMode = MODE_OPTIONAL;
            if (debugLog != null && Debug.isOn(decode("")))
                System.out.println(decode(""));
        } else if (values[0].equalsIgnoreCase(decode("\u006b\u0071\u0074"))) {
            renegotiationMode = MODE_OFF;
            if (debugLog != null && Debug.isOn(decode("")))
                System.out.println(decode(""));
        } else if (values[0].equalsIgnoreCase(decode("\u0060\u0072\u0074\u0061\u007d\u0068\u0063"))) {
            renegotiationMode = MODE_DEFAULT;
            if (debugLog != null && Debug.isOn(decode("")))
                System.out.println(decode(""));
        } else {
            renegotiationMode = MODE_OFF;
            if (debugLog != null && Debug.isOn(decode(""))) {
                System.out.println(decode("") + values[0]);
            }
        }

        if (values[1].equalsIgnoreCase(decode("\u006a\u0078\u007c\u0065"))) {
            initialHandshakeMode = AUTH_NONE;

            if (debugLog != null && Debug.isOn(decode("")))
                System.out.println(decode(""));
        } else if (values[1].equalsIgnoreCase(decode("\u0076\u0072\u0063\u0075\u006d\u0077\u0063\u0077\u0064"))) {
            initialHandshakeMode = AUTH_REQUESTED;
            if (debugLog != null && Debug.isOn(decode("")))
                System.out.println(decode(""));
        } else if (values[1].equalsIgnoreCase(decode("\u0076\u0072\u0063\u0075\u0061\u0076\u0072\u0076"))) {
            initialHandshakeMode = AUTH_REQUIRED;
            if (debugLog != null && Debug.isOn(decode("")))
                System.out.println(decode(""));
        } else if (values[1].equalsIgnoreCase(decode("\u0060\u0072\u0074\u0061\u007d\u0068\u0063"))) {
            initialHandshakeMode = AUTH_DEFAULT;
            if (debugLog != null && Debug.isOn(decode("")))
                System.out.println(decode(""));
        } else {
            initialHandshakeMode = AUTH_NONE;
            if (debugLog != null && Debug.isOn(decode("")))
                System.out.println(decode("") + values[1]);
        }

        if (values[2].equalsIgnoreCase(decode("\u0050\u0045\u0047\u0045"))) {
            samePeerCertificate = true;
            if (debugLog != null && Debug.isOn(decode("")))
                System.out.println(decode(""));
        } else {
            samePeerCertificate = false;
            if (debugLog != null && Debug.isOn(decode("")))
                System.out.println(decode(""));
        }
    }

    SslHandshakeState(ProtocolSession connection, SslContextImpl sslContext, ProtocolVersionList versions, boolean certificateVerify, boolean client) {
        this.sslContext = sslContext;
        this.connection = connection;
        this.client = client;
        this.sessionCreationEnabled = true;
        setCipherSuite(CipherSuite.NULL_SUITE);

        md5Digest = CryptoProviderFactory.createMd5Digest();
        shaDigest = CryptoProviderFactory.createShaDigest();

        handshakeHash = new ProtocolConfig(certificateVerify);
        initWithConfig(versions);
        connection.getInput().decodedBuffer.setHandshakeHash(handshakeHash);
        state = -1;
    }

    void setVersion(ProtocolVersion version) {
        this.version = version;
        connection.setProtocolVersion(version);
        output.record.setVersion(version);
    }

    void initWithConfig(ProtocolVersionList config) {
        this.versions = config;

        ProtocolVersion maxOut = config.maxVersion;
        ProtocolVersion maxIn = config.defaultVersion;

        version = maxOut;
        output = new OutputSink(version, maxIn, handshakeHash, connection);

        input = new AlertSender(handshakeHash);
        connection.getInput().decodedBuffer.setVersion(maxIn);
    }

    void setCipherSuite(CipherSuite cs) {
        cipherSuite = cs;
        cipherType = cs.keyExchange;
    }

    boolean isSuiteUsable(CipherSuite cs) {
        return enabledCipherSuites.contains(cs) && cs.isUsable();
    }

    boolean isSuiteUsableForVersion(CipherSuite cs, ProtocolVersion version) {
        return isSuiteUsable(cs) && cs.isSupportedBy(version);
    }

    void setEnableSessionCreation(boolean flag) {
        sessionCreationEnabled = flag;
    }

    CipherEngine createReadCipher() throws NoSuchAlgorithmException {
        CipherSuite.BulkCipher cipher = cipherSuite.bulkCipher;
        CipherEngine rc;

        if (client) {
            rc = cipher.newCipher(version, serverWriteKey, serverIv, false);
            serverWriteKey = null;
            serverIv = null;
        } else {
            rc = cipher.newCipher(version, clientWriteKey, clientIv, false);
            clientWriteKey = null;
            clientIv = null;
        }

        return rc;
    }

    CipherEngine createWriteCipher() throws NoSuchAlgorithmException {
        CipherSuite.BulkCipher cipher = cipherSuite.bulkCipher;
        CipherEngine rc;

        if (client) {
            rc = cipher.newCipher(version, clientWriteKey, clientIv, true);
            clientWriteKey = null;
            clientIv = null;
        } else {
            rc = cipher.newCipher(version, serverWriteKey, serverIv, true);
            serverWriteKey = null;
            serverIv = null;
        }

        return rc;
    }

    SslMac createWriteMac() throws NoSuchAlgorithmException {
        CipherSuite.MacAlgorithm algo = cipherSuite.macAlgorithm;
        SslMac writeMac;

        if (!client) {
            writeMac = algo.newMac(version, serverMacSecret);
            serverMacSecret = null;
        } else {
            writeMac = algo.newMac(version, clientMacSecret);
            clientMacSecret = null;
        }

        return writeMac;
    }

    SslMac createReadMac() throws NoSuchAlgorithmException {
        CipherSuite.MacAlgorithm algo = cipherSuite.macAlgorithm;
        SslMac readMac;

        if (!client) {
            readMac = algo.newMac(version, clientMacSecret);
            clientMacSecret = null;
        } else {
            readMac = algo.newMac(version, serverMacSecret);
            serverMacSecret = null;
        }

        return readMac;
    }

    boolean isFinished() {
        if (!delegateTasks)
            return (state == 20);
        else
            return (state == 20
                    && pendingState == 20);
    }

    SessionImpl getHandshakeRecord() {
        return session;
    }

    void readRecords(InputRecordStream in) throws IOException {
        incomplete = false;
        input.incomingRecord(in);

        while (input.available() > 0) {

            input.mark(4);

            byte b = (byte) input.getInt8();
            int length = input.getInt24();

            if (input.available() < length) {
                input.reset();
                incomplete = true;
                return;
            }

            if (b == 0) {
                // type 0 is handled from the header on and then skipped as a whole
                input.reset();
                handleRecord(b, length);
                input.ignore(length + 4);
            } else {
                input.mark(length);
                handleRecord(b, length);
                input.finishMessage();
            }
        }
    }

    boolean isHandshakeComplete() {
        return state >= 0;
    }

    void sendHandshake() throws IOException {
        if (state >= 0)
            return;

        HandshakeMessage message = createHandshakeMessage();

        if (debugLog != null && Debug.isOn(decode(""))) {
            message.print(System.out);
        }

        message.write(output);
        output.flush();
        state = message.getType();
    }

    abstract HandshakeMessage createHandshakeMessage()
            throws SSLException;

    abstract void handleRecord(byte b, int length)
            throws IOException;

    abstract void handleRecordType(byte b)
            throws SSLProtocolException, IOException;

    void sendMessage(HandshakeMessage.FinishedMessage message) throws IOException {
        output.flush();

        synchronized (connection.getWriteLock()) {
            OutputRecord changeCipherSpec = new OutputRecord((byte) 20);
            changeCipherSpec.setVersion(version);
            changeCipherSpec.write(1);

            connection.writeRecord(changeCipherSpec);
            connection.loadWriteCipher();

            if (debugLog != null && Debug.isOn(decode(""))) {
                message.print(System.out);
            }

            message.write(output);
            output.flush();
        }
    }

    void generateFinished(byte[] masterSecret) {
        masterSecret = computeMasterSecret(masterSecret);
        session.setMasterSecret(masterSecret);
        deriveKeyBlock(masterSecret);
    }

    private byte[] computeMasterSecret(byte[] premaster) {
        int mk = 48;
        byte[] masterSecretBytes = new byte[mk];

        if (debugLog != null && Debug.isOn(decode(""))) {
            try {
                HexDumpEncoder encoder = new HexDumpEncoder();
                System.out.println(decode(""));
                System.out.println(decode(""));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                encoder.encodeBuffer(premaster, out);
                System.out.println(out.toString(decode("")));
            } catch (IOException e) {
            }
        }

        if (version.code >= ProtocolVersion.TLS_1_0.code || cipherSuite.toString().equals(decode("\u0077\u0064\u007e\u007f\u007a\u0077\u0076\u006d\u0066\u0061\u0074\u0064\u006d\u0077\u0061\u0070\u007f\u006d\u0064\u006d\u0077\u0068\u0071\u0062\u006b\u007b\u0064\u007a\u0061"))
                || cipherSuite.toString().equals(decode("\u0077\u0064\u007e\u007f\u007a\u0077\u0076\u006d\u0066\u0061\u0074\u0064\u006d\u0077\u0061\u0070\u007f\u006d\u0013\u006c\u0061\u0064\u006d\u0065\u006c\u0061\u0068\u0071\u0062\u006b\u007b\u0064\u007a\u0061"))) {
            computePrf(premaster, TlsPrf.MASTER_SECRET_LABEL, masterSecretBytes);
            return masterSecretBytes;
        } else {
            // MD5(premaster + SHA("A"/"BB"/"CCC" + premaster + randoms)) rounds
            for (int i = 0; i < 3; i++) {
                byte[] b = new byte[i + 1];
                Arrays.fill(b, (byte) (0x41 + i));

                shaDigest.update(b);
                shaDigest.update(premaster);
                shaDigest.update(clientRandom.randomBytes);
                shaDigest.update(serverRandom.randomBytes);

                md5Digest.update(premaster);
                md5Digest.update(shaDigest.digest());

                System.arraycopy(md5Digest.digest(), 0, masterSecretBytes, 16 * i, 16);
            }
        }

        return masterSecretBytes;
    }

    private void computePrf(byte[] input, byte[] seed, byte[] output) {
        TlsPrf.tlsPrf(md5Digest, shaDigest, input, seed, clientRandom.randomBytes, serverRandom.randomBytes, output);
    }

    private void computePrfReversed(byte[] input, byte[] seed, byte[] output) {
        TlsPrf.tlsPrf(md5Digest, shaDigest, input, seed, serverRandom.randomBytes, clientRandom.randomBytes, output);
    }

    void deriveKeyBlock(byte[] masterSecret) {
        CipherSuite.MacAlgorithm mac = cipherSuite.macAlgorithm;
        int macHashLen = mac.hashSize;
        boolean exportable = cipherSuite.exportable;

        CipherSuite.BulkCipher cipher = cipherSuite.bulkCipher;
        int cipherKeyLen = cipher.keySize;
        int ivLen = cipher.ivSize;

        int idx;
        int createLen = 2 * (macHashLen + cipherKeyLen + (exportable ? 0 : ivLen));
        byte[] key = new byte[createLen];

        if (version.code >= ProtocolVersion.TLS_1_0.code || cipherSuite.toString().equals(decode("\u0077\u0064\u007e\u007f\u007a\u0077\u0076\u006d\u0066\u0061\u0074\u0064\u006d\u0077\u0061\u0070\u007f\u006d\u0064\u006d\u0077\u0068\u0071\u0062\u006b\u007b\u0064\u007a\u0061"))
                || cipherSuite.toString().equals(decode("\u0077\u0064\u007e\u007f\u007a\u0077\u0076\u006d\u0066\u0061\u0074\u0064\u006d\u0077\u0061\u0070\u007f\u006d\u0013\u006c\u0061\u0064\u006d\u0065\u006c\u0061\u0068\u0071\u0062\u006b\u007b\u0064\u007a\u0061"))) {

            computePrfReversed(masterSecret, TlsPrf.KEY_EXPANSION_LABEL, key);

        } else {

            for (idx = 0; idx < createLen; idx += 16) {
                byte[] b = new byte[idx / 16 + 1];
                Arrays.fill(b, (byte) (0x41 + idx / 16));

                shaDigest.update(b);
                shaDigest.update(masterSecret);
                shaDigest.update(serverRandom.randomBytes);
                shaDigest.update(clientRandom.randomBytes);

                md5Digest.update(masterSecret);
                md5Digest.update(shaDigest.digest());

                System.arraycopy(md5Digest.digest(), 0, key, idx, Math.min(createLen - idx, 16));
            }

        }

        // key block layout: MAC secrets, write keys, then IVs (client before server)
        idx = 0;
        clientMacSecret = new byte[macHashLen];
        serverMacSecret = new byte[macHashLen];
        System.arraycopy(key, idx, clientMacSecret, 0, macHashLen);
        idx += macHashLen;
        System.arraycopy(key, idx, serverMacSecret, 0, macHashLen);
        idx += macHashLen;
        clientWriteKey = new byte[cipherKeyLen];
        serverWriteKey = new byte[cipherKeyLen];
        System.arraycopy(key, idx, clientWriteKey, 0, cipherKeyLen);
        idx += cipherKeyLen;
        System.arraycopy(key, idx, serverWriteKey, 0, cipherKeyLen);
        idx += cipherKeyLen;

        if (ivLen != 0) {
            clientIv = new byte[ivLen];
            serverIv = new byte[ivLen];

            if (!exportable) {
                System.arraycopy(key, idx, clientIv, 0, ivLen);
                idx += ivLen;
                System.arraycopy(key, idx, serverIv, 0, ivLen);
            }

        } else {
            clientIv = null;
            serverIv = null;
        }

        if (exportable) {
            int expandedKeyLen = cipher.expandedKeySize;

            if (version.code >= ProtocolVersion.TLS_1_0.code || cipherSuite.toString().equals(decode("\u0077\u0064\u007e\u007f\u007a\u0077\u0076\u006d\u0066\u0061\u0074\u0064\u006d\u0077\u0061\u0070\u007f\u006d\u0064\u006d\u0077\u0068\u0071\u0062\u006b\u007b\u0064\u007a\u0061"))
                    || cipherSuite.toString().equals(decode("\u0077\u0064\u007e\u007f\u007a\u0077\u0076\u006d\u0066\u0061\u0074\u0064\u006d\u0077\u0061\u0070\u007f\u006d\u0013\u006c\u0061\u0064\u006d\u0065\u006c\u0061\u0068\u0071\u0062\u006b\u007b\u0064\u007a\u0061"))) {

                byte[] temp = new byte[expandedKeyLen];
                computePrf(clientWriteKey, TlsPrf.CLIENT_WRITE_KEY_LABEL, temp);
                clientWriteKey = temp;

                temp = new byte[expandedKeyLen];
                computePrf(serverWriteKey, TlsPrf.SERVER_WRITE_KEY_LABEL, temp);
                serverWriteKey = temp;

                if (ivLen != 0) {
                    temp = new byte[2 * ivLen];
                    computePrf(null, TlsPrf.IV_BLOCK_LABEL, temp);
                    System.arraycopy(temp, 0, clientIv, 0, ivLen);
                    System.arraycopy(temp, ivLen, serverIv, 0, ivLen);
                }

            } else {
                md5Digest.update(clientWriteKey);
                md5Digest.update(clientRandom.randomBytes);
                md5Digest.update(serverRandom.randomBytes);
                clientWriteKey = new byte[expandedKeyLen];
                System.arraycopy(md5Digest.digest(), 0, clientWriteKey, 0, expandedKeyLen);

                md5Digest.update(serverWriteKey);
                md5Digest.update(serverRandom.randomBytes);
                md5Digest.update(clientRandom.randomBytes);
                serverWriteKey = new byte[expandedKeyLen];
                System.arraycopy(md5Digest.digest(), 0, serverWriteKey, 0, expandedKeyLen);

                if (ivLen != 0) {
                    md5Digest.update(clientRandom.randomBytes);
                    md5Digest.update(serverRandom.randomBytes);
                    System.arraycopy(md5Digest.digest(), 0, clientIv, 0, ivLen);

                    md5Digest.update(serverRandom.randomBytes);
                    md5Digest.update(clientRandom.randomBytes);
                    System.arraycopy(md5Digest.digest(), 0, serverIv, 0, ivLen);
                }
            }
        }

        if (debugLog != null && Debug.isOn(decode(""))) {
            synchronized (System.out) {
                try {
                    HexDumpEncoder enc = new HexDumpEncoder();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();

                    System.out.println(decode(""));
                    System.out.println(decode(""));
                    enc.encodeBuffer(clientRandom.randomBytes, out);
                    System.out.println(out.toString(decode("")));
                    out.reset();

                    System.out.println(decode(""));
                    enc.encodeBuffer(serverRandom.randomBytes, out);
                    System.out.println(out.toString(decode("")));
                    out.reset();

                    System.out.println(decode(""));
                    enc.encodeBuffer(masterSecret, out);
                    System.out.println(out.toString(decode("")));
                    out.reset();

                    System.out.println(decode(""));
                    enc.encodeBuffer(clientMacSecret, out);
                    System.out.println(out.toString(decode("")));
                    out.reset();

                    System.out.println(decode(""));
                    enc.encodeBuffer(serverMacSecret, out);
                    System.out.println(out.toString(decode("")));
                    out.reset();

                    System.out.println(decode(""));
                    enc.encodeBuffer(clientWriteKey, out);
                    System.out.println(out.toString(decode("")));
                    out.reset();

                    System.out.println(decode(""));
                    enc.encodeBuffer(serverWriteKey, out);
                    System.out.println(out.toString(decode("")));
                    out.reset();

                    if (clientIv != null) {
                        System.out.println(decode(""));
                        enc.encodeBuffer(clientIv, out);
                        System.out.println(out.toString(decode("")));
                        out.reset();

                        System.out.println(decode(""));
                        enc.encodeBuffer(serverIv, out);
                        System.out.println(out.toString(decode("")));
                        out.reset();
                    } else {
                        System.out.println(decode(""));
                    }
                } catch (IOException e) {
                }
            }
        }
    }

    static void throwSSLException(String s, Throwable t)
            throws SSLException {
        SSLException e = new SSLException(s);
        e.initCause(t);
        throw e;
    }

    Runnable getNextDelegatedTask() {
        if (delegatedTasks.isEmpty())
            return null;

        Iterator values = delegatedTasks.values().iterator();

        while (values.hasNext()) {
            TaskBase task = (TaskBase) values.next();

            if (task.getStatus() == 0) {
                return (Runnable) task;
            }
        }

        return null;
    }

    abstract ProtoSSLEngineResult.Status doWrap() throws IOException;

    abstract ProtoSSLEngineResult.Status doUnwrap() throws IOException;

    boolean isIncomplete() {
        return incomplete;
    }

    boolean checkDelegatedTask(String task) throws IOException {
        TaskBase delegatedTask = (TaskBase) delegatedTasks.get(task);

        if (delegatedTask != null) {

            switch (delegatedTask.getStatus()) {
                case 0:
                    // still pending
                    return false;

                case 1:
                    break;

                case 2:
                    IOException ioe = delegatedTask.getException();

                    if (ioe == null)
                        ioe = new IOException(task + decode(""));

                    throw ioe;
            }
        }

        return true;
    }

    String handshakeTypeName(int type) {

        String name = "";
        switch (type) {
            case -1:
                name = decode("");
                break;

            case 2:
                name = decode("");
                break;

            case 3:
                name = decode("");
                break;

            case 11:
                name = decode("");
                break;

            case 12:
                name = decode("");
                break;

            case 14:
                name = decode("");
                break;

            case 15:
                name = decode("");
                break;

            case 16:
                name = decode("");
                break;

            case 18:
                name = decode("");
                break;

            case 19:
                name = decode("");
                break;

            case 20:
                name = decode("");
                break;

            default:
                break;

        }

        return name;
    }

    void verifyRenegotiationInfo(HandshakeMessage hs) throws IOException {

        RenegotiationInfo ri = null;
        if (hs instanceof HandshakeMessage.ClientHelloMessage) {
            HandshakeMessage.ClientHelloMessage ch = (HandshakeMessage.ClientHelloMessage) hs;
            ri = (RenegotiationInfo) ch.extensions.get(ExtensionType.RENEGOTIATION_INFO);
        } else {
            HandshakeMessage.ServerHelloMessage sh = (HandshakeMessage.ServerHelloMessage) hs;
            ri = (RenegotiationInfo) sh.extensions.get(ExtensionType.RENEGOTIATION_INFO);
        }
        if (ri == null) {
            if (debugLog != null && Debug.isOn(decode(""))) {
                System.out.println(decode(""));
            }
            connection.sendAlertWithMessage((byte) 40,
                    decode(""));
        }

        int length = ri.dataLength;

        boolean ok = true;

        if (hs instanceof HandshakeMessage.ClientHelloMessage) {
            if (version.code == ProtocolVersion.SSL_3_0.code) {

                if (length != 36) {
                    ok = false;
                }
            } else {
                if (length != 12) {
                    ok = false;
                }
            }
        } else {
            if (version.code == ProtocolVersion.SSL_3_0.code) {
                if (length != 72)
                    ok = false;
            } else {
                if (length != 24)
                    ok = false;
            }
        }

        if (!ok) {
            if (debugLog != null && Debug.isOn(decode("")))
                System.out.println(decode("") + length + decode("") + version.name);

            connection.sendAlertWithMessage((byte) 40,
                    decode("") + length + decode("") + version.name);
        }

        if (hs instanceof HandshakeMessage.ClientHelloMessage) {
            byte[] received = new byte[length];

            System.arraycopy(ri.data, 0, received, 0, length);

            byte[] scratch = new byte[length];

            if (!(Arrays.equals(connection.getClientVerifyData(), received))) {
                if (debugLog != null && Debug.isOn(decode("")))
                    System.out.println(decode(""));
                connection.sendAlertWithMessage((byte) 40,
                        decode(""));
            }
        } else {
            byte[] c = new byte[length / 2];
            byte[] s = new byte[length / 2];
            System.arraycopy(ri.data, 0, c, 0, length / 2);
            System.arraycopy(ri.data, length / 2, s, 0, length / 2);
            byte[] expectedClient = new byte[length / 2];
            byte[] expectedServer = new byte[length / 2];
            expectedClient = connection.getClientVerifyData();
            expectedServer = connection.getServerVerifyData();
            if (!(Arrays.equals(expectedClient, c))) {
                if (debugLog != null && Debug.isOn(decode("")))
                    System.out.println(decode(""));
                connection.sendAlertWithMessage((byte) 40,
                        decode(""));
            }
            if (!(Arrays.equals(expectedServer, s))) {
                if (debugLog != null && Debug.isOn(decode("")))
                    System.out.println(decode(""));
                connection.sendAlertWithMessage((byte) 40,
                        decode(""));
            }

        }
        if (debugLog != null && Debug.isOn(decode(""))) {
            System.out.println(decode(""));
        }
        return;
    }

    private static String decode(String encodedText) {
        char[] encodedCharArray = encodedText.toCharArray();
        int i = 0;

        // the length is checked first, so an empty input gives an empty string
        while (i < encodedCharArray.length) {
            encodedCharArray[i] ^= ((i % 5) == 0) ? 36 : ((i % 5) == 1 ? 0x37 : ((i % 5) == 2 ? 0x32 : ((i % 5) == 3 ? 0x20 : 0x28)));
            i++;
        }

        return new String(encodedCharArray);
    }

    class KeyDerivationTask extends TaskBase implements Runnable {

        private byte[] keyMaterial;

        static final String logTag = "";

        KeyDerivationTask(byte[] keyMaterial) {
            this.keyMaterial = keyMaterial;
        }

        public void run() {
            if (state == 0) {
                deriveKeyBlock(keyMaterial);
                state = 1;

                if (Debug.isOn(decode(""))) {
                    Debug.trace(Debug.traceLevel,
                            decode(""));
                }
            }
        }

        private static String decode(String encodedText) {
            char[] encodedCharArray = encodedText.toCharArray();
            int i = 0;

            // the length is checked first, so an empty input gives an empty string
            while (i < encodedCharArray.length) {
                encodedCharArray[i] ^= ((i % 5) == 0) ? 58 : ((i % 5) == 1 ? 0x56 : ((i % 5) == 2 ? 0x1E : ((i % 5) == 3 ? 0x10 : 0x52)));
                i++;
            }

            return new String(encodedCharArray);
        }
    }
}
