/*
 * Holds the 32 bytes of a hello random value. The value is either generated locally, with the
 * first four bytes replaced by the current time in seconds, or read from a peer stream; writeTo
 * emits it and dump prints it.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.SecureRandom;

final class HelloRandom {

	byte[] randomBytes;
	
	HelloRandom(SecureRandom secureRandom) {
		long tm = System.currentTimeMillis()/1000;
		// Seconds past Integer.MAX_VALUE are clamped so the cast cannot wrap to a negative value.
		int gTime = tm<Integer.MAX_VALUE ? (int)tm : Integer.MAX_VALUE;
		randomBytes = new byte[32];
		secureRandom.nextBytes(randomBytes);
		// Big-endian write: for gTime 0x01020304, bytes 0 to 3 become 1, 2, 3, 4, overwriting the
		// random fill.
		randomBytes[0] = (byte)(gTime>>24);
    	randomBytes[1] = (byte)(gTime>>16);
    	randomBytes[2] = (byte)(gTime>>8);
    	randomBytes[3] = (byte)gTime;
	}
	
	HelloRandom(AlertSender in) throws IOException {
		randomBytes = new byte[32];
		in.read(randomBytes, 0, 32);
	}
	
	void writeTo(OutputSink bufferOut) throws IOException {
		bufferOut.write(randomBytes, 0, 32);
	}
	
	void dump(PrintStream out) {
		// Reverses the big-endian encoding; masking with 0xff stops sign extension of bytes above
		// 127.
		int gTime = ((randomBytes[0]&0xff)<<24) + ((randomBytes[1]&0xff)<<16) + ((randomBytes[2]&0xff)<<8) + (randomBytes[3]&0xff);
		out.print(decodeString("")+gTime+" ");
		out.print(decodeString(""));
		for (int i=4; i<32; i++) {
			if(i!=4) {
				out.print(decodeString(""));
			}
			out.print(randomBytes[i]&0xff);
		}
		out.println(decodeString(""));
	}	
	
	// XORs each character with a five-value rotating key
	private static String decodeString(String input) {
		char[] in = input.toCharArray();
		int i = 0;
		while (i < in.length) {
			int key;
			switch (i % 5) {
			case 0: key = 46; break;
			case 1: key = 66; break;
			case 2: key = 119; break;
			case 3: key = 59; break;
			default: key = 77; break;
			}
			in[i] = (char)(in[i] ^ key);
			i++;
		}
		return new String(in);
	}

}
