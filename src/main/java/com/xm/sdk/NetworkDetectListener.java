/*
 * Three callbacks; only onResult carries data, a NetDetectResult.
 */
package com.xm.sdk;

/**
 * Told of P2PCameraClient.networkDetect.
 */
public interface NetworkDetectListener {
    void onStart();

    void onResult(NetDetectResult result);

    void onFinish();
}
