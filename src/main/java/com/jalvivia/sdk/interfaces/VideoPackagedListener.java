package com.jalvivia.sdk.interfaces;

import com.jalvivia.sdk.MP4Info;

/**
 * Start and end of an MP4 recording.
 */
public interface VideoPackagedListener {

    void onStartedPackaged();

    void onStopPackaged(MP4Info info);
}
