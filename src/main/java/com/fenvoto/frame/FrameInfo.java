package com.fenvoto.frame;

/**
 * One received frame as the statistics count it: status 0 = ok, its size in bytes and its
 * type (1 live, 2 playback).
 */
public class FrameInfo {
    private int status;
    private long size;
    private int type;

    public int getStatus() {
        return status;
    }

    public long getSize() {
        return size;
    }

    public int getType() {
        return type;
    }
}
