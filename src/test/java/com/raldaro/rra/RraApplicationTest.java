/*
 * Boots the service through the shared base class and checks over HTTP that each configuration
 * file was loaded and that the server info reports versions, names and short config ids. It also
 * checks that a copy of the configuration that breaks its schema makes a direct call to
 * RraApplication.main print the validation error.
 */
package com.raldaro.rra;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@ExtendWith(OutputCaptureExtension.class)
class RraApplicationTest extends RraServiceTestBase {

    @Test
    void startLoadsEveryConfigFileAndTheWaysideController() {
        // Each endpoint is checked for one value from the shipped configuration, so a file that
        // failed to load shows up as a missing field.
        assertThat(get("/dtmf-commands")).contains("\"command\":\"123\"");
        assertThat(get("/audio-clips")).contains("\"eventTrigger\":\"LINKDOWN\"");
        assertThat(get("/radio/frequencies")).contains("160.215:7");
        assertThat(get("/log/global")).contains("\"maxHistory\":30");
        assertThat(get("/wayside-controller")).contains("\"id\":\"rra_controller\"", "\"protocol\":\"genisys\"");
    }

    @Test
    void serverInfoShowsVersionsNamesAndConfigIds() {
        String info = get("/server");
        assertThat(info).contains("\"componentVersion\":\"1.0.0\"", "\"systemName\":\"RRA\"",
                "\"riSwVersion\":\"?.?.?\"", "\"controllerLinkEnabled\":true");
        // Each config version must be seven lowercase hex characters. The start time must be two
        // digits, three word characters, four digits, a space and eight digits or colons.
        assertThat(info).containsPattern("\"rraConfigVersion\":\"[0-9a-f]{7}\"")
                .containsPattern("\"waysideControllerConfigVersion\":\"[0-9a-f]{7}\"")
                .containsPattern("\"startTime\":\"\\d\\d\\w{3}\\d{4} [\\d:]{8}\"");
    }

    @Test
    void configThatFailsItsSchemaStopsTheStart(CapturedOutput output) throws Exception {
        String confPath = System.getProperty("rra.conf.path");
        try {
            // copyShippedFiles points the conf, log and update properties at a fresh copy, so this
            // edit leaves alone the copy the running context uses.
            Path broken = copyShippedFiles().resolve("conf/rra-config.xml");
            Files.writeString(broken, Files.readString(broken).replace("<controls>", "<controls><unknown/>"));
            RraApplication.main(new String[] { "--spring.profiles.active=development", "--server.port=0" });
        } finally {
            // Both conf properties go back to the one folder read before the copy, because
            // copyShippedFiles had set both to the same conf folder.
            System.setProperty("rra.conf.path", confPath);
            System.setProperty("waysidecontroller.conf.path", confPath);
        }
        assertThat(output.getOut()).contains("Invalid configuration file.", "'unknown'");
    }
}
