/*
 * Encodes raw mono 16 kHz PCM chunks into AAC-LC and passes each encoded frame, with a 7-byte ADTS
 * header in front, to the listener's sendFrame. The constructor configures and starts one
 * MediaCodec. Each encode call queues one chunk and then drains whatever output is ready, so a
 * frame may only come out on a later call.
 */
package com.jalvivia.xm_iot_sdk;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class AacEncoder {

    public MediaCodec codec;
    public ByteBuffer[] inputBuffers;
    public ByteBuffer[] outputBuffers;
    public MediaCodec.BufferInfo bufferInfo;
    public TalkControl listener;

    public AacEncoder(TalkControl listener) {
        this.listener = listener;

        configure();
    }

    /**
     * Sets 32 kbps AAC-LC at 16000 Hz mono; the 1 MiB input size limits how large one encode chunk
     * can be. The buffer arrays are read after start, because they are only valid once the codec
     * has started.
     */
    public final void configure() {
        try {

            final MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 16000, 1);
            /*码率*/
            format.setInteger(MediaFormat.KEY_BIT_RATE, 32000);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1024 * 1024);

            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);

            format.setInteger(MediaFormat.KEY_CHANNEL_MASK,
                    AudioFormat.CHANNEL_IN_MONO);

            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);

            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        } catch (IOException e) {
            e.printStackTrace();
        }

        codec.start();
        inputBuffers = codec.getInputBuffers();
        outputBuffers = codec.getOutputBuffers();
        bufferInfo = new MediaCodec.BufferInfo();
    }

    public final void encode(byte[] data) {
        // A timeout of -1 blocks until an input buffer frees, so the caller waits whenever the
        // encoder lags.
        int inputBufferIndex = codec.dequeueInputBuffer(-1);//从队列中拿到可用的buffer
        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            inputBuffer.put(data);//将采集到的数据放进buffer
            inputBuffer.limit(data.length);
            codec.queueInputBuffer(inputBufferIndex, 0, data.length, 0, 0);//将buffer放回队列
        }
        // A timeout of 0 polls without waiting; any negative status, such as try-again, ends the
        // loop.
        int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);//拿到此时可用的output buffer
        while (outputBufferIndex >= 0) {
            // The length includes the header, so a 200-byte payload gives 207.
            int outPacketSize = bufferInfo.size + 7;
            ByteBuffer outputBuffer = outputBuffers[outputBufferIndex]; //拿到输出Buffer
            outputBuffer.position(bufferInfo.offset);
            outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
            byte[] outData = new byte[outPacketSize];
            //添加ADTS头
            addADTStoPacket(outData, outPacketSize);
            outputBuffer.get(outData, 7, bufferInfo.size);
            outputBuffer.position(bufferInfo.offset);
            if (null != listener) {
                ((TalkRecorder) listener).sendFrame(outData);
            }
            codec.releaseOutputBuffer(outputBufferIndex, false);
            outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
        }

    }

    /**
     * Builds an ADTS header. 0xFFF9 holds the sync word with MPEG-2 and no CRC. Byte 2 packs the
     * LC profile (object type 2 minus 1) and sampling index 8 for 16 kHz. Bytes 3 to 5 split the
     * 13-bit frame length: for 207 they get 0, 25 and 255.
     */
    private void addADTStoPacket(byte[] packet, int packetLen) {
        int freqIdx = 8;
        // fill in ADTS data
        int chanCfg = 1; //AACLC单声道
        packet[0] = (byte) 0xFF;
        packet[1] = (byte) 0xF9;
        packet[2] = (byte) (((2 - 1) << 6) + (freqIdx << 2) + (chanCfg >> 2));
        packet[3] = (byte) (((chanCfg & 3) << 6) + (packetLen >> 11));
        packet[4] = (byte) ((packetLen & 0x7FF) >> 3);
        packet[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
        packet[6] = (byte) 0xFC;
    }

}
