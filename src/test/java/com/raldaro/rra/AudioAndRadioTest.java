/*
 * Drives the audio-clip and radio endpoints over HTTP and checks both the JSON replies and the
 * audio configuration file they rewrite. The clip test is a single sequence in which each step
 * depends on the one before: upload clip 7, refuse a second upload, change it, play it, delete it,
 * and refuse a second delete. The radio test reads the frequency list and the program status and
 * checks that a frequency with no channel is refused.
 */
package com.raldaro.rra;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

class AudioAndRadioTest extends RraServiceTestBase {

    @Test
    void audioClipIsUploadedUpdatedPlayedAndDeleted() throws Exception {
        MultiValueMap<String, Object> upload = new LinkedMultiValueMap<>();
        // A four-byte body holding only the RIFF tag is enough for the clip to be accepted, and
        // the overridden filename is what the listing reports back.
        upload.add("audio-file", new ByteArrayResource(new byte[] { 'R', 'I', 'F', 'F' }) {
            @Override
            public String getFilename() {
                return "crossing.wav";
            }
        });
        upload.add("clip", "7");
        upload.add("bits", "4");
        upload.add("digitalInputs", "NVIA_3");
        upload.add("condition-trigger", "none");
        upload.add("repeatPeriod", "1");
        upload.add("transaction-id", "t7");
        assertThat(rest.postForEntity("/api/v0/rra/audio-clips", upload, String.class).getStatusCode()).isEqualTo(HttpStatus.CREATED);
        assertThat(get("/audio-clips/7")).contains("\"filename\":\"crossing.wav\"", "\"digitalInputs\":[\"NVIA_3\"]", "\"configuredOnRRA\":true");
        // The repeat period is stored in the file multiplied by 60: 1 is written as 60 here, and 2
        // is written as 120 after the patch.
        assertThat(confFile("rra-audio-config.xml")).contains("<clip id=\"7\">", "<repeat>60</repeat>", "<input>NVIA_3</input>");

        // Posting the same form again fails with CONFLICT because clip 7 now exists.
        assertThat(rest.postForEntity("/api/v0/rra/audio-clips", upload, String.class).getStatusCode()).isEqualTo(HttpStatus.CONFLICT);

        // NONE clears the inputs, so the listing then shows an empty list and NVIA_3 disappears
        // from the file.
        assertThat(json(HttpMethod.PATCH, "/audio-clips/7",
                "{\"key\":\"7\",\"bitSpec\":\"5\",\"digitalInputs\":\"NONE\",\"eventTrigger\":\"LINKDOWN\",\"repeatPeriod\":2}").getStatusCode())
                .isEqualTo(HttpStatus.OK);
        assertThat(get("/audio-clips/7")).contains("\"bitSpec\":\"5\"", "\"digitalInputs\":[]", "\"eventTrigger\":\"LINKDOWN\"");
        assertThat(confFile("rra-audio-config.xml")).contains("<repeat>120</repeat>").doesNotContain("NVIA_3");
        // The rewritten file must still satisfy its schema.
        ConfigJobsTest.assertValid("rra-audio-config.xml", "rra-audio-config.xsd");

        assertThat(json(HttpMethod.PUT, "/audio-clips/7/play", null).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(json(HttpMethod.DELETE, "/audio-clips/7", null).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(confFile("rra-audio-config.xml")).doesNotContain("<clip id=\"7\">");
        assertThat(json(HttpMethod.DELETE, "/audio-clips/7", null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void radioFrequenciesAreListedAndAnUnmappedFrequencyIsRefused() {
        // Entries are written as frequency:channel, and the list starts in this order.
        assertThat(get("/radio/frequencies")).startsWith("[\"160.215:7\",\"160.23:8\"").contains("\"161.565:97\"");
        var refused = form("/radio", "radio-frequency", "150.0", "radio-squelch", "3");
        assertThat(refused.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(refused.getBody()).contains("No AAR channel mapped to frequency: 150.0");
        // The status may be in any of its three states here, so only the shape of the reply is
        // checked.
        assertThat(get("/radio/program-status")).matches("\\{\"status\":\"(pending|succeeded|failed)\"\\}");
    }
}
