/*
 * Models a protocol version as a 16-bit code, with the major byte high and the minor byte low,
 * plus a display name. forCode returns the shared SSL_3_0 and TLS_1_0 constants for their codes,
 * so callers can compare those with ==. Any other code, even 0x0002, gets a new instance whose
 * name is built from both bytes. The static block picks the default version from the platform's
 * FIPS mode and fills the name arrays.
 */
package com.ibm.jsse2;

final class ProtocolVersion {
	
	static final ProtocolVersion VERSION_INVALID = new ProtocolVersion(-1, decodeString("\u0052\u006f\u0075\u0068"));
	static final ProtocolVersion SSL_2 = new ProtocolVersion(0x0002, decodeString("\u004f\u0073\u0077\u005b\u0039\u0054\u0045\u0057\u0041\u0064"));
	static final ProtocolVersion SSL_3_0 = new ProtocolVersion(0x0300, decodeString("\u004f\u0073\u0077\u005b\u0038"));
	static final ProtocolVersion TLS_1_0 = new ProtocolVersion(0x0301, decodeString("\u0048\u006c\u0068\u005b\u003a"));
	
	static final ProtocolVersion TLS_MIN = SSL_3_0;
	static final ProtocolVersion TLS_MAX = TLS_1_0;
	
	static ProtocolVersion defaultVersion;
	static final ProtocolVersion fallbackVersion;
	
	static final String[] protocolNames;
	static final String[] sslV2Names;
	static final String[] ssl3Names;
	static final String[] tls10Names;
	
    static {
    	// FIPS mode starts at TLS_1_0, otherwise SSL_3_0, which is also the fixed fallback.
    	if(Platform.isFipsMode())
    		defaultVersion = TLS_1_0;
    	else
    		defaultVersion = SSL_3_0;
    	fallbackVersion = SSL_3_0;
    	protocolNames = new String[] { decodeString("\u004f\u0073\u0077\u005b\u0038"), decodeString("\u0048\u006c\u0068\u005b\u003a") };
    	sslV2Names = new String[] { decodeString("\u004f\u0073\u0077\u0072\u005f\u0050\u0073") };
    	ssl3Names = new String[] { decodeString("\u004f\u0073\u0077\u005b\u0038") };
    	tls10Names = new String[] { decodeString("\u0048\u006c\u0068\u005b\u003a") };
	}
    
	private static ProtocolVersion forCode(int code) {
		if(code == SSL_3_0.code) return SSL_3_0;
		if(code == TLS_1_0.code) return TLS_1_0;
		StringBuffer buff = new StringBuffer(decodeString(""));
		buff.append((code>>>8)&0xff);
		buff.append("");
		buff.append(code&0xff);
		return new ProtocolVersion(code, buff.toString());
	}

	static ProtocolVersion forBytes(int major, int minor) {
		// Masks each argument to eight bits before packing, so forBytes(3, 1) yields code 0x0301
		// and the TLS_1_0 constant.
		return forCode((((major)&0xff)<<8)|((minor)&0xff));
	}

	static ProtocolVersion forName(String name) {
		if(name == null)
			throw new IllegalArgumentException(decodeString(""));
		if(name.equals(SSL_3_0.name) || name.equals(decodeString("\u004f\u0073\u0077")))
			return SSL_3_0;
		else if(name.equals(TLS_1_0.name) || name.equals(decodeString("\u0048\u006c\u0068")))
			return TLS_1_0;
		// Only SSL_3_0 and TLS_1_0 can be returned; any other name throws, with the name itself as
		// the message.
		throw new IllegalArgumentException(name);
	}
	
	final byte major;
	final byte minor;
	final int code;
	final String name;

	private ProtocolVersion(int code, String name) {
		this.code = code;
		this.name = name;
		// Unsigned shift then byte cast keeps bits 8 to 15; for VERSION_INVALID, code -1 gives
		// major and minor both -1.
		this.major = (byte)(code >>> 8);
		this.minor = (byte)(code & 0xff);
	}
	
	public String toString() {
		return name;
	}
	
	// XORs each character with a five-value rotating key
	private static String decodeString(String input) {
		char[] in = input.toCharArray();
		int i = 0;
		while (i < in.length) {
			int key;
			switch (i % 5) {
			case 0: key = 28; break;
			case 1: key = 32; break;
			case 2: key = 59; break;
			case 3: key = 45; break;
			default: key = 11; break;
			}
			in[i] = (char)(in[i] ^ key);
			i++;
		}
		return new String(in);
	}
	
}
