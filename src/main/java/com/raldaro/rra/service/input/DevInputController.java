/*
 * Development-only POST endpoint that sets one named input on the mock input monitor, which
 * reports that single change to its listener at once.
 */
package com.raldaro.rra.service.input;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/*
 * Handle messages that set the Inputs when we're not in production mode.
 */

@RestController
@RequestMapping("/api/v0/rra/dev-input")
@Profile("development")
public class DevInputController {
	
	@Autowired private MockInputMonitor inputMonitor;
	
	@RequestMapping(method = RequestMethod.POST)
	@CrossOrigin
    public ResponseEntity<?> setInput(@RequestBody Map<String, String> requestParams) {
		
		try {
			// A missing id becomes the empty string, which is still stored and reported as an
			// input.
			String id = requestParams.getOrDefault("id", "");
			// Boolean.valueOf yields true only for "true" in any letter case, so a missing value
			// or something like "yes" gives false.
			Boolean state = Boolean.valueOf(requestParams.getOrDefault("state", "false"));
			
			inputMonitor.setState(id, state);
		}
		catch (Exception e) {
			return ResponseEntity.badRequest().body("{\"msg\":\"" + e.getMessage() + "\"}");			
		}
		return ResponseEntity.ok().body("{}");
	}
}
