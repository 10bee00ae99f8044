package com.raldaro.rra.service.input;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/*
 * Listen to input state events from InputMonitor.
 */

public interface InputEventListener {
	/**
	 * Each pair is an input id and its new state. The production monitor never sends an empty
	 * list.
	 */
	public void onInputState(List<Pair<String, Boolean>> changes);
}
