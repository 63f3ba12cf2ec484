package com.xm.sdk;

/**
 * A byte buffer of fixed capacity.
 */
public class DataBuffer {
    private final byte[] data;
    private int length;

    public DataBuffer(int capacity) {
        data = new byte[capacity];
    }

    public void clear() {
        length = 0;
    }
}
