package com.raldaro.rra.bsp;

/**
 * Base class for RI Messages.  Used to extract a portion of the info in a message header
 * that is applicable to almost every message sent between the RRA and the RI.
 *
 */
public class RiMessage
{
    public static final int PROTOCOL_VERSION = 2;
    public static final char ACK_MSG_TYPE = 'A';
    public static final char NAK_MSG_TYPE = 'N';
    public static final char BUTTON_PRESSED_MSG_TYPE = 'B';
    public static final char REPORT_VERSION_INFO_MSG_TYPE = 'V';
    public static final char AUDIO_FILE_TOC_MSG_TYPE = 'I';
    public static final char READY_FOR_NEXT_AUDIO_DATA_MSG_TYPE = 'R';
    public static final char REPORT_METRICS_MSG_TYPE = 'M';
    public static final char GET_VERSION_INFO_MSG_TYPE = 'v';
    public static final char GET_AUDIO_TOC_MSG_TYPE = 'T';
    public static final char PLAY_AUDIO_FILE_MSG_TYPE = 'P';
    public static final char START_AUDIO_FILE_WRITE_MSG_TYPE = 'F';
    public static final char AUDIO_FILE_DATA_PACKET_MSG_TYPE = 'D';
    public static final char ERASE_AUDIO_FILE_MSG_TYPE = 'E';
    public static final char GET_METRICS_MSG_TYPE = 'm';

    /**
     * The header occupies indices 0 to 6, so the message type byte sits at index 7.
     */
    public static final short HEADER_LENGTH = 7;    // includes version byte
    public static final short START_AUDIO_FILE_WRITE_MSG_LENGTH = 9;
    public static final short PLAY_AUDIO_FILE_MSG_LENGTH = 5;
    public static final short ERASE_AUDIO_FILE_MSG_LENGTH = 5;
    public static final short SIMPLE_MESSAGE_LENGTH = 3;  // version/seq# + msg type

    public final char messageType;
    public final short sequenceNumber;
    public final byte[] encodedMsg;

    public RiMessage(char messageType, short sequenceNumber, byte[] encodedMsg)
    {
        this.messageType = messageType;
        this.sequenceNumber = sequenceNumber;
        // encodedMsg must not be null. The copy keeps later changes to the caller's array out of
        // this message.
        this.encodedMsg = encodedMsg.clone();   // shallow copy okay since no nested arrays
    }

    // Should not include bytes used to escape control characters.  TBD whether or not this is right
    // Also the version byte fits into this processing because using it overlaps with correlation
    //  id and not the sequence number
    public static char getMessageType(byte[] msg)
    {
        // Returns '\0' for null or for arrays shorter than 8 bytes. The byte is read unsigned, so
        // 0x80 to 0xFF become chars 128 to 255.
        return ((msg != null) && (msg.length >= (HEADER_LENGTH + 1))) ?
                (char)(msg[HEADER_LENGTH] & 0xFF) : '\0';
    }

    // if the two bytes comprising the sequence number equate to an escape character, may need to accomodate
    public static short getSequenceNumber(byte[] msg)
    {
        // Big-endian from indices 3 and 4, e.g. 0x01 0x02 gives 258. Values from 0x8000 come out
        // negative. A result of 0 also means null or fewer than 7 bytes.
        return ((msg != null) && (msg.length >= HEADER_LENGTH)) ?
                (short)((((short)(msg[3] & 0xFF)) << 8) + ((short)(msg[4]) & 0xFF)) : 0;
    }

    /**
     * Same layout and fallback as the sequence number, read from indices 5 and 6.
     */
    public static short getCorrelationId(byte[] msg)
    {
        // correlation id is bytes 5,6 (indices) according to the message protocol
        return ((msg != null) && (msg.length >= HEADER_LENGTH)) ?
                (short)((((short)(msg[5] & 0xFF)) << 8) + ((short)(msg[6]) & 0xFF)) : 0;
    }

    // For the given message type indicates what the type of the expected response type is, if any
    public static char getResponseType(char messageType)
    {
        // '\0' means no reply is expected, as for ACK, NAK, button press, report types and unknown
        // types.
        char responseType = '\0';
        switch (messageType)
        {
            case START_AUDIO_FILE_WRITE_MSG_TYPE:
            case AUDIO_FILE_DATA_PACKET_MSG_TYPE:
                    responseType = READY_FOR_NEXT_AUDIO_DATA_MSG_TYPE;
                    break;

            case ERASE_AUDIO_FILE_MSG_TYPE:
            case PLAY_AUDIO_FILE_MSG_TYPE:
                    responseType = ACK_MSG_TYPE;
                    break;

            case GET_AUDIO_TOC_MSG_TYPE:
                    responseType = AUDIO_FILE_TOC_MSG_TYPE;
                    break;

            case GET_METRICS_MSG_TYPE:
                    responseType = REPORT_METRICS_MSG_TYPE;
                    break;

            case GET_VERSION_INFO_MSG_TYPE:
                    responseType = REPORT_VERSION_INFO_MSG_TYPE;
                    break;
        }
        return responseType;
    }

    // Same as above, but takes the encoded message and reads its message type first
    public static char getResponseType(byte[] message)
    {
        // A null or too-short message yields type '\0', so the result is also '\0'.
        return getResponseType(getMessageType(message));
    }


}
