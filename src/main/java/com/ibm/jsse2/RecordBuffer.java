package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * The engine's outgoing records, waiting for a wrap to copy them into the
 * caller's buffers. Each flush ends a record; whole records are copied.
 */
final class RecordBuffer extends OutputStream {

    private final ArrayDeque<byte[]> records = new ArrayDeque<byte[]>();

    private final ByteArrayOutputStream current;

    RecordBuffer(int capacity) {
        current = new ByteArrayOutputStream(capacity);
    }

    public void write(int b) {
        current.write(b);
    }

    public void write(byte[] b, int off, int len) {
        current.write(b, off, len);
    }

    public void flush() {
        if (current.size() > 0) {
            records.add(current.toByteArray());
            current.reset();
        }
    }

    boolean isEmpty() {
        flush();
        return records.isEmpty();
    }

    int drain(ByteBuffer dst) throws IOException {
        return drainAll(new ByteBuffer[] { dst });
    }

    /**
     * Copies the records that fit into the buffers, in order; throws an
     * IOException caused by a BufferOverflowException when not even one fits.
     */
    int drainAll(ByteBuffer[] dsts) throws IOException {
        flush();
        int room = 0;
        for (ByteBuffer dst : dsts) {
            room += dst.remaining();
        }
        int produced = 0;
        while (!records.isEmpty() && records.peek().length <= room) {
            byte[] record = records.poll();
            put(record, dsts);
            room -= record.length;
            produced += record.length;
        }
        if (produced == 0 && !records.isEmpty()) {
            throw (IOException) new IOException().initCause(new BufferOverflowException());
        }
        return produced;
    }

    /** Writes the bytes across the buffers in order. */
    static void put(byte[] data, ByteBuffer[] dsts) {
        int off = 0;
        for (int i = 0; i < dsts.length && off < data.length; i++) {
            int n = Math.min(dsts[i].remaining(), data.length - off);
            dsts[i].put(data, off, n);
            off += n;
        }
    }
}
