package com.raldaro.waysidecontroller.genisys;

import com.google.common.base.Preconditions;

/**
 * GENISYS Master to Slave Control Data Message Template
 * <pre>
 * Format:
 * CONTROL DATA HEADER, STN ADDR, ADDR, DATA, ..., [CONFIG CONTROL ADDR, CONFIG CONTROL FLAGS], CRC LSB, CRC MSB, MSG TERM
 * 
 * addr and data bytes are alternating
 * </pre>
 */
public final class GenisysControlDataMessage extends GenisysMessage {
	
	/**
	 * Master-to-Slave Control Data Message 
	 * @param stationAddress
	 * @param dataBytes - one of more address, data_byte pairs
	 * @param configurationControlFlags - config control byte
	 */
	public GenisysControlDataMessage(byte stationAddress, byte[] dataBytes, byte configurationControlFlags) {
		// The configuration control pair is added after the caller's pairs, so it is the last
		// address:data pair before the CRC.
		super(GenisysUtils.CONTROL_DATA_HEADER, stationAddress, addConfigurationControlFlagsToDataBytes(dataBytes, configurationControlFlags), /*useSecureFormat*/ true);
	}

	/**
	 * Appends the configuration control address and the configuration control flags as a final
	 * address:data pair. See the FLAG_ constants in {@link GenisysUtils} for the flag bits.
	 * @param dataBytes - one of more address, data_byte pairs
	 * @param configurationControlFlags - config control byte
	 * @return a copy of dataBytes with the configuration control pair appended
	 */
	private static byte[] addConfigurationControlFlagsToDataBytes(byte[] dataBytes, byte configurationControlFlags) {
		// dataBytes must be non-null, non-empty and of even length. Otherwise a
		// NullPointerException or IllegalArgumentException is thrown before any message is built.
		Preconditions.checkNotNull(dataBytes, "dataBytes must be non-null");
		Preconditions.checkArgument(dataBytes.length > 0, "dataBytes most not be empty");
		Preconditions.checkArgument(dataBytes.length%2 == 0, "dataBytes must have address:data pairs");
		//Make a new array that is 2 bytes bigger (addr plus value of config control)
		byte[] newBytes = new byte[dataBytes.length + 2];
		// The caller's array is copied, not changed: [a1,d1,a2,d2] becomes
		// [a1,d1,a2,d2,0xE0,flags].
		System.arraycopy(dataBytes, 0, newBytes, 0, dataBytes.length);
		newBytes[newBytes.length-2] = GenisysUtils.CONFIG_CONTROL_ADDRESS;
		newBytes[newBytes.length-1] = configurationControlFlags;
		return newBytes;
	}
	
	
	/**
	 * Control data message with no config control
	 * @param stationAddress
	 * @param dataBytes
	 */
	public GenisysControlDataMessage(byte stationAddress, byte[] dataBytes) {
		// dataBytes is passed through unchanged here. A null value yields a frame with only the
		// header and address before the CRC.
		super(GenisysUtils.CONTROL_DATA_HEADER, stationAddress, dataBytes, /*useSecureFormat*/ true);
	}

	@Override
	public String toString() {
		return "{GENISYS Control Data Message: [" + super.toString()  + "]}";
	}
	
}
