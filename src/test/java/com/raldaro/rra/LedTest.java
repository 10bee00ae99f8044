/*
 * Copies the shipped files, starts the whole application in the development profile on a random
 * port, and checks that start-up switched the health LED's trigger file from none to timer.
 */
package com.raldaro.rra;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/** Runs under stubs/board, whose /sys/class holds the health LED's files. */
class LedTest {

    @Test
    void healthLedBlinksOnceTheServiceHasStarted() throws Exception {
        Path trigger = Paths.get("/sys/class/leds/green-led/trigger");
        Files.writeString(trigger, "none");
        RraServiceTestBase.copyShippedFiles();
        RraApplication.main(new String[] { "--spring.profiles.active=development", "--server.port=0" });
        assertThat(trigger).hasContent("timer");
    }
}
