package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.net.ssl.SSLHandshakeException;

import com.ibm.jsse2.util.KeyUtil;

/** One side's Diffie-Hellman key pair in a group (p, g). */
final class DhKeyPair {

    private static final DHParameterSpec[] GROUPS = new DHParameterSpec[2];

    private final BigInteger p;

    private final BigInteger g;

    private BigInteger x;

    private BigInteger y;

    /** A key pair in the group the server sent. */
    DhKeyPair(BigInteger p, BigInteger g) {
        this.p = p;
        this.g = g;
    }

    /** A key pair in the JDK's 512-bit group for export suites, its 1024-bit group otherwise. */
    DhKeyPair(boolean exportable) {
        DHParameterSpec group = group(exportable ? 0 : 1);
        p = group.getP();
        g = group.getG();
    }

    private static synchronized DHParameterSpec group(int i) {
        if (GROUPS[i] == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
                generator.initialize(i == 0 ? 512 : 1024);
                GROUPS[i] = ((DHPublicKey) generator.generateKeyPair().getPublic()).getParams();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return GROUPS[i];
    }

    /** Chooses a private value of the given number of bits. */
    void generate(SecureRandom random, int bits) {
        do {
            x = new BigInteger(Math.min(bits, p.bitLength()) - 1, random);
        } while (x.signum() == 0);
        y = g.modPow(x, p);
    }

    BigInteger getPublicKey() {
        return y;
    }

    BigInteger getModulus() {
        return p;
    }

    BigInteger getBase() {
        return g;
    }

    /**
     * The shared secret with the peer's public value: without leading zero
     * bytes when strip is set (TLS 1.0 section 8.1.2), else as long as p.
     */
    byte[] computeSecret(BigInteger peerY, boolean strip) throws IOException {
        try {
            KeyUtil.checkDhKeySpec(new DHPublicKeySpec(peerY, p, g));
        } catch (GeneralSecurityException e) {
            throw (IOException) new SSLHandshakeException("bad DH public value").initCause(e);
        }
        byte[] z = HandshakeMessage.toBytes(peerY.modPow(x, p));
        if (strip) {
            return z;
        }
        byte[] full = new byte[(p.bitLength() + 7) / 8];
        System.arraycopy(z, 0, full, full.length - z.length, z.length);
        return full;
    }

    byte[] decrypt(byte[] peerY, boolean strip) throws IOException {
        return computeSecret(new BigInteger(1, peerY), strip);
    }
}
