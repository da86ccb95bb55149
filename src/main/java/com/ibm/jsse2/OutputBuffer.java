/*
 * Splits application data into chunks no larger than the record's free space and sends each one
 * through the session as soon as it is written. The session decides whether writing is allowed,
 * whether the first record is split, and how a failure is handled.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;

/** The application data output stream of a connection. */
class OutputBuffer extends OutputStream {

    private final ProtocolSession session;

    final OutputRecord record = new OutputRecord((byte) 23);

    OutputBuffer(ProtocolSession session) {
        this.session = session;
    }

    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    public synchronized void write(byte[] data, int offset, int length) throws IOException {
        session.checkWritable();
        try {
            boolean first = true;
            while (length > 0) {
                int n = Math.min(length, record.availableDataBytes());
                // With splitting on, the first record of a write carries a single byte. A one-byte
                // write is never split.
                if (first && length > 1 && session.isSplitFirstRecord()) {
                    n = 1;
                }
                first = false;
                record.write(data, offset, n);
                offset += n;
                length -= n;
                session.writeRecord(record);
            }
        } catch (Exception e) {
            // Any exception from the loop goes to the session instead of propagating directly.
            session.handleException(e);
        }
    }

    public void close() throws IOException {
        session.close();
    }
}
