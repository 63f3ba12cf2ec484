/*
 * Both hooks default to no-ops, so subclasses override only what they need.
 */
package com.jalvivia.sdk.interfaces;

public abstract class OnDecodeCallback {

	public void onDecode(byte[] byteData, long timeStamp) {

	}

	public void onDecodeFrame(int frameIndex) {

	}

}
