/*
 * Converts an int into its four bytes, most significant first.
 */
package com.talrator.autotest.CommonHelper;

public class BinaryHelper {

    /**
     * Big-endian: 0x12345678 gives {0x12, 0x34, 0x56, 0x78}.
     */
    public static byte[] int2ByteArray(int value) {
        return new byte[]{
                (byte) (value >>> 24),
                (byte) (value >>> 16),
                (byte) (value >>> 8),
                (byte) value
        };
    }
}
