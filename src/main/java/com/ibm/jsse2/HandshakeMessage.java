/*
 * Defines the framing all handshake messages share and the concrete messages of SSL 3.0 and TLS
 * 1.0. Each subclass supplies its type code and writes its body; write adds the type byte and a
 * 24-bit length that is patched in once the body is written. Incoming messages are parsed by
 * constructors that read length-prefixed vectors from the AlertSender handshake stream, and
 * outgoing ones are built from keys, randoms and digests. Shared helpers compute the 36-byte
 * MD5-plus-SHA-1 handshake hash used by CertificateVerify and SSL 3.0 Finished, and sign or verify
 * key exchange parameters.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLProtocolException;
import javax.security.auth.x500.X500Principal;

/**
 * A handshake message of SSL 3.0 and TLS 1.0: its type, its length in 24
 * bits, then its body.
 */
abstract class HandshakeMessage {

    abstract int getType();

    /** Writes the body. */
    abstract void send(OutputSink out) throws IOException;

    void write(OutputSink out) throws IOException {
        out.putInt8(getType());
        // start is the offset of the length field, not of the body.
        int start = out.size();
        // A zero placeholder is written because the body length is known only after send runs.
        out.putInt24(0);
        send(out);
        // For example, with the length field at offset 5, a 38-byte body ends at 46, and 46 - 5 -
        // 3 = 38 is patched in.
        out.setInt24(start, out.size() - start - 3);
    }

    void writeTo(OutputSink out) throws IOException {
        write(out);
    }

    void print(PrintStream out) {
        out.println("*** " + getClass().getSimpleName());
    }

    void dump(PrintStream out) {
        print(out);
    }

    /** The unsigned big-endian bytes of a non-negative number. */
    static byte[] toBytes(BigInteger n) {
        // toByteArray is two's complement and may prepend a zero sign byte, so 255 gives {0,
        // 0xff}. The loop strips leading zeros but keeps at least one byte, so zero still encodes
        // as {0}.
        byte[] b = n.toByteArray();
        int zeros = 0;
        while (zeros < b.length - 1 && b[zeros] == 0) {
            zeros++;
        }
        byte[] out = new byte[b.length - zeros];
        System.arraycopy(b, zeros, out, 0, out.length);
        return out;
    }

    /** The MD5 and SHA-1 hashes of the handshake so far, as SSL 3.0 or TLS 1.0 finish them. */
    static byte[] handshakeHash(ProtocolVersion version, MessageDigest md5, MessageDigest sha, byte[] sender,
            byte[] master) {
        byte[] out = new byte[36];
        // TLS 1.0 uses the running digests as they are: 16 bytes of MD5 followed by 20 of SHA-1.
        // Each digest() call also resets the digest it is called on.
        if (version.code >= ProtocolVersion.TLS_1_0.code) {
            System.arraycopy(md5.digest(), 0, out, 0, 16);
            System.arraycopy(sha.digest(), 0, out, 16, 20);
            return out;
        }
        // SSL 3.0 instead passes each digest through the two-pass keyed construction in ssl3Hash,
        // using the *_48 pads for MD5 and the *_40 pads for SHA-1.
        System.arraycopy(ssl3Hash(md5, sender, master, SslMac.IPAD_48, SslMac.OPAD_48), 0, out, 0, 16);
        System.arraycopy(ssl3Hash(sha, sender, master, SslMac.IPAD_40, SslMac.OPAD_40), 0, out, 16, 20);
        return out;
    }

    /**
     * The inner pass extends the running handshake digest with the sender, the master secret and
     * pad1. The outer pass hashes the master secret, pad2 and the inner result. digest() resets
     * the object, so the outer pass starts fresh on the same instance.
     */
    private static byte[] ssl3Hash(MessageDigest digest, byte[] sender, byte[] master, byte[] pad1, byte[] pad2) {
        // sender is null for CertificateVerify, which hashes no sender label.
        if (sender != null) {
            digest.update(sender);
        }
        digest.update(master);
        digest.update(pad1);
        byte[] inner = digest.digest();
        digest.update(master);
        digest.update(pad2);
        return digest.digest(inner);
    }

