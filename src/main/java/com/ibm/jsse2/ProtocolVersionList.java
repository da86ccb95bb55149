package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

final class ProtocolVersionList {
	
	private final Collection versions;
	final ProtocolVersion minVersion;
	final ProtocolVersion maxVersion;
	final ProtocolVersion defaultVersion;
	
	private static ProtocolVersionList instance;
	
	static {
		if(Platform.isFipsMode())
			instance = new ProtocolVersionList(new String[] { ProtocolVersion.TLS_1_0.name });
		else
			instance = new ProtocolVersionList(new String[] { ProtocolVersion.SSL_3_0.name, ProtocolVersion.TLS_1_0.name });
	}
	
	ProtocolVersionList(String[] protocols) {

		if(protocols == null)
			throw new IllegalArgumentException(decodeString(""));
		
		versions = new ArrayList(3);
		
		for (int i=0; i<protocols.length; i++) {

			if(protocols[i] == null)
				throw new IllegalArgumentException(decodeString(""));
			
			if(protocols[i].equals(decodeString("\u003b\u002b\u0059")) || protocols[i].equals(decodeString("\u003b\u002b\u0059\u000b\u0048\u0024\u002b"))) {
				if(Platform.isFipsMode()) throw new IllegalArgumentException(decodeString(""));
				ProtocolVersion pVersion = ProtocolVersion.forName(decodeString("\u003b\u002b\u0059\"\u002f"));
				if(!versions.contains(pVersion))
					versions.add(pVersion);
				if(protocols[i].equals(decodeString("\u003b\u002b\u0059\u000b\u0048\u0024\u002b"))) {
					pVersion = ProtocolVersion.forName(decodeString("\u003c\u0034\u0046\"\u002d"));
					if(!versions.contains(pVersion))
						versions.add(pVersion);
				}
			} else {
				ProtocolVersion pVersion = ProtocolVersion.forName(protocols[i]);
				if(Platform.isFipsMode() && protocols[i].equals(decodeString("\u003b\u002b\u0059\"\u002f")))
					throw new IllegalArgumentException(decodeString(""));
				if(!versions.contains(pVersion))
					versions.add(pVersion);
			}
				
		}
		
		if(versions.contains(ProtocolVersion.SSL_2))
			throw new IllegalArgumentException(decodeString(""));
		
		minVersion = isEnabled(ProtocolVersion.SSL_3_0) ? ProtocolVersion.SSL_3_0 : ProtocolVersion.TLS_1_0;
		maxVersion = isEnabled(ProtocolVersion.TLS_1_0) ? ProtocolVersion.TLS_1_0 : ProtocolVersion.SSL_3_0;
		defaultVersion = minVersion;

	}

	boolean isEnabled(ProtocolVersion version) {
		if(version == ProtocolVersion.SSL_2) return false;
		return versions.contains(version);
	}
	
	synchronized String[] toStringArray() {
		Vector vector = new Vector();
		Iterator iter = versions.iterator();
		for(int i=0; iter.hasNext(); i++) {
			ProtocolVersion pv = (ProtocolVersion)iter.next();
			if(pv == ProtocolVersion.SSL_3_0) vector.add(decodeString("\u003b\u002b\u0059\"\u002f"));
			else if(pv == ProtocolVersion.TLS_1_0) {
				vector.add(decodeString("\u003c\u0034\u0046\"\u002d"));
				vector.add(decodeString("\u003c\u0034\u0046"));
			}
		}
		if(vector.contains(decodeString("\u003b\u002b\u0059\"\u002f"))) vector.add(decodeString("\u003b\u002b\u0059"));
		if(vector.contains(decodeString("\u003b\u002b\u0059\"\u002f")) && vector.contains(decodeString("\u003c\u0034\u0046\"\u002d"))) vector.add(decodeString("\u003b\u002b\u0059\u000b\u0048\u0024\u002b"));
		String[] strings = new String[0];
		return (String[])vector.toArray(strings);
	}

	public String toString() {
		return versions.toString();
	}

	static ProtocolVersionList getDefaultVersions() {
		return instance;
	}
	
	static ProtocolVersionList getSupportedVersions() {
		return instance;
	}
	
	// XORs each character with a five-value rotating key
	private static String decodeString(String input) {
		char[] in = input.toCharArray();
		int i = 0;
		while (i < in.length) {
			int key;
			switch (i % 5) {
			case 0: key = 104; break;
			case 1: key = 120; break;
			case 2: key = 21; break;
			case 3: key = 84; break;
			default: key = 28; break;
			}
			in[i] = (char)(in[i] ^ key);
			i++;
		}
		return new String(in);
	}
	
}
