/*
 * One shared decoder instance with three steps. restart builds a mono MediaCodec AAC decoder for a
 * sample rate. decode feeds in one frame and hands each PCM buffer that is ready to the listener.
 * stop releases the codec. All three are synchronized on the instance, and decode does nothing
 * until a restart has succeeded.
 */
package com.jalvivia.sdk;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.jalvivia.sdk.log.LogCodec;

import java.nio.ByteBuffer;

/**
 * Decodes the camera's ADTS AAC audio to 16-bit PCM with MediaCodec.
 */
public class AacDecoder {

    public interface DecodeListener {
        void onDecoded(byte[] pcm, int offset, int size);
    }

    private static AacDecoder instance;
    private MediaCodec codec;
    private DecodeListener listener;

    public static synchronized AacDecoder getInstance() {
        if (instance == null) {
            instance = new AacDecoder();
        }
        return instance;
    }

    public void setOutputListener(DecodeListener listener) {
        this.listener = listener;
    }

    /**
     * Any previous decoder is released first, so calling this again for a new rate replaces the
     * codec. On failure codec stays null and decode drops its input.
     */
    public synchronized void restart(int sampleRate) {
        stop();
        try {
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1);
            // With KEY_IS_ADTS each input frame carries its own ADTS header, so no separate codec
            // config buffer is queued.
            format.setInteger(MediaFormat.KEY_IS_ADTS, 1);
            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, 0);
            codec.start();
        } catch (Exception e) {
            LogCodec.log("AacDecoder restart error:" + e);
            codec = null;
        }
    }

    public synchronized void decode(byte[] data, int offset, int length) {
        if (codec == null) {
            return;
        }
        // Waits at most 10 ms for an input buffer. If none frees up the frame is dropped, but
        // output that is already ready is still drained below.
        int index = codec.dequeueInputBuffer(10000);
        if (index >= 0) {
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            input.put(data, offset, length);
            codec.queueInputBuffer(index, 0, length, System.nanoTime() / 1000, 0);
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int out;
        // Drains without waiting until the codec has nothing ready. Negative status codes such as
        // a format change are skipped by the continue.
        while ((out = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (out < 0) {
                continue;
            }
            byte[] pcm = new byte[info.size];
            ByteBuffer output = codec.getOutputBuffer(out);
            output.position(info.offset);
            output.get(pcm);
            codec.releaseOutputBuffer(out, false);
            if (listener != null && pcm.length > 0) {
                listener.onDecoded(pcm, 0, pcm.length);
            }
        }
    }

    public synchronized void stop() {
        if (codec != null) {
            codec.release();
            codec = null;
        }
    }
}
