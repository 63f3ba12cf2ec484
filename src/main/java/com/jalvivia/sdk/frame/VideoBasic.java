package com.jalvivia.sdk.frame;

/**
 * The decoded picture's size, reported with onCodecNotify(101).
 */
public class VideoBasic {
    private int width;
    private int height;

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
