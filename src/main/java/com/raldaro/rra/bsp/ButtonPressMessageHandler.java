/*
 * Callback receiving a raw button-press message and its valid byte count.
 */
package com.raldaro.rra.bsp;

public interface ButtonPressMessageHandler
{
    void handleButtonPressMessage(byte[] message, int numBytes);
}
