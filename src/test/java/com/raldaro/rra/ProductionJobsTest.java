/*
 * Runs the application in the production profile and drives it through files in the state
 * directory: a control file that feeds radio-interface input, logs of played clips, frames and
 * i2cset calls, the scanned-input file, and GPIO value files. Before any test, the wayside
 * controller is disabled, clip 2 is bound to input NVIA_3, and raw files for clips 1 and 2 are
 * stored on the radio-interface side. Most tests write an input and then wait on a condition,
 * because scanning and playback run on their own schedule. Upload tests follow the upload
 * tracker's event stream, whose first line gives a transaction ID and whose later lines give
 * status codes.
 */
package com.raldaro.rra;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;

import com.raldaro.rra.bsp.RiCommImpl;
import com.raldaro.rra.service.output.OutputDriver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/** The production profile under stubs/board, against the radio interface stand-in and the board scripts. */
@SpringBootTest(classes = RraApplication.class, webEnvironment = WebEnvironment.RANDOM_PORT,
        properties = "spring.profiles.active=production")
class ProductionJobsTest extends RraServiceTestBase {
    /**
     * The state directory comes from RRA_STATE_DIR; RI below it holds the radio interface's
     * control file, logs and stored clips.
     */
    private static final Path STATE = Paths.get(System.getenv("RRA_STATE_DIR"));
    private static final Path RI = STATE.resolve("ri");

    @Autowired
    private OutputDriver outputDriver;

    @Autowired
    @Qualifier("taskScheduler")
    private TaskScheduler taskScheduler;

    @BeforeAll
    static void storeTheLinkDownAndNVIA3ClipsOnTheRadioInterfaceAndDisableTheWaysideController() throws Exception {
        Path wayside = home.resolve("conf/wayside-controller-config.xml");
        // The replace turns every enabled="true" in the wayside file into false.
        Files.writeString(wayside, Files.readString(wayside).replace("enabled=\"true\"", "enabled=\"false\""));
        Path audio = home.resolve("conf/rra-audio-config.xml");
        // Clip 2 has no bits, repeat 0 and input NVIA_3, so activating NVIA_3 plays it.
        Files.writeString(audio, Files.readString(audio).replace("</audio>",
                "<clip id=\"2\"><filename>door.wav</filename><bits/><repeat>0</repeat><inputs><input>NVIA_3</input></inputs></clip></audio>"));
        // Sixteen zero bytes per clip are enough for the clips to exist on the radio-interface
        // side.
        Files.write(RI.resolve("clips/1.raw"), new byte[16]);
        Files.write(RI.resolve("clips/2.raw"), new byte[16]);
        // With no scanned-input file, no input is active until a test writes one.
        Files.deleteIfExists(STATE.resolve("nv-inputs"));
    }

    private static void control(String line) throws Exception {
        // Each write replaces the control file with one newline-terminated command.
        Files.writeString(RI.resolve("control"), line + "\n");
    }

    private static List<String> lines(Path file) throws Exception {
        // A missing file counts as empty, so counts taken before anything is logged start at 0.
        return Files.exists(file) ? Files.readAllLines(file) : List.of();
    }

    private static Callable<Boolean> played(int before) {
        // True once played.log has grown past a count taken earlier, so only plays after that
        // point are seen.
        return () -> lines(RI.resolve("played.log")).size() > before;
    }

    @Test
    void dtmfKeysFromTheRadioBecomeACommandAfterTheGap() throws Exception {
        int before = lines(RI.resolve("played.log")).size();
        control("keys 123");
        // Nothing may play during the short first wait, which shows the service waits for a gap
        // after the last key; within the longer wait the command fires and clip 1 plays.
        assertThat(await(played(before), 2)).isFalse();
        assertThat(await(played(before), 5)).isTrue();
        assertThat(lines(RI.resolve("played.log")).get(before)).isEqualTo("1");
    }

