/*
 * Computes per-record message authentication codes. It uses the SSL 3.0 construction below TLS 1.0
 * and an HMAC form from TLS 1.0 on, which also hashes the protocol bytes. One instance keeps a
 * record sequence number that each MAC with a header advances. It reuses a single MessageDigest,
 * so calls on one instance must not run concurrently.
 */
package com.ibm.jsse2;

import java.security.MessageDigest;

final class SslMac {

	private static final byte IPAD_BYTE = 0x36;
	private static final byte OPAD_BYTE = 0x5C;

	static final SslMac NULL_MAC = new SslMac(CipherSuiteConstants.NULL_MAC, null, null);

	static final byte[] IPAD_48 = fillBytes(IPAD_BYTE, 48);

	static final byte[] OPAD_48 = fillBytes(OPAD_BYTE, 48);

	static final byte[] IPAD_40 = fillBytes(IPAD_BYTE, 40);
	
	static final byte[] OPAD_40 = fillBytes(OPAD_BYTE, 40);
	
	static final byte[] IPAD_64 = fillBytes(IPAD_BYTE, 64);
	
	static final byte[] OPAD_64 = fillBytes(OPAD_BYTE, 64);

	private static final byte[] EMPTY = new byte[0];
	
	
	private CipherSuite.MacAlgorithm macType;
	private byte[] secret;
	private ProtocolVersion protocol;
	private boolean tls;
	private MessageDigest digest;
	private byte[] innerPad;
	private byte[] outerPad;
	private long sequence;
	private int macSize;
	
	/**
	 * Only NULL_MAC, MD5_MAC and SHA_MAC are accepted and any other type throws; the non-null
	 * branches read protocol.code, so a null protocol works only with NULL_MAC.
	 */
	SslMac(CipherSuite.MacAlgorithm mType, ProtocolVersion pVersion, byte[] pSecret) {
		
		macType = mType;
		protocol = pVersion;
		macSize = macType.hashSize;
		
		if(macType == CipherSuiteConstants.NULL_MAC)
			digest = null;
		else if(macType == CipherSuiteConstants.MD5_MAC) {
			digest = CryptoProviderFactory.createMd5Digest();
			if(protocol.code >= ProtocolVersion.TLS_1_0.code) {
				tls = true;
				// TLS pads are cloned because the secret is XORed into them below; the SSL pads
				// are shared arrays left unmodified.
				innerPad = IPAD_64.clone();
				outerPad = OPAD_64.clone();
			} else {
				tls = false;
				// SSL 3.0 uses 48 pad bytes with MD5 and 40 with SHA.
				innerPad = IPAD_48;
				outerPad = OPAD_48;
			}
		} else if(macType == CipherSuiteConstants.SHA_MAC) {
			digest = CryptoProviderFactory.createShaDigest();
			if(protocol.code >= ProtocolVersion.TLS_1_0.code) {
				tls = true;
				innerPad = IPAD_64.clone();
				outerPad = OPAD_64.clone();
			} else {
				tls = false;
				innerPad = IPAD_40;
				outerPad = OPAD_40;
			}
		} else {
			throw new RuntimeException(decodeString("")+mType);
		}
		
		if(tls) {
			// The secret is folded into the first bytes of the 64-byte pads, so it must not exceed
			// 64 bytes; a 20-byte secret changes pad bytes 0 to 19 only.
			for (int i=0; i<pSecret.length; i++) {
				innerPad[i] = (byte)(innerPad[i]^pSecret[i]);
				outerPad[i] = (byte)(outerPad[i]^pSecret[i]);
			}
		}
		
		secret = pSecret;
		sequence = 0;
	}
	
	int getMacSize() {
		return macSize;
	}
	
	int getBlockSize() {
		return macType.blockSize;
	}
	
	int getPadSize() {
		return macType.padSize;
	}

	final byte[] computeMac(byte type, byte[] bytes, int offset, int length, boolean omitHeader) {
		
		// With macSize zero no digest is touched and the shared empty array is returned.
		if(macSize == 0)
			return EMPTY;
		
		return tls 
			? computeTlsMac(type, bytes, offset, length, omitHeader)
			: computeSsl3Mac(type, bytes, offset, length, omitHeader);
		
	}

	private final byte[] computeSsl3Mac(byte type, byte[] bytes, int offset, int length, boolean omitHeader) {
		
		// Inner hash covers secret, inner pad, the optional 64-bit big-endian sequence, type and
		// 16-bit length, then the data; digest() resets for the outer pass.
		digest.update(secret);
		digest.update(innerPad);
		if (!omitHeader) {
			digest.update((byte)(sequence >> 56));
			digest.update((byte)(sequence >> 48));
			digest.update((byte)(sequence >> 40));
			digest.update((byte)(sequence >> 32));
			digest.update((byte)(sequence >> 24));
			digest.update((byte)(sequence >> 16));
			digest.update((byte)(sequence >> 8));
			digest.update((byte)(sequence >> 0));
			// The counter advances only when the header is hashed, so omitHeader calls consume no
			// sequence number.
			sequence += 1;
			digest.update(type);
			digest.update((byte)(length >> 8));
			digest.update((byte)(length >> 0));
		}
		digest.update(bytes, offset, length);
		byte[] buff = digest.digest();
		digest.update(secret);
		digest.update(outerPad);
		digest.update(buff);
		return digest.digest();
	
	}
	
	private final byte[] computeTlsMac(byte type, byte[] bytes, int offset, int length, boolean omitHeader) {

		// The secret is already folded into the pads, so only pads, header and data are hashed.
		digest.update(innerPad);
		if (!omitHeader) {
			digest.update((byte)(sequence >> 56));
			digest.update((byte)(sequence >> 48));
			digest.update((byte)(sequence >> 40));
			digest.update((byte)(sequence >> 32));
			digest.update((byte)(sequence >> 24));
			digest.update((byte)(sequence >> 16));
			digest.update((byte)(sequence >> 8));
			digest.update((byte)(sequence >> 0));
			sequence += 1;
			digest.update(type);
			// Unlike SSL 3.0, the protocol major and minor bytes sit between type and length.
			digest.update(protocol.major);
			digest.update(protocol.minor);
			digest.update((byte)(length >> 8));
			digest.update((byte)(length >> 0));
		}
		digest.update(bytes, offset, length);
		byte[] buff = digest.digest();
		digest.update(outerPad);
		digest.update(buff);
		return digest.digest();
	
	}

	private static byte[] fillBytes(byte b, int size) {
		byte[] buff = new byte[size];
		for (int i=buff.length; i-- > 0;) {
			buff[i] = b;
		}
		return buff;
	}
	
	// XORs each character with a five-value rotating key
	private static String decodeString(String input) {
		char[] in = input.toCharArray();
		int i = 0;
		while (i < in.length) {
			int key;
			switch (i % 5) {
			case 0: key = 6; break;
			case 1: key = 17; break;
			case 2: key = 42; break;
			case 3: key = 65; break;
			default: key = 121; break;
			}
			in[i] = (char)(in[i] ^ key);
			i++;
		}
		return new String(in);
	}
	
}
