/*
 * Presents a sequence of ByteBuffers as one InputStream, consuming them in array order. index
 * names the buffer where the next read begins, and each buffer's position is its own cursor. Reads
 * and skips drain one buffer before moving to the next. mark saves index in markIndex and marks
 * that buffer and every later one, so reset can move all of them back together.
 */
package com.ibm.compat;

import com.ibm.jsse2.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.InvalidMarkException;

/**
 * InputStream view of an array of ByteBuffers, read one after another.
 * End of data is reported as EOF (-2).
 *
 * This class does not implement synchronization, threadsafety,
 * or other concurrent programming constructs.
 */
public class MultiBufferInputStream extends InputStream
{
    protected ByteBuffer[] buffers;

    /**
     * Buffers before index are not read again until reset moves index back.
     */
    private int index = 0;

    /**
     * The value of index at the last mark; reset restores index to it.
     */
    private int markIndex = 0;
        
    private static final int EOF = -2;
    private static final Debug reporter = Debug.getInstance(decodeString(""), decodeString(""));

    public MultiBufferInputStream (ByteBuffer[] byteBuffers)
    {
        buffers = byteBuffers;
    }
    
    public long skip (long n)
    {
        long nSkipped = 0;
    	// With remaining counts 4 and 6, skip(7) drains the first buffer (n becomes 3), advances
    	// the second by 3, sets index to 1 and returns 7.
    	for (int i = index; i < buffers.length; i++) {
    		long nRemaining = buffers[i].remaining();
    		if (n <= nRemaining) {
	            nSkipped += n;
    			buffers[i].position(buffers[i].position() + (int)n);
    			index = i;
				break;
    		} else {
    			n -= nRemaining;
    			nSkipped += nRemaining;
    			buffers[i].position(buffers[i].limit());
    		}
    	}
		
        return nSkipped;
    }

    public int available ()
    {
    	int nAvailable = 0;
    	// Counts only from index onward, because earlier buffers were already drained.
    	for (int i = index; i < buffers.length; i++) {
    		nAvailable += buffers[i].remaining();    		
    	}
    	
        return nAvailable;
    }

    public int read()
    {
        // An underflow moves on to the next buffer; only an underflow in the last buffer returns
        // EOF.
        for (int i = index; i < buffers.length; i++) {
        	try {
        		int nRetVal = buffers[i].get() & 0xFF;
        		index = i;	// store index to last ByteBuffer accessed
        		return nRetVal; 
        	} catch (BufferUnderflowException e) {
        		if (i == buffers.length - 1) {
	        		index = i;	// store index to last ByteBuffer accessed
        			return EOF;
        		}
        	}
        }
        return 0;
    }

    public int read (byte[] b, int off, int len)
    {
    	int nTotalRead = 0;
    	// Once the last buffer is current, this works the same as the single-buffer stream.
    	if (index == buffers.length - 1) {
	        int nRemaining = buffers[index].remaining();
	        if (nRemaining <= 0) {
	            if ((reporter != null) && Debug.isOn(decodeString(""))) {
	                reporter.println(decodeString(""));
	            }            
	            return EOF;
	        }
	        
	        if (len > nRemaining) {
	            len = nRemaining;
	        }
	        buffers[index].get(b, off, len);
	        return len;    		
    	}
    	// With remaining counts 2 and 5, len 4 and index 0, the loop copies 2, moves off by 2 and
    	// lowers len to 2, then copies 2 from the next buffer and returns 4.
    	for (int i = index; i < buffers.length; i++) {
    		int nRemaining = buffers[i].remaining();
			
    		if (len <= nRemaining) {
				buffers[i].get(b, off, len);
				index = i;
				return nTotalRead + len;
			}
			// Empty buffers are passed over; if the last one is empty, the count gathered so far
			// is returned, which can be 0.
			if (nRemaining == 0) {
				if (i == buffers.length - 1) {
					// done
					index = i;
					return nTotalRead;
				}
			} else {
				buffers[i].get(b, off, nRemaining);
				off += nRemaining;
				nTotalRead += nRemaining;
				len -= nRemaining;
			}
    	}
		
		return nTotalRead;
    }

    public void reset()
    {
    	// Each buffer from markIndex on goes back to the mark that mark() placed on it.
    	for (int i = markIndex; i < buffers.length; i++) {
	    	try {
	            buffers[i].reset();
	        } catch (InvalidMarkException imex) {
	        	// When the last buffer has no mark, the buffer at index gets a mark at 0 and keeps
	        	// its position.
	        	if (i == buffers.length - 1) {
		            int nSavedPosition = buffers[index].position();
		            buffers[index].position(0);
		            buffers[index].mark();
		            buffers[index].position(nSavedPosition);
	        	}
	        }
    	}
    	index = markIndex;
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
        // the later buffers are marked at their start, as they are unread
        markIndex = index;
        // Buffers after index are still unread, so marking them records their current positions
        // for reset.
        for (int i = index; i < buffers.length; i++) {
            buffers[i].mark();
        }
    }

    public int read (byte[] b)
        throws IOException
    {
    	return read(b, 0, b.length);
    }

    public int hashCode()
    {
        // Arrays do not override hashCode, equals or toString, so these three use the array's
        // identity.
        return buffers.hashCode();
    }
    
    public boolean equals(Object obj)
    {
        return buffers.equals(obj);
    }

    public String toString()
    {
        return buffers.toString();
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
                key = 8;
                break;
              case 1:
                key = 84;
                break;
              case 2:
                key = 54;
                break;
              case 3:
                key = 5;
                break;
              default:
                key = 114;
                break;
            }
            chars[i] = (char)(chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }

}
