package com.xm.sdk.bean;

/**
 * A growing FIFO of bytes: stored at the end, fetched (or peeked) from the front.
 */
public class AVByteBuffer {
    private byte[] data = new byte[8192];
    private int start;
    private int end;

    public synchronized int getReadableBytes() {
        return end - start;
    }

    public byte[] fetchData(int length) {
        return fetchData(length, false);
    }

    /** Up to length bytes from the front; with peek they stay in the buffer. */
    public synchronized byte[] fetchData(int length, boolean peek) {
        int n = Math.min(length, end - start);
        byte[] out = new byte[n];
        System.arraycopy(data, start, out, 0, n);
        if (!peek) {
            start += n;
        }
        return out;
    }

    public synchronized void storeData(byte[] bytes, int length) {
        if (end + length > data.length) {
            int readable = end - start;
            byte[] bigger = data.length >= (readable + length) * 2 ? data : new byte[(readable + length) * 2];
            System.arraycopy(data, start, bigger, 0, readable);
            data = bigger;
            start = 0;
            end = readable;
        }
        System.arraycopy(bytes, 0, data, end, length);
        end += length;
    }

    public synchronized void clear() {
        start = 0;
        end = 0;
    }
}