    @Test
    void scannedInputsReachTheServiceAndAFailedScanReportsNothing() throws Exception {
        Files.writeString(STATE.resolve("nv-inputs"), "NVIA_2");
        assertThat(await(() -> get("/digital-inputs").contains("{\"id\":\"NVIA_2\",\"mnemonic\":\"\",\"state\":true"), 5)).isTrue();
        // The scan also writes the input LEDs on i2c device 0x24, register 0x14: 0xFD is 1111
        // 1101, with bit 1 low for NVIA_2.
        assertThat(await(() -> lines(STATE.resolve("i2cset.log")).contains("-y 1 0x24 0x14 0xFD"), 2)).isTrue();

        // An unknown name makes the scan fail, and a failed scan changes nothing, so after a pause
        // NVIA_2 is still on.
        Files.writeString(STATE.resolve("nv-inputs"), "NVIX_1");
        Thread.sleep(1000);
        assertThat(get("/digital-inputs")).contains("{\"id\":\"NVIA_2\",\"mnemonic\":\"\",\"state\":true");

        Files.writeString(STATE.resolve("nv-inputs"), "");
        // An empty file is a successful scan with nothing active, so NVIA_2 goes false.
        assertThat(await(() -> get("/digital-inputs").contains("{\"id\":\"NVIA_2\",\"mnemonic\":\"\",\"state\":false"), 5)).isTrue();
    }

    @Test
    void updatingAnInputKeepsTheStateOfTheOthers() throws Exception {
        int before = lines(RI.resolve("played.log")).size();
        Files.writeString(STATE.resolve("nv-inputs"), "NVIA_3");
        assertThat(await(played(before), 5)).isTrue();
        // Activating NVIA_3 plays clip 2, which was bound to that input before the tests.
        assertThat(lines(RI.resolve("played.log")).get(before)).isEqualTo("2");
        assertThat(json(HttpMethod.PATCH, "/digital-inputs/NVIA_4", "{\"key\":\"NVIA_4\",\"mnemonic\":\"GATE\",\"bitSpec\":\"\"}").getStatusCode())
                .isEqualTo(HttpStatus.OK);
        // Editing a different input must not disturb NVIA_3's state; had it been reset and seen
        // again, clip 2 would have played a second time.
        assertThat(await(played(before + 1), 2)).isFalse();
        // Clears the inputs for later tests.
        Files.writeString(STATE.resolve("nv-inputs"), "");
    }

    @Test
    void outputsDriveThePortBytesAndLedsButTheLinkBitOnlyTheLeds() throws Exception {
        outputDriver.setState(List.of("NVOA_2", "RELAY_CONTROL"), List.of());
        // NVOA_2 clears bit 1 of the first port byte (FD) and of LED register 0x14, while
        // RELAY_CONTROL leaves the second port byte at FF and clears bit 6 of LED register 0x15
        // (BF).
        assertThat(STATE.resolve("nv-outputs")).hasContent("FD FF");
        assertThat(lastLines(STATE.resolve("i2cset.log"))).containsExactly("-y 1 0x25 0x14 0xFD", "-y 1 0x25 0x15 0xBF");

        outputDriver.setLinkState(true);
        assertThat(STATE.resolve("nv-outputs")).hasContent("FD FF");
        // The link bit clears bit 5 of LED register 0x15 (0xBF to 0x9F) and leaves the port bytes
        // unchanged.
        assertThat(lastLines(STATE.resolve("i2cset.log"))).containsExactly("-y 1 0x25 0x14 0xFD", "-y 1 0x25 0x15 0x9F");

        outputDriver.setState(List.of(), List.of("NVOA_2", "RELAY_CONTROL"));
        assertThat(STATE.resolve("nv-outputs")).hasContent("FF BF");
        // With both outputs off, the first bytes return to FF, the relay's port bit drops (second
        // byte BF), and LED register 0x15 keeps only the link bit low (0xDF).
        assertThat(lastLines(STATE.resolve("i2cset.log"))).containsExactly("-y 1 0x25 0x14 0xFF", "-y 1 0x25 0x15 0xDF");
        // Resets the link for later tests.
        outputDriver.setLinkState(false);
    }

    private static List<String> lastLines(Path file) throws Exception {
        // Only the output LED device (0x25): the input monitor writes its own LEDs (0x24) at any time.
        List<String> all = lines(file).stream().filter(line -> line.contains(" 0x25 ")).toList();
        // The last two writes to 0x25 are the two LED registers from the latest change; with fewer
        // than two such lines, subList throws.
        return all.subList(all.size() - 2, all.size());
    }

    @Test
    void radioInterfaceVersionVoltagesAndStoredClipsAreShown() throws Exception {
        // The server info shows the version and the two voltages reported by the radio interface.
        assertThat(get("/server")).contains("\"riSwVersion\":\"1.2.3\"", "\"plus12VRVoltage\":11.99", "\"voffsVoltage\":1.65");
        assertThat(get("/audio-clips/1")).contains("\"id\":\"1\"");
        // A LINKDOWN clip with repeat 0 and no bits is listed as loaded on the radio interface.
        assertThat(get("/audio-clips")).contains("\"eventTrigger\":\"LINKDOWN\",\"repeatPeriod\":0,\"bits\":{\"empty\":true},\"loadedOnRI\":true");
    }

