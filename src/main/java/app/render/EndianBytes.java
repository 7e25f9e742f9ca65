/*
 * Packs an int or short into the first bytes of a buffer in the requested order; any order other
 * than BIG_ENDIAN is treated as little-endian.
 */
package app.render;

import java.nio.ByteOrder;

public abstract class EndianBytes {

    /**
     * Always writes indexes 0..3: 0x01020304 gives 01 02 03 04 big-endian and 04 03 02 01
     * little-endian.
     */
    public static void putInt(byte[] buffer, int value, ByteOrder order) {
        if (order == ByteOrder.BIG_ENDIAN) {
            buffer[0] = (byte) ((value >> 24) & 0xff);
            buffer[1] = (byte) ((value >> 16) & 0xff);
            buffer[2] = (byte) ((value >> 8) & 0xff);
            buffer[3] = (byte) (value & 0xff);
        } else {
            buffer[0] = (byte) (value & 0xff);
            buffer[1] = (byte) ((value >> 8) & 0xff);
            buffer[2] = (byte) ((value >> 16) & 0xff);
            buffer[3] = (byte) ((value >> 24) & 0xff);
        }
    }

    public static void putShort(byte[] buffer, short value, ByteOrder order) {
        if (order == ByteOrder.BIG_ENDIAN) {
            buffer[0] = (byte) ((value >> 8) & 0xff);
            buffer[1] = (byte) (value & 0xff);
        } else {
            buffer[0] = (byte) (value & 0xff);
            buffer[1] = (byte) ((value >> 8) & 0xff);
        }
    }
}
