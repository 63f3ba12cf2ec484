/*
 * Each write queues one encoded frame and then at once renders every decoded frame that is ready
 * to the Surface given at construction. release frees the codec. If creating or configuring the
 * decoder fails, codec stays null and write does nothing.
 */
package com.jalvivia.sdk;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.jalvivia.sdk.log.LogCodec;

import java.nio.ByteBuffer;

/**
 * Decodes H.264/H.265 frames with MediaCodec straight onto a Surface.
 */
public class VideoCodec {
    private MediaCodec codec;

    public VideoCodec(Surface surface, int width, int height, String codecName) {
        // Only H265 selects HEVC; any other name, null included, decodes AVC.
        String mime = "H265".equals(codecName) ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
        try {
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(MediaFormat.createVideoFormat(mime, width, height), surface, null, 0);
            codec.start();
        } catch (Exception e) {
            LogCodec.log("VideoCodec init error:" + e);
            codec = null;
        }
    }

    public synchronized void write(byte[] data, int len, int frameModel) {
        if (codec == null) {
            return;
        }
        // Waits up to 10 ms for a free input buffer. If none comes the frame is not queued, but
        // ready output is still rendered.
        int index = codec.dequeueInputBuffer(10000);
        if (index >= 0) {
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            input.put(data, 0, len);
            codec.queueInputBuffer(index, 0, len, System.nanoTime() / 1000, frameModel == 1 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int out;
        while ((out = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (out >= 0) {
                // true sends the buffer to the Surface. Negative status codes are ignored, and the
                // loop ends once nothing is ready.
                codec.releaseOutputBuffer(out, true);
            }
        }
    }

    public synchronized void release() {
        if (codec != null) {
            codec.release();
            codec = null;
        }
    }
}
