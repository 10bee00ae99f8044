package com.raldaro.rra.bsp;

/**
 * Handler to receive ACK messages and do something with them
 *
 */
public interface AckMessageHandler
{
    /**
     * ACK and NAK arrive on separate callbacks with identical argument shapes.
     */
    void handleAckMessage(byte[] ackMsg, int numBytes);
    void handleNakMessage(byte[] ackMsg, int numBytes);
}
