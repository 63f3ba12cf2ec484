package com.xm.sdk;

import java.io.ByteArrayOutputStream;

/**
 * Puts a message or frame sent in several packets back together from the header's packet count
 * and number (1-based). A packet out of order drops the unfinished whole.
 */
public class MessageFilter {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private int expected = 1;
    private long timeStamp;

    /** 0 drops an unfinished whole. */
    public synchronized void setStatus(int status) {
        if (status == 0) {
            reset();
        }
    }

    /** The whole once its last packet is in, else null. */
    public synchronized byte[] push(byte[] data, int offset, int packetCnt, int curPacket, long timeStamp, int size) {
        int length = Math.min(size, data.length - offset);
        if (packetCnt <= 1) {
            reset();
            byte[] whole = new byte[length];
            System.arraycopy(data, offset, whole, 0, length);
            return whole;
        }
        if (curPacket == 1) {
            reset();
            this.timeStamp = timeStamp;
        } else if (curPacket != expected || timeStamp != this.timeStamp) {
            reset();
            return null;
        }
        buffer.write(data, offset, length);
        expected++;
        if (curPacket == packetCnt) {
            byte[] whole = buffer.toByteArray();
            reset();
            return whole;
        }
        return null;
    }

    private void reset() {
        buffer.reset();
        expected = 1;
    }
}