    /** The extensions of a hello message. */
    static final class HelloExtensions {

        private final List<HandshakeExtension> list = new ArrayList<HandshakeExtension>();

        HelloExtensions() {
        }

        HelloExtensions(AlertSender in) throws IOException {
            int length = in.getInt16();
            // end is the number of bytes that remain after the extensions block: 30 bytes left and
            // a length of 24 give end 6.
            int end = in.available() - length;
            while (in.available() > end) {
                list.add(HandshakeExtension.read(in));
            }
            // The loop stops once available reaches end or less, so an extension that runs past
            // the declared length leaves fewer than end bytes and is rejected.
            if (in.available() != end) {
                throw new SSLProtocolException("bad hello extensions");
            }
        }

        HandshakeExtension get(ExtensionType type) {
            for (HandshakeExtension e : list) {
                if (e.type == type) {
                    return e;
                }
            }
            return null;
        }

        void add(HandshakeExtension e) {
            list.add(e);
        }

        List getAll() {
            return list;
        }

        void send(OutputSink out) throws IOException {
            // With no extensions, no length field is written at all, and the hello ends after its
            // compression methods.
            if (list.isEmpty()) {
                return;
            }
            int start = out.size();
            out.putInt16(0);
            for (HandshakeExtension e : list) {
                e.send(out);
            }
            // The patched length excludes the 2-byte length field itself.
            out.setInt16(start, out.size() - start - 2);
        }
    }

    static final class HelloRequestMessage extends HandshakeMessage {

        HelloRequestMessage() {
        }

        HelloRequestMessage(AlertSender in) {
        }

        int getType() {
            return 0;
        }

        void send(OutputSink out) {
        }
    }

    static final class ClientHelloMessage extends HandshakeMessage {

        ProtocolVersion version;

        HelloRandom random;

        OpaqueBytes sessionId;

        CipherSuiteList cipherSuites;

        /**
         * A locally built hello offers only the null compression method.
         */
        private byte[] compressionMethods = { 0 };

        HelloExtensions extensions = new HelloExtensions();

        ClientHelloMessage(SecureRandom random, ProtocolVersion version) {
            this.version = version;
            this.random = new HelloRandom(random);
        }

        ClientHelloMessage(AlertSender in, int length) throws IOException {
            // length is the body length; end marks where this message stops in the stream, so any
            // bytes left before it after the compression methods are extensions.
            int end = in.available() - length;
            version = ProtocolVersion.forBytes(in.getInt8(), in.getInt8());
            random = new HelloRandom(in);
            sessionId = new OpaqueBytes(in.getBytes8());
            cipherSuites = new CipherSuiteList(in);
            compressionMethods = in.getBytes8();
            if (in.available() > end) {
                extensions = new HelloExtensions(in);
            }
        }

        int getType() {
            return 1;
        }

        void send(OutputSink out) throws IOException {
            out.putInt8(version.major);
            out.putInt8(version.minor);
            random.writeTo(out);
            // sessionId and cipherSuites must be set before sending, because the local constructor
            // leaves both null.
            out.putBytes8(sessionId.copyBytes());
            cipherSuites.writeTo(out);
            out.putBytes8(compressionMethods);
            extensions.send(out);
        }

        void print(PrintStream out) {
            out.println("*** ClientHello, " + version + ", " + cipherSuites);
        }
    }

    static final class ServerHelloMessage extends HandshakeMessage {

        ProtocolVersion version;

        HelloRandom random;

        OpaqueBytes sessionId;

        CipherSuite cipherSuite;

        byte compressionMethod;

        HelloExtensions extensions = new HelloExtensions();

        /**
         * The caller fills the fields in before writing; send needs all of them except extensions,
         * which start empty.
         */
        ServerHelloMessage() {
        }

