package com.jalvivia.sdk;

/**
 * A byte queue. With a capacity, the oldest bytes are dropped when more would be held.
 */
public class ByteFifo {
    private final int capacity;
    private byte[] data = new byte[1024];
    private int size;

    public ByteFifo() {
        this(Integer.MAX_VALUE);
    }

    public ByteFifo(int capacity) {
        this.capacity = capacity;
    }

    public synchronized void append(byte[] bytes) {
        if (bytes == null) {
            return;
        }
        if (size + bytes.length > data.length) {
            byte[] grown = new byte[Math.max(data.length * 2, size + bytes.length)];
            System.arraycopy(data, 0, grown, 0, size);
            data = grown;
        }
        System.arraycopy(bytes, 0, data, size, bytes.length);
        size += bytes.length;
        if (size > capacity) {
            read(size - capacity);
        }
    }

    public synchronized int size() {
        return size;
    }

    /**
     * Takes the n oldest bytes; callers check size() first.
     */
    public synchronized byte[] read(int n) {
        byte[] out = new byte[n];
        System.arraycopy(data, 0, out, 0, n);
        System.arraycopy(data, n, data, 0, size - n);
        size -= n;
        return out;
    }

    public synchronized void clear() {
        size = 0;
    }
}
