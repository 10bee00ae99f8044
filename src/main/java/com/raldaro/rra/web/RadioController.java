/*
 * Reports and sets radio parameters. RadioConfig maps frequency strings, stored with underscores
 * in place of dots, to AAR channel numbers, and the handlers convert between the dotted form
 * clients use and that key form. Reads come from RraService's current radio state. Programming
 * waits on the service's future and maps an RraServiceException to 409 and other failures to 400.
 */
package com.raldaro.rra.web;

import com.raldaro.rra.config.RadioConfig;
import com.raldaro.rra.service.RraService;
import com.raldaro.rra.service.RraServiceException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v0/rra/radio")
public class RadioController {

    private final RadioConfig radioConfig;
    private final RraService  rraService;

    @Autowired
    public RadioController(final RadioConfig radioConfig, final RraService  rraService) {
        this.radioConfig  = radioConfig;
        this.rraService   = rraService;
    }

    @RequestMapping(value = "/frequencies", method = RequestMethod.GET)
    @CrossOrigin
    public Iterable<String> getFrequencies() {
        // Each entry becomes "frequency:channel" with the underscores turned back into dots, so
        // key 160_215 with value 5 gives "160.215:5".
        return radioConfig.getFrequencies().entrySet().stream().map(s -> s.getKey().replace("_", ".")+":"+s.getValue()).collect(Collectors.toList());
    }

    @RequestMapping(value = "/channels", method = RequestMethod.GET)
    @CrossOrigin
    public ResponseEntity<?> getCurrentChannels() {
        Map<String, String> response = new HashMap<>();

        Pair<String, String> channels = rraService.getCurrentRadioChannels();

        // Left is the receive channel and right is the transmit channel. If either is empty, both
        // are reported as empty strings rather than as a half-filled pair.
        if (channels.getLeft().isEmpty() || channels.getRight().isEmpty()) {
            response.put("rxChannel", "");
            response.put("txChannel", "");
        } else {
            // A frequency with no mapping is shown with channel 0 instead of failing.
            int rxAarChannel = radioConfig.getFrequencies().getOrDefault(channels.getLeft().replace(".", "_"), 0);
            int txAarChannel = radioConfig.getFrequencies().getOrDefault(channels.getRight().replace(".", "_"), 0);
            response.put("rxChannel", channels.getLeft()+":"+rxAarChannel);
            response.put("txChannel", channels.getRight()+":"+txAarChannel);
        }

        return ResponseEntity.ok(response);
    }

    @RequestMapping(value = "/squelch", method = RequestMethod.GET)
    @CrossOrigin
    public ResponseEntity<?> getSquelchLevel() {
        Map<String, String> response = new HashMap<>();
        response.put("squelch", String.valueOf(rraService.getCurrentRadioSquelchLevel()));
        return ResponseEntity.ok(response);
    }

    @RequestMapping(method = RequestMethod.POST)
    @CrossOrigin
    public ResponseEntity<?> setRadioParameters(@RequestParam("radio-frequency") String frequency, @RequestParam("radio-squelch") Integer squelchLevel) {
        try {
            // Dots are swapped for underscores to match the config keys, so "160.215" looks up
            // "160_215". An unmapped frequency is rejected with 400 before the radio is touched.
            Integer aarChannel = radioConfig.getFrequencies().get(frequency.replace(".",  "_"));
            if (aarChannel == null) {
                JSONObject response = new JSONObject();
                response.put("msg", "No AAR channel mapped to frequency: " + frequency);
                return ResponseEntity.badRequest().body(response.toString());
            }
            // Waits for programming to finish, and failures inside the service arrive wrapped in
            // an ExecutionException.
            rraService.programRadio(aarChannel, squelchLevel).get();
        } catch (ExecutionException ee) {
            // Check to see what kind of exception we got.
            if (ee.getCause() instanceof RraServiceException) {
                // The service's own exception is unwrapped and reported as 409 Conflict with its
                // message.
                RraServiceException re = (RraServiceException) ee.getCause();
                JSONObject response = new JSONObject();
                response.put("msg", re.getMessage());
                return ResponseEntity.status(HttpStatus.CONFLICT).body(response.toString());
            } else {
                // Any other cause is reported as 400 with its message.
                Throwable e = ee.getCause();
                JSONObject response = new JSONObject();
                response.put("msg", e.getMessage());
                return ResponseEntity.badRequest().body(response.toString());
            }
        } catch (RraServiceException re) {
            // Covers an RraServiceException thrown directly by programRadio rather than through
            // the future.
            JSONObject response = new JSONObject();
            response.put("msg", re.getMessage());
            return ResponseEntity.status(HttpStatus.CONFLICT).body(response.toString());
        } catch (Exception e) {
            // Anything else, including an InterruptedException from get(), becomes a 400.
            JSONObject response = new JSONObject();
            response.put("msg", e.getMessage());
            return ResponseEntity.badRequest().body(response.toString());
        }

        // OK
        return ResponseEntity.ok().body("{}");
    }

    @RequestMapping(value = "/program-status", method = RequestMethod.GET)
    @CrossOrigin
    public Map<String, String> getRadioProgramStatus() {
        // The status string is passed through unchanged under the single key "status".
        String status = rraService.getRadioProgramStatus();
        // Make a map for our simple single-element JSON list.
        return Collections.singletonMap("status", status);
    }
}
