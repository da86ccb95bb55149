/*
 * Forwards every X509KeyManager call to the first X509KeyManager found in the given array,
 * skipping other KeyManager types. When the array is null, empty or holds none, every method
 * returns null instead of throwing, so callers must handle null aliases, chains and keys.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509KeyManager;

class X509KeyManagerDelegate implements X509KeyManager {

	X509KeyManager delegate;
	
	X509KeyManagerDelegate(KeyManager[] keymanagers) {
		
		// The null check sits in the loop condition, so a null array leaves delegate null.
		for (int i=0; keymanagers != null && i<keymanagers.length; i++) {
			if (!(keymanagers[i] instanceof X509KeyManager)) continue;
			delegate = (X509KeyManager)keymanagers[i];
			// Stops at the first match; later X509 managers in the array are ignored.
			break;
		}
		
	}
	
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return delegate != null ? delegate.getClientAliases(keyType, issuers) : null;
	}

	public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
		return delegate != null ? delegate.chooseClientAlias(keyTypes, issuers, socket) : null;
	}

	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return delegate != null ? delegate.getServerAliases(keyType, issuers) : null;
	}

	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return delegate != null ? delegate.chooseServerAlias(keyType, issuers, socket) : null;
	}

	public X509Certificate[] getCertificateChain(String alias) {
		return delegate != null ? delegate.getCertificateChain(alias) : null;
	}

	public PrivateKey getPrivateKey(String alias) {
		return delegate != null ? delegate.getPrivateKey(alias) : null;
	}
}
