package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * One outgoing record: five header bytes, then the payload, to which the MAC
 * and the cipher's padding are added in place.
 */
class OutputRecord extends ByteArrayOutputStream {

    static final int HEADER = 5;

    static final int MAX_DATA = 16384;

    private final byte contentType;

    private ProtocolVersion version = ProtocolVersion.fallbackVersion;

    OutputRecord(byte contentType) {
        super(HEADER + MAX_DATA + 20 + 256);
        this.contentType = contentType;
        count = HEADER;
    }

    void setVersion(ProtocolVersion version) {
        this.version = version;
    }

    /** The version of a renegotiation's hello records: the one in use until the new one is set. */
    void setHandshakeVersion(ProtocolVersion version) {
        this.version = version;
    }

    byte getContentType() {
        return contentType;
    }

    boolean isEmpty() {
        return count == HEADER;
    }

    public synchronized void reset() {
        count = HEADER;
    }

    int availableDataBytes() {
        return MAX_DATA - (count - HEADER);
    }

    void applyMac(SslMac mac) {
        if (mac.getMacSize() != 0) {
            write(mac.computeMac(contentType, buf, HEADER, count - HEADER, false), 0, mac.getMacSize());
        }
    }

    void applyCipher(CipherEngine cipher) {
        int size = cipher.outputSize(count - HEADER);
        if (buf.length < HEADER + size) {
            byte[] grown = new byte[HEADER + size];
            System.arraycopy(buf, 0, grown, 0, count);
            buf = grown;
        }
        count = HEADER + cipher.update(buf, HEADER, count - HEADER);
    }

    /** Whether the record, with its MAC and padding, is longer than room. */
    boolean wouldOverflow(int room, SslMac mac, CipherEngine cipher) {
        return HEADER + cipher.outputSize(count - HEADER + mac.getMacSize()) > room;
    }

    /**
     * Writes the record with its header across the buffers and empties it;
     * last tells whether it ends the records of this wrap.
     */
    int writeRecords(ByteBuffer[] dsts, boolean last) {
        int length = count;
        header();
        RecordBuffer.put(java.util.Arrays.copyOf(buf, count), dsts);
        count = HEADER;
        return length;
    }

    private void header() {
        int length = count - HEADER;
        buf[0] = contentType;
        buf[1] = version.major;
        buf[2] = version.minor;
        buf[3] = (byte) (length >> 8);
        buf[4] = (byte) length;
    }

    /** Writes the record with its header and empties it. */
    void append(OutputStream out) throws IOException {
        header();
        out.write(buf, 0, count);
        out.flush();
        count = HEADER;
    }
}