    @Test
    void uploadedClipIsConvertedAndTransferredToTheRadioInterface() throws Exception {
        BlockingQueue<String> tracker = uploadTracker();
        // The tracker stream is opened before the upload; its first event is the quoted
        // transaction ID, which the upload form must carry.
        String transaction = tracker.poll(10, TimeUnit.SECONDS).replace("\"", "");
        assertThat(upload(245, transaction, toneWav()).getStatusCode()).isEqualTo(HttpStatus.CREATED);
        assertThat(tracker.poll(10, TimeUnit.SECONDS)).isEqualTo("0");
        // The final tracker code depends on the outcome: 42 here, 47 after the NAK failure, and 46
        // for the unconvertible clip.
        assertThat(tracker.poll(30, TimeUnit.SECONDS)).isEqualTo("42");
        assertThat(RI.resolve("clips/245.raw")).hasSameBinaryContentAs(Paths.get("/var/opt/quest/rra/audio/245.raw"));
        // Two bytes per sample at 8000 samples a second for the seven seconds uploaded: 2 × 7 ×
        // 8000 = 112000 bytes.
        assertThat(Files.size(RI.resolve("clips/245.raw"))).isEqualTo(2 * 7 * 8000);
        assertThat(confFile("rra-audio-config.xml")).contains("<clip id=\"245\">");
    }

    @Test
    void naksRetryADataPacketTwiceThenTheTransferFails() throws Exception {
        BlockingQueue<String> tracker = uploadTracker();
        String transaction = tracker.poll(10, TimeUnit.SECONDS).replace("\"", "");
        // The radio interface refuses the next three data packets; with two retries, one packet is
        // sent three times and the transfer fails.
        control("nak 3");
        int before = lines(RI.resolve("frames.log")).size();
        assertThat(upload(246, transaction, toneWav()).getStatusCode()).isEqualTo(HttpStatus.CREATED);
        assertThat(tracker.poll(10, TimeUnit.SECONDS)).isEqualTo("0");
        assertThat(tracker.poll(30, TimeUnit.SECONDS)).isEqualTo("47");
        List<String> frames = lines(RI.resolve("frames.log"));
        // Only frames logged during this upload are counted; the D lines are data frames, three of
        // them being the first send plus two retries.
        assertThat(frames.subList(before, frames.size()).stream().filter(frame -> frame.startsWith("D "))).hasSize(3);
        // A failed transfer leaves no clip file on the radio-interface side.
        assertThat(RI.resolve("clips/246.raw")).doesNotExist();
    }

    @Test
    void aClipThatCannotBeConvertedIsReportedAsAConversionFailure() throws Exception {
        BlockingQueue<String> tracker = uploadTracker();
        String transaction = tracker.poll(10, TimeUnit.SECONDS).replace("\"", "");
        // Only the RIFF tag is sent, which cannot be converted, so the tracker ends with 46.
        assertThat(upload(247, transaction, new byte[] { 'R', 'I', 'F', 'F' }).getStatusCode()).isEqualTo(HttpStatus.CREATED);
        assertThat(tracker.poll(10, TimeUnit.SECONDS)).isEqualTo("0");
        assertThat(tracker.poll(30, TimeUnit.SECONDS)).isEqualTo("46");
    }

    @Test
    void radioInterfaceLinkStartsWithoutItsSerialPort() throws Exception {
        Path device = Paths.get("/dev/ttymxc4");
        Path pty = Files.readSymbolicLink(device);
        // /dev/ttymxc4 is a symbolic link to a pseudo terminal, so with it removed the port cannot
        // be opened; the finally block restores it for other tests.
        Files.delete(device);
        try {
            // A separate link on the context's scheduler, whose start must tolerate the missing
            // port and which is stopped again afterwards.
            RiCommImpl link = new RiCommImpl(taskScheduler);
            assertThatCode(link::start).doesNotThrowAnyException();
            link.stop();
        } finally {
            Files.createSymbolicLink(device, pty);
        }
    }

