package com.raldaro.rra.bsp;

import com.raldaro.waysidecontroller.genisys.CRC16;

import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stream wrapper to frame an outgoing message.
 * Messages are terminated by an ETX character.  A message escape character
 * is defined to trigger a 4-bit mode when escaping special characters.
 */
public class FrameOutputStream extends FilterOutputStream
{
    /**
     * Every value from 0xF0 to 0xFF, including STX, ETX and ESCAPE_CHAR itself, is escaped inside
     * a frame.
     */
    private static final byte STX           = (byte) 0xF5;   // start of text
    private static final byte ETX           = (byte) 0xF6;   // end of text
    private static final byte ESCAPE_CHAR   = (byte) 0xF0;
    private static final int MAX_MESSAGE_SIZE = 1024;

    private boolean isClear;
    private final CRC16 crc;
    private boolean isCRCEnabled;

    public FrameOutputStream(OutputStream out)
    {
        // MAX_MESSAGE_SIZE only sizes the buffer. Longer frames are passed on in pieces, not
        // rejected.
        super(new BufferedOutputStream(out, MAX_MESSAGE_SIZE));
        isClear = true;
        crc = new CRC16(CRC16.Algorithm.CRC_CCIT.polynomial, (short)0);
        isCRCEnabled = false;
    }

    public void enableCRC(boolean enable)
    {
        isCRCEnabled = enable;
    }

    @Override
    public void write(int b) throws IOException
    {
        if (isClear)
        {
            super.write(STX);
            isClear = false;
            crc.reset();
        }

        // A byte with high nibble 0xF is sent as ESCAPE_CHAR followed by its low nibble, e.g. 0xF6
        // goes out as 0xF0 0x06.
        if ((byte)(b & ~0x0F) == ESCAPE_CHAR)
        {
            super.write(ESCAPE_CHAR);
            super.write((byte)(b & 0x0F));
        }
        else
        {
            super.write((byte) b);
        }
        
        if (isCRCEnabled)
        {
            // The CRC covers the unescaped byte value, not the escaped bytes on the wire.
            crc.update((byte)b);
        }
    }

    @Override
    public void flush() throws IOException
    {
        // The two CRC bytes are always appended, high byte first, even with CRC disabled. They go
        // through write(), so they are escaped too. A flush with no prior write still emits a
        // complete STX...ETX frame.
        long crc16 = crc.getValue();
        write((int)((crc16 >> 8) & 0xFF));
        write((int)(crc16 & 0xFF));

        super.write(ETX);
        super.flush();
        isClear = true;
    }

}
