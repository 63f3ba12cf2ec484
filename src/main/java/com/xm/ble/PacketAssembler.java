/*
 * Appends incoming byte chunks to one growing array and hands back, optionally removing, the bytes
 * at its front.
 */
package com.xm.ble;

import java.util.Arrays;

/**
 * 接收分包数据的可增长缓冲区
 */
public class PacketAssembler {
    private byte[] buffer = new byte[256];
    private int size;

    public void reset() {
        size = 0;
    }

    public void append(byte[] data) {
        if (data == null) return;
        if (size + data.length > buffer.length) {
            // Grows to double the capacity or to the exact size needed, whichever is larger: 200
            // bytes held plus 100 new gives max(512, 300) = 512.
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, size + data.length));
        }
        System.arraycopy(data, 0, buffer, size, data.length);
        size += data.length;
    }

    public int size() {
        return size;
    }

    /**
     * 取出前 len 个字节；consume 为 true 时把它们从缓冲区移除
     */
    public byte[] getBytes(int len, boolean consume) {
        // Asking for more than is held returns only what is held.
        len = Math.min(len, size);
        byte[] out = Arrays.copyOf(buffer, len);
        if (consume) {
            // Remaining bytes shift to the front; capacity is kept, as it is by reset.
            System.arraycopy(buffer, len, buffer, 0, size - len);
            size -= len;
        }
        return out;
    }
}
