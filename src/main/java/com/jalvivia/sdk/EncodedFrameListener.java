package com.jalvivia.sdk;

/**
 * Receives each packet of the video encoder; flags are MediaCodec.BufferInfo flags.
 */
public interface EncodedFrameListener {

    void onPacketReady(EncodeBuffer encodeBuffer, byte[] data, int flags, long ptsUs);
}
