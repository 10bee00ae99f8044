/*
 * Contract for a polled input source that reports state changes to one listener.
 */
package com.raldaro.rra.service.input;

public interface InputMonitor {
	public void start();
	public void registerInputListener(InputEventListener listener);
	public void forceScan();
}
