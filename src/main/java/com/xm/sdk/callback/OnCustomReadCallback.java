package com.xm.sdk.callback;

/**
 * Receives the data the camera sends on the custom channel (3).
 */
public interface OnCustomReadCallback {
    /** Milliseconds without a packet before onReadTimeOut. */
    long getTimeOut();

    void onReadTimeOut();

    void onCheckBufferSize(int size);

    void onReadDataError(int totalPacket, int curPacket);

    void onReadData(byte[] data, int totalPacket, int curPacket);
}
