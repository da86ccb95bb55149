package com.ibm.jsse2;

import java.security.MessageDigest;

/** The running MD5 and SHA-1 hash of the handshake messages. */
final class ProtocolConfig {

    private final MessageDigest md5 = CryptoProviderFactory.createMd5Digest();

    private final MessageDigest sha = CryptoProviderFactory.createShaDigest();

    /** Whether a CertificateVerify may have to be made or checked over this hash. */
    final boolean certificateVerify;

    ProtocolConfig(boolean certificateVerify) {
        this.certificateVerify = certificateVerify;
    }

    void update(byte[] data, int offset, int length) {
        md5.update(data, offset, length);
        sha.update(data, offset, length);
    }

    /** Starts the hash again: a HelloRequest is not part of any handshake. */
    void prepare() {
        md5.reset();
        sha.reset();
    }

    MessageDigest getFirstDigest() {
        return clone(md5);
    }

    MessageDigest getSecondDigest() {
        return clone(sha);
    }

    private static MessageDigest clone(MessageDigest digest) {
        try {
            return (MessageDigest) digest.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
