/*
 * REST endpoints that list digital input triggers and patch one input's mnemonic and bit
 * specification through RraService. Each blocks on the future the service returns. The PATCH turns
 * the service's numeric result into an HTTP status and a JSON message.
 */
package com.raldaro.rra.web;

import com.raldaro.rra.domain.DigitalInput;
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
@RequestMapping("/api/v0/rra/digital-inputs")
public class DigitalInputController {

    @Autowired
    private RraService rraService;

    private final Logger logger = LoggerFactory.getLogger("rra");

    @RequestMapping(method = RequestMethod.GET)
    @CrossOrigin
    Iterable<DigitalInput> getDigitalInputTriggers() throws InterruptedException, ExecutionException {
        // get() holds the request thread until the service's future finishes.
        return rraService.getDigitalInputTriggers().get();
    }

    @RequestMapping(value = "/{id}", method = RequestMethod.PATCH)
    @CrossOrigin
    public ResponseEntity<?> updateDigitalInput(@PathVariable String id, @RequestBody Map<String,Object> request) throws InterruptedException, ExecutionException {
        try {
            // The path id is passed on as a raw string. mnemonic defaults to an empty string.
            // bitSpec is required: if it is missing, toString on null throws, and the exception is
            // logged and rethrown.
            int returnValue = rraService.updateDigitalInput(id,
                    request.getOrDefault("mnemonic", "").toString(), request.get("bitSpec").toString()).get();
            // 0 gives 200; 1 and 3 give 400; 5 gives 404; any other code reaches the final 200.
            if (returnValue == 0) {
                return ResponseEntity.ok().body("{}");
            } else if (returnValue == 1) {
                return ResponseEntity.badRequest().body("{\"msg\":\"Error Updating Digital Input\"}");
            } else if (returnValue == 3) {
                return ResponseEntity.badRequest().body("{\"msg\":\"Invalid Bit Specification\"}");
            } else if (returnValue==5) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body("{\"msg\":\"Digital Input Not Found\"}");
            }
        } catch (Exception e) {
            logger.error("Exception in PATCH Digital Input.\n{} {}", e, ExceptionUtils.getStackTrace(e));
            // Rethrown, so Spring's error handling decides the response.
            throw e;
        }
        // Reached only for result codes not handled above.
        return ResponseEntity.ok().body("{}");
    }

}
