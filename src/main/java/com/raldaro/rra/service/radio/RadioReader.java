/*
 * Runs the same Python script with a read subcommand and waits up to five minutes. On a zero exit,
 * it scans the child's standard output for the first line with exactly four colon-separated
 * fields: RX channel, TX channel, mute turn-on tolerance and squelch level. Those values go to
 * onRadioReadSucceeded. A timeout, a nonzero exit, no matching line, or any exception, including a
 * parse error, goes to onRadioReadFailed. The output is read only after the process has ended.
 */
package com.raldaro.rra.service.radio;

import com.google.common.base.Splitter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RadioReader implements Runnable {

    /**
     * 5 * 60 * 1000 = 300000 milliseconds.
     */
    private static final long READ_MAX_WAIT_TIME = 5 * 60 * 1000; // 5 minutes

    private final RadioReadCompletionListener listener;

    private static final Logger logger = LoggerFactory.getLogger("rra");

    public RadioReader(RadioReadCompletionListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        boolean readSucceeded = false;
        List<String> args = new ArrayList<>();
        args.add("python3");
        args.add("/opt/quest/rra/bin/maxon_radio_programmer.py");
        args.add("readvalues");
        args.add("1");
        ProcessBuilder readProcessBuilder = new ProcessBuilder();
        // No redirect is set, so standard output stays a pipe that getInputStream reads once the
        // process has ended.
        readProcessBuilder.command(args);
        try {
            logger.info("Reading radio channel information");
            Process process = readProcessBuilder.start();
            /* Wait the maximum time for the process to finish */
            if (process.waitFor(READ_MAX_WAIT_TIME, TimeUnit.MILLISECONDS)) {
                /* Process finished within the max wait time */
                readSucceeded = process.exitValue() == 0;
            } else {
                /* Stop read attempt */
                process.destroy();
            }
            logger.info("Radio read succeeded? {}", readSucceeded);
            if (readSucceeded) {
                // Empty strings mean "not found". The check after the loop depends on them staying
                // empty when no line matches.
                String rxChannel = "";
                String txChannel = "";
                int squelchLevel = 0;
                int muteTurnOnTolerance = 0;
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Only lines with exactly four fields are used. For example,
                    // "151.25:151.25:5:3" splits into four tokens, while "Channel: 1" gives two
                    // and is skipped.
                    if (!line.contains(":")) {
                        continue;
                    }
                    List<String> tokens = Splitter.on(":").splitToList(line.trim());
                    if (tokens.size() != 4) {
                        continue;
                    }
                    rxChannel = tokens.get(0);
                    txChannel = tokens.get(1);
                    // A non-integer field throws NumberFormatException. That leaves the loop
                    // through the catch block and reports failure, instead of moving on to the
                    // next line.
                    muteTurnOnTolerance = Integer.parseInt(tokens.get(2));
                    squelchLevel = Integer.parseInt(tokens.get(3));
                    /* Verify we can convert both channel values to a float */
                    rxChannel =  String.valueOf(Float.parseFloat(rxChannel));
                    // The round trip through float normalises the text; for example, "151.250"
                    // becomes "151.25" and "151" becomes "151.0".
                    txChannel =  String.valueOf(Float.parseFloat(txChannel));
                    // Only the first matching line is used; later lines are not read.
                    break;
                }
                /* Check we were able to read both the RX channel and the TX channel */
                if (rxChannel.length() > 0 && txChannel.length() > 0) {
                    listener.onRadioReadSucceeded(rxChannel, txChannel, squelchLevel, muteTurnOnTolerance);
                } else {
                    listener.onRadioReadFailed(RadioReadCompletionListener.RADIO_READ_FAILED);
                }
            } else {
                // Reached on a timeout or a nonzero exit code.
                listener.onRadioReadFailed(RadioReadCompletionListener.RADIO_READ_FAILED);
            }
        } catch (Exception e) {
            logger.error("Error reading radio channel information: {}", e.getMessage());
            listener.onRadioReadFailed(RadioReadCompletionListener.RADIO_READ_FAILED);
        }
    }
}
