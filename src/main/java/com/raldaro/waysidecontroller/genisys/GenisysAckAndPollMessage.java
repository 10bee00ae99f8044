package com.raldaro.waysidecontroller.genisys;

/**
 * GENISYS Acknowledge and Poll Message Template
 * <pre>
 * Format:
 * ACKNOWLEDGE AND POLL HEADER, STN ADDR, CRC LSB, CRC MSB, MSG TERM
 * 
 * <li>No data bytes.
 * <li>CRC - always secure message
 * </pre>
 */
public final class GenisysAckAndPollMessage extends GenisysMessage {
	
	/**
	 * Master-to-Slave Acknowledge and Poll Message
	 * @param stationAddress - the device to send the message to
	 */
	public GenisysAckAndPollMessage(byte stationAddress) {
		// This message has no data bytes and always uses the secure format. The frame is header,
		// address, CRC LSB, CRC MSB and terminator, and escaping can add bytes.
		super(GenisysUtils.ACKNOWLEDGE_AND_POLL_HEADER, stationAddress, /*dataBytes*/ null, /*useSecureFormat*/ true);
	}

	@Override
	public String toString() {
		return "{GENISYS Acknowledge and Poll Message: [" + super.toString() + "]}";
	}

}
