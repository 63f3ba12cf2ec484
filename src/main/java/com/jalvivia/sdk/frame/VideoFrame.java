/*
 * Holds one video frame's raw bytes alongside its number, model, rate, timestamp, dimensions and
 * stream type as plain mutable fields. copy() builds a new frame whose byte array is a fresh
 * element-by-element copy, so writes to it don't reach the original's buffer. getBuff and setBuff
 * pass the array reference across without copying.
 */
package com.jalvivia.sdk.frame;

public class VideoFrame {
    private byte[] buff;
    private int frameModel;
	private int frameNumber;

    private int frameRate;
    private long frameTimeStamp;
    private int height;
    private int streamType;
    private int width;

    public VideoFrame copy() {
        VideoFrame videoFrame = new VideoFrame();
        videoFrame.setFrameNumber(this.frameNumber);
        videoFrame.setFrameModel(this.frameModel);
        videoFrame.setStreamType(this.streamType);
        videoFrame.setFrameTimeStamp(this.frameTimeStamp);
        videoFrame.setFrameRate(this.frameRate);

        // getSize returns 0 when buff is null, so a frame with no buffer copies to one holding an
        // empty array: null buff gives toBuff of length 0, and the loop never runs.
        int size = getSize();
        byte[] toBuff = new byte[size];
        int i = 0;
        while (i < size) {
            toBuff[i] = this.buff[i];
            i++;
        }
        videoFrame.setBuff(toBuff);
        return videoFrame;
    }

    public byte[] getBuff() {
        return this.buff;
    }

    public int getFrameModel() {
        return this.frameModel;
    }

	public int getFrameNumber() {
		return frameNumber;
	}

    public int getFrameRate() {
        return this.frameRate;
    }

    public long getFrameTimeStamp() {
        return this.frameTimeStamp;
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * Null-tolerant length: a frame whose buffer was never set reports 0 rather than throwing.
     */
    public int getSize() {
        if (this.buff == null) {
            return 0;
        }
        return this.buff.length;
    }

    public int getStreamType() {
        return this.streamType;
    }

    public int getWidth() {
        return this.width;
    }

    public void setBuff(byte[] buff) {
        this.buff = buff;
    }

    public void setFrameModel(int frameModel) {
        this.frameModel = frameModel;
    }

	public void setFrameNumber(int frameNumber) {
		this.frameNumber = frameNumber;
	}

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setFrameTimeStamp(long frameTimeStamp) {
        this.frameTimeStamp = frameTimeStamp;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    public void setWidth(int width) {
        this.width = width;
    }

}
