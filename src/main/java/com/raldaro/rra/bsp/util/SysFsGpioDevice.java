/*
 * Reads and drives one GPIO line through its sysfs value file, which stays open for the object's
 * lifetime. The constructor opens the file once, getValue and setValue each rewind to offset zero
 * before their one-byte access, and close releases the handle.
 */
package com.raldaro.rra.bsp.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.nio.file.Paths;

public class SysFsGpioDevice implements AutoCloseable {
    private static final String SYSFS_GPIO_ROOT_DIR = "/sys/class/gpio";
    private static final String SYSFS_GPIO_PIN_DIR_PREFIX = "gpio";
    private static final String SYSFS_GPIO_PIN_VALUE_FILE = "value";
    private static final String FILE_OPEN_MODE_READ_WRITE = "rw";
    private static final byte SYSFS_GPIO_PIN_LOW_VALUE = 0x30;
    private static final byte SYSFS_GPIO_PIN_HIGH_VALUE = 0x31;

    private final RandomAccessFile valueFile;

    /**
     * For example, gpioNum 17 opens /sys/class/gpio/gpio17/value. An IOException is thrown here if
     * that file cannot be opened read-write.
     */
    public SysFsGpioDevice(final int gpioNum) throws IOException {
        final Path valueFilePath =
                Paths.get(SYSFS_GPIO_ROOT_DIR).resolve(SYSFS_GPIO_PIN_DIR_PREFIX + gpioNum)
                        .resolve(SYSFS_GPIO_PIN_VALUE_FILE);

        valueFile = new RandomAccessFile(valueFilePath.toFile(), FILE_OPEN_MODE_READ_WRITE);
    }

    public boolean getValue() throws IOException {
        valueFile.seek(0);
        // Any byte other than the high value reads as false, including the low value.
        return (valueFile.readByte() == SYSFS_GPIO_PIN_HIGH_VALUE);
    }

    public void setValue(final boolean value) throws IOException {
        valueFile.seek(0);
        valueFile.writeByte(value ? SYSFS_GPIO_PIN_HIGH_VALUE : SYSFS_GPIO_PIN_LOW_VALUE);
    }

    @Override
    public void close() {
        try {
            valueFile.close();
        } catch (Exception e) {
            // errors on close are ignored
        }
    }
}
