package com.raldaro.waysidecontroller.genisys;

/**
 * GENISYS Master Execute Controls Message Template
 * <pre>
 * Format:
 * EXECUTE CONTROLS HEADER, STN ADDR, CRC LSB, CRC MSB, MSG TERM
 * </pre>
 */
public final class GenisysControlExecuteMessage extends GenisysMessage {
	
	/**
	 * Construct an Execute Controls Message
	 * @param stationAddress the station to send this to
	 */
	public GenisysControlExecuteMessage(byte stationAddress) {
		// With no data and the secure format, the frame holds only the header, address, CRC and
		// terminator.
		super(GenisysUtils.EXECUTE_CONTROLS_HEADER, stationAddress, /*dataBytes*/ null, /*useSecureFormat*/ true);
	}
	
	@Override
	public String toString() {
		return "{GENISYS Control Execute Message: [" + super.toString() + "]}";
	}

}
