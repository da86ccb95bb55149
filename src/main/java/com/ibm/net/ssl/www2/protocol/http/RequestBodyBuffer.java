/*
 * Holds a request body in memory as an OutputStream; size and writeTo read the bytes back, and
 * every method locks the buffer so writers and the sender do not interleave.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** The request body, kept in memory until the request is sent. */
class RequestBodyBuffer extends OutputStream {

    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    private boolean closed;

    public synchronized void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    public synchronized void write(byte[] b, int off, int len) throws IOException {
        // Once close has run, writes fail with an IOException, while size and writeTo still see
        // the bytes kept so far.
        if (closed) {
            throw new IOException("the request body was sent");
        }
        data.write(b, off, len);
    }

    public synchronized void close() {
        closed = true;
    }

    synchronized int size() {
        return data.size();
    }

    synchronized void writeTo(OutputStream out) throws IOException {
        data.writeTo(out);
    }
}
