/*
 * Holds the renegotiated_connection bytes of the renegotiation_info extension. A constructor joins
 * client and server verify data into one array, parse reads a received extension body, and body
 * writes the bytes back out behind a one-byte length.
 */
package com.ibm.jsse2;

import java.io.IOException;

import javax.net.ssl.SSLProtocolException;

/** The renegotiation_info extension of RFC 5746: the verify data of the last handshake. */
final class RenegotiationInfo extends HandshakeExtension {

    /**
     * Holds no verify data, so its body() is the single byte 0.
     */
    static final RenegotiationInfo EMPTY = new RenegotiationInfo(new byte[0], new byte[0]);

    final byte[] data;

    final int dataLength;

    RenegotiationInfo(byte[] clientVerifyData) {
        this(clientVerifyData, new byte[0]);
    }

    RenegotiationInfo(byte[] clientVerifyData, byte[] serverVerifyData) {
        super(ExtensionType.RENEGOTIATION_INFO, null);
        data = new byte[clientVerifyData.length + serverVerifyData.length];
        System.arraycopy(clientVerifyData, 0, data, 0, clientVerifyData.length);
        System.arraycopy(serverVerifyData, 0, data, clientVerifyData.length, serverVerifyData.length);
        dataLength = data.length;
    }

    /** Parses the extension data: renegotiated_connection with an 8-bit length. */
    static RenegotiationInfo parse(byte[] body) throws IOException {
        // The first byte must equal the count of bytes after it: a 13-byte body needs 12 there,
        // and an empty body has no length byte at all.
        if (body.length == 0 || (body[0] & 0xff) != body.length - 1) {
            throw new SSLProtocolException("bad renegotiation_info");
        }
        byte[] data = new byte[body.length - 1];
        System.arraycopy(body, 1, data, 0, data.length);
        // All parsed bytes go in as client verify data, so the split between the client and server
        // halves is not kept.
        return new RenegotiationInfo(data);
    }

    byte[] body() {
        byte[] body = new byte[data.length + 1];
        // The cast keeps only the low 8 bits, so the length written is correct only for data of at
        // most 255 bytes.
        body[0] = (byte) data.length;
        System.arraycopy(data, 0, body, 1, data.length);
        return body;
    }
}
