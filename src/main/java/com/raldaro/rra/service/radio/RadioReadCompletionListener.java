/*
 * Callback contract through which RadioReader reports the radio's settings; RadioReader here
 * passes only RADIO_READ_FAILED.
 */
package com.raldaro.rra.service.radio;

public interface RadioReadCompletionListener {

    public final static int RADIO_READ_FAILED = 1;
    public final static int RADIO_READ_EOF = 2;

    public void onRadioReadSucceeded(String rxChannel, String txChannel, int squelchLevel, int muteTurnOnTolerance);

    public void onRadioReadFailed(int errorCode);
}
