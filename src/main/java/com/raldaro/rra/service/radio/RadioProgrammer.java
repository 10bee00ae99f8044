/*
 * Runs an external Python script as a child process to write a channel, and optionally a squelch
 * level, to the radio, then reports the outcome to the listener. run() builds the command line,
 * sends the child's output and errors to a log file, and waits up to a fixed limit. Only a zero
 * exit code within that limit counts as success. Every outcome, including exceptions, is reported
 * through the listener on the thread that calls run().
 */
package com.raldaro.rra.service.radio;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RadioProgrammer implements Runnable {

    /**
     * Upper bound for the child process in milliseconds: 10 * 60 * 1000 = 600000.
     */
    private static final long PROGRAM_MAX_WAIT_TIME = 10 * 60 * 1000; // 10 minutes

    private final int aarChannel;
    private final int squelchLevel;
    private final RadioProgrammingCompletionListener listener;

    private static final Logger logger = LoggerFactory.getLogger("rra");

    public RadioProgrammer(int aarChannel, RadioProgrammingCompletionListener listener) {
        // Passing 0 as the squelch level makes run() leave out the --SQUELCH option.
        this(aarChannel, 0, listener);
    }

    public RadioProgrammer(int aarChannel, int squelchLevel, RadioProgrammingCompletionListener listener) {
        this.aarChannel = aarChannel;
        this.squelchLevel = squelchLevel;
        this.listener = listener;
    }

    @Override
    public void run() {
        boolean programSucceeded = false;
        List<String> args = new ArrayList<>();
        args.add("python3");
        args.add("/opt/quest/rra/bin/maxon_radio_programmer.py");
        // Zero means "not set". The option and its value come before the write subcommand; for
        // example, squelch 3 and channel 12 give: python3 <script> --SQUELCH 3 write 12.
        if (squelchLevel != 0) {
            args.add("--SQUELCH");
            args.add(String.valueOf(squelchLevel));
        }
        args.add("write");
        args.add(String.valueOf(aarChannel));
        ProcessBuilder programProcessBuilder = new ProcessBuilder();
        programProcessBuilder.command(args);
        File logFile = new File("/media/sdcard/logs/internal/radio_program.log");
        // Both streams go to the same file. A File redirect truncates it on each start, so it
        // holds only the latest attempt.
        programProcessBuilder.redirectOutput(logFile);
        programProcessBuilder.redirectError(logFile);
        try {
            logger.info("Programming radio to channel: {}", aarChannel);
            if (squelchLevel != 0) {
                logger.info("Programming radio to squelch level: {}", squelchLevel);
            }
            Process process = programProcessBuilder.start();
            /* Wait the maximum time for the process to finish */
            if (process.waitFor(PROGRAM_MAX_WAIT_TIME, TimeUnit.MILLISECONDS)) {
                /* Process finished within the max wait time */
                programSucceeded = process.exitValue() == 0;
            } else {
                /* Stop program attempt */
                process.destroy();
            }
            logger.info("Radio program succeeded? {}", programSucceeded);
            if (programSucceeded) {
                listener.onRadioProgramSucceeded();
            } else {
                // A timeout and a nonzero exit both report the same failure code.
                listener.onRadioProgramFailed(RadioProgrammingCompletionListener.RADIO_PROGRAM_FAILED);
            }
        } catch (Exception e) {
            // A start failure, such as a missing interpreter, or an interrupted wait ends here and
            // reports the same code as a timeout.
            logger.error("Error programming radio: {}", e.getMessage());
            listener.onRadioProgramFailed(RadioProgrammingCompletionListener.RADIO_PROGRAM_FAILED);
        }
    }
}
