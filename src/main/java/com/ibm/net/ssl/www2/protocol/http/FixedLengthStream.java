/*
 * Counts down the remaining bytes across reads and calls the connection's done when the count
 * reaches zero. For a length of zero that happens in the constructor itself.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** A body of Content-Length bytes; at its end the connection is handed back. */
class FixedLengthStream extends FilterInputStream {

    private long remaining;

    private final HttpClientConnection connection;

    FixedLengthStream(InputStream in, long length, HttpClientConnection connection) {
        super(in);
        this.remaining = length;
        this.connection = connection;
        if (length == 0) {
            connection.done();
        }
    }

    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) <= 0 ? -1 : b[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        // Reads never go past the body, so the next response's bytes stay on the stream: with 10
        // bytes left and len 4096, at most 10 bytes are asked for.
        int n = super.read(b, off, (int) Math.min(len, remaining));
        if (n < 0) {
            // Getting fewer bytes than declared is an error, not a normal end.
            throw new IOException("the response body ended early");
        }
        remaining -= n;
        if (remaining == 0) {
            connection.done();
        }
        return n;
    }

    public int available() throws IOException {
        return (int) Math.min(super.available(), remaining);
    }

    /** Closing before the end leaves the connection unusable. */
    public void close() {
        // After the full body, close does nothing, because done has already run.
        if (remaining > 0) {
            connection.closeServer();
        }
    }
}
