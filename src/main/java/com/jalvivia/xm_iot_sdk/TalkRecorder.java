/*
 * Captures 16 kHz mono 16-bit PCM from the microphone on a RecordThread and passes each buffer to
 * an AacEncoder. sendFrame wraps each frame it receives in FLV and sends it to deviceId over XP2P.
 * startTalking creates the recorder, encoders and thread for one session, and stopTalking clears
 * talking and releases the recorder.
 */
package com.jalvivia.xm_iot_sdk;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.tencent.xnet.XP2P;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 对讲录音: 采集麦克风数据, 封装为FLV后通过P2P发送给设备
 */
public final class TalkRecorder implements TalkControl {

    public AudioRecord audioRecord;
    public int audioFormat; //指定音频采集的格式，AudioFormat.ENCODING_PCM_16BIT 所有安卓手机都支持的量化位数
    public int sampleRate; //采样率
    public int channelConfig;  //指定捕获音频的通道 AudioFormat.CHANNEL_CONFIGURATION_MONO 单声道
    public int bufferSize;  //指定缓冲区大小。调用AudioRecord类的getMinBufferSize方法可以获得。
    public byte[] buffer;

    public volatile boolean talking;

    public volatile AacEncoder aacEncoder;

    public volatile FlvEncoder flvEncoder;   //FLV封装


    public String deviceId;

    public FileOutputStream dumpStream;

    public TalkRecorder(String id) {
        this.deviceId = id;
        initAudioParams();
    }

    /**
     * 初始化音频参数
     */
    public final void initAudioParams() {
        audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        sampleRate = 16000;
        channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        // The minimum buffer size for these parameters sizes both the AudioRecord and each read.
        bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
    }

    public final void startTalking() {
        // A fresh buffer, recorder and encoders are created for each session, so the new
        // FlvEncoder emits the FLV header again on its first frame.
        buffer = new byte[bufferSize];
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                channelConfig, audioFormat, bufferSize);
        aacEncoder = new AacEncoder(this);
        flvEncoder = new FlvEncoder();
        // Set before the thread starts, so its loop does not exit immediately.
        talking = true;

        try {

            dumpStream = new FileOutputStream("");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        audioRecord.startRecording();
        new RecordThread().start();
    }

    public final void sendFrame(byte[] bytes) {
        if (deviceId != null) {
            // encode puts the FLV header in front of the first tag of this encoder's session, then
            // builds an audio tag from the frame.
            byte[] flv = flvEncoder.encode(bytes);
            CallerLogger.logCaller();
            XP2P.dataSend(deviceId, flv, flv.length);
        }
        // The frame bytes as given, not the FLV output, are written when a dump stream is open.
        if (dumpStream != null) {
            try {
                dumpStream.write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public final boolean isTalking() {
        return talking;
    }

    public final void stopTalking() {
        // Cleared first, so RecordThread leaves its loop after its current read.
        talking = false;
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();  //释放资源
        }
        // The broad catch also covers a dumpStream that was never opened, so audioRecord is still
        // cleared afterwards.
        try {
            dumpStream.flush();
            dumpStream.close();
            dumpStream = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        audioRecord = null;
    }

    /**
     * Runs until talking is cleared. Reads that return ERROR_INVALID_OPERATION are skipped; any
     * other result goes on to the encoder. The thread keeps the recorder of its own talk, as
     * stopTalking nulls the field while a read may be under way; a released recorder's read
     * returns ERROR_INVALID_OPERATION.
     */
    public final class RecordThread extends Thread {
        /**
         * Assigned when startTalking constructs the thread, after audioRecord has been set.
         */
        public final AudioRecord record = audioRecord;

        @Override
        public final void run() {
            while (talking) {
                if (AudioRecord.ERROR_INVALID_OPERATION
                        != record.read(buffer, 0, buffer.length)) {
                    // Every read fills the same shared buffer, which the encoder receives
                    // directly.
                    aacEncoder.encode(buffer);
                }
            }
        }
    }
}
