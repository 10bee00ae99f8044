/*
 * Handles system administration: exporting two XML config files as downloads, updating identity
 * and network settings through RraService, reading the eth0 and eth1 interface settings, and
 * setting the clock and time zone by running OS commands. Service calls are awaited with get(),
 * and an ExecutionException becomes a 400 whose message is the cause's message escaped for JSON.
 * The clock handlers run external processes with short timeouts and report any timeout or nonzero
 * exit as 400.
 */
package com.raldaro.rra.web;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.raldaro.rra.config.RraConfig;
import com.raldaro.rra.domain.NetworkInterface;
import com.raldaro.rra.service.NetworkInterfaceManager;
import com.raldaro.rra.service.RraService;
import com.raldaro.waysidecontroller.config.WaysideControllerConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v0/rra/system")
public class SystemController {

    @Autowired
    private RraService           rraService;
    @Autowired
    private RraConfig            rraConfig;
    @Autowired
    private WaysideControllerConfig waysideControllerConfig;
    private final Logger         logger= LoggerFactory.getLogger("rra");

    @RequestMapping(value = "/config/rra", method = RequestMethod.GET)
    @CrossOrigin
    public ResponseEntity<Resource> downloadRraConfig() throws IOException {
        // Reads the whole file into memory on each request so the Content-Length can be exact. An
        // unreadable path throws IOException out of the handler.
        Path path = Paths.get(rraConfig.getConfigFilePath());
        ByteArrayResource resource = new ByteArrayResource(Files.readAllBytes(path));

        HttpHeaders headers = new HttpHeaders();
        // The download name is fixed and does not depend on the file name on disk.
        headers.setContentDisposition(ContentDisposition.attachment().filename("rra-config-EXPORTED.xml").build());
        return ResponseEntity.ok().contentLength(resource.contentLength()).contentType(MediaType.APPLICATION_OCTET_STREAM).headers(headers).body(resource);
    }

    @RequestMapping(value = "/config/wayside-controller", method = RequestMethod.GET)
    @CrossOrigin
    public ResponseEntity<Resource> downloadWaysideControllerConfig() throws IOException {
        // Uses the same export steps as the RRA config, but with the wayside controller's file
        // path.
        Path path = Paths.get(waysideControllerConfig.getConfigFilePath());
        ByteArrayResource resource = new ByteArrayResource(Files.readAllBytes(path));

        HttpHeaders headers = new HttpHeaders();
        headers.setContentDisposition(ContentDisposition.attachment().filename("wayside-controller-config-EXPORTED.xml").build());
        return ResponseEntity.ok().contentLength(resource.contentLength()).contentType(MediaType.APPLICATION_OCTET_STREAM).headers(headers).body(resource);
    }

    @RequestMapping(value = "/id-info", method = RequestMethod.POST)
    @CrossOrigin
    public ResponseEntity<?> updateIdInformation(@RequestParam Map<String,String> requestParams) throws InterruptedException {
        try {
            // The request parameters are passed through unchanged, and the service decides which
            // keys matter.
            rraService.updateSystemIdInformation(requestParams).get();
        } catch (ExecutionException ee) {
            // String.valueOf turns a null message into "null". quoteAsString escapes quotes and
            // control characters so the text can sit inside the hand-built JSON, so bad "ip"
            // becomes bad \"ip\".
            final var jsonMsg = new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(ee.getCause().getMessage())));
            return ResponseEntity.badRequest().body("{\"msg\":\"" + jsonMsg + "\"}");
        }

        return ResponseEntity.ok().body("{}");
    }

    @RequestMapping(value = "/network-interface/config", method = RequestMethod.GET)
    @CrossOrigin
    public NetworkInterface getConfigNetworkInterface() {
        // The config endpoints read interface eth0, while the controller endpoints read eth1.
        return NetworkInterfaceManager.getInterfaceConfig("eth0");
    }

    @RequestMapping(value = "/network-interface/controller", method = RequestMethod.GET)
    @CrossOrigin
    public NetworkInterface getControllerNetworkInterface() {
        return NetworkInterfaceManager.getInterfaceConfig("eth1");
    }

    @RequestMapping(value = "/network-interface/config", method = RequestMethod.POST)
    @CrossOrigin
    public ResponseEntity<?> updateConfigNetworkInterface(@RequestParam Map<String,String> requestParams) throws InterruptedException {
        // The interface name is not passed on here, so which interface changes is left to the
        // service and the parameters.
        return updateNetworkInterface(requestParams);
    }

    @RequestMapping(value = "/network-interface/controller", method = RequestMethod.POST)
    @CrossOrigin
    public ResponseEntity<?> updateControllerNetworkInterface(@RequestParam Map<String,String> requestParams) throws InterruptedException {
        return updateNetworkInterface(requestParams);
    }


    /**
     * Shared by both network POST handlers, it escapes errors the same way updateIdInformation
     * does.
     */
    private ResponseEntity<?> updateNetworkInterface(Map<String, String> requestParams) throws InterruptedException {
        try {
            rraService.updateNetworkInterface(requestParams).get();
        } catch (ExecutionException ee) {
            final var jsonMsg = new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(ee.getCause().getMessage())));
            return ResponseEntity.badRequest().body("{\"msg\":\"" + jsonMsg + "\"}");
        }

        // OK
        return ResponseEntity.ok().body("{}");
    }

    @RequestMapping(value = "/time", method = RequestMethod.POST)
    @CrossOrigin
    public ResponseEntity<?> setTime(@RequestParam("systime") String systemTime) throws IOException, InterruptedException {
        // Set the system clock, then copy it to the hardware clock.
        ProcessBuilder builder = new ProcessBuilder("date", "--set="+systemTime);
        Process p = builder.start();
        // Fails if date does not exit within 2 s or exits nonzero. The short-circuit means
        // exitValue() is read only after waitFor returned true, since it throws while the process
        // still runs. destroy() stops one that timed out.
        if (!p.waitFor(2L, TimeUnit.SECONDS) || p.exitValue() != 0) {
            p.destroy();
            return ResponseEntity.badRequest().body("{\"msg\":\"Error Setting System Time\"}");
        }

        // Runs only after the system clock was set, so the hardware clock receives the new time,
        // and it has a 1 s limit.
        builder = new ProcessBuilder("hwclock", "--systohc");
        p = builder.start();
        if (!p.waitFor(1L, TimeUnit.SECONDS) || p.exitValue() != 0) {
            p.destroy();
            return ResponseEntity.badRequest().body("{\"msg\":\"Error Setting Hardware Clock\"}");
        }

        // OK
        return ResponseEntity.ok().body("{}");

    }

    @RequestMapping(value = "/timezone", method = RequestMethod.POST)
    @CrossOrigin
    public ResponseEntity<?> setTimezone(@RequestParam("systimezone") String systemTimeZone) throws IOException, InterruptedException {
        // The zone is a separate argument, so no shell parses it.
        ProcessBuilder builder = new ProcessBuilder("timedatectl", "set-timezone", systemTimeZone);
        Process p = builder.start();
        // The JVM default zone changes only after timedatectl succeeds. TimeZone.getTimeZone
        // returns GMT for an id that Java does not recognize.
        if (!p.waitFor(2L, TimeUnit.SECONDS) || p.exitValue() != 0) {
            p.destroy();
            return ResponseEntity.badRequest().body("{\"msg\":\"Invalid Time Zone\"}");
        }

        // Set the JVM default time zone to this new setting, once the system has taken it.
        TimeZone.setDefault(TimeZone.getTimeZone(systemTimeZone));

        // OK
        return ResponseEntity.ok().body("{}");
    }

}
