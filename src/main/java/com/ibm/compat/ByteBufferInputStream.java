/*
 * Presents the unread bytes of one ByteBuffer as an InputStream. Reads, skips and counts all work
 * directly on the buffer's position and limit, so each call moves the buffer's own state. Mark and
 * reset use the buffer's mark; when reset finds no mark, it places one at position 0 and keeps the
 * current position. Running out of data returns the EOF constant instead of throwing.
 */
package com.ibm.compat;

import com.ibm.jsse2.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.InvalidMarkException;

/**
 * InputStream view of a single ByteBuffer.
 * If no mark was set, reset() marks and returns to position 0.
 * End of data is reported as EOF (-2).
 *
 * This class does not implement synchronization, threadsafety,
 * or other concurrent programming constructs.
 */
public class ByteBufferInputStream extends InputStream
{
    /**
     * The stream keeps no cursor of its own: the buffer's position is the read cursor, so any
     * other holder of this buffer sees and moves the same position.
     */
    protected ByteBuffer buffer;
        
    private static final int EOF = -2;
    private static final Debug reporter = Debug.getInstance(decodeString(""), decodeString(""));

    public ByteBufferInputStream (ByteBuffer byteBuffer)
    {
        buffer = byteBuffer;
    }
    
    // returns the number of bytes skipped
    public long skip (long n)
    {
        // With 10 bytes remaining, skip(25) advances 10 and returns 10, while skip(4) advances 4.
        long nSkipped = (n >= buffer.remaining())
            ? buffer.remaining()
            : n;
        buffer.position(buffer.position() + (int)nSkipped);
        return nSkipped;
    }

    public int available ()
    {
        return buffer.remaining();
    }

    public int read()
    {
        try {
            // The mask turns a signed byte such as 0xFF into 255, keeping data values apart from
            // the negative EOF.
            return buffer.get() & 0xFF;
        } catch (BufferUnderflowException e) {
            return EOF;
        }
    }

    public int read (byte[] b, int off, int len)
    {
        int nRemaining = buffer.remaining();
        if (nRemaining <= 0) {
            if ((reporter != null) && Debug.isOn(decodeString(""))) {
                reporter.println(decodeString(""));
            }            
            return EOF;
        }
        
        // With 3 bytes remaining and len 8, only 3 bytes are copied into b at off and 3 is
        // returned.
        if (len > nRemaining) {
            len = nRemaining;
        }
        buffer.get(b, off, len);
        return len;
    }

    public void reset()
    {
        try {
            buffer.reset();
        } catch (InvalidMarkException imex) {
            // No mark exists, so one is set at 0 and the position is restored; this call leaves
            // the position unchanged, and a later reset returns to 0.
            int nSavedPosition = buffer.position();
            buffer.position(0);
            buffer.mark();
            buffer.position(nSavedPosition);
        }
    }

    public void close()
        throws IOException
    {
    }

    public boolean markSupported()
    {
        return true;
    }

    public void mark (int readLimit)
    {
        buffer.mark();
    }

    public int read (byte[] b)
        throws IOException
    {
        // readInto copies up to b.length bytes into b from index 0 and advances the buffer; an
        // empty b returns 0 rather than EOF.
        ByteSlice bs = ByteSlice.readInto(buffer, b);
        return (bs.length == 0 && b.length > 0) ? EOF : bs.length;
    }

    public int hashCode()
    {
        return buffer.hashCode();
    }
    
    public boolean equals(Object obj)
    {
        return buffer.equals(obj);
    }

    public String toString()
    {
        return buffer.toString();
    }

    // XOR-decodes a string with a five-character repeating key
    private static String decodeString(String in) {
        // Each char is XORed with a key chosen by its index mod 5, so the output has the same
        // length as the input.
        char [] chars = in.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
              case 0:
                key = 18;
                break;
              case 1:
                key = 104;
                break;
              case 2:
                key = 48;
                break;
              case 3:
                key = 14;
                break;
              default:
                key = 86;
                break;
            }
            chars[i] = (char)(chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }

}
