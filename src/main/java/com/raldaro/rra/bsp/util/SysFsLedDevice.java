/*
 * Controls one LED through sysfs by writing text to its trigger, delay_on and delay_off files. No
 * file is held open. The constructor only builds the three paths, and each setter opens, writes
 * and closes its own files, so close has nothing to release.
 */
package com.raldaro.rra.bsp.util;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class SysFsLedDevice implements AutoCloseable {
    private static final String SYSFS_LED_ROOT_DIR = "/sys/class/leds";

    private static final String SYSFS_LED_TRIGGER_FILE = "trigger";
    private static final String SYSFS_LED_DELAY_ON_FILE = "delay_on";
    private static final String SYSFS_LED_DELAY_OFF_FILE = "delay_off";

    public static final String SYSFS_LED_TRIGGER_NONE = "none";
    public static final String SYSFS_LED_TRIGGER_TIMER = "timer";

    private final Path triggerFilePath;
    private final Path delayOnFilePath;
    private final Path delayOffFilePath;

    /**
     * Nothing on disk is touched here, so a wrong LED name only shows up as an IOException on the
     * first setter call.
     */
    public SysFsLedDevice(final String ledName) throws IOException {
        triggerFilePath = Paths.get(SYSFS_LED_ROOT_DIR).resolve(ledName).resolve(SYSFS_LED_TRIGGER_FILE);
        delayOnFilePath = Paths.get(SYSFS_LED_ROOT_DIR).resolve(ledName).resolve(SYSFS_LED_DELAY_ON_FILE);
        delayOffFilePath = Paths.get(SYSFS_LED_ROOT_DIR).resolve(ledName).resolve(SYSFS_LED_DELAY_OFF_FILE);
    }

    public void setTrigger(final String trigger) throws IOException {
        // Try-with-resources closes the writer, which flushes the text into the file, and the
        // writer uses the platform default charset.
        try (FileWriter writer = new FileWriter(triggerFilePath.toFile())) {
            writer.write(trigger);
        }
    }

    /**
     * Both files are opened before either is written, so a failure opening either one writes
     * nothing. The same value goes to both, giving equal on and off times.
     */
    public void setDelay(final int delay) throws IOException {
        try (FileWriter onWriter = new FileWriter(delayOnFilePath.toFile());
             FileWriter offWriter = new FileWriter(delayOffFilePath.toFile())) {
            onWriter.write(Integer.toString(delay));
            offWriter.write(Integer.toString(delay));
        }
    }

    @Override
    public void close() {
        // no-op
    }
}
