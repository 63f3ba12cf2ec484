package com.jalvivia.sdk.frame;

/**
 * One audio frame: the stream's sample rate and type (3 = AAC, 1 = other), or a captured,
 * encoded talk frame with its level.
 */
public class AudioFrame {
    public int AudioDB;
    public byte[] AudioBuff;
    public int frameType;
    private int sampRate;

    public int getSampRate() {
        return sampRate;
    }

    public void setSampRate(int sampRate) {
        this.sampRate = sampRate;
    }

    public int getFrameType() {
        return frameType;
    }

    public void setFrameType(int frameType) {
        this.frameType = frameType;
    }
}
