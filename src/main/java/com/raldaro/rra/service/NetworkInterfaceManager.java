/*
 * Reads and rewrites the system's network interface configuration by running external helpers and
 * waiting a bounded time for each. getInterfaceConfig runs an awk script over the interfaces file
 * and builds a NetworkInterface from the first output line, adding the MAC address taken from the
 * JDK. modifyInterfaceConfig passes static-address settings to a shell script.
 * resetToFactoryDefault copies a default file over the config and then restarts networking.
 * Failures are logged and reported as null or false, except that a failed file copy is thrown.
 */
package com.raldaro.rra.service;

import com.raldaro.rra.domain.NetworkInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkInterfaceManager {
	private static final String NETWORK_INTERFACES_CONFIG_FILE = "/etc/network/interfaces";
	private static final String FACTORY_DEFAULT_INTERFACES_FILE = "/opt/quest/rra/conf/interfaces.DEFAULT";
	/**
	 * Milliseconds; a helper still running after this long is destroyed and its call treated as
	 * failed.
	 */
	private static final long COMMAND_MAX_WAIT_TIME = 5000;
	
	private static final Logger logger = LoggerFactory.getLogger("rra");

	public static NetworkInterface getInterfaceConfig(String interfaceID) {
		ProcessBuilder ifconfigProcessBuilder = new ProcessBuilder();
		List<String> args = new ArrayList<>();
		args.add("awk");
		args.add("-f");
		args.add("/opt/quest/rra/bin/readInterfaces.awk");
		args.add(NETWORK_INTERFACES_CONFIG_FILE);
		args.add("device=" + interfaceID);
		ifconfigProcessBuilder.command(args);
		try {
			Process p = ifconfigProcessBuilder.start();
			// A timed waitFor returns false while the process is still running, and in that case
			// the process is destroyed and null returned.
			if (p.waitFor(COMMAND_MAX_WAIT_TIME, TimeUnit.MILLISECONDS)) {
				if (p.exitValue() == 0) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
					String line = reader.readLine();
					reader.close();
					// The -1 limit keeps trailing empty fields, so "addr:mask:" still gives three
					// fields with an empty gateway; fewer than three fields gives null.
					String[] fields = line.split(":", -1);
					if (fields.length >= 3)
						return new NetworkInterface(interfaceID, fields[0], fields[1], fields[2], getMAC(interfaceID));
					else
						return null;
				} else {
					return null;
				}
			} else {
				p.destroy();
				return null;
			}
		} catch (Exception e) {
			logger.error("Error retrieving config for network interface {}: {}", interfaceID, e);
			return null;
		}
	}

	/*
	 * Returns the hardware (MAC) address of the named network interface
	 * as colon-separated hex bytes, or "???" if it cannot be determined.
	 */
	private static String getMAC(String interfaceName) {
		try {
			java.net.NetworkInterface ni = java.net.NetworkInterface.getByName(interfaceName);
			byte[] macBytes = ni.getHardwareAddress();
			if (macBytes == null)
				return "???";

			// Each byte becomes two uppercase hex digits, with negative bytes shown unsigned and a
			// colon after all but the last, so six bytes print as AA:BB:CC:DD:EE:FF.
			StringBuilder macString = new StringBuilder();
			for (int i = 0; i < macBytes.length; i++)
				macString.append(String.format("%02X%s", macBytes[i], (i < macBytes.length - 1) ? ":" : ""));
			return macString.toString();
		} catch (Exception e) {
			logger.error("Error retrieving MAC address for network interface {}: {}", interfaceName, e);
			return "???";
		}
	}

	public static boolean modifyInterfaceConfig(String interfaceID, String ipAddress, String netmask, String gateway) {
		ProcessBuilder ifconfigProcessBuilder = new ProcessBuilder();
		// Stays false on timeout, non-zero exit or exception; only a zero exit within the wait
		// sets it true.
		boolean modificationSucceeded = false;
		List<String> args = new ArrayList<>();
		args.add("/opt/quest/rra/bin/modify_interface.sh");
		args.add("device=" + interfaceID);
		args.add("mode=static");
		args.add("address=" + ipAddress);
		args.add("netmask=" + netmask);
		args.add("gateway=" + gateway);
		// broadcast is always passed with no value.
		args.add("broadcast=");
		ifconfigProcessBuilder.command(args);
		try {
			Process p = ifconfigProcessBuilder.start();
			if (p.waitFor(COMMAND_MAX_WAIT_TIME, TimeUnit.MILLISECONDS))
				modificationSucceeded = (p.exitValue() == 0);
			else
				p.destroy();
		} catch(Exception e) {
			logger.error("Error modifying config for network interface {}: {}", interfaceID, e.getMessage());
		}
		return modificationSucceeded;
	}
	
	public static void resetToFactoryDefault() throws IOException {
		// If the copy throws IOException, it reaches the caller and networking is not restarted.
		FileUtils.copyFile(new File(FACTORY_DEFAULT_INTERFACES_FILE), new File(NETWORK_INTERFACES_CONFIG_FILE));
		restartSystemNetworkingService();
	}
	
	private static void restartSystemNetworkingService() {
		ProcessBuilder builder = new ProcessBuilder("service", "networking", "restart");
		try {
			Process p = builder.start();
			// Waits at most ten seconds, and neither the timeout result nor the exit status is
			// checked.
			p.waitFor(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			logger.error("Error restarting system networking service", e);
		}
	}
}