    @Test
    void framesAreUnescapedAndAFrameEndingAfterAnEscapeIsDropped() throws Exception {
        // V frames (version at [8..10]) with sequence number F5F6 escaped; the second ends after an escape
        control("raw F5 02 00 0A F0 05 F0 06 00 00 56 04 05 06 00 00 00 00 00 00 F6");
        // The version is only read correctly if the escapes around the sequence number are undone,
        // so seeing 4.5.6 shows the unescaping works.
        assertThat(await(() -> get("/server").contains("\"riSwVersion\":\"4.5.6\""), 5)).isTrue();
        control("raw F5 02 00 0A 00 01 00 00 56 07 08 09 00 00 00 00 00 00 F0 F6");
        // The dropped frame would have set 7.8.9, so after a pause the version must still be
        // 4.5.6.
        Thread.sleep(1000);
        assertThat(get("/server")).contains("\"riSwVersion\":\"4.5.6\"");
        // A plain frame afterwards is still accepted, which shows the dropped frame left the
        // reader in step.
        control("raw F5 02 00 0A 00 02 00 00 56 01 02 03 00 00 00 00 00 00 F6");
        assertThat(await(() -> get("/server").contains("\"riSwVersion\":\"1.2.3\""), 5)).isTrue();
    }

    @Test
    void resetButtonHeldTwoToTenSecondsRestoresTheFactoryNetworkFile() throws Exception {
        Path interfaces = Paths.get("/etc/network/interfaces");
        String factory = Files.readString(Paths.get("/opt/quest/rra/conf/interfaces.DEFAULT"));
        Path button = Paths.get("/sys/class/gpio/gpio146/value");

        Files.writeString(interfaces, "changed\n");
        Files.writeString(button, "1");
        // Holding the button 11 s is past the ten-second limit, so the changed file must stay.
        Thread.sleep(11000);
        Files.writeString(button, "0");
        // The short pause gives a wrongly triggered restore time to show.
        Thread.sleep(500);
        assertThat(interfaces).hasContent("changed");

        Files.writeString(button, "1");
        // A three-second press lies inside the two-to-ten-second window and restores the factory
        // file.
        Thread.sleep(3000);
        Files.writeString(button, "0");
        assertThat(await(() -> Files.readString(interfaces).equals(factory), 5)).isTrue();
        // The restore also restarts networking, recorded in service.log.
        assertThat(await(() -> lines(STATE.resolve("service.log")).contains("networking restart"), 2)).isTrue();
    }

    private BlockingQueue<String> uploadTracker() {
        // The queue is filled asynchronously from the event stream, one entry per data: line with
        // its five-character prefix removed.
        BlockingQueue<String> data = new LinkedBlockingQueue<>();
        HttpClient.newHttpClient()
                .sendAsync(HttpRequest.newBuilder(URI.create(rest.getRootUri() + "/api/v0/rra/audio-clips/uploadtracker")).build(),
                        HttpResponse.BodyHandlers.ofLines())
                .thenAccept(response -> response.body().filter(line -> line.startsWith("data:")).forEach(line -> data.add(line.substring(5))));
        return data;
    }

    /**
     * Builds the upload form with no bits, no trigger and repeat 0; the filename is derived from
     * the clip number.
     */
    private org.springframework.http.ResponseEntity<String> upload(int clip, String transaction, byte[] audio) throws Exception {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        params.add("audio-file", new ByteArrayResource(audio) {
            @Override
            public String getFilename() {
                return "tone" + clip + ".wav";
            }
        });
        params.add("clip", String.valueOf(clip));
        params.add("bits", "");
        params.add("condition-trigger", "none");
        params.add("repeatPeriod", "0");
        params.add("transaction-id", transaction);
        return rest.postForEntity("/api/v0/rra/audio-clips", params, String.class);
    }

    /** Seven seconds of a 400 Hz tone, 44.1 kHz 16-bit stereo: over the 1 MB default upload limit. */
    private static byte[] toneWav() throws Exception {
        // 7 × 44100 = 308700 frames, each holding two 16-bit samples, so the buffer takes 4 bytes
        // per frame, 1234800 bytes.
        int frames = 7 * 44100;
        ByteBuffer samples = ByteBuffer.allocate(4 * frames).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            // An amplitude of 8000 out of 32767 keeps the tone well clear of clipping, and the
            // same sample goes to both channels.
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 400 * i / 44100));
            samples.putShort(sample).putShort(sample);
        }
        // 44.1 kHz, 16 bits, two channels, signed and little-endian, matching the buffer's byte
        // order.
        AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        // AudioSystem writes the WAVE header in front of the raw samples.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples.array()), format, frames), AudioFileFormat.Type.WAVE, wav);
        return wav.toByteArray();
    }
}
