/*
 * No-argument callback the reset button monitor fires on release after a long hold.
 */
package com.raldaro.rra.bsp;

public interface DefaultButtonPressHandler
{
    public void handleButtonPress();
}
