/*
 * Tests the byte-buffer input streams and the ByteSlice helpers: reading one buffer or several as
 * unsigned bytes with skip, mark and reset, and passing buffers through a block cipher.
 */
package com.ibm.compat;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

class BufferStreamTest {

    @Test
    void oneBufferIsReadAsUnsignedBytesSkippedMarkedAndEnded() throws Exception {
        ByteBufferInputStream in = new ByteBufferInputStream(ByteBuffer.wrap(new byte[] { 1, (byte) 0xFE, 3, 4, 5 }));
        assertEquals(1, in.read());
        // 0xFE must come back as 254, not -2, as InputStream.read requires.
        assertEquals(0xFE, in.read());
        in.mark(100);
        assertEquals(2, in.skip(2));
        // reset returns to the byte after 0xFE, so the next read gives 3 again.
        in.reset();
        assertEquals(3, in.read());
        byte[] b = new byte[8];
        // Only 4 and 5 remain, so an 8-byte read fills 2 and the next read reports end of stream.
        assertEquals(2, in.read(b));
        assertTrue(in.read(b) < 0);
    }

    @Test
    void severalBuffersAreSkippedMarkedAndResetAcrossTheirBounds() {
        MultiBufferInputStream in = new MultiBufferInputStream(new ByteBuffer[] {
                ByteBuffer.wrap(new byte[] { 1, 2, 3 }), ByteBuffer.wrap(new byte[] { (byte) 0xFE, 5, 6 }) });
        assertEquals(1, in.read());
        assertEquals(1, in.skip(1));
        in.mark(100);
        assertEquals(3, in.read());
        assertEquals(0xFE, in.read());
        // mark was set on the first buffer, so reset must step back across the boundary even
        // though 0xFE came from the second buffer.
        in.reset();
        assertEquals(3, in.read());
        assertEquals(0xFE, in.read());
        assertEquals(5, in.read());
    }

    @Test
    void slicesFeedABlockCipherAndCopyIntoBuffers() throws Exception {
        assertEquals(3, ByteSlice.copyToBuffer(new byte[] { 1, 2, 3 }, false).remaining());
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding", new BouncyCastleProvider());
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"), new IvParameterSpec(new byte[16]));
        ByteSlice slice = ByteSlice.fromBuffer(ByteBuffer.allocate(0));
        ByteBuffer out = ByteBuffer.allocate(32);
        // Five bytes are less than one 16-byte AES block, so nothing is written yet; 5 + 6 + 5 =
        // 16 completes one block, leaving the output at position 16.
        assertEquals(0, slice.updateCipherCounted(cipher, ByteBuffer.wrap(new byte[5]), out));
        slice.updateCipher(cipher, ByteBuffer.wrap(new byte[6]), out);
        slice.updateCipher(cipher, ByteBuffer.wrap(new byte[5]), out);
        assertEquals(16, out.position());
    }
}