        ServerHelloMessage(AlertSender in, int length) throws IOException {
            int end = in.available() - length;
            version = ProtocolVersion.forBytes(in.getInt8(), in.getInt8());
            random = new HelloRandom(in);
            sessionId = new OpaqueBytes(in.getBytes8());
            // The suite is two bytes read high byte first, and send writes it back as the 16-bit
            // id.
            cipherSuite = CipherSuite.valueOf(in.getInt8(), in.getInt8());
            compressionMethod = (byte) in.getInt8();
            if (in.available() > end) {
                extensions = new HelloExtensions(in);
            }
        }

        int getType() {
            return 2;
        }

        void send(OutputSink out) throws IOException {
            out.putInt8(version.major);
            out.putInt8(version.minor);
            random.writeTo(out);
            out.putBytes8(sessionId.copyBytes());
            out.putInt16(cipherSuite.id);
            out.putInt8(compressionMethod);
            extensions.send(out);
        }

        void print(PrintStream out) {
            out.println("*** ServerHello, " + version + ", " + cipherSuite);
        }
    }

    static final class CertificateMessage extends HandshakeMessage {

        private final X509Certificate[] certificates;

        CertificateMessage(X509Certificate[] certificates) {
            this.certificates = certificates;
        }

        CertificateMessage(AlertSender in) throws IOException {
            // The 24-bit list length gives the stop point, and each certificate inside it is its
            // own 24-bit vector of encoded bytes.
            int end = in.available() - in.getInt24();
            List<X509Certificate> list = new ArrayList<X509Certificate>();
            try {
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                while (in.available() > end) {
                    list.add((X509Certificate) factory.generateCertificate(
                            new ByteArrayInputStream(in.getBytes24())));
                }
            } catch (CertificateException e) {
                throw (IOException) new SSLProtocolException("bad certificate").initCause(e);
            }
            certificates = list.toArray(new X509Certificate[0]);
        }

        X509Certificate[] getCertificates() {
            return certificates;
        }

        int getType() {
            return 11;
        }

        /**
         * This mirrors the reader: a 24-bit list length, patched once each certificate has been
         * written as a 24-bit vector.
         */
        void send(OutputSink out) throws IOException {
            int start = out.size();
            out.putInt24(0);
            try {
                for (X509Certificate c : certificates) {
                    out.putBytes24(c.getEncoded());
                }
            } catch (CertificateException e) {
                throw (IOException) new SSLProtocolException("bad certificate").initCause(e);
            }
            out.setInt24(start, out.size() - start - 3);
        }

        void print(PrintStream out) {
            out.println("*** Certificate, " + certificates.length + " certificates");
        }
    }

    /** A ServerKeyExchange. */
    abstract static class KeyExchangeMessage extends HandshakeMessage {

        int getType() {
            return 12;
        }

        /** Signs the randoms and the parameters: MD5 and SHA-1 with RSA, SHA-1 with DSA. */
        static byte[] sign(PrivateKey key, byte[] clientRandom, byte[] serverRandom, byte[] params,
                SecureRandom random) throws GeneralSecurityException {
            // Signing and verifying choose the algorithm the same way, and any key that is not RSA
            // is treated as DSA.
            DigestSignature signature = new DigestSignature(key, signatureAlgorithm(key.getAlgorithm()));
            signature.initSignWithRandom(key, random);
            signature.update(clientRandom);
            signature.update(serverRandom);
            signature.update(params);
            return signature.sign();
        }

        static boolean verify(PublicKey key, byte[] clientRandom, byte[] serverRandom, byte[] params,
                byte[] signed) throws GeneralSecurityException {
            DigestSignature signature = new DigestSignature(signatureAlgorithm(key.getAlgorithm()));
            signature.initVerify(key);
            signature.update(clientRandom);
            signature.update(serverRandom);
            signature.update(params);
            return signature.verify(signed);
        }

        private static String signatureAlgorithm(String keyAlgorithm) {
            return keyAlgorithm.equals("RSA") ? "NONEwithRSA" : "SHA1withDSA";
        }

        /** Vectors with 16-bit lengths. */
        static byte[] params(BigInteger... values) {
            // This OutputSink is built with null arguments and used only as a buffer. Each number
            // becomes a 16-bit vector of its unsigned bytes, the same form send writes, so the
            // signed bytes match the sent ones.
            OutputSink out = new OutputSink(null, null, null, null);
            for (BigInteger v : values) {
                out.writeBytes(toBytes(v));
            }
            return out.bytes();
        }
    }

