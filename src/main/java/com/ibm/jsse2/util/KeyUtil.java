package com.ibm.jsse2.util;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.interfaces.DSAKey;
import java.security.interfaces.RSAKey;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

public final class KeyUtil {
	public final static int keySize(Key key) {
		int keySize = -1;

		if (key instanceof KeySizeProvider) {
			try {
				keySize = ((KeySizeProvider) key).getKeySize();
			} catch (UnsupportedOperationException e) {
				// no operation
			}

			if (keySize >= 0) {
				return keySize;
			}
		}

		if (key instanceof SecretKey) {
			SecretKey sk = (SecretKey) key;
			String format = sk.getFormat();

			if (decodeString("\u0028\u003a\u0002").equals(format)) {
				if (sk.getEncoded() != null) {
					keySize = sk.getEncoded().length * 8;
				}
			}
		} else {
			if (key instanceof RSAKey) {
				RSAKey rsa = (RSAKey) key;

				try {
					keySize = rsa.getModulus().bitLength();
				} catch (UnsupportedOperationException e) {
					// no operation
				}
			} else {
				if (key instanceof DSAKey) {
					DSAKey dsa = (DSAKey) key;

					keySize = dsa.getParams().getP().bitLength();
				} else {
					if (key instanceof DHKey) {
						DHKey dh = (DHKey) key;

						keySize = dh.getParams().getP().bitLength();
					}
				}
			}
		}

		return keySize;
	}

	public final static void checkDhPublicKey(Key key) throws InvalidKeyException {
		if (key == null) {
			throw new NullPointerException(decodeString(""));
		}

		if (key instanceof DHPublicKey) {
			DHPublicKey pk = (DHPublicKey) key;

			checkDhKey(pk);
		}
	}

	public final static void checkDhKeySpec(KeySpec spec) throws InvalidKeyException {
		if (spec == null) {
			throw new NullPointerException(decodeString(""));
		}

		if (spec instanceof DHPublicKeySpec) {
			DHPublicKeySpec dhSpec = (DHPublicKeySpec) spec;

			checkDhSpec(dhSpec);
		}
	}

	private static void checkDhKey(DHPublicKey pk) throws InvalidKeyException {
		DHParameterSpec dhps = pk.getParams();
		BigInteger p = dhps.getP();
		BigInteger g = dhps.getG();
		BigInteger y = pk.getY();

		checkDhParams(p, g, y);
	}

	private static void checkDhSpec(DHPublicKeySpec spec) throws InvalidKeyException {
		BigInteger p = spec.getP();
		BigInteger g = spec.getG();
		BigInteger y = spec.getY();

		checkDhParams(p, g, y);
	}

	// The public value y must lie strictly between 1 and p - 1.
	private static void checkDhParams(BigInteger p, BigInteger g, BigInteger y) throws InvalidKeyException {
		BigInteger one = BigInteger.ONE;
		BigInteger p_1 = p.subtract(BigInteger.ONE);

		if (y.compareTo(one) <= 0) {
			throw new InvalidKeyException(decodeString(""));
		}

		if (y.compareTo(p_1) >= 0) {
			throw new InvalidKeyException(decodeString(""));
		}
	}

	// Decodes an obfuscated string literal by XOR with a repeating five-value key.
	@SuppressWarnings("all")
	private static String decodeString(String str) {
		final char[] ca = str.toCharArray();
		boolean ck = true;

		for (int i = 0;;) {
			if (ck) {
				if (i < ca.length) {
					ck = false;
					continue;
				}
				return new String(ca);
			}

			char c = ca[i];

			switch (i % 5) {
			case 0:
				c = (char) (c ^ 122);
				break;
			case 1:
				c = (char) (c ^ 123);
				break;
			case 2:
				c = (char) (c ^ 85);
				break;
			case 3:
				c = (char) (c ^ 12);
				break;
			default:
				c = (char) (c ^ 1);
				break;
			}

			ca[i] = c;
			i++;
			ck = true;
		}
	}
}
