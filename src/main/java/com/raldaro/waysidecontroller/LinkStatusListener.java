/*
 * Callback that receives a controller link status as a boolean.
 */
package com.raldaro.waysidecontroller;

public interface LinkStatusListener {
    void onLinkStatusChange(boolean newLinkStatus);
}
