/*
 * REST endpoints for audio clips. Each one delegates to RraService and blocks on the returned
 * future with get(). An upload is paired with a server-sent-event stream: the client first opens
 * /uploadtracker, receives a transaction id, and sends that id with its POST. The service then
 * receives the emitter opened for that client. The emitters map is shared between those two
 * requests, which can run on different threads. Numeric service result codes are turned into HTTP
 * statuses with small JSON bodies.
 */
package com.raldaro.rra.web;

import com.raldaro.rra.domain.AudioClip;
import com.raldaro.rra.service.RraService;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;
import org.springframework.web.util.UriComponentsBuilder;

@RestController
@RequestMapping("/api/v0/rra/audio-clips")
public class AudioClipController {

    @Autowired
    private RraService rraService;

    /**
     * Keyed by transaction id string. Entries are added by getUploadTracker and removed when the
     * emitter completes or times out, or when the matching upload finishes.
     */
    private final Map<String, SseEmitter> emitters = new ConcurrentHashMap<>();

    private final Logger logger = LoggerFactory.getLogger("rra");

    @RequestMapping(method = RequestMethod.GET)
    @CrossOrigin
    public List<AudioClip> getAudioClips() throws InterruptedException, ExecutionException {
        // get() holds the request thread until the service finishes; an ExecutionException
        // propagates to Spring.
        return rraService.getAudioClips().get();
    }

    @RequestMapping(value = "/{id}", method = RequestMethod.GET)
    @CrossOrigin
    public AudioClip getAudioClips(@PathVariable Long id) throws InterruptedException, ExecutionException {
        // The id is a Long here, while delete and update take an Integer.
        return rraService.getAudioClip(id).get();
    }

    @RequestMapping(value = "/uploadtracker", method = RequestMethod.GET)
    @CrossOrigin
    public SseEmitter getUploadTracker() throws IOException {
        // With a Long.MAX_VALUE timeout the emitter effectively never times out. Removal from the
        // map therefore depends on completion or on the upload's finally block.
        SseEmitter emitter = new SseEmitter(Long.MAX_VALUE);
        UUID transactionID = UUID.randomUUID();

        emitters.put(transactionID.toString(), emitter);

        // send the transaction id so the client can pass it with its upload
        emitter.send(SseEmitter.event().name("transaction-id").data(transactionID));

        // Both callbacks drop the map entry, so finished streams are not kept.
        emitter.onCompletion(() -> emitters.remove(transactionID.toString()));
        emitter.onTimeout(() -> emitters.remove(transactionID.toString()));

        return emitter;
    }

    @RequestMapping(method = RequestMethod.POST)
    @CrossOrigin
    public ResponseEntity<String> uploadAudioClip(@RequestParam("audio-file") MultipartFile audioFile,
                                                        @RequestParam("clip") Integer audioClipId,
                                                        @RequestParam("bits") String bitSpec,
                                                        @RequestParam(value = "digitalInputs", required = false) String digitalInputs,
                                                        @RequestParam("condition-trigger") String eventTrigger,
                                                        @RequestParam("repeatPeriod") int repeatPeriod,
                                                        @RequestParam("transaction-id") String transactionID,
                                                        UriComponentsBuilder uriBuilder) {
        try {
            // emitters.get returns null for an unknown or already removed id, and that null is
            // passed to the service. A missing digitalInputs parameter becomes "none".
            int returnValue = rraService.addAudioClip(audioClipId, audioFile, bitSpec, digitalInputs == null ? "none" : digitalInputs, eventTrigger, repeatPeriod, transactionID, emitters.get(transactionID)).get();
            // Result codes: 0 gives 201 with a Location header; 1, 2 and 3 give 400; 4 gives 409;
            // any other code falls through to a 200 with "{}".
            if (returnValue == 0) {
                /* Set the location header for the newly created resource */
                URI location = uriBuilder.path("/api/v0/rra/audio-clips/{id}").buildAndExpand(audioClipId).toUri();
                return ResponseEntity.created(location).body("{}");
            } else if (returnValue == 1) {
                return ResponseEntity.badRequest().body("{\"msg\":\"Error Adding Audio Clip\"}");
            } else if (returnValue==2) {
                return ResponseEntity.badRequest().body("{\"msg\":\"Invalid Audio File ID\"}");
            } else if (returnValue==3) {
                return ResponseEntity.badRequest().body("{\"msg\":\"Invalid Bit Specification\"}");
            } else if (returnValue==4) {
                return ResponseEntity.status(HttpStatus.CONFLICT).body("{\"msg\":\"Audio File ID Already Exists\"}");
            }
        } catch (Exception e) {
            // Any exception, including a failed future, becomes a 400 with the generic message
            // instead of propagating.
            logger.error("Exception in POST audio clip.\n{} {}", e, ExceptionUtils.getStackTrace(e));
            return ResponseEntity.badRequest().body("{\"msg\":\"Error Adding Audio Clip\"}");
        } finally {
            // This runs on every exit path, so the mapping is removed whether the upload succeeds
            // or fails; the emitter itself is not completed here.
            emitters.remove(transactionID);
        }
        // Reached only for result codes not handled above.
        return ResponseEntity.ok().body("{}");
    }

