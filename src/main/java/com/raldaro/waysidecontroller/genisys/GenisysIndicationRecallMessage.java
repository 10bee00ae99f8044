package com.raldaro.waysidecontroller.genisys;

/**
 * GENISYS Master Indication Recall Message Template
 * <pre>
 * Format:
 * RECALL HEADER, STN ADDR, CRC LSB, CRC MSB, MSG TERM
 * </pre>
 */
public final class GenisysIndicationRecallMessage extends GenisysMessage {
	
	public GenisysIndicationRecallMessage(byte stationAddress) {
		// The frame holds only the recall header, address, CRC and terminator.
		super(GenisysUtils.RECALL_HEADER, stationAddress, /*dataBytes*/ null, /*useSecureFormat*/ true);
	}

	@Override
	public String toString() {
		return "{GENISYS Indication Recall Message: [" + super.toString() + "]}";
	}

}
