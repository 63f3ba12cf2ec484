/*
 * Decodes in Java: the first length input bytes become length*2 output bytes, low byte first.
 */
package com.jalvivia.media.sdk;

/**
 * Stand-in for the native G.711 codec wrapper: decodes A-law (G.711a) to 16-bit
 * little-endian PCM.
 */
public class CodecWrapper {

    public byte[] decodeG711a(byte[] alaw, int length) {
        byte[] pcm = new byte[length * 2];
        for (int i = 0; i < length; i++) {
            int value = (alaw[i] & 0xff) ^ 0x55;
            int exponent = (value >> 4) & 7;
            int sample = ((value & 0x0f) << 4) + 8;
            if (exponent > 0) {
                sample = (sample + 0x100) << (exponent - 1);
            }
            if ((value & 0x80) == 0) {
                sample = -sample;
            }
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }
}
