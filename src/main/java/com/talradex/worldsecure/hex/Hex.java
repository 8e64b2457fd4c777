/*
 * Turns a byte array into a lowercase hex string with two characters per byte, high nibble first,
 * so the output is twice the input length.
 */
package com.talradex.worldsecure.hex;

public class Hex {
    static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    public static String toHexString(byte[] data) {
        char[] chars = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            byte byteCurrent = data[i];
            // Masking with 0xF0 before the shift keeps negative bytes in the 0..15 index range;
            // for example, byte 0xA7 gives 'a' here and '7' below.
            chars[2 * i    ] = HEX_DIGITS[(byteCurrent & 0xF0) >> 4];
            chars[2 * i + 1] = HEX_DIGITS[byteCurrent & 0xF];
        }
        return new String(chars);
    }


}
