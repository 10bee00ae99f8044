/*
 * Lists the system state input triggers and updates one trigger's bit specification through
 * RraService, waiting on each returned future. The update maps the service's integer codes to
 * responses: 0 gives 200, 1 and 3 give 400, 5 gives 404, and any other code falls through to 200.
 * Errors during the update are logged to the "rra" logger with their stack trace and rethrown.
 */
package com.raldaro.rra.web;

import com.raldaro.rra.domain.SystemStateInput;
import com.raldaro.rra.service.RraService;

import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v0/rra/state-inputs")
public class SystemStateInputController {

    @Autowired
    private RraService           rraService;
    private final Logger         logger= LoggerFactory.getLogger("rra");

    @RequestMapping(method = RequestMethod.GET)
    @CrossOrigin
    Iterable<SystemStateInput> getSystemStateInputTriggers() throws InterruptedException, ExecutionException {
        // Blocks until the service returns the triggers, and failures propagate as checked
        // exceptions.
        return rraService.getSystemStateInputTriggers().get();
    }

    @RequestMapping(value = "/{id}", method = RequestMethod.PATCH)
    @CrossOrigin
    public ResponseEntity<?> updateDigitalInput(@PathVariable String id, @RequestBody Map<String, Object> request) throws InterruptedException, ExecutionException {
        try {
            // "bitSpec" must be in the JSON body, because a missing key makes toString() throw a
            // NullPointerException, which is logged and rethrown. Unlike a DTMF update, no digital
            // outputs are passed.
            int returnValue = rraService.updateSystemStateInput(id, request.get("bitSpec").toString()).get();

            if (returnValue == 0) {
                // Successfully updated system state input's bit spec
                return ResponseEntity.ok().body("{}");
            } else if (returnValue == 1) {
                // Error Updating State Input
                return ResponseEntity.badRequest().body("{\"msg\":\"Error Updating State Input\"}");
            } else if (returnValue == 3) {
                // Bit Specification input string is invalid
                return ResponseEntity.badRequest().body("{\"msg\":\"Invalid Bit Specification\"}");
            } else if (returnValue == 5) {
                // Unable to find State Input
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body("{\"msg\":\"State Input Not Found\"}");
            }
        } catch (Exception e) {
            // This is a precise rethrow, so only the declared checked exceptions or unchecked ones
            // can leave the handler.
            logger.error("Exception in PATCH State Input.\n{} {}", e, ExceptionUtils.getStackTrace(e));
            throw e;
        }

        // OK
        return ResponseEntity.ok().body("{}");
    }
}
