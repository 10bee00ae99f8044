package com.raldaro.rra.service.dtmf;

/*
 * Listen to DTMF Token Events.
 */

interface DtmfTokenEventListener {
	/**
	 * The only caller always passes 0 as timeStamp.
	 */
	public void onTokenReceived(char newToken, int timeStamp);
}
