/*
 * Turns board button-press messages into single DTMF tokens and forwards each one to the
 * registered token listener; messages of the wrong length are ignored.
 */
package com.raldaro.rra.service.dtmf;

import com.raldaro.rra.bsp.ButtonPressMessageHandler;

/*
 * Listen to and dispatch DTMF token presses. 
 */

public class DtmfTokenListener implements ButtonPressMessageHandler {

	private DtmfTokenEventListener listener;
	
	private static final int RI_BUTTON_PRESSED_MSG_LENGTH = 15;
	
	public void registerTokenListener(DtmfTokenEventListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void handleButtonPressMessage(byte[] message, int length) {
		if ( validateMessage(message, length) ) {
			// The token is the byte at offset 8 read as a character, and the timestamp passed on
			// is 0.
			char token = (char) message[8];
			if (listener!=null) {
				listener.onTokenReceived(token,0);
			}
		} 
	}
	
	private boolean validateMessage(byte[] message, int length) {
		boolean isValid = true;
		
		if ( length != RI_BUTTON_PRESSED_MSG_LENGTH ) {
			isValid = false;
		}
		
		return isValid;
	}
}
