/*
 * Contract for output hardware: clear everything, apply set and clear lists by output ID, and
 * switch the link indicator.
 */
package com.raldaro.rra.service.output;

import java.util.List;

public interface OutputDriver {
    void init();
    void setState(List<String> setList, List<String> clearList);
    void setLinkState(boolean linkState);
}
