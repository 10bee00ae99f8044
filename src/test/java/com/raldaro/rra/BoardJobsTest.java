/*
 * Checks jobs that act on files and scripts outside the application: start-up, radio programming,
 * network interface editing, log removal, upload validation, and the test endpoints for GPIO,
 * burn-in, log deletion and shutdown. Log files of chosen ages are created before any test runs,
 * and the start test is ordered first so it can see the start-up cleanup remove the expired one.
 * Many jobs finish after the HTTP reply, so tests wait on a condition first and then assert again
 * to get a clear failure message.
 */
package com.raldaro.rra;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/** Jobs that reach the board's files and scripts: run under stubs/board, which lays them out. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BoardJobsTest extends RraServiceTestBase {
    /**
     * This is the directory the log jobs clean, and the tests write their files into it directly.
     */
    private static final Path LOGS = Paths.get("/media/sdcard/logs/internal");

    @BeforeAll
    static void leaveLogsOfDifferentAges() throws Exception {
        // The two ages sit on either side of the start-up cleanup's limit: the 31-day file must be
        // removed and the 29-day file kept.
        logFile("expired.log", 31);
        logFile("kept.log", 29);
    }

    private static Path logFile(String name, int daysOld) throws Exception {
        Path log = Files.writeString(LOGS.resolve(name), name);
        // Backdates the modification time, which is what the age checks compare; the file's
        // content is just its own name.
        Files.setLastModifiedTime(log, FileTime.from(Instant.now().minus(daysOld, ChronoUnit.DAYS)));
        return log;
    }

    @Test
    @Order(1)
    void startReadsTheSerialNumberAndRemovesExpiredLogs() throws Exception {
        // The expected serial number is read from the state directory named by RRA_STATE_DIR, so
        // the test follows whatever that directory holds.
        String serial = Files.readString(Paths.get(System.getenv("RRA_STATE_DIR"), "serialnum")).trim();
        // Start-up work can finish after the first request, so the test waits for the serial
        // number to appear before asserting it.
        await(() -> get("/server").contains("\"serialnum\":\"" + serial + "\""), 10);
        assertThat(get("/server")).contains("\"serialnum\":\"" + serial + "\"");
        await(() -> !Files.exists(LOGS.resolve("expired.log")), 10);
        assertThat(LOGS.resolve("expired.log")).doesNotExist();
        assertThat(LOGS.resolve("kept.log")).exists();
    }

    @Test
    void radioIsProgrammedThenRead() throws Exception {
        assertThat(form("/radio", "radio-frequency", "160.245", "radio-squelch", "4").getStatusCode()).isEqualTo(HttpStatus.OK);
        // Programming completes after the form reply, so both the status and the squelch read-back
        // must change before the channels are checked.
        await(() -> get("/radio/program-status").contains("succeeded") && get("/radio/squelch").contains("\"4\""), 10);
        // 160.245 maps to channel 9 for both receive and transmit.
        assertThat(get("/radio/channels")).contains("\"rxChannel\":\"160.245:9\"", "\"txChannel\":\"160.245:9\"");
        assertThat(get("/radio/squelch")).isEqualTo("{\"squelch\":\"4\"}");
    }

    @Test
    void networkInterfacesAreReadAndChanged() throws Exception {
        Path interfaces = Paths.get("/etc/network/interfaces");
        // Two static stanzas are written, eth0 with a gateway and eth1 without, so the controller
        // interface (eth1) reports an empty gateway.
        Files.writeString(interfaces, "auto eth0\niface eth0 inet static\n    address 10.0.0.2\n    netmask 255.0.0.0\n"
                + "    gateway 10.0.0.1\n\nauto eth1\niface eth1 inet static\n    address 172.16.0.2\n    netmask 255.255.0.0\n");
        assertThat(get("/system/network-interface/controller"))
                .contains("\"device\":\"eth1\",\"address\":\"172.16.0.2\",\"netmask\":\"255.255.0.0\",\"gateway\":\"\"");

        assertThat(form("/system/network-interface/config", "device", "eth0", "ip-addr", "10.0.0.7", "netmask", "255.255.255.0").getStatusCode())
                .isEqualTo(HttpStatus.OK);
        assertThat(get("/system/network-interface/config")).contains("\"address\":\"10.0.0.7\",\"netmask\":\"255.255.255.0\",\"gateway\":\"\"");
        // Changing eth0 must leave eth1's stanza in the file, which is checked by reading the file
        // itself.
        assertThat(Files.readString(interfaces)).contains("address 172.16.0.2");

        // With the netmask left out the request is refused, and the reply names the missing field
        // in brackets.
        var refused = form("/system/network-interface/config", "device", "eth0", "ip-addr", "10.0.0.8");
        assertThat(refused.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(refused.getBody()).contains("[Netmask]");
    }

    @Test
    void deleteLogsRemovesLogsOlderThanADay() throws Exception {
        // A two-day-old log is past the one-day limit of DELETE /log, while a log written just now
        // is kept.
        logFile("yesterday.log", 2);
        logFile("today.log", 0);
        assertThat(json(HttpMethod.DELETE, "/log", null).getStatusCode()).isEqualTo(HttpStatus.OK);
        await(() -> !Files.exists(LOGS.resolve("yesterday.log")), 10);
        assertThat(LOGS.resolve("yesterday.log")).doesNotExist();
        assertThat(LOGS.resolve("today.log")).exists();
    }

    @Test
    void configUploadIsValidatedAgainstItsSchema() throws Exception {
        // A root with an empty controls element fails schema validation, and the reply carries the
        // validator's message key and the offending element.
        Path broken = Files.writeString(home.resolve("broken-rra-config.xml"), "<rra><controls/></rra>");
        var refused = upload(broken, "RRA Configuration");
        assertThat(refused.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(refused.getBody()).contains("cvc-complex-type.2.4.b", "controls");

        // A valid file of the named type is accepted and placed in the updates directory under its
        // own name.
        assertThat(upload(home.resolve("conf/wayside-controller-config.xml"), "Wayside Controller Configuration").getStatusCode())
                .isEqualTo(HttpStatus.OK);
        assertThat(home.resolve("updates/wayside-controller-config.xml")).exists();
    }

    /**
     * Posts one file as sw-update, with filetype naming which configuration it is.
     */
    private org.springframework.http.ResponseEntity<String> upload(Path file, String type) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        params.add("sw-update", new FileSystemResource(file));
        params.add("filetype", type);
        return rest.postForEntity("/api/v0/rra/updates", params, String.class);
    }

    @Test
    void testJobsReachGpiosBurnInLogsAndShutdown() throws Exception {
        // Writing 1 to GPIO 125's value file must show as srad-prog true in the read-back.
        Files.writeString(Paths.get("/sys/class/gpio/gpio125/value"), "1");
        assertThat(get("/test/gpio")).contains("\"srad-prog\":true", "\"radio-mcu-rst\":false");
        assertThat(json(HttpMethod.PUT, "/test/gpio/srad-brd-pwr", "{\"value\":true}").getStatusCode()).isEqualTo(HttpStatus.OK);
        // Only the start of the file is checked, so any trailing characters after the written 1
        // are allowed.
        assertThat(Files.readString(Paths.get("/sys/class/gpio/gpio204/value"))).startsWith("1");

        assertThat(form("/test/burnin").getStatusCode()).isEqualTo(HttpStatus.OK);
        // A burn-in request leaves a BURNIN marker file in the updates directory.
        assertThat(Paths.get("/var/opt/quest/rra/updates/rra/new/BURNIN")).exists();

        Path fresh = logFile("fresh.log", 0);
        // Unlike DELETE /log, this test endpoint removes even a log written just now.
        assertThat(form("/test/delete-logs").getStatusCode()).isEqualTo(HttpStatus.OK);
        await(() -> !Files.exists(fresh), 10);
        assertThat(fresh).doesNotExist();

        assertThat(form("/test/shutdown").getStatusCode()).isEqualTo(HttpStatus.OK);
        // The shutdown call is recorded in shutdown.log in the state directory, which must contain
        // a line reading now.
        assertThat(Files.readAllLines(Paths.get(System.getenv("RRA_STATE_DIR"), "shutdown.log"))).contains("now");
    }
}
