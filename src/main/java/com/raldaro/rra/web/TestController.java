/*
 * Exposes test and maintenance HTTP endpoints under /api/v0/rra/test. They read and drive a fixed
 * set of named GPIO lines through SysFsGpioDevice, drop a burn-in trigger file into a monitored
 * update directory, ask RraService to delete logs, and run a system shutdown. Each GPIO request
 * opens a fresh device per line inside try-with-resources, so no device handle is kept between
 * calls. The gpios map is the only source of valid GPIO names for both the read and the write
 * endpoint.
 */
package com.raldaro.rra.web;

import com.raldaro.rra.bsp.util.SysFsGpioDevice;
import com.raldaro.rra.service.RraService;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v0/rra/test")
public class TestController {

    /**
     * Request body for the GPIO write; Jackson can fill value through the no-argument constructor
     * and either setValue or the public field.
     */
    public static class GpioValueDto {
        public boolean value;

        public GpioValueDto() {
        }

        public GpioValueDto(Boolean value) {
            this.value = value;
        }

        public void setValue(Boolean value) {
            this.value = value;
        }
    }

    /**
     * Maps the names used in URLs and responses to the GPIO numbers passed to SysFsGpioDevice;
     * Map.of makes it immutable with unspecified iteration order.
     */
    private static final Map<String, Integer> gpios = Map.of("radio-mcu-rst", 101,
                                                             "srad-brd-pwr", 204,
                                                             "srad-mod-pwr", 126,
                                                             "srad-prog", 125,
                                                             "radio-mcu-isp", 203);

    @Autowired
    private RraService rraService;

    private final Logger logger = LoggerFactory.getLogger("test");

    private static final String MONITORDIR = "/var/opt/quest/rra/updates/rra/new";
    private static final String BURNIN_TRIGGER_FILENAME = "BURNIN";

    @RequestMapping(value = "/gpio", method = RequestMethod.GET)
    @CrossOrigin
    Map<String, Boolean> getGpioValues() {
        final var gpioVals = new HashMap<String, Boolean>();
        for (var entry : gpios.entrySet()) {
            // A line whose device fails to open or read is left out of the result instead of
            // failing the request, so the response can have fewer keys than gpios.
            try (var gpioDev = new SysFsGpioDevice(entry.getValue())) {
                gpioVals.put(entry.getKey(), gpioDev.getValue());
            } catch (IOException ioe) {
                continue;
            }
        }
        return gpioVals;
    }

    @RequestMapping(value = "gpio/{id}", method = RequestMethod.PUT)
    @CrossOrigin
    public ResponseEntity<?> setGpioValue(@PathVariable String id, @RequestBody GpioValueDto value) {

        logger.info("Calling setGpioValue: {} {}", id, value.value);

        // An id not in gpios is not an error: nothing is written and the request still gets 200
        // with {}.
        if (gpios.containsKey(id)) {
            try (var gpioDev = new SysFsGpioDevice(gpios.get(id))) {
                gpioDev.setValue(value.value);
            } catch (IOException ioe) {
                logger.error("Exception in setGpioValue command.\n{} {}",
                             ioe,
                             ExceptionUtils.getStackTrace(ioe));
                return ResponseEntity.badRequest().body("{\"msg\":\"Error Setting GPIO\"}");
            }
        }

        return ResponseEntity.ok().body("{}");
    }

    @RequestMapping(value = "burnin", method = RequestMethod.POST)
    @CrossOrigin
    public ResponseEntity<?> startBurninTest() throws IOException, InterruptedException {

        logger.info("Starting Burn-In Test...");

        // Only the file's presence matters: createNewFile makes an empty file and returns false
        // without error if it already exists, while an IOException such as a missing directory
        // propagates out of the handler.
        File triggerFile = new File(MONITORDIR + '/' + BURNIN_TRIGGER_FILENAME);
        triggerFile.createNewFile();

        return ResponseEntity.ok().body("{}");
    }

    @RequestMapping(value = "delete-logs", method = RequestMethod.POST)
    @CrossOrigin
    public ResponseEntity<?> deleteLogs() throws IOException, InterruptedException {

        rraService.deleteOldLogs(false);

        return ResponseEntity.ok().body("{}");
    }

    @RequestMapping(value = "shutdown", method = RequestMethod.POST)
    @CrossOrigin
    public ResponseEntity<?> triggerSystemShutdown() throws IOException, InterruptedException {

        logger.info("Triggering system shutdown...");

        ProcessBuilder builder = new ProcessBuilder("shutdown",
                                                    "now");

        Process p = builder.start();
        // Waits at most five seconds and ignores both the timeout result and the exit code, so the
        // 200 reply does not show that shutdown succeeded.
        p.waitFor(5,
                  TimeUnit.SECONDS);

        return ResponseEntity.ok().body("{}");
    }
}
