/*
 * Callbacks for player lifecycle: readiness, status changes with extra data, and destruction.
 */
package com.jalvivia.xm_iot_sdk.playper;

public interface IJKPlayerListener {
    void onDestroy();

    void onStatusChange(int status, Object extra);

    void onReady();
}
