package com.ibm.compat;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.SignatureException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.ShortBufferException;

/**
 * ByteSlice is a structure used to hold a slice (offset, length) of an
 * array of bytes (byte[]). It is used in conversions between ByteBuffer
 * and byte[] for operations such as the updating of signatures, digests,
 * Ciphers and MACs, which take byte arrays rather than ByteBuffers.
 * When a ByteBuffer is backed by an array, that array is used directly;
 * otherwise the remaining content is copied.
 *
 * This class does not offer Serializable / cloning of the underlying content
 * or any ability to offer changes made back to the original source.
 */

public class ByteSlice {

  public byte[] data;
  public int offset;
  public int length;

  public static final int NONE = -1;

  private static boolean debug = false;

  private ByteSlice() { 
    /* Only created by the factory methods below */ 
  }

  public void updateDigest(MessageDigest counter, ByteBuffer buffer) {
    ByteSlice bs = fromBuffer(buffer);
    counter.update(bs.data, bs.offset, bs.length);
  }

  public void updateSignature(Signature sig, ByteBuffer buffer) 
    throws SignatureException {
    ByteSlice bs = fromBuffer(buffer);
    sig.update(bs.data, bs.offset, bs.length);
  }

  // data is in and result out
  public void updateCipher(Cipher cipher, ByteBuffer data, ByteBuffer result) 
    throws IllegalStateException, ShortBufferException {
    ByteSlice bs = fromBuffer(data);
    byte [] b = cipher.update(bs.data, bs.offset, bs.length);
    for(int i=0; b != null && i<b.length; i++) result.put(b[i]);
  }

  // data is in and result out; returns the number of bytes written
  public int updateCipherCounted(Cipher cipher, ByteBuffer data, 
				 ByteBuffer result) 
    throws IllegalStateException, ShortBufferException {
    int countIn = result.position();
    ByteSlice bs = fromBuffer(data);
    byte [] b = cipher.update(bs.data, bs.offset, bs.length);
    for(int i=0; b != null && i<b.length; i++) result.put(b[i]);
    return result.position() - countIn;
  }

  public void updateMac(Mac alg, ByteBuffer buffer) 
    throws IllegalStateException {
    ByteSlice bs = fromBuffer(buffer);
    alg.update(bs.data, bs.offset, bs.length);
  }

  public static ByteSlice fromBuffer(ByteBuffer buffer) {
    ByteSlice s = new ByteSlice();

    if(buffer.hasArray()) {      // array-backed (best case)
      /* The buffer may have been partly consumed already, so the
	 offset includes position() as well as arrayOffset() */
      try {
	s.data = buffer.array();  
	s.offset = buffer.position() + buffer.arrayOffset();
        s.length = buffer.remaining();
	if(debug) {
	  System.out.println(decodeString("") + s.length);
          System.out.println(decodeString("") + buffer.arrayOffset());
	}
      } catch(Exception e) {
	// fall back to copying below
      }           
    }

    if(s.data == null) {
      // not array-backed: copy the remaining bytes
      s.offset = 0;
      s.length = buffer.remaining(); 
      if(debug)
        System.out.println(decodeString("") + s.length);
      // copy without moving the buffer's position
      s.data = new byte [s.length];
      if(s.length > 0) {
        int i = buffer.position();
        buffer.get(s.data, 0, s.length);
        buffer.position(i);
      }
    }
    return s;
  }

  public static ByteSlice readIntoAt(ByteBuffer b, byte[] data, 
				     int offset, int maxLength) {
    ByteSlice s = new ByteSlice();
    s.data = data;    // using the same array (without copy!)
    s.offset = offset; 
    int remaining = b.remaining();
    s.length = (remaining < maxLength) ? remaining : maxLength; 
    if(debug)
      System.out.println(decodeString("") + s.length);
    if(s.length > 0)  // pull the bytes into the original array
      b.get(s.data, offset, s.length);
    return s;
  }

  public static ByteSlice readInto(ByteBuffer b, byte[] data) {
    return readIntoAt(b, data, 0, data.length);
  }

  public static ByteBuffer copyToBuffer(byte[] data, boolean isDirect) {
    return copyRangeToBuffer(data, 0, data.length, isDirect);      
  }

  public static ByteBuffer copyRangeToBuffer(byte[] data, int offset, 
					     int len, boolean isDirect) {
    ByteBuffer buffer;
    if(offset >= 0 && (offset + len <= data.length)) {
      buffer = isDirect 
	? ByteBuffer.allocateDirect(len)
	: ByteBuffer.allocate(len);
      buffer.put(data, offset, len);
      buffer.flip();
    } else {
      throw new IllegalArgumentException();
    }
    return buffer;
  }

  public static ByteBuffer wrap(byte[] data) {
    return wrapRange(data, 0, data.length);
  }

  public static ByteBuffer wrapRange(byte[] data, int offset, int len) {
    return ByteBuffer.wrap(data, offset, len);
  }
 
  // XOR-decodes a string with a five-character repeating key
  private static String decodeString(String in) {
    char [] chars = in.toCharArray();
    int i = 0;
    while (i < chars.length) {
      int key;
      switch (i % 5) {
        case 0:
          key = 106;
          break;
        case 1:
          key = 74;
          break;
        case 2:
          key = 84;
          break;
        case 3:
          key = 28;
          break;
        default:
          key = 6;
          break;
      }
      chars[i] = (char)(chars[i] ^ key);
      i++;
    }
    return new String(chars);
  }

}
