/*
 * Each encode call queues one PCM chunk into a mono AAC-LC encoder at 32 kbit/s. It then collects
 * all the output ready at that moment, puts a 7-byte ADTS header in front of each frame and
 * returns them joined in one array. The constructor's sample rate both configures the codec and
 * fills the header's frequency index. Mp4Recorder also uses sampleRateIndex for its audio track
 * config.
 */
package com.jalvivia.sdk;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.jalvivia.sdk.log.LogCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Encodes mono 16-bit PCM into AAC-LC frames, each with its ADTS header, with MediaCodec.
 */
public class AacEncoder {
    /**
     * Ordered as the AAC sampling frequency index table, so a rate's position is its index: 16000
     * is at 8, 8000 at 11.
     */
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    private final int sampleRate;
    private MediaCodec codec;

    public AacEncoder(int sampleRate) {
        this.sampleRate = sampleRate;
        try {
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 32000);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        } catch (Exception e) {
            LogCodec.log("AacEncoder init error:" + e);
            codec = null;
        }
    }

    /**
     * Returns the ADTS frames that are ready, or null while the encoder has none.
     */
    public synchronized byte[] encode(byte[] pcm) {
        if (codec == null) {
            return null;
        }
        int index = codec.dequeueInputBuffer(10000);
        if (index >= 0) {
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            input.put(pcm);
            codec.queueInputBuffer(index, 0, pcm.length, System.nanoTime() / 1000, 0);
        }
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int out;
        while ((out = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (out < 0) {
                continue;
            }
            // Codec config output and empty buffers are released without being returned, so only
            // audio frames get headers.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                // The first seven bytes are left free for an ADTS header without CRC, and the
                // payload is copied in after them.
                byte[] frame = new byte[info.size + 7];
                ByteBuffer output = codec.getOutputBuffer(out);
                output.position(info.offset);
                output.get(frame, 7, info.size);
                writeAdtsHeader(frame);
                frames.write(frame, 0, frame.length);
            }
            codec.releaseOutputBuffer(out, false);
        }
        return frames.size() > 0 ? frames.toByteArray() : null;
    }

    /**
     * The AAC sampling frequency index of a rate (16000 Hz when the rate has none).
     */
    static int sampleRateIndex(int sampleRate) {
        for (int i = 0; i < SAMPLE_RATES.length; i++) {
            if (SAMPLE_RATES[i] == sampleRate) {
                return i;
            }
        }
        return 8;
    }

    private void writeAdtsHeader(byte[] frame) {
        int rateIndex = sampleRateIndex(sampleRate);
        int length = frame.length;
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xF1;
        // Byte 1 holds the sync end, MPEG-4 and protection absent. Here profile field 1 means
        // AAC-LC, the frequency index takes the next four bits, and the channel count's high bit
        // stays 0.
        frame[2] = (byte) ((1 << 6) | (rateIndex << 2));
        // Channel configuration 1 (mono) goes in the top two bits, followed by the top two bits of
        // the 13-bit frame length, which counts the header too.
        frame[3] = (byte) ((1 << 6) | (length >> 11));
        // With a 100-byte payload the length is 107: 107 >> 3 = 13 goes here and 107 & 7 = 3 into
        // the top bits of the next byte.
        frame[4] = (byte) ((length >> 3) & 0xFF);
        // 0x1F here and 0xFC below set the 11-bit buffer fullness to 0x7FF and the raw block count
        // field to 0, meaning one block.
        frame[5] = (byte) (((length & 7) << 5) | 0x1F);
        frame[6] = (byte) 0xFC;
    }

    public synchronized void release() {
        if (codec != null) {
            codec.release();
            codec = null;
        }
    }
}
