/*
 * Reads a response body either as raw bytes up to end of stream or by decoding HTTP chunked
 * framing, and tells the connection how the body ended. Reaching the true end calls the
 * connection's done. Closing before then closes the socket, because unread bytes would be left on
 * it.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.ibm.net.ssl.www2.protocol.https.HeaderTable;

/**
 * A body that ends with its last chunk (chunked transfer coding) or when the
 * server closes the connection; closing it hands the connection back.
 */
class ClosingStream extends FilterInputStream {

    private final HttpClientConnection connection;

    private final boolean chunked;

    private long chunkLeft;

    private boolean ended;

    ClosingStream(InputStream in, HttpClientConnection connection, boolean chunked) {
        super(in);
        this.connection = connection;
        this.chunked = chunked;
    }

    public int read() throws IOException {
        byte[] b = new byte[1];
        // A zero-length result from the array read is also reported as end of stream.
        return read(b, 0, 1) <= 0 ? -1 : b[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (ended) {
            return -1;
        }
        if (!chunked) {
            int n = super.read(b, off, len);
            if (n < 0) {
                end();
            }
            return n;
        }
        if (chunkLeft == 0) {
            String size = HeaderTable.readLine(in);
            if (size == null) {
                throw new IOException("the chunked body ended early");
            }
            int semicolon = size.indexOf(';');
            // The size line is hexadecimal and may carry ';' extensions, so "1a;name=x" gives 26
            // bytes.
            chunkLeft = Long.parseLong((semicolon < 0 ? size : size.substring(0, semicolon)).trim(), 16);
            if (chunkLeft == 0) {
                // The zero-size chunk is followed by optional trailer headers and a blank line.
                // Parsing them consumes that text, leaving the stream at the start of the next
                // response.
                new HeaderTable().parse(in);
                end();
                return -1;
            }
        }
        // A read never crosses a chunk boundary, so at most chunkLeft bytes are asked for.
        int n = super.read(b, off, (int) Math.min(len, chunkLeft));
        if (n < 0) {
            throw new IOException("the chunked body ended early");
        }
        chunkLeft -= n;
        if (chunkLeft == 0) {
            // Consumes the line ending that closes each chunk's data, so the next read starts at a
            // size line.
            HeaderTable.readLine(in);
        }
        return n;
    }

    public int available() throws IOException {
        return ended ? 0 : chunked ? (int) Math.min(super.available(), chunkLeft) : super.available();
    }

    private void end() {
        ended = true;
        connection.done();
    }

    public void close() {
        // Closing before the end drops the connection. After end() has run, close does nothing.
        if (!ended) {
            ended = true;
            connection.closeServer();
        }
    }
}
