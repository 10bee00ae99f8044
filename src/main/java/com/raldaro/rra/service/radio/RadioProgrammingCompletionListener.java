/*
 * Callback contract through which RadioProgrammer reports the result of writing to the radio.
 */
package com.raldaro.rra.service.radio;

public interface RadioProgrammingCompletionListener {

    public final static int RADIO_PROGRAM_FAILED = 1;

    public void onRadioProgramSucceeded();

    public void onRadioProgramFailed(int errorCode);
}
