/*
 * Carries the client's Diffie-Hellman public value as a 16-bit vector. An empty array stands for
 * an implicit value: nothing is written for it, and a body with no bytes left is read as empty.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;

/** The Diffie-Hellman ClientKeyExchange: the client's public value, empty when implicit. */
final class DhServerTransport extends HandshakeMessage {

    private final byte[] publicValue;

    DhServerTransport() {
        publicValue = new byte[0];
    }

    DhServerTransport(BigInteger publicValue) {
        this.publicValue = toBytes(publicValue);
    }

    DhServerTransport(AlertSender in) throws IOException {
        // No bytes left in the message means the value was left out, so no length is read.
        publicValue = in.available() == 0 ? new byte[0] : in.readBytes();
    }

    byte[] readBytes() {
        return publicValue;
    }

    int getType() {
        return 16;
    }

    void send(OutputSink out) {
        if (publicValue.length != 0) {
            out.writeBytes(publicValue);
        }
    }

    void print(PrintStream out) {
        out.println("*** ClientKeyExchange, DH: " + new BigInteger(1, publicValue).toString(16));
    }
}
