/*
 * Input monitor for the development profile that keeps input states in a map filled through
 * setState. Each setState reports just that input, while forceScan reports every stored input.
 */
package com.raldaro.rra.service.input;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/*
 * Mock Input monitor.
 */

@Configuration
@Profile("development")
public class MockInputMonitor implements InputMonitor {
	
	private Map<String, Boolean> inputState = new HashMap<>();
	
	private InputEventListener listener;
	
	public MockInputMonitor() {	}
	
	@Override
	public void start() {	}
	
	@Override
	public void registerInputListener(InputEventListener listener) {
		this.listener = listener;
	}

	@Override
	public void forceScan() {
		// Reports every stored input in HashMap order whatever dumpAllInputs says. With no inputs
		// set, the listener still gets an empty list, unlike the production monitor.
		scanInputs(true);
		
	}

	private void scanInputs(boolean dumpAllInputs) {
		if (listener!=null) {
			List<Pair<String, Boolean>> changes = new ArrayList<>();				
			for (Map.Entry<String, Boolean> entry : inputState.entrySet()) { 
				changes.add(Pair.of(entry.getKey(), entry.getValue()));
			}
			listener.onInputState(changes);			
		}
	}
	
	public void setState(String id, boolean state) {
		// The state is stored even when no listener is registered, so a later forceScan includes
		// it.
		inputState.put(id, state);
		if (listener!=null) {
			List<Pair<String, Boolean>> changes = new ArrayList<>();				
			changes.add(Pair.of(id, state));
			listener.onInputState(changes);
		}
	}
}