    /** The ServerKeyExchange of RSA_EXPORT: a temporary RSA key, signed. */
    static final class ClientKeyExchangeMessage extends KeyExchangeMessage {

        private final BigInteger modulus;

        private final BigInteger exponent;

        private final byte[] signature;

        ClientKeyExchangeMessage(PublicKey tempKey, PrivateKey signingKey, HelloRandom clientRandom,
                HelloRandom serverRandom, SecureRandom random) throws GeneralSecurityException {
            RSAPublicKey rsa = (RSAPublicKey) tempKey;
            modulus = rsa.getModulus();
            exponent = rsa.getPublicExponent();
            // The signature covers the client random, then the server random, then the encoded
            // modulus and exponent.
            signature = sign(signingKey, clientRandom.randomBytes, serverRandom.randomBytes,
                    params(modulus, exponent), random);
        }

        ClientKeyExchangeMessage(AlertSender in, PublicKey serverKey, int length)
                throws IOException, GeneralSecurityException {
            // The signature is only stored here; the caller checks it through verify with the
            // randoms of this handshake.
            modulus = new BigInteger(1, in.readBytes());
            exponent = new BigInteger(1, in.readBytes());
            signature = in.readBytes();
        }

        boolean verify(PublicKey serverKey, HelloRandom clientRandom, HelloRandom serverRandom)
                throws GeneralSecurityException {
            return verify(serverKey, clientRandom.randomBytes, serverRandom.randomBytes,
                    params(modulus, exponent), signature);
        }

        /**
         * Rebuilds the temporary RSA public key from the modulus and exponent that were received.
         */
        PublicKey getPublicKey() throws GeneralSecurityException {
            return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
        }

        void send(OutputSink out) {
            out.writeBytes(toBytes(modulus));
            out.writeBytes(toBytes(exponent));
            out.writeBytes(signature);
        }
    }

    /** The Diffie-Hellman ServerKeyExchange: p, g and Ys, signed unless anonymous. */
    static final class ServerKeyExchangeMessage extends KeyExchangeMessage {

        private final BigInteger p;

        private final BigInteger g;

        private final BigInteger ys;

        private final byte[] signature;

        private final boolean exportable;

        /**
         * Anonymous form: there is no signature, so send writes only p, g and Ys.
         */
        ServerKeyExchangeMessage(DhKeyPair pair) {
            p = pair.getModulus();
            g = pair.getBase();
            ys = pair.getPublicKey();
            signature = null;
            exportable = false;
        }

        ServerKeyExchangeMessage(DhKeyPair pair, PrivateKey key, byte[] clientRandom, byte[] serverRandom,
                SecureRandom random) throws GeneralSecurityException {
            p = pair.getModulus();
            g = pair.getBase();
            ys = pair.getPublicKey();
            // Signed over both randoms followed by p, g and Ys, in the same 16-bit vector form
            // that send writes.
            signature = sign(key, clientRandom, serverRandom, params(p, g, ys), random);
            exportable = false;
        }

        /**
         * Reads an unsigned message, in which nothing follows Ys.
         */
        ServerKeyExchangeMessage(AlertSender in, boolean exportable) throws IOException, GeneralSecurityException {
            p = new BigInteger(1, in.readBytes());
            g = new BigInteger(1, in.readBytes());
            ys = new BigInteger(1, in.readBytes());
            signature = null;
            this.exportable = exportable;
        }

        /** Reads and checks the server's signature; throws when it does not verify. */
        ServerKeyExchangeMessage(AlertSender in, PublicKey serverKey, byte[] clientRandom, byte[] serverRandom,
                int length, boolean exportable) throws IOException, GeneralSecurityException {
            p = new BigInteger(1, in.readBytes());
            g = new BigInteger(1, in.readBytes());
            ys = new BigInteger(1, in.readBytes());
            signature = in.readBytes();
            this.exportable = exportable;
            // Checked before the constructor returns, so this form yields an object only when its
            // signature verifies.
            if (!verify(serverKey, clientRandom, serverRandom, params(p, g, ys), signature)) {
                throw new SignatureException("ServerKeyExchange signature does not verify");
            }
        }

