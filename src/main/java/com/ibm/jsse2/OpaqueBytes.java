/*
 * Wraps a byte array that is compared by content. The array is either the 32 bytes of a new
 * HelloRandom (time prefix included), an empty array, or a caller-supplied array kept without
 * copying. copyBytes hands out copies, and toString lists each byte as an unsigned decimal.
 */
package com.ibm.jsse2;

import java.security.SecureRandom;

final class OpaqueBytes {

	private byte[] bytes;
	
	OpaqueBytes(boolean fillRandom, SecureRandom secureRandom) {
		if(fillRandom) {
			HelloRandom hr = new HelloRandom(secureRandom);
			bytes = hr.randomBytes;
		} else {
			bytes = new byte[0];
		}
	}
	
	OpaqueBytes(byte[] clonedBytes) {
		bytes = clonedBytes;
	}
	
	int length() {
		return bytes.length;
	}
	
	byte[] copyBytes() {
		return bytes.clone();
	}
	
	public String toString() {
		int len = bytes.length;
		StringBuffer str = new StringBuffer(10+2*len);
		str.append("{");
		for (int i=0; i<len; i++) {
			str.append(0xff&bytes[i]);
			if(i != len-1)
				str.append(decodeString(""));
		}
		str.append("}");
		return str.toString();
	}
	
	public int hashCode() {
		int hc = 0;
		for (int i=0; i<bytes.length; i++) {
			// Sums signed byte values, so arrays equal by content always hash alike, while
			// reordered bytes collide.
			hc += bytes[i];
		}
		return hc;
	}
	
	public boolean equals(Object anObject) {
		if(!(anObject instanceof OpaqueBytes))
			return false;
		// Compares against a copy of the other array; a length mismatch returns false before any
		// byte is read.
		byte[] cloned = ((OpaqueBytes)anObject).copyBytes();
		if(cloned.length != bytes.length)
			return false;
		for (int i=0; i<bytes.length; i++) {
			if(cloned[i] != bytes[i])
				return false;
		}
		return true;
	}
	
	// XORs each character with a five-value rotating key
	private static String decodeString(String input) {
		char[] in = input.toCharArray();
		int i = 0;
		while (i < in.length) {
			int key;
			switch (i % 5) {
			case 0: key = 58; break;
			case 1: key = 121; break;
			case 2: key = 68; break;
			case 3: key = 95; break;
			default: key = 10; break;
			}
			in[i] = (char)(in[i] ^ key);
			i++;
		}
		return new String(in);
	}
	
}
