package com.jalvivia.sdk.frame;

/**
 * One encoded video frame: frameModel 1 = I frame, 10 = not to be decoded.
 */
public class H264Frame {
    public int frameModel;
    public int frameRate;
    public long frameTimeStamp;
    public byte[] h264;

    public int getFrameModel() {
        return frameModel;
    }

    public byte[] getH264() {
        return h264;
    }
}
