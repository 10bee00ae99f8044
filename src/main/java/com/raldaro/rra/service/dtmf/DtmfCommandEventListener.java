package com.raldaro.rra.service.dtmf;

/*
 * Listen to DTMF command events.
 */

public interface DtmfCommandEventListener {
	/**
	 * The decoder calls this with the whole command once the gap has passed. The string is never
	 * empty.
	 */
	public void onCommandReceived(String newCommand);
}
