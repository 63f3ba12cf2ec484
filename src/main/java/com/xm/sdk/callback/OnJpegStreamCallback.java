package com.xm.sdk.callback;

/**
 * Listener of the JPEG stream; P2PCameraClient only keeps it.
 */
public interface OnJpegStreamCallback {
}
