/*
 * Reads and writes one hello extension as a 16-bit type followed by a body with a 16-bit length.
 * renegotiation_info bodies go to RenegotiationInfo for parsing, and other types keep their raw
 * bytes.
 */
package com.ibm.jsse2;

import java.io.IOException;

/** A hello extension: its type, then its data with a 16-bit length. */
class HandshakeExtension {

    final ExtensionType type;

    private final byte[] body;

    HandshakeExtension(ExtensionType type, byte[] body) {
        this.type = type;
        this.body = body;
    }

    /** The extension data. */
    byte[] body() {
        return body;
    }

    void send(OutputSink out) throws IOException {
        out.putInt16(type.id);
        // body() can be overridden, so a subclass's override decides which bytes are written.
        out.writeBytes(body());
    }

    static HandshakeExtension read(AlertSender in) throws IOException {
        ExtensionType type = ExtensionType.get(in.getInt16());
        byte[] body = in.readBytes();
        // The identity comparison works because get returns the shared instance for that id.
        return type == ExtensionType.RENEGOTIATION_INFO ? RenegotiationInfo.parse(body) : new HandshakeExtension(type, body);
    }

    public String toString() {
        return type.toString();
    }
}
