/*
 * Checks the GENISYS CRC-16 routine on a fixed input, and checks that a control data message
 * carries a CRC that validates once escape sequences are removed.
 */
package com.raldaro.waysidecontroller.genisys;

import static org.assertj.core.api.Assertions.assertThat;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class GenisysUtilsTest {

    @Test
    void crcIsTheGenisysCrc16() {
        assertThat(GenisysUtils.calculateCRC("123456789".getBytes(StandardCharsets.US_ASCII))).isEqualTo(0xBB3D);
    }

    @Test
    void secureMessageCarriesACrcThatChecks() {
        ByteBuf message = Unpooled.wrappedBuffer(new GenisysControlDataMessage((byte) 5, new byte[] { 0, (byte) 0xF3, 1, 0x20 }).toByteArray());
        ByteBuf unescaped = GenisysUtils.removeEscapeSequences(message);
        assertThat(GenisysUtils.isMessageCRCCorrect(unescaped)).isTrue();

        // Changing a single byte of the unescaped message must make the CRC check fail.
        unescaped.setByte(3, 0x21);
        assertThat(GenisysUtils.isMessageCRCCorrect(unescaped)).isFalse();
    }
}
