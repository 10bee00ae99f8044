/*
 * Reads and updates the single wayside controller whose configuration id is rra_controller. GET
 * returns the WaysideController held by WaysideControllerService. POST forwards every request
 * parameter to RraService and waits for the update to finish before answering.
 */
package com.raldaro.rra.web;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.raldaro.rra.service.RraService;
import com.raldaro.waysidecontroller.WaysideController;
import com.raldaro.waysidecontroller.WaysideControllerService;

import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v0/rra/wayside-controller")
public class WaysideControllerController {
    private static final String CONTROLLER_ID = "rra_controller";

    @Autowired
    private WaysideControllerService waysideControllerService;

    @Autowired
    private RraService rraService;

    private final Logger logger = LoggerFactory.getLogger("rra");

    @RequestMapping(method = RequestMethod.GET)
    @CrossOrigin
    public WaysideController getWaysideController() {
        // Returns whatever the service map holds for this id, which is null when no controller
        // with that id is configured.
        return waysideControllerService.getWaysideController(CONTROLLER_ID);
    }

    @RequestMapping(method = RequestMethod.POST)
    @CrossOrigin
    public ResponseEntity<?> updateWaysideController(@RequestParam Map<String, String> requestParams) throws InterruptedException {
        try {
            rraService.updateWaysideController(requestParams).get();
        } catch (ExecutionException ee) {
            // Only failures reported through the future become a 400; the cause's message, or the
            // text null, is escaped before being embedded in the JSON.
            final var jsonMsg = new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(ee.getCause().getMessage())));
            return ResponseEntity.badRequest().body("{\"msg\":\"" + jsonMsg + "\"}");
        }

        return ResponseEntity.ok().body("{}");
    }
}