        BigInteger getModulus() {
            return p;
        }

        BigInteger getGenerator() {
            return g;
        }

        BigInteger getPublicValue() {
            return ys;
        }

        /**
         * Only the reading constructors take this from their argument; locally built messages
         * report false.
         */
        boolean getExport() {
            return exportable;
        }

        void send(OutputSink out) {
            out.writeBytes(toBytes(p));
            out.writeBytes(toBytes(g));
            out.writeBytes(toBytes(ys));
            // signature is null for the anonymous and unsigned forms, which then end at Ys.
            if (signature != null) {
                out.writeBytes(signature);
            }
        }
    }

    static final class CertificateRequestMessage extends HandshakeMessage {

        byte[] certificateTypes;

        private final byte[][] authorities;

        /** Asks for an RSA or DSA signing certificate from one of the issuers. */
        CertificateRequestMessage(X509Certificate[] issuers, CipherSuite.KeyExchange keyExchange) {
            // The certificate types are fixed whatever the key exchange, and each issuer is sent
            // as its encoded subject name.
            certificateTypes = new byte[] { 1, 2 };
            authorities = new byte[issuers.length][];
            for (int i = 0; i < issuers.length; i++) {
                authorities[i] = issuers[i].getSubjectX500Principal().getEncoded();
            }
        }

        CertificateRequestMessage(AlertSender in) throws IOException {
            certificateTypes = in.getBytes8();
            List<byte[]> list = new ArrayList<byte[]>();
            // The authorities block is a 16-bit total length that holds 16-bit vectors of encoded
            // names.
            int end = in.available() - in.getInt16();
            while (in.available() > end) {
                list.add(in.readBytes());
            }
            authorities = list.toArray(new byte[0][]);
        }

        X500Principal[] getAuthorities() throws IOException {
            // Names are decoded only on request, so a malformed one shows up here as an
            // SSLProtocolException rather than during parsing.
            X500Principal[] names = new X500Principal[authorities.length];
            try {
                for (int i = 0; i < names.length; i++) {
                    names[i] = new X500Principal(authorities[i]);
                }
            } catch (IllegalArgumentException e) {
                throw (IOException) new SSLProtocolException("bad distinguished name").initCause(e);
            }
            return names;
        }

        int getType() {
            return 13;
        }

        void send(OutputSink out) {
            out.putBytes8(certificateTypes);
            int start = out.size();
            out.putInt16(0);
            for (byte[] name : authorities) {
                out.writeBytes(name);
            }
            // The 16-bit total is patched after the names are written and excludes its own 2
            // bytes.
            out.setInt16(start, out.size() - start - 2);
        }
    }

    static final class ServerHelloDoneMessage extends HandshakeMessage {

        ServerHelloDoneMessage() {
        }

        ServerHelloDoneMessage(AlertSender in) {
        }

        int getType() {
            return 14;
        }

        /**
         * Empty body, so write emits just the type and a zero length.
         */
        void send(OutputSink out) {
        }
    }

    /**
     * CertificateVerify: the handshake hash signed with the client's key, all
     * 36 bytes with RSA, the SHA-1 part with DSA.
     */
    static final class CertificateVerifyMessage extends HandshakeMessage {

        private final byte[] signature;

        CertificateVerifyMessage(ProtocolVersion version, ProtocolConfig hash, PrivateKey key, byte[] master,
                SecureRandom random) throws GeneralSecurityException {
            Signature s = CryptoProviderFactory.getSignature(key, algorithm(key.getAlgorithm()));
            s.initSign(key, random);
            // No sender is passed, so under SSL 3.0 the keyed hash covers just the master secret
            // and pads.
            s.update(signed(key.getAlgorithm(),
                    handshakeHash(version, hash.getFirstDigest(), hash.getSecondDigest(), null, master)));
            signature = s.sign();
        }

