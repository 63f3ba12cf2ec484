package com.xm.sdk;

/**
 * Puts a thumbnail (JPEG) sent in several packets back together; null until its last packet.
 */
public class ImageFilter {
    private final MessageFilter joiner = new MessageFilter();

    public byte[] push(byte[] data, int sign, int cmd, int packetCnt, int curPacket) {
        return joiner.push(data, 0, packetCnt, curPacket, 0, data.length);
    }
}
