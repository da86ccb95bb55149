package com.ibm.jsse2;

import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;

final class DigestSignature {

    boolean useDigests = false;
    private Signature signature;
    private MessageDigest md5Digest;
    private MessageDigest sha1Digest;
    private boolean digestReset;

    DigestSignature(String algorithm) throws NoSuchAlgorithmException {
        signature = CryptoProviderFactory
            .createSignature(algorithm);
        if (algorithm.equals(decodeString("\u003a\u0001\u0000\u0031\u001e\u001d\u003a\u0026\u0026\u003a\u0035"))) {
            useDigests = true;
            md5Digest = CryptoProviderFactory.createMd5Digest();
            sha1Digest = CryptoProviderFactory.createShaDigest();
            digestReset = true;
        }
    }

    DigestSignature(PrivateKey privateKey, String algorithm)
            throws NoSuchAlgorithmException {
        signature = CryptoProviderFactory.getSignature(privateKey,
                algorithm);
        if (privateKey.getAlgorithm().equalsIgnoreCase(decodeString("\u0026\u001d\u000f"))) {
            useDigests = true;
            md5Digest = CryptoProviderFactory.createMd5Digest();
            sha1Digest = CryptoProviderFactory.createShaDigest();
            digestReset = true;
        }
    }

    void setDigests(MessageDigest md5, MessageDigest sha1)
    {
        md5Digest = md5;
        sha1Digest = sha1;
    }

    private void resetDigests()
    {
        if (!digestReset) {
            md5Digest.reset();
            sha1Digest.reset();
            digestReset = true;
        }
    }

    void initVerify(PublicKey publicKey)
            throws InvalidKeyException {
        signature.initVerify(publicKey);
    }

    void initSign(PrivateKey privateKey)
            throws InvalidKeyException {
        if (useDigests) {
            resetDigests();
        }
        signature.initSign(privateKey);
    }

    void initSignWithRandom(PrivateKey privateKey,
                   SecureRandom random)
            throws InvalidKeyException {
        if (useDigests) {
            resetDigests();
        }
        signature.initSign(privateKey, random);
    }

    void update(byte b) throws SignatureException {
        if (useDigests) {
            digestReset = false;
            md5Digest.update(b);
            sha1Digest.update(b);
        } else {
            signature.update(b);
        }
    }

    void update(byte[] b) throws SignatureException {
        update(b, 0, b.length);
    }

    void update(byte[] b, int off, int len) throws SignatureException {
        if (useDigests) {
            digestReset = false;
            md5Digest.update(b, off, len);
            sha1Digest.update(b, off, len);
        } else {
            signature.update(b, off, len);
        }
    }

    private byte[] finishDigests() throws DigestException {
        if (useDigests) {
            byte[] ret = new byte[16 + 20];
            md5Digest.digest(ret, 0, 16);
            sha1Digest.digest(ret, 16, 20);
            digestReset = true;
            return ret;
        }
        return null;
    }

    byte[] sign() throws SignatureException {
        if (useDigests) {
            try {
                byte[] digests = finishDigests();
                signature.update(digests);
            } catch (GeneralSecurityException e) {
                throw (SignatureException)
                    new SignatureException().initCause(e);
            }
        }
        return signature.sign();
    }

    boolean verify(byte[] signatureBytes)
            throws SignatureException {
        if (useDigests) {
            try {
                byte[] digests = finishDigests();
                signature.update(digests);
            } catch (GeneralSecurityException e) {
                throw (SignatureException)
                        new SignatureException().initCause(e);
            }
        }
        return signature.verify(signatureBytes, 0,
                signatureBytes.length);
    }

    boolean verifyRange(byte[] signatureBytes,
                               int offset,
                               int length)
            throws SignatureException {
        if (useDigests) {
            try {
                signature.update(finishDigests());
            } catch (GeneralSecurityException e) {
                throw (SignatureException)
                        new SignatureException().initCause(e);
            }
        }
        return signature.verify(signatureBytes, offset, length);
    }

    // Decodes an obfuscated string constant with a repeating five-value XOR key.
    private static String decodeString(String string) {
        char[] charArray = string.toCharArray();
        int length = charArray.length;
        int i = 0;
        while (i < length) {
            charArray[i] ^= i % 5 == 0 ? 116 : i % 5 == 1 ? 78 : i % 5 == 2 ? 78 : i % 5 == 3 ? 116 : 105;
            ++i;
        }
        return new String(charArray);
    }
}
