/*
 * Command monitor for the development profile, with no board link and no decoding. Linking and
 * starting do nothing, and commands arrive only through sendCommand, which passes the whole string
 * to the registered listener.
 */
package com.raldaro.rra.service.dtmf;

import com.raldaro.rra.bsp.RiComm;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@Profile("development")
public class MockDtmfCommandMonitor implements DtmfCommandMonitor {

	private DtmfCommandEventListener listener; 
	
	public MockDtmfCommandMonitor() {
	}
	
	@Override
	public void setRiCommLink(RiComm riCommLink) {
	}

	@Override
	public void start()  {
	}
	
	public void sendCommand(String command) {
		if (listener!=null) {
			listener.onCommandReceived(command);
		}
	}

	@Override
	public void registerCommandListener(DtmfCommandEventListener listener) {
		this.listener = listener;		
	}
}