        CertificateVerifyMessage(AlertSender in) throws IOException {
            // Only the signature is kept; verify supplies the version, the handshake digests, the
            // client key and the master secret.
            signature = in.readBytes();
        }

        boolean verify(ProtocolVersion version, ProtocolConfig hash, PublicKey key, byte[] master)
                throws GeneralSecurityException {
            return verify(version, hash.getFirstDigest(), hash.getSecondDigest(), key, master);
        }

        boolean verify(ProtocolVersion version, MessageDigest md5, MessageDigest sha, PublicKey key, byte[] master)
                throws GeneralSecurityException {
            Signature s = CryptoProviderFactory.createSignature(algorithm(key.getAlgorithm()));
            s.initVerify(key);
            s.update(signed(key.getAlgorithm(), handshakeHash(version, md5, sha, null, master)));
            return s.verify(signature);
        }

        private static String algorithm(String keyAlgorithm) {
            // NONE means the provider does not hash again: the 36 or 20 bytes passed in are signed
            // as they stand.
            return keyAlgorithm.equals("RSA") ? "NONEwithRSA" : "NONEwithDSA";
        }

        private static byte[] signed(String keyAlgorithm, byte[] hashes) {
            if (keyAlgorithm.equals("RSA")) {
                return hashes;
            }
            // DSA signs only the SHA-1 part, bytes 16 to 35 of the 36-byte hash.
            byte[] sha = new byte[20];
            System.arraycopy(hashes, 16, sha, 0, 20);
            return sha;
        }

        int getType() {
            return 15;
        }

        void send(OutputSink out) {
            out.writeBytes(signature);
        }
    }

    /** Finished: 12 bytes of the PRF under TLS, the 36-byte hash under SSL 3.0. */
    static final class FinishedMessage extends HandshakeMessage {

        /**
         * Indexed by sender: entry 0 is an empty placeholder, 1 is the client label and 2 is the
         * server label.
         */
        private static final byte[][] SSL3_SENDERS = { {}, { 0x43, 0x4c, 0x4e, 0x54 }, { 0x53, 0x52, 0x56, 0x52 } };

        private final byte[] verifyData;

        FinishedMessage(ProtocolVersion version, AlertSender in) throws IOException {
            // The size comes from the version, not from the message header; getBytes throws when
            // fewer bytes are available.
            verifyData = in.getBytes(version.code >= ProtocolVersion.TLS_1_0.code ? 12 : 36);
        }

        /** sender: 1 for the client, 2 for the server. */
        FinishedMessage(ProtocolVersion version, ProtocolConfig hash, int sender, byte[] master) {
            verifyData = compute(version, hash, sender, master);
        }

        private static byte[] compute(ProtocolVersion version, ProtocolConfig hash, int sender, byte[] master) {
            if (version.code < ProtocolVersion.TLS_1_0.code) {
                return handshakeHash(version, hash.getFirstDigest(), hash.getSecondDigest(), SSL3_SENDERS[sender],
                        master);
            }
            byte[] out = new byte[12];
            // The TLS PRF over the master secret, the finished label for the sender and the MD5
            // and SHA-1 digests of the handshake, cut to 12 bytes.
            TlsPrf.tlsPrf(CryptoProviderFactory.createMd5Digest(), CryptoProviderFactory.createShaDigest(), master,
                    sender == 1 ? TlsPrf.CLIENT_FINISHED_LABEL : TlsPrf.SERVER_FINISHED_LABEL, hash.getFirstDigest().digest(),
                    hash.getSecondDigest().digest(), out);
            return out;
        }

        boolean verify(ProtocolVersion version, ProtocolConfig hash, int sender, byte[] master) {
            // isEqual compares the whole arrays and returns false when their lengths differ.
            return MessageDigest.isEqual(verifyData, compute(version, hash, sender, master));
        }

        byte[] getVerifyData() {
            // Returns a copy, so callers cannot alter the stored verify data.
            return verifyData.clone();
        }

        int getType() {
            return 20;
        }

        void send(OutputSink out) {
            // Raw bytes with no length prefix, because the reader takes the size from the version.
            out.write(verifyData, 0, verifyData.length);
        }
    }
}
