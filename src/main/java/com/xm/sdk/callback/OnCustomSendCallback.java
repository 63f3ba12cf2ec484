package com.xm.sdk.callback;

/**
 * Outcome of a send on the custom channel (3): 0 done, -1 no go-ahead from the camera in time.
 */
public interface OnCustomSendCallback {
    void onSendResult(int result, int totalPacket, int curPacket);
}
