/*
 * Callback receiving an RI audio table-of-contents message and its byte count.
 */
package com.raldaro.rra.bsp;

public interface RiAudioFileTOCMessageHandler
{
    void handleAudioFileTOCMessage(byte[] message, int numBytes);
}
