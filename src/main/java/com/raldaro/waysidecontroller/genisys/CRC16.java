package com.raldaro.waysidecontroller.genisys;

/**
 * CRC-16 computed with the bits of each byte taken least significant first. The default is the
 * GENISYS CRC (polynomial x^16+x^15+x^2+1, initial value 0); "123456789" gives 0xBB3D.
 */
public class CRC16 {

    public enum Algorithm {
        CRC_16(0xA001),     // x^16+x^15+x^2+1, reflected
        CRC_CCIT(0x8408);   // x^16+x^12+x^5+1, reflected

        public final int polynomial;

        Algorithm(int polynomial) {
            this.polynomial = polynomial;
        }
    }

    private final int polynomial;
    private final int initialValue;
    private int crc;

    public CRC16() {
        this(Algorithm.CRC_16.polynomial, (short) 0);
    }

    public CRC16(int polynomial, short initialValue) {
        this.polynomial = polynomial;
        this.initialValue = initialValue & 0xFFFF;
        reset();
    }

    public void reset() {
        crc = initialValue;
    }

    public void update(byte b) {
        crc ^= b & 0xFF;
        for (int i = 0; i < 8; i++) {
            crc = (crc & 1) != 0 ? (crc >>> 1) ^ polynomial : crc >>> 1;
        }
    }

    public long getValue() {
        return crc;
    }
}
