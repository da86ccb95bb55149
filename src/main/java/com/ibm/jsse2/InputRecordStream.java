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

    private ProtocolConfig handshakeHash;

    private int readEnd;

    private boolean initialized;

    private boolean closed;

    private boolean appDataReady;

    private ProtocolVersion version;

    private int headerRead;

    private static final byte EMPTY_RECORD[] = new byte[0];

    InputRecordStream() {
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

    byte getContentType() {
        return buf[0];
    }

    void setHandshakeHash(ProtocolConfig hash) {
        handshakeHash = hash;
    }

    ProtocolConfig getHandshakeHash() {
        return handshakeHash;
    }

    void decryptRecord(SslMac sslmac, CipherEngine cipherengine) throws BadPaddingException {
        BadPaddingException badpaddingexception = null;
        int macSize = sslmac.getMacSize();
        int encryptedLength = count - 5;
        if (!(cipherengine instanceof CipherEngine.PassThroughCipher)) {
            if (!cipherengine.checkLength(macSize, encryptedLength))
                throw new BadPaddingException(decodeString(""));
            try {
                count = 5 + cipherengine.doFinal(buf, 5, encryptedLength, macSize);
            } catch (BadPaddingException caught) {
                badpaddingexception = caught;
            }
        }
        if (macSize != 0) {
            int dataLength = (count - macSize) - 5;
            if (dataLength < 0) {
                if (badpaddingexception == null)
                    badpaddingexception = new BadPaddingException(decodeString(""));
                dataLength = (5 + encryptedLength - macSize) - 5;
            }
            count -= macSize;
            boolean macMismatch = verifyMac(getContentType(), buf, 5, dataLength, sslmac, false);
            if (macMismatch && badpaddingexception == null)
                badpaddingexception = new BadPaddingException(decodeString(""));
            if (cipherengine.hasPadding()) {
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
        int macSize = sslmac.getMacSize();
        byte mac[] = sslmac.computeMac(contentType, data, offset, length, omitHeader);
        if (mac == null || macSize != mac.length)
            throw new RuntimeException(decodeString(""));
        int counts[] = compareBytes(data, offset + length, mac);
        return counts[0] != 0;
    }

    // Counts mismatching and matching bytes without stopping early
    private static int[] compareBytes(byte data[], int offset, byte expected[]) {
        int counts[] = {
            0, 0
        };
        for (int j = 0; j < expected.length; j++)
            if (data[offset + j] != expected[j])
                counts[0]++;
            else
                counts[1]++;

        return counts;
    }

    static int computeFragmentCount(SslMac sslmac, int encryptedLength, int dataLength) {
        int blockSize = sslmac.getBlockSize();
        int padSize = sslmac.getPadSize();
        return 1 + (int) (Math.ceil((encryptedLength + (13 - (blockSize - padSize))) / (1.0D * blockSize)) - Math.ceil((1.0D * (dataLength + (13 - (blockSize - padSize)))) / (1.0D * blockSize))) * blockSize;
    }

    void advance(int i) {
        if (i > 0) {
            pos += i;
            readEnd = pos;
        }
    }

    void commitBuffered() {
        int i = pos - readEnd;
        if (i > 0) {
            dumpRecord(buf, readEnd, i);
            readEnd = pos;
        }
    }

    private void dumpRecord(byte data[], int i, int j) {
        if (debug != null && Debug.isEnabled(decodeString("")))
            try {
                HexDumpEncoder hexdumpencoder = new HexDumpEncoder();
                System.out.println((new StringBuffer()).append(decodeString("")).append(j).toString());
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                hexdumpencoder.encodeBuffer(new ByteArrayInputStream(data, i, j), bytearrayoutputstream);
                System.out.println(bytearrayoutputstream.toString(decodeString("")));
            } catch (IOException ioexception) { }
        handshakeHash.update(data, i, j);
    }

    public void appendRecord(InputRecordStream inputrecordstream) throws IOException {
        byte grown[];
        int l;
        commitBuffered();
        if (pos > 5) {
            l = count - pos;
            if (l != 0)
                System.arraycopy(buf, pos, buf, 5, l);
            pos = 5;
            readEnd = pos;
            count = l + 5;
        }
        l = inputrecordstream.available();
        l += count;
        if (buf.length < l) {
            grown = new byte[l];
            System.arraycopy(buf, 0, grown, 0, count);
            buf = grown;
        }
        System.arraycopy(inputrecordstream.buf, inputrecordstream.pos, buf, count, l - count);
        count = l;
        l = inputrecordstream.readEnd - inputrecordstream.pos;
        if (pos != 5)
            throw new SSLProtocolException(decodeString(""));
        readEnd += l;
        inputrecordstream.pos = inputrecordstream.count;
    }

    public void close() {
        appDataReady = false;
        closed = true;
        mark = 0;
        pos = 0;
        count = 0;
    }

    private int readFully(InputStream inputstream, byte data[], int i, int j) throws IOException {
        int k = 0;
        while (k < j) {
            int l = inputstream.read(data, i + k, j - k);
            if (l < 0)
                return l;
            k += l;
            headerRead += l;
        }
        return k;
    }

    public void readRecord(InputStream inputstream, OutputStream outputstream) throws IOException {
        if (closed)
            return;
        int i;
        if (headerRead < 5) {
            i = readFully(inputstream, buf, headerRead, 5 - headerRead);
            if (i == -1)
                throw new EOFException(decodeString(""));
            if (i == -2) {
                headerRead = 0;
                throw (SSLException) (new SSLException("")).initCause(new BufferUnderflowException());
            }
            if (headerRead != 5)
                throw new SSLProtocolException((new StringBuffer(decodeString(""))).append(i).toString());
            pos = 5;
            count = pos;
            readEnd = pos;
        }
        if (!initialized) {
            initialized = true;
            if (buf[0] >= 20 && buf[0] <= 23)
                readV3Record(inputstream, outputstream);
            else
                readV2Record(inputstream, outputstream);
        } else {
            readV3Record(inputstream, outputstream);
        }
    }

    private void readV3Record(InputStream inputstream, OutputStream outputstream) throws IOException {
        ProtocolVersion protocolversion = ProtocolVersion.forBytes(buf[1], buf[2]);
        if (protocolversion.code < ProtocolVersion.TLS_MIN.code || protocolversion.major > ProtocolVersion.TLS_MAX.major)
            throw new SSLException((new StringBuffer(decodeString(""))).append(protocolversion).toString());
        int i = ((buf[3] & 0xff) << 8) + (buf[4] & 0xff);
        if (i < 0 || i > 32767)
            throw new SSLProtocolException((new StringBuffer(decodeString(""))).append(i).append(decodeString("")).append(buf.length).toString());
        if (i > buf.length - 5) {
            byte grown[] = new byte[i + 5];
            System.arraycopy(buf, 0, grown, 0, 5);
            buf = grown;
        }
        if (headerRead < i + 5) {
            readFully(inputstream, buf, headerRead, (i + 5) - headerRead);
            if (headerRead - 5 != i) {
                SSLException sslexception = new SSLException(decodeString(""));
                if (headerRead - 5 < i) {
                    headerRead = 0;
                    throw (SSLException) sslexception.initCause(new BufferUnderflowException());
                } else {
                    throw sslexception;
                }
            }
        }
        if (headerRead >= i + 5) {
            count = i + 5;
            headerRead = 0;
        }
        if (debug != null && Debug.isEnabled(decodeString(""))) {
            if (count < 0 || count > 16660)
                System.out.println((new StringBuffer()).append(Thread.currentThread().getName()).append(decodeString("")).append(decodeString("")).append(count).toString());
            System.out.println((new StringBuffer()).append(Thread.currentThread().getName()).append(decodeString("")).append(protocolversion).append(" ").append(contentTypeName(getContentType())).append(decodeString("")).append(available()).toString());
        }
    }

    private void readV2Record(InputStream inputstream, OutputStream outputstream) throws IOException {
        if ((buf[0] & 0x80) != 0 && buf[2] == 1) {
            if (ProtocolVersion.forBytes(buf[3], buf[4]) == ProtocolVersion.SSL_2) {
                try {
                    outputstream.write(EMPTY_RECORD);
                    outputstream.flush();
                } catch (Exception exception) { }
                throw new SSLException(decodeString(""));
            }
            int i = ((buf[0] & 0x7f) << 8) + (buf[1] & 0xff) - 3;
            int j = 0;
            if (i < 0)
                throw new SSLProtocolException("Invalid SSLv2 record length");
            byte body[] = new byte[i];
            if (headerRead < i + 5) {
                j = readFully(inputstream, body, headerRead - 5, (i + 5) - headerRead);
                if (j == -1)
                    throw new EOFException(decodeString(""));
                if (j == -2) {
                    headerRead = 0;
                    throw (SSLException) (new SSLException("")).initCause(new BufferUnderflowException());
                }
                if (headerRead - 5 != i)
                    throw new SSLProtocolException(decodeString(""));
                headerRead = 0;
            }
            dumpRecord(buf, 2, 3);
            dumpRecord(body, 0, i);
            convertV2Hello(body);
            readEnd = count;
            if (debug != null && Debug.isEnabled(decodeString("")))
                System.out.println((new StringBuffer()).append(Thread.currentThread().getName()).append(decodeString("")).append(contentTypeName(getContentType())).append(decodeString("")).append(available()).toString());
            return;
        }
        if ((buf[0] & 0x80) != 0 && buf[2] == 4)
            throw new SSLException(decodeString(""));
        int k = 0;
        for (; k < EMPTY_RECORD.length; k++)
            if (buf[k] != EMPTY_RECORD[k])
                throw new SSLException(decodeString(""));

        throw new SSLException(decodeString(""));
    }

    // Rewrites an SSLv2-format client hello in the buffer as a v3 handshake record
    private void convertV2Hello(byte body[]) throws SSLException {
        if (body.length < 6)
            throw new SSLProtocolException("Invalid SSLv2 client hello");
        buf[0] = 22;
        buf[1] = buf[3];
        buf[2] = buf[4];
        buf[5] = 1;
        buf[9] = buf[1];
        buf[10] = buf[2];
        count = 11;
        int i = ((body[0] & 0xff) << 8) + (body[1] & 0xff);
        int j = ((body[2] & 0xff) << 8) + (body[3] & 0xff);
        int k = ((body[4] & 0xff) << 8) + (body[5] & 0xff);
        int l = 6 + i + j;
        if (l + k > body.length)
            throw new SSLProtocolException("Invalid SSLv2 client hello");
        int needed = count + 32 + 1 + j + 2 + (i / 3 + 1) * 2 + 2;
        if (needed > buf.length) {
            byte grown[] = new byte[needed];
            System.arraycopy(buf, 0, grown, 0, count);
            buf = grown;
        }
        if (k < 32) {
            for (int n = 0; n < 32 - k; n++)
                buf[count++] = 0;

            System.arraycopy(body, l, buf, count, k);
            count += k;
        } else {
            System.arraycopy(body, l + (k - 32), buf, count, 32);
            count += 32;
        }
        int sessionIdOffset = l - j;
        buf[count++] = (byte) j;
        System.arraycopy(body, sessionIdOffset, buf, count, j);
        count += j;
        int cipherSpecOffset = sessionIdOffset - i;
        int out = count + 2;
        // Only three-byte specs with a zero first byte carry a v3 cipher suite
        for (int n = 0; n + 3 <= i; n += 3)
            if (body[cipherSpecOffset + n] == 0) {
                buf[out++] = body[cipherSpecOffset + n + 1];
                buf[out++] = body[cipherSpecOffset + n + 2];
            }

        int suitesLength = out - (count + 2);
        buf[count++] = (byte) (suitesLength >>> 8);
        buf[count++] = (byte) suitesLength;
        count += suitesLength;
        buf[count++] = 1;
        buf[count++] = 0;
        buf[3] = (byte) (count - 5);
        buf[4] = (byte) ((count - 5) >>> 8);
        buf[6] = 0;
        buf[7] = (byte) ((count - 5 - 4) >>> 8);
        buf[8] = (byte) (count - 5 - 4);
        pos = 5;
    }

    static String contentTypeName(int i) {
        switch (i) {
        case 20: // '\024'
            return decodeString("");

        case 21: // '\025'
            return decodeString("");

        case 22: // '\026'
            return decodeString("");

        case 23: // '\027'
            return decodeString("");
        }
        return (new StringBuffer()).append(decodeString("")).append(i).toString();
    }

    boolean overflows(int bufferSize, SslMac sslmac) {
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
