/*
 * Reads the device serial number by running a Python helper and returning the trimmed first line
 * of its output.
 */
package com.raldaro.rra.service;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RraSystem {
	private static final long COMMAND_MAX_WAIT_TIME = 3000;	
	private static final Logger logger = LoggerFactory.getLogger("rra");

	public static String getSerialNumber() {
		// Stays null if the helper is still running after three seconds, exits non-zero, or any
		// exception occurs.
		String serialNumber = null;
		ProcessBuilder sernumProcessBuilder = new ProcessBuilder("python3", "/usr/local/sbin/serialnum-config.py");
		try {
			Process p = sernumProcessBuilder.start();
			if (p.waitFor(COMMAND_MAX_WAIT_TIME, TimeUnit.MILLISECONDS)) {
				if (p.exitValue() == 0) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
					serialNumber = reader.readLine().trim();					
				}
			} else {
				p.destroy();
			}
		} catch (Exception e) {
			logger.error("Error retrieving serial number", e);
		}
		return serialNumber;
	}
}
