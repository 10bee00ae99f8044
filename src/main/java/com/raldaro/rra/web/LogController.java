/*
 * Lets clients read a named logger's settings from LogConfig, change the level of the "rra" or
 * "wayside" logger through form parameters, and ask RraService to delete old logs. The change and
 * delete requests both answer 200 with "{}".
 */
package com.raldaro.rra.web;

import com.raldaro.rra.config.LogConfig;
import com.raldaro.rra.service.RraService;

import java.util.Map;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v0/rra/log")
public class LogController {

    @Autowired
    private LogConfig logConfig;
    @Autowired
    private RraService rraService;

    @RequestMapping(value = "/{id}", method = RequestMethod.GET)
    @CrossOrigin
    LogConfig.LoggerConfig getLoggerConfig(@PathVariable String id) {
        // Looks the id up in LogConfig's logger map, and an id that is not present yields null.
        return logConfig.getLoggerParams().get(id);
    }

    // Rather then take a JSON input object, we use form-url-encoded parameters.
    @RequestMapping(value="/{id}", method = RequestMethod.POST)
    @CrossOrigin
    public ResponseEntity<?> updateLoggerConfig(@PathVariable String id, @RequestParam Map<String,String> request) throws ConfigurationException {
        // Only these two ids are changed. Any other id is ignored but still gets a 200.
        if (id.equals("rra") || id.equals("wayside")) {
            // Takes the value of the first parameter, in map iteration order, whose name ends in
            // "loglevel", so rra-loglevel=DEBUG gives DEBUG. With no such parameter the level is
            // set to "OFF".
            final String newLevel = request.entrySet().stream().filter(entry ->entry.getKey().endsWith("loglevel")).map(Map.Entry::getValue).findFirst().orElse("OFF");
            logConfig.updateLoggingLevel(id, newLevel);
        }

        // Success.
        return ResponseEntity.ok().body("{}");
    }

    @RequestMapping(method = RequestMethod.DELETE)
    @CrossOrigin
    public ResponseEntity<?> deleteOldLogs() {
        // Deletion is requested with the flag set to true, and its outcome is not checked before
        // the reply.
        rraService.deleteOldLogs(true);

        // Success.
        return ResponseEntity.ok().body("{}");
    }
}
