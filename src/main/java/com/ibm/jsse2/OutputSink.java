package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The handshake output stream: messages are gathered, enter the handshake hash
 * when committed, and are sent in handshake records when flushed.
 */
final class OutputSink extends OutputStream {

    final OutputRecord record = new OutputRecord((byte) 22);

    private final ProtocolConfig hash;

    private final ProtocolSession connection;

    private final Buffer pending = new Buffer();

    private static final class Buffer extends ByteArrayOutputStream {
        void set(int position, int b) {
            buf[position] = (byte) b;
        }
    }

    private int committed;

    OutputSink(ProtocolVersion version, ProtocolVersion helloVersion, ProtocolConfig hash,
            ProtocolSession connection) {
        this.hash = hash;
        this.connection = connection;
        record.setVersion(helloVersion);
    }

    public void write(int b) {
        pending.write(b);
    }

    public void write(byte[] b, int off, int len) {
        pending.write(b, off, len);
    }

    void putInt8(int i) {
        write(i);
    }

    void putInt16(int i) {
        write(i >> 8);
        write(i);
    }

    void putInt24(int i) {
        write(i >> 16);
        putInt16(i);
    }

    void putBytes8(byte[] b) {
        putInt8(b.length);
        write(b, 0, b.length);
    }

    /** A vector with a 16-bit length. */
    void writeBytes(byte[] b) {
        putInt16(b.length);
        write(b, 0, b.length);
    }

    void putBytes24(byte[] b) {
        putInt24(b.length);
        write(b, 0, b.length);
    }

    int size() {
        return pending.size();
    }

    byte[] bytes() {
        return pending.toByteArray();
    }

    /** Fills in a 16-bit length written before as a placeholder. */
    void setInt16(int position, int i) {
        pending.set(position, i >> 8);
        pending.set(position + 1, i);
    }

    /** Fills in a 24-bit length written before as a placeholder. */
    void setInt24(int position, int i) {
        pending.set(position, i >> 16);
        pending.set(position + 1, i >> 8);
        pending.set(position + 2, i);
    }

    /** Adds what was written since the last commit to the handshake hash. */
    void commit() {
        byte[] data = pending.toByteArray();
        hash.update(data, committed, data.length - committed);
        committed = data.length;
    }

    /** Commits and sends what was written, in records of at most 16384 bytes. */
    public void flush() throws IOException {
        commit();
        byte[] data = pending.toByteArray();
        pending.reset();
        committed = 0;
        for (int off = 0; off < data.length; off += OutputRecord.MAX_DATA) {
            record.write(data, off, Math.min(OutputRecord.MAX_DATA, data.length - off));
            connection.writeRecord(record);
        }
    }
}
