/*
 * Wires the production DTMF path. Board button-press messages reach a token listener, which feeds
 * a decoder that groups tokens into commands; each command is then relayed to whichever listener
 * was registered here. The token listener exists from construction, so setRiCommLink and start may
 * come in either order. Tokens arriving before start are dropped, because no decoder is attached
 * yet.
 */
package com.raldaro.rra.service.dtmf;

import com.raldaro.rra.bsp.RiComm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.TaskScheduler;

@Configuration
@Profile("production")
public class DtmfCommandMonitorImpl implements DtmfCommandMonitor {
	
	private static final Logger logger = LoggerFactory.getLogger("rra");
	
	private DtmfCommandDecoder commandDecoder;
	
	private DtmfTokenListener   tokenListener = new DtmfTokenListener( );
	
	private DtmfCommandEventListener listener; 
	
	@Autowired @Qualifier("taskScheduler") private TaskScheduler taskScheduler;

	@Override
	public void setRiCommLink(RiComm riCommLink) {
		riCommLink.registerButtonPressMessageHandler(tokenListener);		
	}

	@Override
	public void start() {
		logger.info("DTMF Command Monitor starting up...");
		
		commandDecoder = new DtmfCommandDecoder(taskScheduler);
		// The inner relay reads the listener field at dispatch time, so registerCommandListener
		// may be called before or after start.
		commandDecoder.registerCommandListener(new DtmfCommandListener() );		
		
		tokenListener.registerTokenListener(commandDecoder);
	}

	@Override
	public void registerCommandListener(DtmfCommandEventListener listener) {
		this.listener = listener;		
	}
	
	class DtmfCommandListener implements DtmfCommandEventListener {
		@Override
		public void onCommandReceived(String newCommand) {
			if (listener!=null) {
				listener.onCommandReceived(newCommand);
			}
		}
	}
	
}
