/*
 * Maps one-based bit numbers onto a zero-based BitSet: number n is stored at index n - 1. toString
 * prints them back as one-based numbers.
 */
package com.raldaro.rra.util;

import java.util.BitSet;

public class BitSetUtil {

    public static void set(BitSet bitSet, int bitIndex) {
        // Numbers 0 and below are ignored here. clear and get have no such guard, so 0 gives index
        // -1, which BitSet rejects with IndexOutOfBoundsException.
        if (bitIndex > 0) {
            bitSet.set(bitIndex - 1);
        }
    }

    public static void clear(BitSet bitSet, int bitIndex) {
        bitSet.clear(bitIndex - 1);
    }

    public static boolean get(BitSet bitSet, int bitIndex) {
        return bitSet.get(bitIndex - 1);
    }

    public static String toString(BitSet bitSet) {
        StringBuilder b = new StringBuilder();
        b.append('{');

        if (bitSet != null) {
            int i = bitSet.nextSetBit(0);
            if (i != -1) {
                b.append(i + 1);
                // For example, set indexes {0, 2, 3} print as "{1, 3, 4}", and a null set prints
                // "{}".
                for (i = bitSet.nextSetBit(i + 1); i >= 0; i = bitSet.nextSetBit(i + 1)) {
                    int endOfRun = bitSet.nextClearBit(i);
                    do {
                        b.append(", ").append(i + 1);
                    } while (++i < endOfRun);
                }
            }
        }
        b.append('}');
        return b.toString();
    }
}
