/*
 * Routes each address, port, connection-state and timeout query either to the inherited Socket or
 * to a wrapped socket. The inherited Socket answers when the object was built with no argument and
 * is its own transport. Otherwise the wrapped socket reports the real connection. The class also
 * holds a static alert-name table and two builders that turn an alert description into an
 * SSLException, with handshake-related codes becoming SSLHandshakeException.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

/**
 * The base of the SSL socket: either a socket of its own (delegate == this),
 * or layered over a connected socket, whose connection it then reports.
 */
abstract class DelegatingSocket extends SSLSocket {

    /**
     * Never null, because the no-argument constructor sets it to this; every query below compares
     * it with this to choose where to ask.
     */
    final Socket delegate;

    /** Whether an end of stream without close_notify after the handshake is an error. */
    boolean connected;

    DelegatingSocket() {
        delegate = this;
    }

    DelegatingSocket(Socket socket) {
        delegate = socket;
    }

    /** Bytes waiting in the transport. */
    protected abstract int availableBytes() throws IOException;

    public InetAddress getInetAddress() {
        return delegate == this ? super.getInetAddress() : delegate.getInetAddress();
    }

    public int getPort() {
        return delegate == this ? super.getPort() : delegate.getPort();
    }

    public InetAddress getLocalAddress() {
        return delegate == this ? super.getLocalAddress() : delegate.getLocalAddress();
    }

    public int getLocalPort() {
        return delegate == this ? super.getLocalPort() : delegate.getLocalPort();
    }

    public SocketAddress getRemoteSocketAddress() {
        return delegate == this ? super.getRemoteSocketAddress() : delegate.getRemoteSocketAddress();
    }

    public SocketAddress getLocalSocketAddress() {
        return delegate == this ? super.getLocalSocketAddress() : delegate.getLocalSocketAddress();
    }

    public boolean isConnected() {
        return delegate == this ? super.isConnected() : delegate.isConnected();
    }

    public int getSoTimeout() throws SocketException {
        return delegate == this ? super.getSoTimeout() : delegate.getSoTimeout();
    }

    /**
     * Indexed by description code; 111 slots reach the largest named code, 110, and codes with no
     * name stay null.
     */
    private static final String[] ALERTS = new String[111];

    static {
        String[] names = { "0 close_notify", "10 unexpected_message", "20 bad_record_mac",
                "21 decryption_failed", "22 record_overflow", "30 decompression_failure",
                "40 handshake_failure", "41 no_certificate", "42 bad_certificate",
                "43 unsupported_certificate", "44 certificate_revoked", "45 certificate_expired",
                "46 certificate_unknown", "47 illegal_parameter", "48 unknown_ca", "49 access_denied",
                "50 decode_error", "51 decrypt_error", "60 export_restriction", "70 protocol_version",
                "71 insufficient_security", "80 internal_error", "90 user_canceled",
                "100 no_renegotiation", "110 unsupported_extension" };
        for (String name : names) {
            // Each entry is "code name": the text before the first space is the index and the rest
            // is the name, so "48 unknown_ca" puts unknown_ca at index 48.
            int space = name.indexOf(' ');
            ALERTS[Integer.parseInt(name.substring(0, space))] = name.substring(space + 1);
        }
    }

    /** The RFC 2246 name of an alert description. */
    static String alertDescription(byte description) {
        // Bytes are signed, so codes 128 to 255 arrive negative and fail the range check just as
        // codes above 110 do. The fallback prints them unsigned: (byte) 200 gives "unknown alert
        // 200".
        String name = description >= 0 && description < ALERTS.length ? ALERTS[description] : null;
        return name != null ? name : "unknown alert " + (description & 0xff);
    }

    private static boolean isHandshakeAlert(byte description) {
        // Codes 40 to 49 plus 70 and 71 are the handshake, certificate and version alerts.
        return (description >= 40 && description <= 49) || description == 70 || description == 71;
    }

    /** The exception for a fatal alert that this side sends. */
    static SSLException createFatalException(byte description, Throwable cause, String message) {
        if (message == null) {
            // With no message given, a cause's toString is preferred over the alert name.
            message = cause != null ? cause.toString() : alertDescription(description);
        }
        SSLException e = isHandshakeAlert(description) ? new SSLHandshakeException(message)
                : new SSLException(message);
        if (cause != null) {
            e.initCause(cause);
        }
        return e;
    }

    /** The exception for a fatal alert received from the peer. */
    static SSLException alertException(byte description, String message) {
        // A received alert carries no cause, so the text is the given message or else the alert
        // name.
        return createFatalException(description, null, message);
    }
}
