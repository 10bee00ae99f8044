/*
 * Receives indication bit sets, with changed bits, for a listener-chosen mask.
 */
package com.raldaro.waysidecontroller;

import java.util.BitSet;

public interface IndicationListener {
    BitSet getIndicationBitMask();

    void onIndications(BitSet indications,
                       BitSet changed);
}
