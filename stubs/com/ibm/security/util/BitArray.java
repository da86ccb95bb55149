// Stand-in for the outside com.ibm.security.util.BitArray: the bytes of a
// BIT STRING, first bit in the high bit of the first byte.
package com.ibm.security.util;

public class BitArray {

    private final byte[] bits;

    BitArray(byte[] bits) {
        this.bits = bits;
    }

    public byte[] toByteArray() {
        return bits.clone();
    }
}
