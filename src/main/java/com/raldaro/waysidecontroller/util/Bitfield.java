package com.raldaro.waysidecontroller.util;

import java.util.BitSet;

/**
 * Bits received for a range of bytes, with the mask of the bytes that were present.
 */
public class Bitfield {
    public final BitSet bits;
    public final BitSet mask;

    public Bitfield(BitSet bits, BitSet mask) {
        this.bits = bits;
        this.mask = mask;
    }
}
