/*
 * Exposes REST endpoints that list, create, update and delete DTMF command definitions by
 * delegating to RraService, waiting on each returned future with get() so every request blocks
 * until the service finishes. Create and update turn the service's integer result codes into HTTP
 * statuses with small hand-written JSON bodies, and any code they do not match falls through to a
 * plain 200 with "{}". Exceptions in create and update are logged with their stack trace and then
 * rethrown, so Spring's own error handling forms the response.
 */
package com.raldaro.rra.web;

import com.raldaro.rra.domain.DtmfCommand;
import com.raldaro.rra.service.RraService;

import java.net.URI;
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
import org.springframework.web.util.UriComponentsBuilder;

@RestController
@RequestMapping("/api/v0/rra/dtmf-commands")
public class DtmfCommandController {

    @Autowired
    private RraService           rraService;
    private final Logger         logger= LoggerFactory.getLogger("rra");

    @RequestMapping(method = RequestMethod.GET)
    @CrossOrigin
    Iterable<DtmfCommand> getDtmfCommands() throws InterruptedException, ExecutionException {
        // Blocks on the service future, and an InterruptedException or ExecutionException
        // propagates straight out of the handler.
        return rraService.getDtmfCommands().get();
    }

    @RequestMapping(method = RequestMethod.POST)
    @CrossOrigin
    public ResponseEntity<String> addDtmfCommand(@RequestBody Map<String, Object> request, UriComponentsBuilder uriBuilder) throws InterruptedException, ExecutionException {
        try {
            // "key" and "bitSpec" must be in the body, because a missing one gives null and
            // toString() then throws a NullPointerException, which the catch logs and rethrows.
            // "digitalOutputs" defaults to the string "none". The result codes handled are 0
            // created, 1 general error, 2 invalid command, 3 invalid bit spec and 4 duplicate.
            int returnValue = rraService.addDtmfCommand(request.get("key").toString(), request.get("bitSpec").toString(), request.getOrDefault("digitalOutputs", "none").toString()).get();
            // Code 0 builds the Location header from the request key, so key "12" yields
            // .../api/v0/rra/dtmf-commands/12, and answers 201 with an empty JSON object.
            if (returnValue == 0) {
                // Successfully added new DTMF command
                URI newDtmfCommandURI = uriBuilder.path("/api/v0/rra/dtmf-commands/{id}").buildAndExpand(request.get("key").toString()).toUri();
                // Created
                return ResponseEntity.created(newDtmfCommandURI).body("{}");
            } else if (returnValue == 1) {
                // Error Adding DTMF Command
                return ResponseEntity.badRequest().body("{\"msg\":\"Error Adding DTMF Command\"}");
            } else if (returnValue == 2) {
                // DTMF Command String is invalid
                return ResponseEntity.badRequest().body("{\"msg\":\"Invalid Command String\"}");
            } else if (returnValue == 3) {
                // Bit Specification input string is invalid
                return ResponseEntity.badRequest().body("{\"msg\":\"Invalid Bit Specification\"}");
            } else if (returnValue == 4) {
                // DTMF Command Already Exists
                return ResponseEntity.status(HttpStatus.CONFLICT).body("{\"msg\":\"DTMF Command Already Exists\"}");
            }
        } catch (Exception e) {
            // Rethrowing the caught Exception compiles because Java's precise rethrow narrows it
            // to the checked types the try body can throw, and those are the ones the throws
            // clause declares.
            logger.error("Exception in POST DTMF command.\n{} {}", e, ExceptionUtils.getStackTrace(e));
            throw e;
        }

        // OK
        return ResponseEntity.ok().body("{}");
    }

    @RequestMapping(value = "/{command}", method = RequestMethod.DELETE)
    @CrossOrigin
    public ResponseEntity<?> deleteDtmfCommand(@PathVariable ("command") String command) throws InterruptedException, ExecutionException {
        // The path segment is the command key. A true result means an entry was removed, and false
        // is reported as 404.
        boolean wasRemoved = rraService.deleteDtmfCommand(command).get();

        if (wasRemoved) {
            // OK
            return ResponseEntity.ok().body("{}");
        } else {
            // Unable to find DTMF command
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body("{\"msg\":\"DTMF Command Not Found\"}");
        }
    }

    @RequestMapping(value = "/{command}", method = RequestMethod.PATCH)
    @CrossOrigin
    public ResponseEntity<?> updateDtmfCommand(@PathVariable("command") String command, @RequestBody Map<String, Object> request) throws InterruptedException, ExecutionException {
        try {
            // Update handles only codes 0, 1, 3 and 5, so a 2, a 4 or any other value reaches the
            // trailing 200. "bitSpec" is required here just as it is on create.
            int returnValue = rraService.updateDtmfCommand(command, request.get("bitSpec").toString(),
                                                             request.getOrDefault("digitalOutputs", "none").toString()).get();
            if (returnValue == 0) {
                // Successfully updated DTMF command's bit spec
                // OK
                return ResponseEntity.ok().body("{}");
            } else if (returnValue == 1) {
                // Error Updating DTMF Command
                return ResponseEntity.badRequest().body("{\"msg\":\"Error Updating DTMF Command\"}");
            } else if (returnValue == 3) {
                // Bit Specification input string is invalid
                return ResponseEntity.badRequest().body("{\"msg\":\"Invalid Bit Specification\"}");
            } else if (returnValue == 5) {
                // Unable to find DTMF command
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body("{\"msg\":\"DTMF Command Not Found\"}");
            }
        } catch (Exception e) {
            // Logs to the "rra" logger and rethrows unchanged, as the POST handler does.
            logger.error("Exception in PATCH DTMF command.\n{} {}", e, ExceptionUtils.getStackTrace(e));
            throw e;
        }

        // OK
        return ResponseEntity.ok().body("{}");
    }
}
