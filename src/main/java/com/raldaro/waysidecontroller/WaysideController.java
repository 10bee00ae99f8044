/*
 * Common contract for the protocol-specific wayside controllers built by WaysideControllerFactory
 * and driven by WaysideControllerService through start and stop. Controls are written as bit sets
 * paired with masks. Indications are either read as a BitSet or pushed to registered listeners.
 */
package com.raldaro.waysidecontroller;

import java.util.BitSet;

public interface WaysideController {
    String getId();

    String getUrl();

    String getProtocol();

    boolean isEnabled();

    int getSlaveAddress();

    String getIpAddress();

    int getPort();

    int getPollInterval();

    int getRecallInterval();

    void start();

    void stop();

    int getNumControls();

    int getNumIndications();

    boolean getUseSecurePoll();

    boolean getUseControlCheckback();

    boolean getLinkStatus();

    /**
     * Sets momentary and maintained controls in one call, each bit set paired with its own mask.
     */
    void setControls(BitSet momentaryControls,
                     BitSet momentaryMask,
                     BitSet maintainedControls,
                     BitSet maintainedMask);

    void setMomentaryControls(BitSet controls,
                              BitSet mask);

    void setMaintainedControls(BitSet controls,
                               BitSet mask);

    BitSet getIndications();

    void registerIndicationListener(IndicationListener indicationListener);

    void registerLinkStatusListener(LinkStatusListener linkStatusListener);
}
