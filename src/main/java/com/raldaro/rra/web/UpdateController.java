/*
 * Accepts a multipart software update upload and hands it, with its file type, to
 * RraService.addUpdateFile. It blocks on the returned future so that the HTTP reply reflects the
 * outcome. Any failure is logged and turned into a 400 whose JSON body carries the JSON-escaped
 * exception message.
 */
package com.raldaro.rra.web;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.raldaro.rra.service.RraService;

import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/v0/rra/updates")
public class UpdateController {

    @Autowired
    private RraService rraService;

    private final Logger logger = LoggerFactory.getLogger("rra");

    @RequestMapping(method = RequestMethod.POST)
    @CrossOrigin
    public ResponseEntity<String> uploadSWUpdate(@RequestParam("sw-update") MultipartFile updateFile,
                                                 @RequestParam("filetype") String fileType) {
        try {

            // get() blocks this request thread until the update handling completes.
            rraService.addUpdateFile(updateFile,
                                     fileType).get();
        } catch (ExecutionException ee) {
            // The ExecutionException only wraps the real failure, so its cause is logged and
            // reported; this catch must stay before the general Exception one.
            Throwable e = ee.getCause();

            logger.error("Exception in POST SW update.\n{} {}",
                         e,
                         ExceptionUtils.getStackTrace(e));

            // String.valueOf turns a null message into the text null, and quoteAsString escapes
            // quotes and control characters so the hand-built JSON stays valid.
            final var jsonMsg = new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(e.getMessage())));

            return ResponseEntity.badRequest().body("{\"msg\":\"" + jsonMsg + "\"}");
        } catch (Exception e) {
            logger.error("Exception in POST SW update.\n{} {}",
                         e,
                         ExceptionUtils.getStackTrace(e));

            final var jsonMsg = new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(e.getMessage())));

            return ResponseEntity.badRequest().body("{\"msg\":\"" + jsonMsg + "\"}");
        }

        return ResponseEntity.ok().body("{}");
    }

}