    @RequestMapping(value = "/{id}", method = RequestMethod.DELETE)
    @CrossOrigin
    public ResponseEntity<?> deleteAudioClip(@PathVariable Integer id) throws InterruptedException, ExecutionException {
        boolean wasRemoved = rraService.deleteAudioClip(id).get();
        // true gives 200; false gives 404.
        return wasRemoved ? ResponseEntity.ok().body("{}") : ResponseEntity.status(HttpStatus.NOT_FOUND).body("{\"msg\":\"Audio Clip Not Found\"}");
    }

    @RequestMapping(value = "/{id}", method = RequestMethod.PATCH)
    @CrossOrigin
    public ResponseEntity<?> updateAudioClip(@PathVariable Integer id, @RequestBody Map<String,Object> request) throws InterruptedException, ExecutionException {
        try {
            // bitSpec is required: a missing key makes get return null, so toString throws and the
            // exception is logged and rethrown. repeatPeriod is parsed from its string form, so 5
            // or "5" work but 5.0 throws NumberFormatException.
            int returnValue = rraService.updateAudioClip(id.toString(), request.get("bitSpec").toString(),
                    request.getOrDefault("digitalInputs", "none").toString(), request.getOrDefault("eventTrigger", "none").toString(),
                    Integer.parseInt(request.getOrDefault("repeatPeriod", "0").toString())).get();
            // 0 gives 200; 1 and 3 give 400; 5 gives 404; any other code reaches the final 200.
            if (returnValue == 0) {
                return ResponseEntity.ok().body("{}");
            } else if (returnValue == 1) {
                return ResponseEntity.badRequest().body("{\"msg\":\"Error Updating Audio Clip\"}");
            } else if (returnValue == 3) {
                return ResponseEntity.badRequest().body("{\"msg\":\"Invalid Bit Specification\"}");
            } else if (returnValue==5) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body("{\"msg\":\"Audio Clip Not Found\"}");
            }
        } catch (Exception e) {
            logger.error("Exception in PATCH Audio Clip.\n{} {}", e, ExceptionUtils.getStackTrace(e));
            // Rethrown, so Spring's error handling builds the response instead of this method.
            throw e;
        }
        return ResponseEntity.ok().body("{}");
    }

    @RequestMapping(value="/{id}/play", method = RequestMethod.PUT)
    @CrossOrigin
    ResponseEntity<Void> playAudioClip(@PathVariable Integer id) {
        // Any return value of the service call is ignored, and 200 with an empty body is sent at
        // once.
        rraService.playAudioClip(id);
        return ResponseEntity.status(HttpStatus.OK).body(null);
    }

}
