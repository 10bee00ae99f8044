/*
 * Edits the RRA configuration through the DTMF command, digital input, state input, digital
 * output, download and ID endpoints, and checks both the JSON listings and the rra-config.xml each
 * edit rewrites. Before the tests run, a second state input is added to the shipped file, so a
 * change to one state input can be seen to leave the other alone. The static assertValid helper
 * validates a configuration file against its schema and is also used by AudioAndRadioTest.
 */
package com.raldaro.rra;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.xml.sax.SAXException;

class ConfigJobsTest extends RraServiceTestBase {

    @BeforeAll
    static void addASecondSystemStateInput() throws IOException {
        Path rra = home.resolve("conf/rra-config.xml");
        // Inserts a SPARE state with empty bits just before the closing system_state tag; this
        // runs once, before any test in the class.
        Files.writeString(rra, Files.readString(rra).replace("</system_state>", "<state id=\"SPARE\"><bits/></state></system_state>"));
    }

    @Test
    void dtmfCommandsAreAddedUpdatedAndDeletedInTheConfigFile() throws Exception {
        // The bit spec 6,4-5 is normalised and written back as the single range 4-6.
        ResponseEntity<String> added = json(HttpMethod.POST, "/dtmf-commands", "{\"key\":\"4*0\",\"bitSpec\":\"6,4-5\",\"digitalOutputs\":\"NVOA_2\"}");
        assertThat(added.getStatusCode()).isEqualTo(HttpStatus.CREATED);
        assertThat(confFile("rra-config.xml")).contains("<command cmd=\"4*0\">", "<bits>4-6</bits>", "<output>NVOA_2</output>");

        // The value none clears the outputs, so the listing shows an empty list and the output
        // element leaves the file.
        assertThat(json(HttpMethod.PATCH, "/dtmf-commands/4*0", "{\"key\":\"4*0\",\"bitSpec\":\"9\",\"digitalOutputs\":\"none\"}").getStatusCode())
                .isEqualTo(HttpStatus.OK);
        assertThat(get("/dtmf-commands")).contains("\"digitalOutputs\":[],\"command\":\"4*0\",\"bitSpec\":\"9\"");
        assertThat(confFile("rra-config.xml")).doesNotContain("<output>NVOA_2</output>");
        // The file must still satisfy its schema after the update.
        assertValid("rra-config.xml", "rra-config.xsd");

        assertThat(json(HttpMethod.DELETE, "/dtmf-commands/4*0", null).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(confFile("rra-config.xml")).doesNotContain("4*0");
    }

    @Test
    void dtmfCommandErrorsAreReported() {
        // 12A is refused as a command string, and 1-x as a range with a non-numeric end; each
        // reply names the rule that was broken.
        assertThat(json(HttpMethod.POST, "/dtmf-commands", "{\"key\":\"12A\",\"bitSpec\":\"1\"}").getBody()).contains("Invalid Command String");
        assertThat(json(HttpMethod.POST, "/dtmf-commands", "{\"key\":\"77\",\"bitSpec\":\"1-x\"}").getBody()).contains("Invalid Bit Specification");
        // Command 123 already exists in the shipped configuration, so adding it again gives
        // CONFLICT.
        ResponseEntity<String> duplicate = json(HttpMethod.POST, "/dtmf-commands", "{\"key\":\"123\",\"bitSpec\":\"1\"}");
        assertThat(duplicate.getStatusCode()).isEqualTo(HttpStatus.CONFLICT);
        // Command 88 does not exist, so both PATCH and DELETE report NOT_FOUND.
        assertThat(json(HttpMethod.PATCH, "/dtmf-commands/88", "{\"key\":\"88\",\"bitSpec\":\"1\"}").getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(json(HttpMethod.DELETE, "/dtmf-commands/88", null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void digitalInputIsUpdated() throws Exception {
        assertThat(json(HttpMethod.PATCH, "/digital-inputs/NVIA_2", "{\"key\":\"NVIA_2\",\"mnemonic\":\"DOOR\",\"bitSpec\":\"12,11\"}").getStatusCode())
                .isEqualTo(HttpStatus.OK);
        // The bits 12,11 come back sorted as 11,12.
        assertThat(get("/digital-inputs")).contains("{\"id\":\"NVIA_2\",\"mnemonic\":\"DOOR\",\"state\":false,\"bitSpec\":\"11,12\"}");
        assertThat(confFile("rra-config.xml")).contains("<mnemonic>DOOR</mnemonic>");
        // An unknown input id gives NOT_FOUND.
        assertThat(json(HttpMethod.PATCH, "/digital-inputs/NVIX", "{\"key\":\"NVIX\",\"bitSpec\":\"1\"}").getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void systemStateInputIsUpdated() throws Exception {
        assertThat(json(HttpMethod.PATCH, "/state-inputs/HEALTH", "{\"key\":\"HEALTH\",\"bitSpec\":\"20\"}").getStatusCode()).isEqualTo(HttpStatus.OK);
        // HEALTH keeps its true state after its bits change.
        assertThat(get("/state-inputs")).contains("\"id\":\"HEALTH\",\"state\":true,\"bitSpec\":\"20\"");
        assertThat(confFile("rra-config.xml")).contains("<bits>20</bits>");

        assertThat(json(HttpMethod.PATCH, "/state-inputs/SPARE", "{\"key\":\"SPARE\",\"bitSpec\":\"21\"}").getStatusCode()).isEqualTo(HttpStatus.OK);
        // After SPARE is changed, HEALTH must still read true and SPARE false, so each state input
        // keeps its own state.
        assertThat(get("/state-inputs")).contains("\"id\":\"HEALTH\",\"state\":true", "\"id\":\"SPARE\",\"state\":false,\"bitSpec\":\"21\"");
    }

    @Test
    void digitalOutputIsUpdated() throws Exception {
        assertThat(json(HttpMethod.PATCH, "/digital-outputs/NVOB_7", "{\"key\":\"NVOB_7\",\"mnemonic\":\"LAMP\",\"bitSpec\":\"30\"}").getStatusCode())
                .isEqualTo(HttpStatus.OK);
        assertThat(get("/digital-outputs")).contains("{\"id\":\"NVOB_7\",\"mnemonic\":\"LAMP\",\"state\":false,\"bitSpec\":\"30\"}");
        assertThat(confFile("rra-config.xml")).contains("<mnemonic>LAMP</mnemonic>");
    }

    @Test
    void configFilesAreDownloaded() throws Exception {
        ResponseEntity<String> rra = rest.getForEntity("/api/v0/rra/system/config/rra", String.class);
        // The RRA configuration is downloaded as an attachment named rra-config-EXPORTED.xml, and
        // its body equals the stored file's text.
        assertThat(rra.getHeaders().getContentDisposition().getFilename()).isEqualTo("rra-config-EXPORTED.xml");
        assertThat(rra.getBody()).isEqualTo(confFile("rra-config.xml"));
        // The wayside controller configuration comes back as a plain body equal to its file.
        assertThat(get("/system/config/wayside-controller")).isEqualTo(confFile("wayside-controller-config.xml"));
    }

    @Test
    void systemIdInfoIsSavedAndShown() throws Exception {
        assertThat(form("/system/id-info", "railroad-name", "Test Railroad", "location-name", "Milepost 12").getStatusCode()).isEqualTo(HttpStatus.OK);
        // The railroad and location names show in the server info, and the system name stays RRA.
        assertThat(get("/server")).contains("\"railroadName\":\"Test Railroad\"", "\"locationName\":\"Milepost 12\"", "\"systemName\":\"RRA\"");
        assertThat(confFile("rra-config.xml")).contains("<railroad-name>Test Railroad</railroad-name>");
    }

    static void assertValid(String file, String schema) throws IOException, SAXException {
        Path bin = home.resolve("bin");
        SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(bin.resolve(schema).toFile()).newValidator()
                .validate(new StreamSource(home.resolve("conf").resolve(file).toFile()));
    }
}
