/*
 * Creates SSL server sockets that all share one SslContextImpl, either the default one or one
 * supplied by package code, and reports cipher suite names from CipherSuiteList.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

public final class SSLServerSocketFactoryImpl extends SSLServerSocketFactory {

	/**
	 * Backlog used when a caller gives only a port.
	 */
	private static final int DEFAULT_BACKLOG = 50;
	private SslContextImpl context;

	public SSLServerSocketFactoryImpl() {
		context = SslContextImpl.getDefault();
	}

	/**
	 * Lets package code bind the factory to a given context instead of the default.
	 */
	SSLServerSocketFactoryImpl(SslContextImpl i) {
		context = i;
	}

	public ServerSocket createServerSocket() throws IOException {
		return new SSLServerSocketImpl(context);
	}

	public ServerSocket createServerSocket(int i) throws IOException {
		return new SSLServerSocketImpl(i, DEFAULT_BACKLOG, context);
	}

	public ServerSocket createServerSocket(int i, int j) throws IOException {
		return new SSLServerSocketImpl(i, j, context);
	}

	public ServerSocket createServerSocket(int i, int j, InetAddress inetaddress) throws IOException {
		return new SSLServerSocketImpl(i, j, inetaddress, context);
	}

	public String[] getDefaultCipherSuites() {
		// CipherSuiteList is reset before each lookup; the default list supplies the default names
		// and getAllSuites the supported ones.
		CipherSuiteList.reset();
		return CipherSuiteList.getDefault().getNames();
	}

	public String[] getSupportedCipherSuites() {
		CipherSuiteList.reset();
		return CipherSuiteList.getAllSuites().getNames();
	}
}
