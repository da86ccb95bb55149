/*
 * Reads TLS records from a stream into one buffer whose first five bytes hold the record header
 * and whose data starts at offset 5, then serves that data through the inherited
 * ByteArrayInputStream fields. readRecord fills header and body, and only the first record may be
 * an SSLv2-format client hello, which is rewritten in place as a v3 handshake record.
 * decryptRecord then decrypts in place, checks the MAC and trims count to the plaintext. Bytes
 * consumed from pos reach the handshake hash only when commitBuffered or appendRecord runs, with
 * readEnd marking how far hashing has got, while advance skips bytes without hashing them.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

final class InputRecordStream extends ByteArrayInputStream implements DebugConfig {

    private static final Debug debug = Debug.getInstance(decodeString(""));

    /**
     * Receives every byte handed to dumpRecord; it must be set before commitBuffered, appendRecord
     * or an SSLv2 hello read passes bytes on, since dumpRecord calls it without a null check.
     */
    private ProtocolConfig handshakeHash;

    /**
     * Index in buf up to which consumed bytes have gone to the hash; bytes from readEnd to pos are
     * consumed but not yet hashed.
     */
    private int readEnd;

    /**
     * False until the first record is read; only that first record is checked for the SSLv2
     * format.
     */
    private boolean initialized;

    /**
     * Set by close; readRecord then returns at once without reading.
     */
    private boolean closed;

    private boolean appDataReady;

    /**
     * Starts as ProtocolVersion.fallbackVersion; readV3Record checks each record's own version
     * bytes rather than this field.
     */
    private ProtocolVersion version;

    /**
     * Bytes of the current record read so far, header included, so the body read starts at offset
     * headerRead; reset to 0 when a record is complete or a read underflows.
     */
    private int headerRead;

    /**
     * Zero-length array written to the peer before an SSLv2-version hello is refused.
     */
    private static final byte EMPTY_RECORD[] = new byte[0];

    InputRecordStream() {
        // pos, count and readEnd all at 5 mean an empty record; a record too big for this buffer
        // gets a larger one.
        super(new byte[16665]);
        setVersion(ProtocolVersion.fallbackVersion);
        pos = 5;
        count = pos;
        readEnd = count;
        headerRead = 0;
    }

    void setVersion(ProtocolVersion protocolversion) {
        version = protocolversion;
    }

    ProtocolVersion getVersion() {
        return version;
    }

    void markUninitialized() {
        initialized = false;
    }

    void markInitialized() {
        initialized = true;
    }

    boolean isAppDataReady() {
        return appDataReady;
    }

    void setAppDataReady(boolean flag) {
        appDataReady = flag;
    }

    /**
     * After an SSLv2 hello rewrite this header byte is 22.
     */
    byte getContentType() {
        return buf[0];
    }

    void setHandshakeHash(ProtocolConfig hash) {
        handshakeHash = hash;
    }

    ProtocolConfig getHandshakeHash() {
        return handshakeHash;
    }

    /**
     * A padding or MAC failure is only recorded, so the MAC steps still run, and the first failure
     * recorded is thrown at the end.
     */
    void decryptRecord(SslMac sslmac, CipherEngine cipherengine) throws BadPaddingException {
        BadPaddingException badpaddingexception = null;
        int macSize = sslmac.getMacSize();
        // Everything after the 5-byte header is ciphertext, e.g. count 69 gives 64 bytes.
        int encryptedLength = count - 5;
        // A pass-through cipher leaves the bytes unchanged, so only the MAC steps apply.
        if (!(cipherengine instanceof CipherEngine.PassThroughCipher)) {
            if (!cipherengine.checkLength(macSize, encryptedLength))
                throw new BadPaddingException(decodeString(""));
            try {
                // doFinal returns the plaintext length, so count then marks its end.
                count = 5 + cipherengine.doFinal(buf, 5, encryptedLength, macSize);
            } catch (BadPaddingException caught) {
                badpaddingexception = caught;
            }
        }
        if (macSize != 0) {
            // Plaintext length without the trailing MAC; e.g. count 57 and a 20-byte MAC give 32.
            int dataLength = (count - macSize) - 5;
            if (dataLength < 0) {
                if (badpaddingexception == null)
                    badpaddingexception = new BadPaddingException(decodeString(""));
                // When the plaintext is shorter than the MAC, the ciphertext length less the MAC
                // size is used instead, so the MAC is still computed.
                dataLength = (5 + encryptedLength - macSize) - 5;
            }
            count -= macSize;
            // verifyMac returns true on a mismatch, not on a match.
            boolean macMismatch = verifyMac(getContentType(), buf, 5, dataLength, sslmac, false);
            if (macMismatch && badpaddingexception == null)
                badpaddingexception = new BadPaddingException(decodeString(""));
            if (cipherengine.hasPadding()) {
                // For padded ciphers a further MAC is computed over a length derived from the
                // ciphertext and plaintext sizes, from byte 0 with the header left out; its result
                // is discarded, and a length past the buffer is refused.
                int dummyLength = computeFragmentCount(sslmac, encryptedLength, dataLength);
                if (dummyLength > buf.length)
                    throw new RuntimeException(decodeString(""));
                // Result is ignored
                verifyMac(getContentType(), buf, 0, dummyLength, sslmac, true);
            }
        }
        if (badpaddingexception != null)
            throw badpaddingexception;
        else
            return;
    }

    // Returns true when the computed MAC differs from the one stored after the data
    static boolean verifyMac(byte contentType, byte data[], int offset, int length, SslMac sslmac, boolean omitHeader) {
        // The received MAC is expected right after the data, at offset + length; a missing or
        // wrongly sized computed MAC is a RuntimeException rather than a mismatch.
        int macSize = sslmac.getMacSize();
        byte mac[] = sslmac.computeMac(contentType, data, offset, length, omitHeader);
        if (mac == null || macSize != mac.length)
            throw new RuntimeException(decodeString(""));
        // Only the mismatch count decides the result.
        int counts[] = compareBytes(data, offset + length, mac);
        return counts[0] != 0;
    }

    // Counts mismatching and matching bytes without stopping early
    private static int[] compareBytes(byte data[], int offset, byte expected[]) {
        int counts[] = {
            0, 0
        };
        // Every byte is compared whatever earlier bytes gave, so the loop always runs
        // expected.length times.
        for (int j = 0; j < expected.length; j++)
            if (data[offset + j] != expected[j])
                counts[0]++;
            else
                counts[1]++;

        return counts;
    }

    /**
     * Returns 1 plus blockSize times the difference of the block counts of both lengths, each
     * shifted by 13 - (blockSize - padSize); e.g. blockSize 64, padSize 9, encryptedLength 100 and
     * dataLength 20 give 1 + (ceil(58/64) - ceil(-22/64)) * 64 = 1 + (1 - 0) * 64 = 65.
     */
    static int computeFragmentCount(SslMac sslmac, int encryptedLength, int dataLength) {
        int blockSize = sslmac.getBlockSize();
        int padSize = sslmac.getPadSize();
        return 1 + (int) (Math.ceil((encryptedLength + (13 - (blockSize - padSize))) / (1.0D * blockSize)) - Math.ceil((1.0D * (dataLength + (13 - (blockSize - padSize)))) / (1.0D * blockSize))) * blockSize;
    }

    /**
     * Moves readEnd along with pos, so the skipped bytes are never handed to the handshake hash;
     * zero or negative lengths do nothing.
     */
    void advance(int length) {
        if (length > 0) {
            pos += length;
            readEnd = pos;
        }
    }

    /**
     * Hashes the bytes read since the last commit, from readEnd to pos, then marks them done;
     * nothing happens when none were read.
     */
    void commitBuffered() {
        int length = pos - readEnd;
        if (length > 0) {
            dumpRecord(buf, readEnd, length);
            readEnd = pos;
        }
    }

    /**
     * With debugging on, prints the length and a hex dump first, ignoring a failure while dumping;
     * the bytes go to the hash either way.
     */
    private void dumpRecord(byte data[], int offset, int length) {
        if (debug != null && Debug.isEnabled(decodeString("")))
            try {
                HexDumpEncoder encoder = new HexDumpEncoder();
                System.out.println((new StringBuffer()).append(decodeString("")).append(length).toString());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                encoder.encodeBuffer(new ByteArrayInputStream(data, offset, length), out);
                System.out.println(out.toString(decodeString("")));
            } catch (IOException e) { }
        handshakeHash.update(data, offset, length);
    }

    /**
     * Pending bytes are hashed first, then unread bytes slide back to offset 5, e.g. pos 40 and
     * count 100 leave 60 bytes at 5..64 with count 65.
     */
    public void appendRecord(InputRecordStream record) throws IOException {
        byte grown[];
        int length;
        commitBuffered();
        if (pos > 5) {
            length = count - pos;
            if (length != 0)
                System.arraycopy(buf, pos, buf, 5, length);
            pos = 5;
            readEnd = pos;
            count = length + 5;
        }
        length = record.available();
        // Total after appending the other stream's unread bytes; the buffer is grown to exactly
        // this size when too small.
        length += count;
        if (buf.length < length) {
            grown = new byte[length];
            System.arraycopy(buf, 0, grown, 0, count);
            buf = grown;
        }
        System.arraycopy(record.buf, record.pos, buf, count, length - count);
        count = length;
        length = record.readEnd - record.pos;
        // pos differs from 5 here only when it was below 5, as after close, and such a stream is
        // refused.
        if (pos != 5)
            throw new SSLProtocolException(decodeString(""));
        // Bytes the other stream already counts as hashed, readEnd ahead of pos as after an SSLv2
        // hello rewrite, stay counted here so they are not hashed twice.
        readEnd += length;
        // Marks the other stream as fully read.
        record.pos = record.count;
    }

    /**
     * Empties the stream without touching the buffer; readRecord ignores it afterwards.
     */
    public void close() {
        appDataReady = false;
        closed = true;
        mark = 0;
        pos = 0;
        count = 0;
    }

    /**
     * Loops until length bytes arrive, adding each chunk to headerRead as well; a negative read
     * result is returned as it is, -1 meaning end of stream and -2 treated by callers as an
     * underflow.
     */
    private int readFully(InputStream in, byte data[], int offset, int length) throws IOException {
        int total = 0;
        while (total < length) {
            int n = in.read(data, offset + total, length - total);
            if (n < 0)
                return n;
            total += n;
            headerRead += n;
        }
        return total;
    }

    public void readRecord(InputStream in, OutputStream out) throws IOException {
        if (closed)
            return;
        int n;
        if (headerRead < 5) {
            n = readFully(in, buf, headerRead, 5 - headerRead);
            if (n == -1)
                throw new EOFException(decodeString(""));
            if (n == -2) {
                headerRead = 0;
                throw (SSLException) (new SSLException("")).initCause(new BufferUnderflowException());
            }
            // A short header that was neither end of stream nor underflow is a protocol error.
            if (headerRead != 5)
                throw new SSLProtocolException((new StringBuffer(decodeString(""))).append(n).toString());
            // Data then starts at 5 with nothing read or hashed.
            pos = 5;
            count = pos;
            readEnd = pos;
        }
        if (!initialized) {
            initialized = true;
            // A first byte of 20 to 23, a v3 content type, picks the v3 path and anything else the
            // SSLv2 path; later records are always read as v3.
            if (buf[0] >= 20 && buf[0] <= 23)
                readV3Record(in, out);
            else
                readV2Record(in, out);
        } else {
            readV3Record(in, out);
        }
    }

    private void readV3Record(InputStream in, OutputStream out) throws IOException {
        ProtocolVersion recordVersion = ProtocolVersion.forBytes(buf[1], buf[2]);
        // Refuses record versions below TLS_MIN or with a major number above TLS_MAX.
        if (recordVersion.code < ProtocolVersion.TLS_MIN.code || recordVersion.major > ProtocolVersion.TLS_MAX.major)
            throw new SSLException((new StringBuffer(decodeString(""))).append(recordVersion).toString());
        // Body length is big-endian in header bytes 3 and 4, e.g. 0x01 0x00 gives 256; lengths
        // above 32767 are refused.
        int length = ((buf[3] & 0xff) << 8) + (buf[4] & 0xff);
        if (length < 0 || length > 32767)
            throw new SSLProtocolException((new StringBuffer(decodeString(""))).append(length).append(decodeString("")).append(buf.length).toString());
        if (length > buf.length - 5) {
            // The new array is exactly length + 5 and keeps the header.
            byte grown[] = new byte[length + 5];
            System.arraycopy(buf, 0, grown, 0, 5);
            buf = grown;
        }
        if (headerRead < length + 5) {
            readFully(in, buf, headerRead, (length + 5) - headerRead);
            // Success is judged by headerRead: too few bytes reset it and raise an SSLException
            // caused by BufferUnderflowException, too many raise a plain SSLException.
            if (headerRead - 5 != length) {
                SSLException e = new SSLException(decodeString(""));
                if (headerRead - 5 < length) {
                    headerRead = 0;
                    throw (SSLException) e.initCause(new BufferUnderflowException());
                } else {
                    throw e;
                }
            }
        }
        // A whole record sets count to its end and clears headerRead for the next record.
        if (headerRead >= length + 5) {
            count = length + 5;
            headerRead = 0;
        }
        if (debug != null && Debug.isEnabled(decodeString(""))) {
            if (count < 0 || count > 16660)
                System.out.println((new StringBuffer()).append(Thread.currentThread().getName()).append(decodeString("")).append(decodeString("")).append(count).toString());
            System.out.println((new StringBuffer()).append(Thread.currentThread().getName()).append(decodeString("")).append(recordVersion).append(" ").append(contentTypeName(getContentType())).append(decodeString("")).append(available()).toString());
        }
    }

    private void readV2Record(InputStream in, OutputStream out) throws IOException {
        // An SSLv2 client hello has the high bit of byte 0 set and byte 2 equal to 1; hello
        // version bytes equal to SSL_2 lead to an empty write and flush, whose failures are
        // ignored, and then a refusal.
        if ((buf[0] & 0x80) != 0 && buf[2] == 1) {
            if (ProtocolVersion.forBytes(buf[3], buf[4]) == ProtocolVersion.SSL_2) {
                try {
                    out.write(EMPTY_RECORD);
                    out.flush();
                } catch (Exception e) { }
                throw new SSLException(decodeString(""));
            }
            // The 15-bit v2 length covers bytes 2 to 4 already in the header, hence minus 3; e.g.
            // 0x80 0x2E gives 46 - 3 = 43 body bytes.
            int length = ((buf[0] & 0x7f) << 8) + (buf[1] & 0xff) - 3;
            int n = 0;
            if (length < 0)
                throw new SSLProtocolException("Invalid SSLv2 record length");
            // The body gets its own array, filled from offset headerRead - 5, while buf keeps the
            // header for the rewrite.
            byte body[] = new byte[length];
            if (headerRead < length + 5) {
                n = readFully(in, body, headerRead - 5, (length + 5) - headerRead);
                if (n == -1)
                    throw new EOFException(decodeString(""));
                if (n == -2) {
                    headerRead = 0;
                    throw (SSLException) (new SSLException("")).initCause(new BufferUnderflowException());
                }
                if (headerRead - 5 != length)
                    throw new SSLProtocolException(decodeString(""));
                headerRead = 0;
            }
            // The three hello bytes after the length and the raw body are hashed as received,
            // before the rewrite.
            dumpRecord(buf, 2, 3);
            dumpRecord(body, 0, length);
            convertV2Hello(body);
            // Marks the rewritten bytes as already hashed so commitBuffered does not hash them
            // again.
            readEnd = count;
            if (debug != null && Debug.isEnabled(decodeString("")))
                System.out.println((new StringBuffer()).append(Thread.currentThread().getName()).append(decodeString("")).append(contentTypeName(getContentType())).append(decodeString("")).append(available()).toString());
            return;
        }
        // An SSLv2 message of type 4 is refused, and any other first record also ends in an
        // SSLException.
        if ((buf[0] & 0x80) != 0 && buf[2] == 4)
            throw new SSLException(decodeString(""));
        int i = 0;
        for (; i < EMPTY_RECORD.length; i++)
            if (buf[i] != EMPTY_RECORD[i])
                throw new SSLException(decodeString(""));

        throw new SSLException(decodeString(""));
    }

    // Rewrites an SSLv2-format client hello in the buffer as a v3 handshake record
    private void convertV2Hello(byte body[]) throws SSLException {
        // The body starts with three big-endian 2-byte lengths, for cipher specs, session ID and
        // challenge, followed by those fields in that order.
        if (body.length < 6)
            throw new SSLProtocolException("Invalid SSLv2 client hello");
        // Sets handshake content type, copies the hello version into record bytes 1-2 and client
        // version bytes 9-10, and sets handshake type 1 at byte 5; the random starts at 11.
        buf[0] = 22;
        buf[1] = buf[3];
        buf[2] = buf[4];
        buf[5] = 1;
        buf[9] = buf[1];
        buf[10] = buf[2];
        count = 11;
        int cipherSpecLength = ((body[0] & 0xff) << 8) + (body[1] & 0xff);
        int sessionIdLength = ((body[2] & 0xff) << 8) + (body[3] & 0xff);
        int challengeLength = ((body[4] & 0xff) << 8) + (body[5] & 0xff);
        // E.g. lengths 9, 0 and 16 put the challenge at 6 + 9 + 0 = 15, ending at 31, which must
        // lie within the body.
        int challengeOffset = 6 + cipherSpecLength + sessionIdLength;
        if (challengeOffset + challengeLength > body.length)
            throw new SSLProtocolException("Invalid SSLv2 client hello");
        // Upper bound: 32-byte random, session ID with its length byte, suite list with its
        // length, and 2 compression bytes; e.g. 9 spec bytes allow (3 + 1) * 2 = 8 suite bytes.
        int needed = count + 32 + 1 + sessionIdLength + 2 + (cipherSpecLength / 3 + 1) * 2 + 2;
        if (needed > buf.length) {
            byte grown[] = new byte[needed];
            System.arraycopy(buf, 0, grown, 0, count);
            buf = grown;
        }
        // The 32-byte random is the challenge right-aligned: a 16-byte challenge gets 16 leading
        // zeros, a 40-byte one keeps only its last 32 bytes.
        if (challengeLength < 32) {
            for (int n = 0; n < 32 - challengeLength; n++)
                buf[count++] = 0;

            System.arraycopy(body, challengeOffset, buf, count, challengeLength);
            count += challengeLength;
        } else {
            System.arraycopy(body, challengeOffset + (challengeLength - 32), buf, count, 32);
            count += 32;
        }
        // Session ID lies just before the challenge, and cipher specs just before that, at body
        // offset 6.
        int sessionIdOffset = challengeOffset - sessionIdLength;
        buf[count++] = (byte) sessionIdLength;
        System.arraycopy(body, sessionIdOffset, buf, count, sessionIdLength);
        count += sessionIdLength;
        int cipherSpecOffset = sessionIdOffset - cipherSpecLength;
        // Suites are written two bytes ahead, leaving room for their length, known only after the
        // loop.
        int out = count + 2;
        // Only three-byte specs with a zero first byte carry a v3 cipher suite
        for (int n = 0; n + 3 <= cipherSpecLength; n += 3)
            if (body[cipherSpecOffset + n] == 0) {
                buf[out++] = body[cipherSpecOffset + n + 1];
                buf[out++] = body[cipherSpecOffset + n + 2];
            }

        int suitesLength = out - (count + 2);
        buf[count++] = (byte) (suitesLength >>> 8);
        buf[count++] = (byte) suitesLength;
        count += suitesLength;
        // One compression method, number 0.
        buf[count++] = 1;
        buf[count++] = 0;
        // Fills the record length in bytes 3-4 and the 3-byte handshake length in 6-8, which
        // leaves out the 4-byte handshake header; pos 5 makes the rewritten record readable from
        // its handshake header.
        buf[3] = (byte) (count - 5);
        buf[4] = (byte) ((count - 5) >>> 8);
        buf[6] = 0;
        buf[7] = (byte) ((count - 5 - 4) >>> 8);
        buf[8] = (byte) (count - 5 - 4);
        pos = 5;
    }

    /**
     * Names types 20 to 23; any other value gets a generic prefix followed by its number.
     */
    static String contentTypeName(int type) {
        switch (type) {
        case 20:
            return decodeString("");

        case 21:
            return decodeString("");

        case 22:
            return decodeString("");

        case 23:
            return decodeString("");
        }
        return (new StringBuffer()).append(decodeString("")).append(type).toString();
    }

    boolean overflows(int bufferSize, SslMac sslmac) {
        // True when the plaintext, count less header and MAC, exceeds bufferSize and bufferSize is
        // below 16384; e.g. count 1029 and a 20-byte MAC give 1004, which overflows a 1000-byte
        // buffer.
        return (count - 5 - sslmac.getMacSize()) > bufferSize && bufferSize < 16384;
    }

    // Reverses the XOR obfuscation of string constants
    private static String decodeString(String s) {
        char chars[] = s.toCharArray();
        int j = chars.length;
        int i = 0;
        while (i < j) {
            int key;
            switch (i % 5) {
            case 0:
                key = 6;
                break;
            case 1:
                key = 36;
                break;
            case 2:
                key = 116;
                break;
            case 3:
                key = 11;
                break;
            default:
                key = 126;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }

}
