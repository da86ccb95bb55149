/*
 * Implements the TLS 1.0 pseudo-random function. tlsPrf splits the secret into two halves, expands
 * one with MD5 and the other with SHA through pHash, and XORs the two streams into the caller's
 * result array. pHash builds HMAC pads from cloned copies of the 64-byte pad constants in SslMac
 * and chains A values to produce whole hash blocks.
 */
package com.ibm.jsse2;

import java.security.DigestException;
import java.security.MessageDigest;

class TlsPrf {
	
	static final byte[] MASTER_SECRET_LABEL = new byte[] { 109, 97, 115, 116, 101, 114, 32, 115, 101, 99, 114, 101, 116 };
	static final byte[] KEY_EXPANSION_LABEL = new byte[] { 107, 101, 121, 32, 101, 120, 112, 97, 110, 115, 105, 111, 110 };
	static final byte[] CLIENT_WRITE_KEY_LABEL = new byte[] { 127, 40, 82, 52, 27, 57, 74, 112, 60, 112, 31, 80, 45, 91, 23, 115 };
	static final byte[] SERVER_WRITE_KEY_LABEL = new byte[] { 97, 16, 99, 72, 110, 111, 19, 80, 0, 20, 122, 77, 67, 6, 20, 39 };
	static final byte[] IV_BLOCK_LABEL = new byte[] { 73, 86, 32, 98, 108, 111, 99, 107 };
	static final byte[] CLIENT_FINISHED_LABEL = new byte[] { 99, 108, 105, 101, 110, 116, 32, 102, 105, 110, 105, 115, 104, 101, 100 };
	static final byte[] SERVER_FINISHED_LABEL = new byte[] { 115, 101, 114, 118, 101, 114, 32, 102, 105, 110, 105, 115, 104, 101, 100 };
	
	static final void tlsPrf(MessageDigest md5, MessageDigest sha, byte[] pBytes, byte[] label, byte[] seedA, byte[] seedB, byte[] result) {
		
		int _length = 0;
		int _offset = 0;
		if(pBytes != null) {
			// For an odd length the halves overlap by one byte: with 5 bytes the MD5 half is bytes
			// 0 to 2 and the SHA half bytes 2 to 4. A null secret gives two empty halves.
			_offset = _length = pBytes.length/2;
			if(pBytes.length%2 != 0) _length += 1;
		}
		
		byte[] md5PRF = pHash(md5, 16, result.length, pBytes, 0, _length, label, seedA, seedB);
		// For a 48-byte result, MD5 yields 3 blocks of 16 (48 bytes) and SHA rounds 48/20 up to 3
		// blocks (60 bytes); only the first 48 bytes of each are XORed.
		byte[] shaPRF = pHash(sha, 20, result.length, pBytes, _offset, _length, label, seedA, seedB);
		
		for (int i=0; i<result.length; i++) {
			md5PRF[i] ^= shaPRF[i];
		}
		
		System.arraycopy(md5PRF, 0, result, 0, result.length);
		
	}
	
	private static final byte[] pHash(MessageDigest digest, int hashSize, int resultSize, byte[] pBytes, int pBytesOffset, int pBytesLength, byte[] label, byte[] seedA, byte[] seedB) {

		// Clones keep the shared pad constants unchanged while the key is XORed in.
		byte[] IPAD = SslMac.IPAD_64.clone();
		byte[] OPAD = SslMac.OPAD_64.clone();
		
		// an HMAC key longer than the block is hashed first (RFC 2104)
		if (pBytesLength > 64) {
			digest.update(pBytes, pBytesOffset, pBytesLength);
			pBytes = digest.digest();
			pBytesOffset = 0;
			pBytesLength = pBytes.length;
		}
		
		for (int i=0; i<pBytesLength; i++) {
			IPAD[i] ^= pBytes[i+pBytesOffset];
			OPAD[i] ^= pBytes[i+pBytesOffset];
		}
		
		int blockSize = resultSize/hashSize;
		if(resultSize % hashSize != 0) ++blockSize;
		int offset = 0;
		byte[] A = null;
		byte[] result = new byte[blockSize*hashSize];
		
		for (int i=0; i<blockSize; i++, offset+=hashSize) {
			
			digest.update(IPAD);
			// The first pass computes A(1) as the HMAC of label and both seeds; later passes
			// compute A(i) as the HMAC of A(i-1). Each digest() call also resets the digest.
			if(A == null) {
				digest.update(label);
				digest.update(seedA);
				A = digest.digest(seedB);
			} else {
				A = digest.digest(A);
			}
			digest.update(OPAD);
			A = digest.digest(A);
			
			// Each output block is the HMAC of A(i) followed by label and both seeds.
			digest.update(IPAD);
			digest.update(A);
			digest.update(label);
			digest.update(seedA);
			byte[] hash = digest.digest(seedB);
			digest.update(OPAD);
			digest.update(hash);
			
			try {
				// The result is sized in whole hashSize blocks, so when hashSize matches the
				// digest length each write fits at offset.
				digest.digest(result, offset, result.length - offset);
			} catch (DigestException e) {
				throw new IllegalArgumentException(decodeString(""));
			}

		}
		return result;
	}
	
	// XORs each character with a five-value rotating key
	private static String decodeString(String input) {
		char[] in = input.toCharArray();
		int i = 0;
		while (i < in.length) {
			int key;
			switch (i % 5) {
			case 0: key = 60; break;
			case 1: key = 11; break;
			case 2: key = 94; break;
			case 3: key = 33; break;
			default: key = 43; break;
			}
			in[i] = (char)(in[i] ^ key);
			i++;
		}
		return new String(in);
	}
	
}
