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
			instance = new ProtocolVersionList(new String[] { ProtocolVersion.TLS_1_1.name });
		else
			instance = new ProtocolVersionList(new String[] { ProtocolVersion.TLS_1_0.name, ProtocolVersion.TLS_1_1.name });
	}
	
	ProtocolVersionList(String[] protocols) {

		if(protocols == null)
			throw new IllegalArgumentException(decodeString(""));
		
		versions = new ArrayList(3);
		
		for (int i=0; i<protocols.length; i++) {

			if(protocols[i] == null)
				throw new IllegalArgumentException(decodeString(""));
			
			if(protocols[i].equals(decodeString("")) || protocols[i].equals(decodeString(""))) {
				if(Platform.isFipsMode()) throw new IllegalArgumentException(decodeString(""));
				ProtocolVersion pVersion = ProtocolVersion.forName(decodeString(""));
				if(!versions.contains(pVersion))
					versions.add(pVersion);
				if(protocols[i].equals(decodeString(""))) {
					pVersion = ProtocolVersion.forName(decodeString(""));
					if(!versions.contains(pVersion))
						versions.add(pVersion);
				}
			} else {
				ProtocolVersion pVersion = ProtocolVersion.forName(protocols[i]);
				if(Platform.isFipsMode() && protocols[i].equals(decodeString("")))
					throw new IllegalArgumentException(decodeString(""));
				if(!versions.contains(pVersion))
					versions.add(pVersion);
			}
				
		}
		
		if(versions.contains(ProtocolVersion.SSL_2))
			throw new IllegalArgumentException(decodeString(""));
		
		minVersion = isEnabled(ProtocolVersion.TLS_1_0) ? ProtocolVersion.TLS_1_0 : ProtocolVersion.TLS_1_1;
		maxVersion = isEnabled(ProtocolVersion.TLS_1_1) ? ProtocolVersion.TLS_1_1 : ProtocolVersion.TLS_1_0;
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
			if(pv == ProtocolVersion.TLS_1_0) vector.add(decodeString(""));
			else if(pv == ProtocolVersion.TLS_1_1) {
				vector.add(decodeString(""));
				vector.add(decodeString(""));
			}
		}
		if(vector.contains(decodeString(""))) vector.add(decodeString(""));
		if(vector.contains(decodeString("")) && vector.contains(decodeString(""))) vector.add(decodeString(""));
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
		do {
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
		} while (i < in.length);
		return new String(in);
	}
	
}
