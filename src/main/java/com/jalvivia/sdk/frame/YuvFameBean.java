/*
 * Pairs two YUV buffers, _m and _f, each with its width and height, plus a frame number; the
 * constructor sets only the dimensions, leaving both arrays null.
 */
package com.jalvivia.sdk.frame;

public class YuvFameBean {

	int frameNumber;
	int width_f;
	int height_f;
	byte[] yuv_f;

	int width_m;
	int height_m;
	byte[] yuv_m;

	public YuvFameBean( int width_m, int height_m, int width_f, int height_f ) {
		super();
		this.width_m = width_m;
		this.height_m = height_m;
		this.width_f = width_f;
		this.height_f = height_f;
	}

	public int getFrameNumber() {
		return frameNumber;
	}

	public void setFrameNumber( int frameNumber ) {
		this.frameNumber = frameNumber;
	}
	
}
