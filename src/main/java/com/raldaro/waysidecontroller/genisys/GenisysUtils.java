package com.raldaro.waysidecontroller.genisys;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Optional;

/**
 * Constants and utility methods used to hide some of the nitty-gritty
 * Genisys implementation details.
 */
public final class GenisysUtils {
	
	/* Genisys control characters */
	public static final byte ESCAPE_CHAR 						= (byte)0xF0;
	/**
	 * Every control character has 0xF as its top nibble. Any such byte in the address, data or CRC
	 * is escaped, so these appear raw only as the header and the terminator.
	 */
	public static final byte ACKNOWLEDGE_MASTER_HEADER    		= (byte)0xF1;
	public static final byte INDICATION_DATA_HEADER       		= (byte)0xF2;
	public static final byte CONTROL_DATA_CHECKBACK_HEADER		= (byte)0xF3;
	public static final byte MSG_TERMINATOR 					= (byte)0xF6;
	public static final byte COMMON_CONTROL_DATA_HEADER			= (byte)0xF9;
	public static final byte ACKNOWLEDGE_AND_POLL_HEADER        = (byte)0xFA;
	public static final byte POLL_HEADER                        = (byte)0xFB;
	public static final byte CONTROL_DATA_HEADER                = (byte)0xFC;
	public static final byte RECALL_HEADER                      = (byte)0xFD;
	public static final byte EXECUTE_CONTROLS_HEADER            = (byte)0xFE;

	/* Index values for looking into byte array to get the data */
	public static final int CONTROL_CHARACTER_INDEX				= 0;
	public static final int STATION_ADDRESS_INDEX				= CONTROL_CHARACTER_INDEX + 1; //Byte that follows control character
	public static final int DATA_BYTES_START_INDEX				= STATION_ADDRESS_INDEX + 1; //Byte that follows station address
	
	
	public static final int 	DEFAULT_STATION_ADDRESS  		= 1;  		// default station address is 1
	/**
	 * Data addresses stop at 0xDF, so this address cannot collide with a data byte address. Flags
	 * are OR-ed into one byte: FLAG_DATABASE_COMPLETE | FLAG_RESPOND_TO_SECURE_POLL_ONLY gives
	 * 0x05.
	 */
	public static final byte 	CONFIG_CONTROL_ADDRESS 			= (byte)0xE0; // Configuration control Address is 0xE0
	public static final byte 	FLAG_DATABASE_COMPLETE 			= 0x01; 	// 1st bit - 0x01
	public static final byte 	FLAG_USE_CHECKBACK_CONTROL_DELIVERY  	= 0x02; 	// 2nd bit - 0x02
	public static final byte 	FLAG_RESPOND_TO_SECURE_POLL_ONLY  		= 0x04; 	// 3rd bit - 0x04 
	public static final byte 	FLAG_ENABLE_COMMON_CONTROL_MSG_PROCESSING	= 0x08; 	// 4th bit - 0x08
	
	// Minimum number of bytes in a Genisys message: Control char, Station char, MSG TERMINATOR
	public static final int MIN_GENISYS_MSG_LENGTH = 3;
	// Minimum number of bytes in a secure Genisys message: Control char, Station char, LSB CRC, MSB CRC, MSG TERMINATOR
	public static final int MIN_GENISYS_SECURE_MSG_LENGTH = 5;
	
	/** Minimum allowed data byte address is 0 */
	public static final int DATA_BYTE_ADDRESS_MIN		   =	0;
	/** Maximum allowed data byte address: 0xDF as a signed byte, just below the configuration control address */
	public static final int DATA_BYTE_ADDRESS_MAX		   =	(byte)0xDF;

	/**
	 * Adds the next character to a message to the provided byteBuffer. No PIIs supported currently...
	 * 
	 * @param ch         - the next character to append
	 * @param byteBuffer - the ByteBuf used to accumulate the result of the encoding
	 */
	public static void addToBuffer(byte ch, ByteBuf byteBuffer) {
		//Need to determine if we need to escape this character or not
		if ( (ch & ~0x0F) != ESCAPE_CHAR) {
			byteBuffer.writeByte(ch);
		}
		else {
			// A body byte of 0xF6 is sent as F0 06, so a raw F6 only ever marks the terminator.
			byteBuffer.writeByte(ESCAPE_CHAR); //Insert escape character first
			byteBuffer.writeByte((byte)(ch & 0x0F)); //Now insert the low nibble
		}
	}
	
