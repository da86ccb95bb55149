package com.ibm.jsse2;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

/**
 * The context's temporary RSA keys for the server key exchange: a 512-bit key
 * for export suites, a 1024-bit one otherwise, each made anew after an hour.
 */
final class ByteEncoder {

    private static final long LIFETIME = 60 * 60 * 1000L;

    private final KeyPair[] pairs = new KeyPair[2];

    private final long[] made = new long[2];

    synchronized KeyPair getEphemeralRSAKeyPair(boolean exportable, SecureRandom random) {
        int i = exportable ? 0 : 1;
        long now = System.currentTimeMillis();
        if (pairs[i] == null || now - made[i] > LIFETIME) {
            try {
                KeyPairGenerator generator = CryptoProviderFactory.createKeyPairGenerator("RSA");
                generator.initialize(exportable ? 512 : 1024, random);
                pairs[i] = generator.generateKeyPair();
                made[i] = now;
            } catch (Exception e) {
                return null;
            }
        }
        return pairs[i];
    }
}
