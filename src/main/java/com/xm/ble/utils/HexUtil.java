/*
 * Converts bytes to lower-case hex, two characters per byte.
 */
package com.xm.ble.utils;

public class HexUtil {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /**
     * 字节数组转16进制字符串，null 返回空串
     */
    public static String encodeHexStr(byte[] data) {
        if (data == null) return "";
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // Masking with 0x0F drops sign extension: byte 0xA5 (-91) gives high nibble a and low
            // nibble 5, so "a5".
            out[i * 2] = DIGITS[(data[i] >> 4) & 0x0F];
            out[i * 2 + 1] = DIGITS[data[i] & 0x0F];
        }
        return new String(out);
    }
}
