/*
 * Exposes a POST endpoint, active only under the development profile, that hands a whole DTMF
 * command string straight to the mock command monitor. The string skips token decoding, so a
 * command listener can be driven without the board's button interface.
 */
package com.raldaro.rra.service.dtmf;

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
 * Emulate the BSP button-press interface.
 */

@RestController
@RequestMapping("/api/v0/rra/dev-dtmf")
@Profile("development")
public class DevDtmfController {
	
	/**
	 * This is the concrete mock class rather than the interface, because only the mock offers
	 * sendCommand; both beans exist only under the development profile.
	 */
	@Autowired private MockDtmfCommandMonitor dtmfCommandMonitor;
	
	@RequestMapping(method = RequestMethod.POST)
	@CrossOrigin
    public ResponseEntity<?> sendCommand(@RequestBody Map<String, String> requestParams) {
		try {
			// A missing or empty "command" key sends nothing, yet still answers 200 with an empty
			// JSON object.
			String command = requestParams.getOrDefault("command", "");
	        if (command.length() > 0) {
	        	dtmfCommandMonitor.sendCommand(command);
	        }	
		}
		catch (Exception e) {
			return ResponseEntity.badRequest().body("{\"msg\":\"" + e.getMessage() + "\"}");			
		}
		
		return ResponseEntity.ok().body("{}");
	}
}
