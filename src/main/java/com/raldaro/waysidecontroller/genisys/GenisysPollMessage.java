package com.raldaro.waysidecontroller.genisys;

/**
 * GENISYS Master Poll Message Template
 * <pre>
 * Format:
 * POLL HEADER, STN ADDR, [CRC LSB, CRC MSB], MSG TERM
 * 
 * <li>CRC only when the secure format is used
 * </pre>
 */
public final class GenisysPollMessage extends GenisysMessage {
	/**
	 * Poll message
	 * @param stationAddress the station to send this to
	 * @param useSecureFormat - whether this message should be built using a secure format.
	 *                          this results in the insertion of a CRC in the appropriate location. 
	 */
	public GenisysPollMessage(byte stationAddress, boolean useSecureFormat) {
		// Here the secure format is the caller's choice. Without it there is no CRC, and station
		// 0x01 frames as FB 01 F6.
		super(GenisysUtils.POLL_HEADER, stationAddress, /*dataBytes*/ null, useSecureFormat);
	}

	@Override
	public String toString() {
		return "{GENISYS Poll Message: [" + super.toString() + "]}";
	}
}
