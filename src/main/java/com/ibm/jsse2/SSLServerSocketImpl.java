/*
 * Keeps the handshake settings of one listener and applies them to each connection it accepts. The
 * setters replace whole fields under the object's lock. accept builds a new SSLSocketImpl from the
 * current values, lets the platform attach the incoming connection to it through implAccept, and
 * only then sets up its streams. The protocol list starts from the context's protocols, and the
 * cipher suites start from the default list.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;

/**
 * A server socket whose accepted sockets are SSL sockets with its suites,
 * protocols, client authentication and session creation settings.
 */
final class SSLServerSocketImpl extends SSLServerSocket {

    private final SslContextImpl context;

    private CipherSuiteList enabledSuites = CipherSuiteList.getDefault();

    private ProtocolVersionList enabledProtocols;

    private byte clientAuthMode = SSLSocketImpl.NO_CLIENT_AUTH;

    private boolean useClientMode;

    private boolean sessionCreation = true;

    SSLServerSocketImpl(SslContextImpl context) throws IOException {
        this.context = context;
        enabledProtocols = new ProtocolVersionList(context.protocols);
    }

    SSLServerSocketImpl(int port, int backlog, SslContextImpl context) throws IOException {
        super(port, backlog);
        this.context = context;
        enabledProtocols = new ProtocolVersionList(context.protocols);
    }

    SSLServerSocketImpl(int port, int backlog, InetAddress address, SslContextImpl context) throws IOException {
        super(port, backlog, address);
        this.context = context;
        enabledProtocols = new ProtocolVersionList(context.protocols);
    }

    public Socket accept() throws IOException {
        // The socket takes the server role unless setUseClientMode(true) was called on this
        // listener.
        SSLSocketImpl s = new SSLSocketImpl(context, !useClientMode, enabledSuites, clientAuthMode,
                sessionCreation, enabledProtocols);
        implAccept(s);
        // Streams are set up only after implAccept has connected the socket to the incoming peer.
        s.initStreams();
        return s;
    }

    public synchronized String[] getEnabledCipherSuites() {
        return enabledSuites.getNames();
    }

    public synchronized void setEnabledCipherSuites(String[] suites) {
        // Replacing the field does not alter the list object already handed to sockets accepted
        // earlier.
        enabledSuites = new CipherSuiteList(suites);
    }

    public String[] getSupportedCipherSuites() {
        // Reports every known suite, not only the enabled ones.
        return CipherSuiteList.getAllSuites().getNames();
    }

    public String[] getSupportedProtocols() {
        return ProtocolVersionList.getSupportedVersions().toStringArray();
    }

    public synchronized String[] getEnabledProtocols() {
        return enabledProtocols.toStringArray();
    }

    public synchronized void setEnabledProtocols(String[] protocols) {
        enabledProtocols = new ProtocolVersionList(protocols);
    }

    public synchronized void setNeedClientAuth(boolean flag) {
        // The need and want settings share one field, so each call overrides the other:
        // setNeedClientAuth(true) followed by setWantClientAuth(false) leaves no client
        // authentication.
        clientAuthMode = flag ? SSLSocketImpl.NEED_CLIENT_AUTH : SSLSocketImpl.NO_CLIENT_AUTH;
    }

    public synchronized boolean getNeedClientAuth() {
        return clientAuthMode == SSLSocketImpl.NEED_CLIENT_AUTH;
    }

    public synchronized void setWantClientAuth(boolean flag) {
        clientAuthMode = flag ? SSLSocketImpl.WANT_CLIENT_AUTH : SSLSocketImpl.NO_CLIENT_AUTH;
    }

    public synchronized boolean getWantClientAuth() {
        return clientAuthMode == SSLSocketImpl.WANT_CLIENT_AUTH;
    }

    public synchronized void setUseClientMode(boolean flag) {
        useClientMode = flag;
    }

    public synchronized boolean getUseClientMode() {
        return useClientMode;
    }

    public synchronized void setEnableSessionCreation(boolean flag) {
        sessionCreation = flag;
    }

    public synchronized boolean getEnableSessionCreation() {
        return sessionCreation;
    }
}
