/*
 * Mutable holder with no checks. frameData keeps the array passed in, and the type and time stamp
 * are stored as given.
 */
package com.jalvivia.sdk.frame;

/**
 * One audio frame of the camera: type 1 = AAC, 0 = G.711a; time stamp in ms.
 */
public class FrameAV {
    private int frameType;
    private byte[] frameData;
    private long frameTimeStamp;

    public int getFrameType() {
        return frameType;
    }

    public void setFrameType(int frameType) {
        this.frameType = frameType;
    }

    public byte[] getFrameData() {
        return frameData;
    }

    public void setFrameData(byte[] frameData) {
        this.frameData = frameData;
    }

    public long getFrameTimeStamp() {
        return frameTimeStamp;
    }

    public void setFrameTimeStamp(long frameTimeStamp) {
        this.frameTimeStamp = frameTimeStamp;
    }
}
