/*
 * Callback receiving an RI version report message and its valid byte count.
 */
package com.raldaro.rra.bsp;

public interface RiVersionMessageHandler
{
    void handleVersionMessage(byte[] msg, int numBytes);
}
