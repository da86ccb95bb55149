package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.security.Security;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The platform's crypto settings. The platform JCE provider is the Bouncy
 * Castle provider, installed here when it is absent.
 */
final class Platform {

    static {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private Platform() {
    }

    /** True when the JCE policy limits AES keys to less than 256 bits. */
    static boolean isRestricted() {
        try {
            return Cipher.getMaxAllowedKeyLength("AES") < 256;
        } catch (NoSuchAlgorithmException e) {
            return true;
        }
    }

    /** FIPS mode, switched on by the system property com.ibm.jsse2.fips. */
    static boolean isFipsMode() {
        return Boolean.getBoolean("com.ibm.jsse2.fips");
    }

    static boolean isDefaultProviderOnly() {
        return true;
    }

    static String getDefaultProviderName() {
        return BouncyCastleProvider.PROVIDER_NAME;
    }
}
