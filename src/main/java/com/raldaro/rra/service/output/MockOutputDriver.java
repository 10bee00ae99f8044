/*
 * Development driver that keeps output states as a bitmask in memory and logs changes instead of
 * driving hardware. Bit i stands for OUTPUT_IDS[i], and bit 13 is the link state. setState and
 * setLinkState change the mask under one shared lock.
 */
package com.raldaro.rra.service.output;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@Profile("development")
public class MockOutputDriver implements OutputDriver {

    // NV output IDs corresponding to NVOA_n and NVOB_n bits, as well as individual RELAY control bit.
    private static final String[] OUTPUT_IDS = {
        "NVOA_1",
        "NVOA_2",
        "NVOA_3",
        "NVOA_4",
        "NVOA_5",
        "NVOA_6",
        "NVOB_7",
        "NVOB_8",
        "NVOB_9",
        "NVOB_10",
        "NVOB_11",
        "NVOB_12",
        null,   // bit 12 not controlled
        null,   // bit 13 link LED, set through setLinkState
        "RELAY_CONTROL"  // bit 14 relay control
    };

    /**
     * Bit i mirrors OUTPUT_IDS[i]; bit 13 holds the link state.
     */
    private int currentOutputState = 0;
    private final Object lock = new Object();

    private static final Logger mainLogger = LoggerFactory.getLogger("rra.main");
    private static final int LINK_BIT = 13;

    @Override
    public void init() {
        // Clears all thirteen named outputs; the link bit is left unchanged.
        setState(new ArrayList<>(), List.of("NVOA_1", "NVOA_2",
                                            "NVOA_3", "NVOA_4",
                                            "NVOA_5", "NVOA_6",
                                            "NVOB_7", "NVOB_8",
                                            "NVOB_9", "NVOB_10",
                                            "NVOB_11", "NVOB_12", "RELAY_CONTROL"));
    }

    @Override
    public void setState(List<String> setList, List<String> clearList) {
        synchronized (lock) {
            // Works on a copy so the result can be compared with the old mask before it is stored.
            int newOutputState = currentOutputState;
            for (String id : setList) {
                for (int i = 0; i < OUTPUT_IDS.length; i++) {
                    if (OUTPUT_IDS[i] != null && OUTPUT_IDS[i].equals(id)) {
                        // The bit index is the array position, so "NVOB_7" at index 6 sets mask
                        // 0x40. IDs not in the table change nothing.
                        newOutputState |= (1 << i);
                        break;
                    }
                }
            }
            // Clears are applied after sets, so an ID in both lists ends up cleared.
            for (String id : clearList) {
                for (int i = 0; i < OUTPUT_IDS.length; i++) {
                    if (OUTPUT_IDS[i] != null && OUTPUT_IDS[i].equals(id)) {
                        newOutputState &= ~(1 << i);
                        break;
                    }
                }
            }

            // XOR is non-zero only if some bit differs, so a request that changes nothing is not
            // logged.
            if ((newOutputState ^ currentOutputState) != 0) {
                logChangedOutputs(newOutputState, currentOutputState);
                currentOutputState = newOutputState;
            }
        }
    }

    private void logChangedOutputs(int newOutputState, int oldOutputState) {
        StringBuilder sb = new StringBuilder();
        sb.append("NV Output State Change\n");
        for(int i = 0; i < OUTPUT_IDS.length; i++) {
            if(OUTPUT_IDS[i] != null) {
                int mask = 1 << i;
                if((newOutputState & mask) != (oldOutputState & mask)) {
                    // Each changed bit adds an entry such as "\tNVOA_1\t= T"; unchanged bits and
                    // the null slots are left out.
                    sb.append(String.format("\t%s\t= %s", OUTPUT_IDS[i], ((newOutputState & mask) != 0 ? "T" : "F")));
                }
            }
        }
        mainLogger.info(sb.toString());
    }

    @Override
    public void setLinkState(boolean linkState) {
        // Link changes are stored without being logged.
        synchronized (lock) {
            int newOutputState = currentOutputState;
            if (linkState) {
                newOutputState |= (1 << LINK_BIT);
            } else {
                newOutputState &= ~(1 << LINK_BIT);
            }

            if ((newOutputState ^ currentOutputState) != 0) {
                currentOutputState = newOutputState;
            }
        }
    }
}
