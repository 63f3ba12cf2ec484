package com.xm.sdk;

/**
 * Numbers of the packet headers, little-endian. Byte 14 of a video header packs the frame type
 * (low four bits) and the resolution code (high four bits); byte 15 holds the frame rate (low seven
 * bits) and the stream flag (bit 7).
 */
public class ByteUtil {

    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    public static int bytesToInt(byte[] b) {
        return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
    }

    public static short bytesToShort(byte[] b) {
        return (short) ((b[0] & 0xFF) | (b[1] & 0xFF) << 8);
    }

    public static byte[] shortToBytes(short value) {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    public static byte[] longToBytes(long value) {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++) {
            b[i] = (byte) (value >> (8 * i));
        }
        return b;
    }

    /** The low four bits: the frame type of a video header. */
    public static int byteToInt(byte b) {
        return b & 0x0F;
    }

    public static long bytesToTime(byte[] b) {
        long value = 0;
        for (int i = 7; i >= 0; i--) {
            value = value << 8 | (b[i] & 0xFF);
        }
        return value;
    }

    public static int frameRateOf(byte b) {
        return b & 0x7F;
    }

    /** The high four bits: a resolution code of AVStreamHeader.setResolution. */
    public static int resolutionOf(byte b) {
        return (b >> 4) & 0x0F;
    }

    public static int bitOf(byte b, int bit) {
        return (b >> bit) & 1;
    }
}
