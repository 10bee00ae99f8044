/*
 * Runs the service's wayside controller against stub peers started outside the JVM, which talk to
 * the tests through files under RRA_STATE_DIR. A stub writes the control words it receives to a
 * controls file and log, and answers with the words written to an indications file. While a file
 * named silent exists, the stub stops answering. The tests are ordered because they share one
 * service and one stub state, and each leaves the link and indications as the next one expects.
 */
package com.raldaro.rra;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.http.HttpMethod;

/** The wayside controller against the peers of stubs/board: its GENISYS station, then a QNET server. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WaysideControllerTest extends RraServiceTestBase {
    private static final Path STATE = Paths.get(System.getenv("RRA_STATE_DIR"));
    private static final Path GENISYS = STATE.resolve("genisys");
    private static final Path QNET = STATE.resolve("qnet");

    private static String read(Path file) throws Exception {
        // A missing file reads as empty, so a polled condition stays false instead of throwing
        // before the stub has written it.
        return Files.exists(file) ? Files.readString(file).trim() : "";
    }

    private boolean linkUp() {
        return get("/server").contains("\"controllerLinkStatus\":true");
    }

    private String output(String id) {
        String outputs = get("/digital-outputs");
        // Cuts the outputs JSON at the entry for id so callers can test that entry with
        // startsWith. If the id is absent, indexOf gives -1 and substring throws.
        return outputs.substring(outputs.indexOf("{\"id\":\"" + id + "\""));
    }

    @Test
    @Order(1)
    void genisysLinkCarriesHealthMaintainedAndMomentaryControlsAndIndications() throws Exception {
        // Indications are cleared before the link comes up so NVOA_1 starts off.
        Files.writeString(GENISYS.resolve("indications"), "0,0,0,0");
        assertThat(await(this::linkUp, 15)).isTrue();
        // With no inputs set the first control word is 4. Setting NVIA_1 below must raise it to 6.
        assertThat(await(() -> read(GENISYS.resolve("controls")).equals("4,0,0,0"), 5)).isTrue();

        json(HttpMethod.POST, "/dev-input", "{\"id\":\"NVIA_1\",\"state\":\"true\"}");
        assertThat(await(() -> read(GENISYS.resolve("controls")).equals("6,0,0,0"), 5)).isTrue();

        // The DTMF control is momentary. The log must gain more than one line and contain 7,0,0,0,
        // while the controls file ends back at 6,0,0,0.
        int before = Files.readAllLines(GENISYS.resolve("controls.log")).size();
        json(HttpMethod.POST, "/dev-dtmf", "{\"command\":\"123\"}");
        assertThat(await(() -> read(GENISYS.resolve("controls")).equals("6,0,0,0")
                && Files.readAllLines(GENISYS.resolve("controls.log")).size() > before + 1, 10)).isTrue();
        List<String> sent = Files.readAllLines(GENISYS.resolve("controls.log"));
        assertThat(sent.subList(before, sent.size())).contains("7,0,0,0");

        Files.writeString(GENISYS.resolve("indications"), "1,0,0,0");
        assertThat(await(() -> output("NVOA_1").startsWith("{\"id\":\"NVOA_1\",\"mnemonic\":\"\",\"state\":true"), 5)).isTrue();
        // Indications are cleared again so later tests start from a clean stub.
        Files.writeString(GENISYS.resolve("indications"), "0,0,0,0");
    }

    @Test
    @Order(2)
    void updateRestartsTheControllerWithCheckbackThenExecute() throws Exception {
        // Frames are counted first so that only frames sent after the restart are searched for FC
        // FE.
        int before = Files.readAllLines(GENISYS.resolve("frames.log")).size();
        form("/wayside-controller", "protocol", "genisys", "unit-addr", "1", "ip-addr", System.getenv("RRA_WAYSIDE_PEER"),
                "ip-port", "5000", "control-words", "4", "indication-words", "4", "recall-interval", "5000",
                "poll-interval", "500", "secure-poll", "true", "control-checkback", "true");
        assertThat(await(() -> {
            List<String> frames = Files.readAllLines(GENISYS.resolve("frames.log"));
            return String.join(" ", frames.subList(before, frames.size())).contains("FC FE");
        }, 15)).isTrue();
        assertThat(await(this::linkUp, 5)).isTrue();
    }

    @Test
    @Order(3)
    void linkGoesDownWhenTheStationStopsAnswering() throws Exception {
        assertThat(await(this::linkUp, 15)).isTrue();
        // The silent file is deleted in finally so that the station answers again for the later
        // tests, even if the wait fails.
        Path silent = Files.writeString(GENISYS.resolve("silent"), "");
        try {
            assertThat(await(() -> !linkUp(), 15)).isTrue();
        } finally {
            Files.delete(silent);
        }
        assertThat(await(this::linkUp, 15)).isTrue();
    }

    @Test
    @Order(4)
    void qnetControlsArePostedIndicationsPolledAndLinkLossDetected() throws Exception {
        int port;
        // Binding port 0 and then closing the socket gives a port that was free a moment ago,
        // which is handed to the stub server.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The script path is relative to the working directory the tests run in.
        Process server = new ProcessBuilder("python3", Paths.get("../../../../stubs/qnet-server.py").toString(), "--port", String.valueOf(port))
                .inheritIO().start();
        try {
            Files.writeString(Files.createDirectories(QNET).resolve("indications"), "0,0");
            // NVOA_3 is given bitSpec "10" before the controller switches to QNET. Writing
            // indications "0,2" below must then turn it on.
            json(HttpMethod.PATCH, "/digital-outputs/NVOA_3", "{\"key\":\"NVOA_3\",\"mnemonic\":\"\",\"bitSpec\":\"10\"}");
            form("/wayside-controller", "protocol", "qnet", "unit-addr", "1", "ip-addr", "127.0.0.1", "ip-port", String.valueOf(port),
                    "control-words", "2", "indication-words", "2", "recall-interval", "1000", "poll-interval", "1000",
                    "secure-poll", "false", "control-checkback", "false");
            assertThat(await(this::linkUp, 10)).isTrue();
            assertThat(await(() -> read(QNET.resolve("controls")).equals("6,0"), 10)).isTrue();

            Files.writeString(QNET.resolve("indications"), "0,2");
            assertThat(await(() -> output("NVOA_3").startsWith("{\"id\":\"NVOA_3\",\"mnemonic\":\"\",\"state\":true"), 5)).isTrue();

            Path silent = Files.writeString(QNET.resolve("silent"), "");
            try {
                // After one second of silence the link must still be up, and it must drop within
                // the next five seconds. So loss is reported after a delay, not on the first
                // missed reply.
                Thread.sleep(1000);
                assertThat(linkUp()).isTrue();
                assertThat(await(() -> !linkUp(), 5)).isTrue();
            } finally {
                Files.delete(silent);
            }
        } finally {
            // destroy stops the stub server even when an assertion above fails.
            server.destroy();
        }
    }
}
