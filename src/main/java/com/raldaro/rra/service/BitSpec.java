/*
 * Holds a key, an enabled flag and a bit specification string, together with the BitSet that the
 * string expands to. The BitSet is built once, in the constructor.
 */
package com.raldaro.rra.service;

import com.raldaro.rra.util.BitSetUtil;
import com.raldaro.rra.util.Range;

import java.util.BitSet;
import java.util.List;

public class BitSpec {

    /*
     * Private Data Members
     */
    private String key;
    private BitSet bits;
    private String bitSpec;
    private boolean enabled;

    public BitSpec(String key, String bitSpec, boolean enabled) {
        this.key = key;
        this.enabled = enabled;
        this.bitSpec = bitSpec;
        /*
         * parse bitSpec and set corresponding bits in bit set.
         */
        bits = new BitSet();
        // Range.expand turns the spec into bit indices, and each one is set through BitSetUtil, so
        // a repeated index just sets the same bit again.
        List<Integer> bitList = Range.expand(bitSpec);
        bitList.stream().forEach(bit -> BitSetUtil.set(bits, bit));
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public BitSet getBits() {
        return bits;
    }

    /**
     * Replaces the bits without touching bitSpec, so after this call the two need not match.
     */
    public void setBits(BitSet bits) {
        this.bits = bits;
    }

    public String getBitSpec() {
        return bitSpec;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String toString() {
        return "{" + getKey() + ":" + BitSetUtil.toString(getBits()) + "}";
    }
}
