/*
 * Creates SSL client sockets bound to one SslContextImpl, the default or one passed in by package
 * code, for each connect form of SSLSocketFactory, and reports cipher suite names from
 * CipherSuiteList after resetting it.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

public final class SSLSocketFactoryImpl extends SSLSocketFactory {

	private static SslContextImpl defaultContext = null;

	private SslContextImpl context;

	public SSLSocketFactoryImpl() {
		context = SslContextImpl.getDefault();
	}

	SSLSocketFactoryImpl(SslContextImpl i) {
		context = i;
	}

	/**
	 * Returns a socket that is not yet connected.
	 */
	public Socket createSocket() {
		return new SSLSocketImpl(context);
	}

	public Socket createSocket(String s, int i) throws IOException, UnknownHostException {
		return new SSLSocketImpl(context, s, i);
	}

	/**
	 * Layers SSL over an existing socket for host s and port i; flag is passed on unchanged, and
	 * SSLSocketFactory defines it as autoClose.
	 */
	public Socket createSocket(Socket socket, String s, int i, boolean flag) throws IOException {
		return new SSLSocketImpl(context, socket, s, i, flag);
	}

	public Socket createSocket(InetAddress inetaddress, int i) throws IOException {
		return new SSLSocketImpl(context, inetaddress, i);
	}

	/**
	 * This and the next form also pass the local address and port j along with the remote ones.
	 */
	public Socket createSocket(String s, int i, InetAddress inetaddress, int j) throws IOException {
		return new SSLSocketImpl(context, s, i, inetaddress, j);
	}

	public Socket createSocket(InetAddress inetaddress, int i, InetAddress inetaddress1,
			int j) throws IOException {
		return new SSLSocketImpl(context, inetaddress, i, inetaddress1, j);
	}

	public String[] getDefaultCipherSuites() {
		// Resets CipherSuiteList before reading names, as the server factory does.
		CipherSuiteList.reset();
		return CipherSuiteList.getDefault().getNames();
	}

	public String[] getSupportedCipherSuites() {
		CipherSuiteList.reset();
		return CipherSuiteList.getAllSuites().getNames();
	}

}
