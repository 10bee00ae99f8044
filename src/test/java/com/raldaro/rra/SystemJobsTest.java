/*
 * Drives host-facing jobs of the running service through its REST API: setting the time and time
 * zone, changing a log level, storing an uploaded update, saving a wayside controller config and
 * feeding development inputs. Host commands are stubs that append their arguments to log files in
 * the folder named by RRA_STATE_DIR, so the assertions read those files. Config changes are
 * checked both through the API and in the copied conf folder that the base class sets up.
 */
package com.raldaro.rra;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

class SystemJobsTest extends RraServiceTestBase {

    /**
     * If RRA_STATE_DIR is unset, Paths.get is handed null and class initialisation fails before
     * any test runs.
     */
    private static final Path STUB_STATE = Paths.get(System.getenv("RRA_STATE_DIR"));

    @Test
    void timeAndTimeZoneReachTheHostCommands() throws Exception {
        assertThat(form("/system/time", "systime", "2026-01-02 03:04:05").getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(Files.readAllLines(STUB_STATE.resolve("date.log"))).contains("--set=2026-01-02 03:04:05");
        assertThat(Files.readAllLines(STUB_STATE.resolve("hwclock.log"))).contains("--systohc");
        // A value that does not parse as a time is refused with 400.
        assertThat(form("/system/time", "systime", "not a time").getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);

        assertThat(form("/system/timezone", "systimezone", "America/Chicago").getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(Files.readAllLines(STUB_STATE.resolve("timedatectl.log"))).contains("set-timezone America/Chicago");
        assertThat(get("/server")).contains("\"timezone\":\"America/Chicago\"");
        // The misspelled zone is refused, and the server still reports the zone set just before,
        // so a failed request leaves the time zone unchanged.
        assertThat(form("/system/timezone", "systimezone", "America/Chicagoo").getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(get("/server")).contains("\"timezone\":\"America/Chicago\"");
    }

    @Test
    void logLevelIsSavedAndTakesEffect() throws Exception {
        // The rra logger starts at INFO with maxHistory 0.
        assertThat(get("/log/rra")).isEqualTo("{\"name\":\"rra\",\"level\":\"INFO\",\"maxHistory\":0}");
        assertThat(form("/log/rra", "loglevel", "DEBUG").getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(get("/log/rra")).contains("\"level\":\"DEBUG\"");
        // The POST must change the live level and also write it into the rra.level variable of the
        // copied rra-logback.xml.
        assertThat(confFile("rra-logback.xml")).contains("<variable name=\"rra.level\" value=\"DEBUG\"/>");
        // logback's scan applies the saved file; while it reloads, every logger is briefly at DEBUG.
        assertThat(await(() -> LoggerFactory.getLogger("rra").isDebugEnabled()
                && !LoggerFactory.getLogger("rra.wayside").isDebugEnabled(), 15)).isTrue();
    }

    @Test
    void updateFileIsStoredInTheUpdateFolderOnly() throws Exception {
        assertThat(upload("rra-1.1.0.jar", "Software").getStatusCode()).isEqualTo(HttpStatus.OK);
        // 3 << 20 is 3 × 1,048,576 = 3,145,728 bytes, the size of the upload built below, so this
        // shows the file arrived whole.
        assertThat(home.resolve("updates/rra-1.1.0.jar")).hasSize(3 << 20);

        // A name with a parent-directory step is refused as an invalid File Name. The check below
        // shows nothing was written one level above the updates folder.
        var escaping = upload("../escape.jar", "Software");
        assertThat(escaping.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(escaping.getBody()).contains("Invalid Parameter(s): [File Name]");
        assertThat(home.resolve("escape.jar")).doesNotExist();
    }

    private org.springframework.http.ResponseEntity<String> upload(String name, String type) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        // The anonymous subclass gives the bytes a filename, which a plain ByteArrayResource
        // lacks, so the part is sent as a file under the name chosen by the test.
        params.add("sw-update", new ByteArrayResource(new byte[3 << 20]) {
            @Override
            public String getFilename() {
                return name;
            }
        });
        params.add("filetype", type);
        return rest.postForEntity("/api/v0/rra/updates", params, String.class);
    }

    @Test
    void waysideControllerIsValidatedSavedAndRestarted() throws Exception {
        // Unit address 0 together with the missing port and poll interval are all reported in one
        // 400 body.
        var refused = form("/wayside-controller", "protocol", "qnet", "unit-addr", "0", "ip-addr", "127.0.0.1");
        assertThat(refused.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(refused.getBody()).contains("Unit Address", "UDP Port", "Poll Interval");

        assertThat(form("/wayside-controller", "protocol", "qnet", "unit-addr", "2", "ip-addr", "127.0.0.1", "ip-port", "18089",
                "control-words", "2", "indication-words", "3", "recall-interval", "4000", "poll-interval", "500",
                "secure-poll", "false", "control-checkback", "false").getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(confFile("wayside-controller-config.xml")).contains("<protocol>qnet</protocol>", "<ip_port>18089</ip_port>");
        ConfigJobsTest.assertValid("wayside-controller-config.xml", "wayside-controller-config.xsd");
        // The saved config is read back through the API: 2 control words and 3 indication words
        // give 16 controls and 24 indications, 8 per word.
        assertThat(get("/wayside-controller")).contains("\"port\":18089", "\"protocol\":\"qnet\"", "\"numControls\":16", "\"numIndications\":24");
    }

    @Test
    void developmentInputsAndDtmfCommandsReachTheService() throws Exception {
        assertThat(json(HttpMethod.POST, "/dev-input", "{\"id\":\"NVIA_1\",\"state\":\"true\"}").getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(get("/digital-inputs")).contains("{\"id\":\"NVIA_1\",\"mnemonic\":\"\",\"state\":true");

        assertThat(json(HttpMethod.POST, "/dev-dtmf", "{\"command\":\"123\"}").getStatusCode()).isEqualTo(HttpStatus.OK);
        // The DTMF command acts asynchronously. The await only waits up to one second, its result
        // is ignored, and the next line does the check.
        await(() -> get("/digital-outputs").contains("{\"id\":\"NVOA_1\",\"mnemonic\":\"\",\"state\":true"), 1);
        assertThat(get("/digital-outputs")).contains("{\"id\":\"NVOA_1\",\"mnemonic\":\"\",\"state\":true");
    }
}
