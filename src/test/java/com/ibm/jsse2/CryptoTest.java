/*
 * Checks the TLS provider's crypto pieces against independent computations with the standard JCA
 * classes: provider registration and context creation, cipher-suite lookup, protocol version
 * lists, the TLS and SSLv3 record MACs, the TLS 1.0 PRF, factory caching, RSA signatures and CBC
 * record encryption with padding checks.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

class CryptoTest {

    /**
     * Repeatable test bytes: byte i is seed + 7i cut to 8 bits, so bytes(3, 1) gives 1, 8, 15.
     */
    static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (seed + 7 * i);
        }
        return b;
    }

    @Test
    void providerInstallsAndNamesItsServices() throws Exception {
        IBMJSSEProvider2.install();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509", "IBMJSSEProvider2");
        kmf.init(null, null);
        for (String algorithm : new String[] { "X509", "PKIX" }) {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm, "IBMJSSEProvider2");
            tmf.init((KeyStore) null);
            for (String protocol : new String[] { "SSL", "SSLv3", "TLS", "TLSv1", "SSL_TLS" }) {
                SSLContext context = SSLContext.getInstance(protocol, "IBMJSSEProvider2");
                context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
                // Every protocol name must give a context whose engines enable at least one suite;
                // the protocol name is the failure message.
                assertNotEquals(0, context.createSSLEngine().getEnabledCipherSuites().length, protocol);
            }
        }
    }

    @Test
    void suitesAreFoundByIdAndByEitherPrefix() {
        assertEquals("SSL_RSA_WITH_AES_128_CBC_SHA", CipherSuite.valueOf(0x00, 0x2F).name);
        // Suites are found by their two-byte id or by name, and forName accepts the TLS_ prefix as
        // well as SSL_, returning the same object as valueOf.
        assertSame(CipherSuite.valueOf(0x00, 0x0A), CipherSuite.forName("TLS_RSA_WITH_3DES_EDE_CBC_SHA"));
        assertSame(CipherSuiteConstants.SHA_MAC, CipherSuite.forName("SSL_RSA_WITH_RC4_128_SHA").macAlgorithm);
        assertSame(CipherSuiteConstants.MD5_MAC, CipherSuite.forName("SSL_RSA_WITH_RC4_128_MD5").macAlgorithm);
        // A suite can be known yet not usable, and an unknown name throws instead of returning
        // null.
        assertFalse(CipherSuite.valueOf(0x00, 0x07).usable);
        assertThrows(IllegalArgumentException.class, () -> CipherSuite.forName("SSL_RSA_WITH_IDEA_CBC_SHA"));
    }

    @Test
    void protocolNamesRoundTrip() {
        ProtocolVersionList tls = new ProtocolVersionList(new String[] { "TLS" });
        // The name TLS enables TLS 1.0 but not SSL 3.0, while SSL makes SSL 3.0 the highest
        // version.
        assertSame(ProtocolVersion.TLS_1_0, tls.minVersion);
        assertFalse(tls.isEnabled(ProtocolVersion.SSL_3_0));
        assertSame(ProtocolVersion.SSL_3_0, new ProtocolVersionList(new String[] { "SSL" }).maxVersion);
    }

    @Test
    void tlsMacIsHmacOverTheRecordHeader() throws Exception {
        byte[] secret = bytes(20, 3);
        byte[] data = "application data".getBytes(StandardCharsets.US_ASCII);
        SslMac mac = CipherSuiteConstants.SHA_MAC.newMac(ProtocolVersion.TLS_1_0, secret);
        // The first call moves the sequence number from 0 to 1, so the MAC checked below is the
        // one for sequence 1.
        mac.computeMac((byte) 23, data, 0, data.length, false);
        byte[] second = mac.computeMac((byte) 23, data, 0, data.length, false);

        Mac hmac = Mac.getInstance("HmacSHA1");
        hmac.init(new SecretKeySpec(secret, "HmacSHA1"));
        // Expected MAC input: the 8-byte sequence number 1, content type 23, version bytes 3 and
        // 1, and the 2-byte length, 16 here so it fits the low byte, all ahead of the data.
        hmac.update(new byte[] { 0, 0, 0, 0, 0, 0, 0, 1, 23, 3, 1, 0, (byte) data.length });
        assertArrayEquals(hmac.doFinal(data), second);
    }

    @Test
    void ssl3MacFollowsTheSsl3Formula() throws Exception {
        byte[] secret = bytes(16, 5);
        byte[] data = bytes(33, 1);
        SslMac mac = CipherSuiteConstants.MD5_MAC.newMac(ProtocolVersion.SSL_3_0, secret);

        // SSLv3 MAC by hand: the inner MD5 covers secret, 48 bytes of 0x36, sequence 0, type 22,
        // the 2-byte length 33 and the data; the outer covers secret, 48 bytes of 0x5c and the
        // inner digest.
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(secret);
        md5.update(filled(0x36, 48));
        md5.update(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 22, 0, 33 });
        // digest resets md5, so the outer hash starts fresh.
        byte[] inner = md5.digest(data);
        md5.update(secret);
        md5.update(filled(0x5c, 48));
        assertArrayEquals(md5.digest(inner), mac.computeMac((byte) 22, data, 0, data.length, false));
    }

    static byte[] filled(int value, int n) {
        byte[] b = new byte[n];
        Arrays.fill(b, (byte) value);
        return b;
    }

    /** P_hash of RFC 2246 section 5, on javax.crypto.Mac. */
    static byte[] pHash(String alg, byte[] secret, byte[] seed, int n) throws Exception {
        Mac mac = Mac.getInstance(alg);
        mac.init(new SecretKeySpec(secret, alg));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] a = seed;
        // Each round sets A(i) = HMAC(A(i-1)) and appends HMAC(A(i) + seed); output is cut to n,
        // so 104 bytes take six 20-byte SHA-1 rounds (120) or seven 16-byte MD5 rounds (112).
        while (out.size() < n) {
            a = mac.doFinal(a);
            mac.update(a);
            out.write(mac.doFinal(seed));
        }
        return Arrays.copyOf(out.toByteArray(), n);
    }

    @Test
    void prfMatchesRfc2246() throws Exception {
        for (int len : new int[] { 48, 47 }) {
            byte[] secret = bytes(len, len);
            byte[] clientRandom = bytes(32, 1);
            byte[] serverRandom = bytes(32, 2);
            byte[] out = new byte[104];
            // The server random comes before the client random, and the expected seed below is
            // built in the same order.
            TlsPrf.tlsPrf(MessageDigest.getInstance("MD5"), MessageDigest.getInstance("SHA"), secret,
                    TlsPrf.KEY_EXPANSION_LABEL, serverRandom, clientRandom, out);

            // The two halves take (len + 1) / 2 bytes each and share one byte when len is odd: 47
            // gives 24-byte halves at 0..23 and 23..46.
            int half = (len + 1) / 2;
            ByteArrayOutputStream seed = new ByteArrayOutputStream();
            seed.write("key expansion".getBytes(StandardCharsets.US_ASCII));
            seed.write(serverRandom);
            seed.write(clientRandom);
            byte[] md5 = pHash("HmacMD5", Arrays.copyOfRange(secret, 0, half), seed.toByteArray(), 104);
            byte[] sha = pHash("HmacSHA1", Arrays.copyOfRange(secret, len - half, len), seed.toByteArray(), 104);
            for (int i = 0; i < 104; i++) {
                // The PRF output is the XOR of the MD5 and SHA-1 streams.
                md5[i] ^= sha[i];
            }
            assertArrayEquals(md5, out);
        }
    }

    @Test
    void keyPairGeneratorsAndCiphersAreCachedApart() throws Exception {
        // The same generator instance comes back for the same algorithm, while a cipher is checked
        // only by its algorithm name.
        assertSame(CryptoProviderFactory.createKeyPairGenerator("RSA"), CryptoProviderFactory.createKeyPairGenerator("RSA"));
        assertEquals("RSA", CryptoProviderFactory.createCipher("RSA").getAlgorithm());
    }

    @Test
    void rsaSignatureOverBothDigestsVerifiesInARange() throws Exception {
        KeyPair rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        byte[] r = bytes(32, 1);
        // The verifier is fed the same three values and checks the signature at offset 1 of a
        // larger array, so verifyRange must honour both offset and length.
        byte[] signed = HandshakeMessage.KeyExchangeMessage.sign(rsa.getPrivate(), r, r, r, new SecureRandom());
        DigestSignature range = new DigestSignature("NONEwithRSA");
        range.initVerify(rsa.getPublic());
        range.update(r);
        range.update(r);
        range.update(r);
        byte[] padded = new byte[signed.length + 2];
        System.arraycopy(signed, 0, padded, 1, signed.length);
        assertTrue(range.verifyRange(padded, 1, signed.length));
    }

    @Test
    void cbcCipherPadsAndChecksPadding() throws Exception {
        byte[] key = bytes(16, 9);
        byte[] iv = bytes(16, 4);
        CipherEngine enc = CipherSuiteConstants.AES128_CIPHER.newCipher(ProtocolVersion.TLS_1_0, key, iv, true);
        CipherEngine dec = CipherSuiteConstants.AES128_CIPHER.newCipher(ProtocolVersion.TLS_1_0, key, iv, false);
        assertTrue(enc.hasPadding());
        byte[] buf = new byte[64];
        byte[] plain = bytes(20, 6);
        System.arraycopy(plain, 0, buf, 0, 20);
        int n = enc.update(buf, 0, 20);
        // Twenty plaintext bytes are padded up to the next 16-byte boundary, 32.
        assertEquals(32, n);
        assertFalse(dec.checkLength(0, 31));
        // The ciphertext is copied first because decryption overwrites buf in place.
        byte[] copy = buf.clone();
        assertEquals(20, dec.doFinal(buf, 0, n, 0));
        assertArrayEquals(plain, Arrays.copyOf(buf, 20));

        // Under CBC, flipping a bit in the next-to-last block flips the same bit of the last
        // plaintext byte, the padding length, so a new decryptor with the same key and IV must
        // reject the record.
        copy[n - 17] ^= 1;
        CipherEngine dec2 = CipherSuiteConstants.AES128_CIPHER.newCipher(ProtocolVersion.TLS_1_0, key, iv, false);
        assertThrows(BadPaddingException.class, () -> dec2.doFinal(copy, 0, n, 0));
    }
}
