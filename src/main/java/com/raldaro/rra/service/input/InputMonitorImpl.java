/*
 * Polls twelve digital inputs every 250 ms by running an external script and keeps the last good
 * bitmask. Only the inputs whose bits changed are reported to the registered listener, as id/state
 * pairs. After any change it sets two LED banks through i2cset with the inverted state. Scheduled
 * scans and forceScan share one lock, so one scan runs at a time and currentInputState has one
 * reader and writer at a time.
 */
package com.raldaro.rra.service.input;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.TaskScheduler;

/*
 * Input Monitor.
 * 
 * Regularly poll the Non-Volatile (NV) digital inputs and report changes to the registered listener.
 * 
 * Note: each scan forks a process to run an external script every 250mSec.
 */

@Configuration
@Profile("production")
public class InputMonitorImpl implements InputMonitor {
	
	private final static int INPUT_SCAN_PERIOD = 250;
	private final static String[] INPUT_IDS = { "NVIA_1", "NVIA_2", "NVIA_3", "NVIA_4", "NVIA_5", "NVIA_6",
			                                 "NVIB_7", "NVIB_8", "NVIB_9", "NVIB_10", "NVIB_11", "NVIB_12" };
	
	/**
	 * Bit i holds the state of INPUT_IDS[i]. Because it starts at 0, the first good scan reports
	 * every input that reads true.
	 */
	private int currentInputState = 0;
	private static final Logger logger = LoggerFactory.getLogger("rra");
	private InputEventListener listener;

	@Autowired @Qualifier("taskScheduler") private TaskScheduler taskScheduler; 
	
	@Override
	public void start() {
		logger.info("NV Input Monitor starting up...");
		
		taskScheduler.scheduleAtFixedRate( () -> scanInputs(false), INPUT_SCAN_PERIOD);
	}
	
	@Override
	public void registerInputListener(InputEventListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void forceScan() {
		scanInputs(true);
	}
	
	private final Object lock = new Object();

	private void scanInputs(boolean dumpAllInputs) {

		synchronized(lock) {		
			int newInputState = spidevScanInputs();

			// A failed scan (-1) leaves currentInputState untouched, so the next good scan is
			// compared with the last good one.
			if (newInputState>=0) {			
				// XOR marks the changed bits: old 0x005 and new 0x006 give 0x003, so NVIA_1 and
				// NVIA_2 are reported.
				int changedInputs = currentInputState ^ newInputState;

				List<Pair<String, Boolean>> changes = new ArrayList<>();				
				for (int i=0; i<INPUT_IDS.length; i++) { 
					// With dumpAllInputs set, as from forceScan, every input is reported with its
					// current state even if it is unchanged.
					if (INPUT_IDS[i] != null && (((changedInputs & (1<<i))!=0) || dumpAllInputs) ) {
						boolean newState = ((newInputState & (1<<i))!=0);
						logger.info("Input {} : New State {}", INPUT_IDS[i], newState );
						changes.add(Pair.of(INPUT_IDS[i], newState));
					}
				}
				if (listener!=null && changes.size()>0) {
					listener.onInputState(changes);
				}

				if (changedInputs != 0) {
					// Bank A gets bits 0–7 inverted and bank B gets bits 8–11 inverted. B's upper
					// four bits always come out set, so state 0x0FFF gives A=0x00 and B=0xF0.
					int ledStateA = ~newInputState & 0x00FF;
					int ledStateB = ~(newInputState>>8) & 0x00FF;
					i2cSetLedState( ledStateA, ledStateB);
				}

				currentInputState = newInputState;
			}			
		}
	}

	private final static ProcessBuilder scanInputProcessBuilder = new ProcessBuilder("/opt/quest/rra/bin/scan_inputs.sh");
	private static final long INPUT_SCAN_MAX_WAIT_TIME = 375L;

	private int spidevScanInputs() {
		// Stays -1 (failed) unless the script exits 0 with a hex line.
		int inputState = -1;

		try {
			Process p = scanInputProcessBuilder.start();
			// A script that runs past 375 ms is killed and the scan counts as failed; a nonzero
			// exit also leaves -1.
			if (!p.waitFor(INPUT_SCAN_MAX_WAIT_TIME, TimeUnit.MILLISECONDS)) {
				p.destroy();
				inputState = -1;
			}
			else if (p.exitValue()==0) {
				BufferedReader reader = new BufferedReader(  new InputStreamReader( p.getInputStream() ) );
				String line = reader.readLine();

				inputState = Integer.parseInt(line.trim(), 16);
				// The hex value is inverted and cut to twelve bits, so "FFE" becomes 0x001 and
				// NVIA_1 reads true.
				inputState = (~inputState) & 0x0FFF;
			}
		}
		catch (Exception e) {
			logger.error("Error scanning input state: {}", e);
			inputState = -1;
		}

		return inputState;
	}
	
	/**
	 * Each i2cset call gets 50 ms before it is destroyed; its exit status is not checked, and an
	 * exception is only logged.
	 */
	private void i2cSetLedState(int ledBankA, int ledBankB) {
		try {
			String ledState = "0x"+String.format("%02X", ledBankA);
			Process driveLedProcess = new ProcessBuilder("i2cset", "-y", "1", "0x24", "0x14", ledState).start();
			if (!driveLedProcess.waitFor(50L, TimeUnit.MILLISECONDS))  {
				driveLedProcess.destroy();
			}
			
			ledState = "0x"+String.format("%02X", ledBankB);
			driveLedProcess = new ProcessBuilder("i2cset", "-y", "1", "0x24", "0x15", ledState).start();
			if (!driveLedProcess.waitFor(50L, TimeUnit.MILLISECONDS))  {
				driveLedProcess.destroy();
			}
		}
		catch (Exception e) {
			logger.error("Error setting input LED state: {}", e);
		}
	}
	
}
