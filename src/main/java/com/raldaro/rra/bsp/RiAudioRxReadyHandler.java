/*
 * Callback receiving an RI ready-for-next-audio-data message and its byte count.
 */
package com.raldaro.rra.bsp;

public interface RiAudioRxReadyHandler
{
    void handleReadyForNextAudioDataMessage(byte[] message, int numBytes);
}
