package com.jalvivia.codec;

/**
 * Stream info that the native decoder fills in by field name: ret 1 = new info, and the
 * decoded picture's size.
 */
public class XmFrame {
    private int ret;
    private int width;
    private int height;

    public int getRet() {
        return ret;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
