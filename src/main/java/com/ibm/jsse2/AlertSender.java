package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.SSLProtocolException;

/**
 * The handshake input stream: the handshake records received so far, read as
 * messages. The bytes of each message enter the handshake hash once it has
 * been handled.
 */
final class AlertSender extends InputStream {

    private final InputRecordStream records = new InputRecordStream();

    AlertSender(ProtocolConfig hash) {
        records.setHandshakeHash(hash);
    }

    void incomingRecord(InputRecordStream in) throws IOException {
        records.appendRecord(in);
    }

    public int available() {
        return records.available();
    }

    public boolean markSupported() {
        return true;
    }

    public void mark(int limit) {
        records.mark(limit);
    }

    public void reset() {
        records.reset();
    }

    public long skip(long n) {
        return records.skip(n);
    }

    public int read() {
        return records.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (records.available() < len) {
            throw new SSLProtocolException("handshake message is too short");
        }
        return records.read(b, off, len);
    }

    /** Adds the bytes read so far to the handshake hash. */
    void finishMessage() {
        records.commitBuffered();
    }

    void finishRecord() {
        records.commitBuffered();
    }

    /** Skips n bytes, leaving them out of the handshake hash. */
    void ignore(int n) {
        records.advance(n);
    }

    int getInt8() throws IOException {
        int b = records.read();
        if (b < 0) {
            throw new SSLProtocolException("handshake message is too short");
        }
        return b;
    }

    int getInt16() throws IOException {
        return (getInt8() << 8) | getInt8();
    }

    int getInt24() throws IOException {
        return (getInt8() << 16) | getInt16();
    }

    byte[] getBytes(int length) throws IOException {
        byte[] b = new byte[length];
        read(b, 0, length);
        return b;
    }

    byte[] getBytes8() throws IOException {
        return getBytes(getInt8());
    }

    /** A vector with a 16-bit length. */
    byte[] readBytes() throws IOException {
        return getBytes(getInt16());
    }

    byte[] getBytes24() throws IOException {
        return getBytes(getInt24());
    }
}
