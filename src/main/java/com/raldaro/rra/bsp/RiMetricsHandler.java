/*
 * Callback receiving an RI metrics report message and its valid byte count.
 */
package com.raldaro.rra.bsp;

public interface RiMetricsHandler
{
    void handleMetricsMessage(byte[] msg, int numBytes);
}
