package com.raldaro.rra.service.dtmf;

import java.time.Clock;
import java.time.Instant;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.TaskScheduler;

/**
 * Joins DTMF tokens into commands. A command ends when INTERCOMMAND_GAP ms (3000) pass with no new
 * token, so tokens 1, 2, 3 each under 3 s apart are sent as "123".
 */
public class DtmfCommandDecoder implements DtmfTokenEventListener {
	
	private static final int INTERCOMMAND_GAP = 3000;
	
	private static final Logger logger = LoggerFactory.getLogger("rra");

	private String currentCommand = "";
	
	private DtmfCommandEventListener listener;
	
	private ScheduledFuture<?> commandGapTimer;
	
	private final Object commandLock = new Object();
	
	private TaskScheduler taskScheduler;
	
	DtmfCommandDecoder(TaskScheduler taskScheduler) {
		this.taskScheduler = taskScheduler;
	}
	
	public void registerCommandListener(DtmfCommandEventListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onTokenReceived(char newToken, int timestamp) {
		// The lock makes appending a token and sending or resetting the command happen one at a
		// time. The listener runs inside the lock, so a slow listener holds up later tokens.
		synchronized(commandLock) {
			if (commandGapTimer!=null) {
				// cancel(false) does not stop an expiration that has already begun. One that is due
				// but still waits for the lock ends the command here, before this token.
				commandGapTimer.cancel(false);
				if (commandGapTimer.getDelay(TimeUnit.MILLISECONDS) <= 0) {
					onCommandTimerExpiration();
				}
			}
			currentCommand += newToken;
			
			commandGapTimer = taskScheduler.schedule( () -> onCommandTimerExpiration(),
				Instant.now(Clock.systemUTC()).plusMillis(INTERCOMMAND_GAP));			
		}
	}
	
	private void onCommandTimerExpiration() {
		synchronized(commandLock) {
			// An expiration that waited for the lock while a token restarted the timer is stale.
			if (commandGapTimer.getDelay(TimeUnit.MILLISECONDS) > 0) {
				return;
			}
			// Command is ended - dispatch it to the listener.
			if (listener!=null && currentCommand.length()>0) {
				listener.onCommandReceived(currentCommand);
			}

			// Start collecting a new command.
			currentCommand="";			
		}
	}
}
