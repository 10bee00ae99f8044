/*
 * Production driver that keeps the same kind of output bitmask and, when it changes, drives the
 * physical outputs by running an external script and mirrors the state to LED banks with i2cset.
 * setState and setLinkState share one lock, and each change ends with a 50 ms pause taken while
 * the lock is still held. Link changes update only the LEDs; the bits sent to the script are
 * masked so the link bit never reaches them.
 */
package com.raldaro.rra.service.output;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@Profile("production")
public class SystemOutputDriver implements OutputDriver {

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

    private int currentOutputState = 0;
    private final Object lock = new Object();

    private static final Logger logger = LoggerFactory.getLogger("rra");
    private static final Logger mainLogger = LoggerFactory.getLogger("rra.main");

    // Output bit for the link LED.
    private static final int LINK_BIT = 13;
    // Output bit for relay control.
    private static final int RELAY_BIT = 14;
    /**
     * Keeps bits 0 to 11 and bit 14 (relay), and drops bits 12 and 13.
     */
    private static final int RRA_OUTPUT_MASK = 0x4FFF;

    @Override
    public void init() {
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
            int newOutputState = currentOutputState;
            for (String id : setList) {
                for (int i = 0; i < OUTPUT_IDS.length; i++) {
                    if (OUTPUT_IDS[i] != null && OUTPUT_IDS[i].equals(id)) {
                        newOutputState |= (1 << i);
                        break;
                    }
                }
            }
            for (String id : clearList) {
                for (int i = 0; i < OUTPUT_IDS.length; i++) {
                    if (OUTPUT_IDS[i] != null && OUTPUT_IDS[i].equals(id)) {
                        newOutputState &= ~(1 << i);
                        break;
                    }
                }
            }

            if ((newOutputState ^ currentOutputState) != 0) {
                // The requested lists are logged only when the mask actually changes.
                if(setList.size() > 0) logger.info("Setting outputs {}", setList);
                if(clearList.size()>0) logger.info("Clearing outputs: {}", clearList);
                logChangedOutputs(newOutputState, currentOutputState);
                spidevDriveOutputs(newOutputState);

                // LEDs are active low, so a set bit becomes 0. State 0x0003 gives bank A 0xFC and
                // bank B 0xFF. The link and relay bits fall in bank B as bits 5 and 6.
                int ledStateA = (~newOutputState) & 0xFF;
                int ledStateB = (~(newOutputState >> 8)) & 0xFF;
                i2cSetLedState(ledStateA, ledStateB);
                // The new state is recorded even if the script or i2cset failed, because both
                // helpers catch their own exceptions.
                currentOutputState = newOutputState;

                // Short delay after driving the outputs.
                try {
                    // Sleeping inside the lock makes any other caller wait out the delay too.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the caller can still see the interrupt.
                    Thread.currentThread().interrupt();
                }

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
                    sb.append(String.format("\t%s\t= %s", OUTPUT_IDS[i], ((newOutputState & mask) != 0 ? "T" : "F")));
                }
            }
        }
        mainLogger.info(sb.toString());
    }

    @Override
    public void setLinkState(boolean linkState) {
        synchronized (lock) {
            int newOutputState = currentOutputState;
            if (linkState) {
                newOutputState |= (1 << LINK_BIT);
            } else {
                newOutputState &= ~(1 << LINK_BIT);
            }

            if ((newOutputState ^ currentOutputState) != 0) {
                int ledStateA = (~newOutputState) & 0xFF;
                int ledStateB = (~(newOutputState >> 8)) & 0xFF;
                i2cSetLedState(ledStateA, ledStateB);
                currentOutputState = newOutputState;

                // Short delay after updating the LEDs.
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }


    private void spidevDriveOutputs(int outputState) {

        // Only set outputs that RRA owns.
        outputState &= RRA_OUTPUT_MASK;

        try {
            // Active low outputs
            int portAOutput = (~outputState) & 0xFF;
            // Bit 14 becomes bit 6 of port B after the shift. Inverting would make the relay
            // active low, so the branch below overwrites bit 6.
            int portBOutput = (~(outputState >> 8)) & 0xFF;
            // Relay control bit on port B
            if((outputState & (1 << RELAY_BIT)) != 0) {
                // Sets bit 6 of port B high when the relay is on.
                portBOutput |= 0x40;
            } else {
                // 0xbf clears only bit 6, turning the relay off.
                portBOutput &= 0xbf;
            }

            // These are the bytes passed to the script, active low but for the relay. For example,
            // state 0x4001 gives "FE" and "FF", with the relay showing as set bit 6 of port B.
            String portAState = String.format("%02X", portAOutput);
            String portBState = String.format("%02X", portBOutput);
            logger.trace("spidev drive output: {} {} {}", String.format("%04X", outputState), portAState, portBState);
            Process driveOutputsProcess = new ProcessBuilder("/opt/quest/rra/bin/drive_outputs.sh", portAState, portBState).start();
            // The script gets 500 ms and is destroyed if still running; the state is treated as
            // applied either way.
            if (!driveOutputsProcess.waitFor(500, TimeUnit.MILLISECONDS)) {
                driveOutputsProcess.destroy();
            }
        } catch (Exception e) {
            logger.error("Error driving output state: {}", e);
        }
    }

    /**
     * Writes bank A and then bank B as two separate i2cset runs, each allowed 50 ms before it is
     * destroyed. Exceptions are swallowed, so an LED update never interrupts an output change.
     */
    private void i2cSetLedState(int ledBankA, int ledBankB) {
        try {
            String ledState;

            ledState = "0x" + String.format("%02X", ledBankA);
            Process driveLedProcess = new ProcessBuilder("i2cset", "-y", "1", "0x25", "0x14", ledState).start();
            if (!driveLedProcess.waitFor(50, TimeUnit.MILLISECONDS)) {
                driveLedProcess.destroy();
            }

            ledState = "0x" + String.format("%02X", ledBankB);
            driveLedProcess = new ProcessBuilder("i2cset", "-y", "1", "0x25", "0x15", ledState).start();
            if (!driveLedProcess.waitFor(50, TimeUnit.MILLISECONDS)) {
                driveLedProcess.destroy();
            }

        } catch (Exception e) {
        }
    }
}
