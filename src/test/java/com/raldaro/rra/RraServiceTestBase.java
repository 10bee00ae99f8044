package com.raldaro.rra;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.BeforeAll;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.FileSystemUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Starts the service from RraApplication in the development profile on a copy of the shipped files,
 * under stubs/board. The tests run from the shipped bin folder (see the surefire settings), so its
 * parent is the copy's source.
 */
@SpringBootTest(classes = RraApplication.class, webEnvironment = WebEnvironment.RANDOM_PORT,
        properties = "spring.profiles.active=development")
public abstract class RraServiceTestBase {
    protected static Path home;

    @Autowired
    protected TestRestTemplate rest;

    @BeforeAll
    static void layOutShippedFiles() throws IOException {
        home = copyShippedFiles();
    }

    /** Copies bin/ and conf/ to a new folder and points the service's properties at it. */
    public static Path copyShippedFiles() throws IOException {
        Path copy = Files.createTempDirectory("rra");
        FileSystemUtils.copyRecursively(Paths.get("").toAbsolutePath().getParent(), copy);
        Files.createDirectories(copy.resolve("updates"));
        // stubs/board names the address of the wayside controller peer that it started
        Path wayside = copy.resolve("conf/wayside-controller-config.xml");
        Files.writeString(wayside, Files.readString(wayside).replace("127.0.0.1", System.getenv("RRA_WAYSIDE_PEER")));
        System.setProperty("rra.conf.path", copy.resolve("conf").toString());
        System.setProperty("waysidecontroller.conf.path", copy.resolve("conf").toString());
        System.setProperty("rra.log.dir", copy.resolve("logs").toString());
        System.setProperty("rra.update-directory", copy.resolve("updates").toString());
        return copy;
    }

    /** Polls the condition until it holds or the seconds run out; returns its last value. */
    protected static boolean await(Callable<Boolean> condition, int seconds) throws Exception {
        Instant deadline = Instant.now().plusSeconds(seconds);
        while (!condition.call() && Instant.now().isBefore(deadline)) {
            Thread.sleep(100);
        }
        return condition.call();
    }

    protected static String confFile(String name) throws IOException {
        return Files.readString(home.resolve("conf").resolve(name));
    }

    protected ResponseEntity<String> json(HttpMethod method, String path, String body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return rest.exchange("/api/v0/rra" + path, method, new HttpEntity<>(body, headers), String.class);
    }

    /** Posts form parameters given as name, value, name, value... */
    protected ResponseEntity<String> form(String path, String... namesAndValues) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            params.add(namesAndValues[i], namesAndValues[i + 1]);
        }
        return rest.postForEntity("/api/v0/rra" + path, params, String.class);
    }

    protected String get(String path) {
        return rest.getForObject("/api/v0/rra" + path, String.class);
    }
}
