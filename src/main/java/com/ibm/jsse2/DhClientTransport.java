package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.net.ssl.SSLKeyException;

/**
 * The RSA ClientKeyExchange: the premaster secret (the version the client
 * offered and 46 random bytes) encrypted with the server's RSA key; with a
 * 16-bit length under TLS, bare under SSL 3.0.
 */
final class DhClientTransport extends HandshakeMessage {

    private static final String RSA = "RSA/ECB/PKCS1Padding";

    private final ProtocolVersion version;

    private final byte[] encrypted;

    byte[] premasterSecret;

    DhClientTransport(ProtocolVersion version, ProtocolVersion helloVersion, SecureRandom random, PublicKey key)
            throws IOException {
        this.version = version;
        premasterSecret = newSecret(helloVersion, random);
        try {
            Cipher cipher = CryptoProviderFactory.createCipher(RSA);
            cipher.init(Cipher.ENCRYPT_MODE, key, random);
            encrypted = cipher.doFinal(premasterSecret);
        } catch (GeneralSecurityException e) {
            throw (IOException) new SSLKeyException("cannot encrypt the premaster secret").initCause(e);
        }
    }

    /**
     * Decrypts the client's premaster secret. When it does not decrypt to 48
     * bytes that begin with the version the client offered, a random secret
     * is used instead and the handshake fails at Finished (RFC 2246 7.4.7.1).
     */
    DhClientTransport(ProtocolVersion version, ProtocolVersion clientVersion, SecureRandom random, AlertSender in,
            int length, PrivateKey key) throws IOException {
        this.version = version;
        encrypted = version.code >= ProtocolVersion.TLS_1_0.code ? in.readBytes() : in.getBytes(length);
        byte[] secret = null;
        try {
            Cipher cipher = CryptoProviderFactory.getCipher(RSA, key);
            cipher.init(Cipher.DECRYPT_MODE, key);
            secret = cipher.doFinal(encrypted);
        } catch (GeneralSecurityException e) {
            secret = null;
        }
        if (secret == null || secret.length != 48 || secret[0] != clientVersion.major
                || secret[1] != clientVersion.minor) {
            secret = newSecret(clientVersion, random);
        }
        premasterSecret = secret;
    }

    private static byte[] newSecret(ProtocolVersion version, SecureRandom random) {
        byte[] secret = new byte[48];
        random.nextBytes(secret);
        secret[0] = version.major;
        secret[1] = version.minor;
        return secret;
    }

    int getType() {
        return 16;
    }

    void send(OutputSink out) {
        if (version.code >= ProtocolVersion.TLS_1_0.code) {
            out.writeBytes(encrypted);
        } else {
            out.write(encrypted, 0, encrypted.length);
        }
    }

    void print(PrintStream out) {
        out.println("*** ClientKeyExchange, RSA premaster secret, " + encrypted.length + " bytes");
    }
}
