package com.raldaro.waysidecontroller.genisys;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

/**
 * Base-class representation of a GENISYS message. Generates the message based on the message
 * type (control character) chosen by the caller. CRC is calculated and automatically added when
 * the secure format is requested.
 * <p>
 * Each of the specific message implementations extend this base class providing more specific information
 * relative to the message type.
 */
public abstract class GenisysMessage {
	/**
	 * The message represented as a byte array.
	 */
	private byte[] messageBytes;
	
	/**
	 * Simple base-class ctor used to construct a new Genisys message.
	 * 
	 * @param controlCharacter - the type of message being created
	 * @param stationAddress   - the target station being addressed
	 * @param dataBytes        - the message payload (if any)
	 * @param useSecureFormat  - whether a secure format should be used. 
	 */
	public GenisysMessage(byte controlCharacter, byte stationAddress, byte[] dataBytes, boolean useSecureFormat) {
		// The CRC is computed from these raw, unescaped bytes, so the raw form must be built
		// before framing.
		byte[] rawMessage = buildRawMessage(controlCharacter, stationAddress, dataBytes);
		
		//Use the raw message and apply any framing/escaping (and security) as required.
		ByteBuf message = buildMessage(rawMessage, useSecureFormat);
		
		//Setup the internal byte array in the correct format
		this.messageBytes = new byte[message.readableBytes()];
		// The frame is copied out of the ByteBuf once. After this, the instance holds only the
		// byte array.
		message.readBytes(this.messageBytes);
	}
	
	/**
	 * Sequences together the common elements that make up a Genisys message in raw byte form.
	 * 
	 * @param controlCharacter - the type of message being created
	 * @param stationAddress   - the target station being addressed
	 * @param dataBytes        - the message payload (if any)
	 * @return                 - a byte[] containing the raw message
	 */
	private byte[] buildRawMessage(byte controlCharacter, byte stationAddress, byte[] dataBytes) {
		// A null dataBytes is treated the same as an empty array.
		final int numDataBytes = (dataBytes != null) ? dataBytes.length : 0;
		final byte[] rawMessage = new byte[2 + numDataBytes];
		
		//The raw message is sequentially defined as: control_char, station_address, * data_bytes
		rawMessage[GenisysUtils.CONTROL_CHARACTER_INDEX] = controlCharacter;
		rawMessage[GenisysUtils.STATION_ADDRESS_INDEX] = stationAddress;
		if (numDataBytes > 0) {
			System.arraycopy(dataBytes, 0, rawMessage, GenisysUtils.DATA_BYTES_START_INDEX, numDataBytes);
		}
		
		return rawMessage;
	}

	/**
	 * Simpler ctor when no data bytes are present (just a station address)
	 * 
	 * @param controlCharacter - the type of message being created
	 * @param stationAddress   - the target station being addressed
	 * @param useSecureFormat  - whether a secure format should be used. 
	 */
	public GenisysMessage(byte controlCharacter, byte stationAddress, boolean useSecureFormat) {
		this(controlCharacter, stationAddress, null, useSecureFormat);
	}
	
	/**
	 * This method constructs a correctly-framed/formatted Genisys message given the raw message
	 * content. This means:
	 * <p>
	 * <ol type="1">
	 *   <li>Any required escape sequences are inserted</li>
	 *   <li>A CRC is added if a secure message format is requested</li> 
	 *   <li>The message terminator is appended</li>
	 * </ol>
	 * <p>
	 * So for example, assume I need to construct a non-secure Genisys "poll" message. The raw content is:
	 * <pre>
	 * 	controlChar = 0xFB
	 *  stationAddr = 0x01
	 * </pre>
	 * This message does not require escape character insertion. It is terminated:
	 * <pre>
	 *  [0xFB][0x01][0xF6]
	 *  
	 * Where:
	 * MSG TERM = 0xF6
	 * </pre>
	 * 
	 * @param rawMessage - a byte[] containing the raw (pre-framed) message 
	 * @param useSecureFormat - whether a CRC should be applied
	 * 
	 * @return - the fully-constructed message
	 */
	private ByteBuf buildMessage(byte[] rawMessage, boolean useSecureFormat) {
		// The control character is written without escaping. It lies in 0xF0–0xFF and must stay
		// raw so receivers can recognise the start of the frame.
		ByteBuf message = Unpooled.buffer(64);  //Initial capacity; the buffer grows if needed

		//Add the control char
		message.writeByte(rawMessage[GenisysUtils.CONTROL_CHARACTER_INDEX]);
		
		//Add the station address (and handle the DLE conditional)
		GenisysUtils.addToBuffer(rawMessage[GenisysUtils.STATION_ADDRESS_INDEX], message);
						
		//Sequentially process the data-bytes (and handle the DLE condition)
		for (int i=GenisysUtils.DATA_BYTES_START_INDEX; i < rawMessage.length; i++) {
			GenisysUtils.addToBuffer(rawMessage[i], message);
		}

		if (useSecureFormat) {
			// calculate the CRC and add it to the last two bytes
			long crc = GenisysUtils.calculateCRC(rawMessage);
			
			// A CRC of 0x1234 is sent as 0x34 then 0x12, least significant byte first. Either byte
			// is escaped if it falls in 0xF0–0xFF.
			byte crcLSB = (byte)(crc & 0x00FF);
			byte crcMSB = (byte)((crc >> 8) & 0x00FF);
			
			GenisysUtils.addToBuffer(crcLSB, message);
			GenisysUtils.addToBuffer(crcMSB, message);
		}
		
		// Terminate the message
		message.writeByte(GenisysUtils.MSG_TERMINATOR);
		
		return message;
	}
	
	/**
	 * To byte-array accessor method.
	 * 
	 * @return - a copy of the message as a byte[]
	 */
	public byte[] toByteArray() {
		// Returning a clone keeps callers from changing the stored frame.
		return messageBytes.clone();
	}
	
	@Override
	public String toString() {
		return ByteBufUtil.hexDump(messageBytes);
	}
}