	/**
	 * This method will process an incoming data buffer/stream and clear any Data Link Escape (DLE)
	 * sequences, combining the low nibble of the following byte with the DLE for the result.
	 * 
	 * @param in - a Netty ByteBuf representing the message coming in from the wayside controller 
	 * @return - a ByteBuf without any escape sequences that serves as a "clean slate" for further processing
	 */
	public static ByteBuf removeEscapeSequences(ByteBuf in) {
		// The reads below use absolute indexes from 0. Resetting to the marked reader index (0
		// unless marked) makes readableBytes cover the whole message.
		in.resetReaderIndex();
		ByteBuf newBuffer = Unpooled.buffer(in.readableBytes());
		
		final int last = in.readableBytes() - 1;
		for (int counter = 0; counter <= last; counter++) {
			byte nextByte = in.getByte(counter);
			if ((nextByte & 0xFF) == (ESCAPE_CHAR & 0xFF)) {
				// We have to advance in the deque/array to read the next character
				counter++;
				nextByte = in.getByte(counter);
				// ESCAPE_CHAR is -16 as an int. Adding the nibble gives -16..-1, and writeByte
				// keeps the low 8 bits, so F0 06 decodes to 0xF6.
				newBuffer.writeByte(ESCAPE_CHAR + (nextByte & 0x0F));
			}
			else {
				//Not an escape sequence
				newBuffer.writeByte(nextByte);
			}
		}
		
		newBuffer.resetReaderIndex();
		
		return newBuffer;
	}
	
	/**
	 * Calculates the Genisys CRC-16 for a byte array.
 	 * 
	 * @param msgBytes - the byte[] representing the data for which a conforming CRC16 is to be determined.
	 * @return the CRC-16 value
	 */
	public static long calculateCRC(byte[] msgBytes) {
        CRC16 crc = new CRC16();

        // Callers pass the unescaped bytes. buildMessage hashes the raw message before escaping.
        for (byte msgByte: msgBytes) {
        	crc.update(msgByte);
        }
        
        return crc.getValue();
	}
	
	// ------------------------------------------------
	// Static message validation helper methods go here
	// ------------------------------------------------
	
	/**
	 * Returns whether or not the message contained in the provided ByteBuf is of a minimum length.
	 * 
	 * @param message - the ByteBuf containing the message in its original, pre-framed form
	 * @return- whether or not the message meets the minimum length requirements for a message
	 */
	public static boolean isMessageOfMinimumLength(ByteBuf message) {
		// The minimum of 3 is control character, station address and terminator. A null message
		// returns false rather than throwing.
		return (message != null && message.readableBytes() >= MIN_GENISYS_MSG_LENGTH);
	}
	
	/**
	 * Returns whether or not the message contained in the ByteBuf is "correctly" framed.
	 * This is determined by looking for a control character (0xF0-0xFF) at the beginning
	 * of the message, as well as a proper message terminator at the end.
	 *  
	 * @param message - the ByteBuf containing the message in its "original", pre-framed form 
	 * @return - whether or not the message is correctly framed
	 */
	public static boolean isMessageFramedProperly(ByteBuf message) {
		// Create some vars of easier readability
		final byte firstByte = message.getByte(0);
		// An empty buffer would make this index -1, so the minimum-length check has to run first.
		final byte lastByte = message.getByte(message.readableBytes() - 1);
		
		// The first byte must be some control character, meaning any value from 0xF0 to 0xFF.
		return ( ((firstByte & ~0x0F) == ESCAPE_CHAR) && (lastByte == MSG_TERMINATOR));
	}

	/**
	 * Performs a CRC check on the provided message.
	 * <p>
	 * Strategy is to perform a CRC on everything up to the LSB of the CRC, and then compare this
	 * to the LSB and MSB coming in. If they do not match, the CRC is invalid and the message
	 * should not be accepted
	 * 
	 * @param message - the ByteBuf containing the message bytes
     * @return - whether this message passes the CRC check 
	 */
	public static boolean isMessageCRCCorrect(ByteBuf message) {
        CRC16 crc = new CRC16();

        // This expects the unescaped message, because the CRC was computed on raw bytes. For
        // [FB][01][LSB][MSB][F6], last is 4: bytes 0–1 are hashed, the LSB is at 2 and the MSB at
        // 3.
        int last = message.readableBytes() - 1;
        //Go up to the last byte, but leave out the last 3 (so we won't use CRC LSB/MSB or the msg terminator)
        for (int i=0; i <= last - 3; i++) {
        	crc.update(message.getByte(i));
        }
		
        //Now assemble the CRC received in the message
		int expectedCRC = ( (message.getByte(last - 1) & 0x00FF) << 8) + //Most Significant Byte
								(message.getByte(last - 2) & 0x00FF);    //Least Significant Byte
		
		return (crc.getValue() == expectedCRC);
	}
	
	/**
	 * Returns an optional containing the control byte if a control byte is present in the
	 * data payload of the response.
	 * 
	 * @param dataPayload - a ByteBuf representing the data payload associated with the response
	 * @return - an Optional containing the byte (if present)
	 */
	public static Optional<Byte> getConfigurationControlByte(ByteBuf dataPayload) {
		byte address, data;
		Optional<Byte> controlByte = Optional.empty();
		
		// An odd-length payload is not split into pairs and yields an empty result.
		if ( (dataPayload != null) && (dataPayload.readableBytes() % 2 == 0) ) {
			for (int i=0; i < dataPayload.readableBytes(); ) {
				address = dataPayload.getByte(i++);
				data    = dataPayload.getByte(i++);
				
				// Only even offsets hold addresses, so a data byte equal to 0xE0 is never taken as
				// the control address. The first match wins.
				if (address == CONFIG_CONTROL_ADDRESS) {
					controlByte = Optional.of(data);
					break; //Get out of the loop now
				}
			}
		}
		
		return controlByte;
	}
	
}
