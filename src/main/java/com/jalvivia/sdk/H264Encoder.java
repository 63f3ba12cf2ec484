/*
 * Wraps an Android MediaCodec H.264 encoder that takes NV12 frames and is driven synchronously,
 * without blocking waits. configure must run first: it creates, configures and starts the codec
 * and stores the listener that receives packets. Each encodeFrame call queues at most one input
 * frame and copies the codec's SPS and PPS into Mp4Recorder's shared static fields once they
 * appear. It then hands every ready output packet to the listener. release frees the codec, and
 * configure can then build a new one.
 */
package com.jalvivia.sdk;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * 视频帧硬编码器
 *
 */
public class H264Encoder {
    private boolean started = false;
    private EncodedFrameListener listener;
    private int frameWidth;
    private int frameHeight;
    private int bufferSize;
    MediaCodec codec;

    /**
     * 释放编码器
     */
    public void release() {
        if (codec == null) {
            return;
        }
        codec.release();
        codec = null;
        started = false;

    }

    public void configure(int width, int height, EncodedFrameListener listener) {
        frameWidth = width;
        frameHeight = height;
        this.listener = listener;
        // One 4:2:0 frame is 1.5 bytes per pixel, so 1920x1080 gives 3110400 bytes.
        bufferSize =frameWidth * frameHeight * 3 / 2;

        Log.e("encoder init:","mWidt:"+frameWidth+"  mHeight:"+frameHeight+" buffesize="+bufferSize+" nbsample=" + bufferSize / 4);

        // 初始化MediaCodec
        String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC; // H.264编码
        try {
            codec = MediaCodec.createEncoderByType(mimeType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        MediaFormat format = MediaFormat.createVideoFormat(mimeType, frameWidth, frameHeight);
        format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);

        format.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel51);
                // The bit rate equals the pixel count, for example 2073600 bits per second at
                // 1920x1080.
                format.setInteger(MediaFormat.KEY_BIT_RATE, frameWidth * frameHeight);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 15);

        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
        format.setInteger("max-bframes", 3);


        // Semi-planar 4:2:0 is the NV12 layout that encodeFrame copies in.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);

        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        started = true;
        codec.start();
    }

    public void encodeFrame(EncodeBuffer encodeBuffer) {

        ByteBuffer buffer = ByteBuffer.wrap(encodeBuffer.nv12Data);
        // A timeout of 0 returns at once. A negative index means no free input buffer, so this
        // frame's input is dropped, but the output below is still drained.
        int inputIndex = codec.dequeueInputBuffer(0L);
        MediaFormat oformat = codec.getOutputFormat();

        // csd-0 and csd-1 are read only while Mp4Recorder holds no SPS. Until the codec reports
        // its output format these keys can be absent, so later calls try again.
        if (Mp4Recorder.spsBytes==null){
            // 解析SPS字节码
            ByteBuffer spsBuffer = oformat.getByteBuffer("csd-0");
            if (spsBuffer != null) {
                Mp4Recorder.spsBytes = spsBuffer.array();
            }

            // 解析PPS字节码
            ByteBuffer ppsBuffer = oformat.getByteBuffer("csd-1");
            if (ppsBuffer != null) {
                Mp4Recorder.ppsBytes = ppsBuffer.array();
            }

        }

        if (inputIndex >= 0) {

            ByteBuffer buff = codec.getInputBuffer(inputIndex);


            buff.clear();
            buff.put(buffer);
            // The presentation time is the wall clock in microseconds at the moment of queueing.
            codec.queueInputBuffer(inputIndex, 0, encodeBuffer.nv12Data.length, System.nanoTime() / 1000, 0);
        }

        MediaCodec.BufferInfo mCurrentBufferInfo = new MediaCodec.BufferInfo();
        int outputIndex = 0;
        while (true) {
            // The loop runs until the codec has no ready output. Format-changed and try-again
            // results are negative codes, so they also end it.
            outputIndex = codec.dequeueOutputBuffer(mCurrentBufferInfo, 0);
            if (outputIndex < 0) {
                break;
            }

            ByteBuffer outBuff = codec.getOutputBuffer(outputIndex);

            // The packet is copied into a new array so the listener holds bytes that stay valid
            // after releaseOutputBuffer returns the buffer to the codec.
            byte[] packet = new byte[outBuff.limit()];
            outBuff.get(packet, 0, outBuff.limit());
            if (listener!=null){
                listener.onPacketReady(encodeBuffer, packet, mCurrentBufferInfo.flags, mCurrentBufferInfo.presentationTimeUs);
            }
            codec.releaseOutputBuffer(outputIndex, false);

        }


    }
}
