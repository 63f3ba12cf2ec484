/*
 * One shared recorder. startRecording opens a MediaMuxer for an MP4 path, writeVideo and
 * writeAudioFrame add samples, and stopRecording closes the file and reports an MP4Info to the
 * packaged listener. MediaMuxer accepts samples only after its tracks are added and it is started.
 * Audio written before the first real video frame is therefore dropped, because audioTrack is
 * still -1. Size, frame rate and the audio choice come from setters that must be called before
 * that frame.
 */
package com.jalvivia.sdk;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.jalvivia.sdk.frame.H264Frame;
import com.jalvivia.sdk.frame.VideoFrame;
import com.jalvivia.sdk.interfaces.AVFilterListener;
import com.jalvivia.sdk.interfaces.VideoPackagedListener;
import com.jalvivia.sdk.log.LogCodec;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Writes the encoded video and the camera's AAC audio into an MP4 file with MediaMuxer. The
 * tracks are added when the first video frame that is not codec config arrives; a config packet
 * (flag 2) before it gives the video track its SPS/PPS.
 */
public class Mp4Recorder {
    /**
     * Shared by every recording. writeVideo stores a config packet here only while spsBytes is
     * null, and addTracks passes the bytes on as csd-0 and csd-1.
     */
    public static byte[] spsBytes, ppsBytes;
    private static Context context;
    private static Mp4Recorder instance;

    private MediaMuxer muxer;
    private String path;
    private String mime;
    private int width;
    private int height;
    private int frameRate;
    private int frameWidth;
    private int sampleRate;
    private int channels;
    private boolean recordAudio;
    /**
     * Both stay -1 until addTracks runs. writeVideo reads videoTrack < 0 as "muxer not started",
     * and writeAudioFrame drops data while audioTrack < 0.
     */
    private int videoTrack = -1;
    private int audioTrack = -1;
    /**
     * Set by the first written video sample. If it is still false at stopRecording, the result is
     * false and the file is deleted.
     */
    private boolean written;
    private AVFilterListener filterListener;
    private VideoPackagedListener packagedListener;

    public static void setContext(Context appContext) {
        context = appContext;
    }

    public static synchronized Mp4Recorder getInstance() {
        if (instance == null) {
            instance = new Mp4Recorder();
        }
        return instance;
    }

    public void setFilterListener(AVFilterListener listener) {
        filterListener = listener;
    }

    public void setPackagedListener(VideoPackagedListener listener) {
        packagedListener = listener;
    }

    public void setVideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setFrameWidth(int frameWidth) {
        this.frameWidth = frameWidth;
    }

    public void setRecordAudio(boolean recordAudio) {
        this.recordAudio = recordAudio;
    }

    public synchronized void startRecording(String path, int fps, int frameSize, String codec, int sampleRate, int channels) {
        try {
            this.path = path;
            // Only the exact string H265 selects HEVC; any other value, null included, records
            // AVC.
            this.mime = "H265".equals(codec) ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
            this.sampleRate = sampleRate;
            this.channels = channels;
            // A non-positive fps keeps the rate from setFrameRate, and addTracks then leaves
            // KEY_FRAME_RATE unset if that is 0 too.
            if (fps > 0) {
                frameRate = fps;
            }
            videoTrack = -1;
            audioTrack = -1;
            written = false;
            // If the muxer cannot be created, muxer stays null, so every write and stopRecording
            // return at once and the listener gets no start call.
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            if (packagedListener != null) {
                packagedListener.onStartedPackaged();
            }
        } catch (Exception e) {
            LogCodec.log("Mp4Recorder start error:" + e);
            muxer = null;
        }
    }

    private void addTracks() {
        MediaFormat video = MediaFormat.createVideoFormat(mime, width, height);
        if (spsBytes != null) {
            video.setByteBuffer("csd-0", ByteBuffer.wrap(spsBytes));
        }
        if (ppsBytes != null) {
            video.setByteBuffer("csd-1", ByteBuffer.wrap(ppsBytes));
        }
        if (frameRate > 0) {
            video.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        }
        videoTrack = muxer.addTrack(video);
        if (recordAudio) {
            MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
            // AudioSpecificConfig: AAC-LC, the rate's index and the channel count.
            int config = (2 << 11) | (AacEncoder.sampleRateIndex(sampleRate) << 7) | (channels << 3);
            // For 16000 Hz mono: 2 << 11 = 0x1000, 8 << 7 = 0x400 and 1 << 3 = 0x8 give 0x1408,
            // stored as the bytes 0x14, 0x08.
            audio.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{(byte) (config >> 8), (byte) config}));
            audioTrack = muxer.addTrack(audio);
        }
        // No track can be added after start, which is why video and audio are both added here
        // before it.
        muxer.start();
    }

    /**
     * @param flags 1 = key frame, 2 = codec config (SPS/PPS)
     */
    public synchronized void writeVideo(byte[] data, int flags, long timeMs) {
        if (muxer == null || data == null) {
            return;
        }
        // Config packets are never written as samples. Only one that arrives while no track exists
        // and spsBytes is null is kept, whole, as spsBytes.
        if ((flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            if (videoTrack < 0 && spsBytes == null) {
                spsBytes = data;
                ppsBytes = null;
            }
            return;
        }
        if (videoTrack < 0) {
            addTracks();
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // MediaMuxer takes microseconds, so the millisecond stamp is multiplied by 1000. Of the
        // flags only the key frame bit is passed on.
        info.set(0, data.length, timeMs * 1000, flags & MediaCodec.BUFFER_FLAG_KEY_FRAME);
        muxer.writeSampleData(videoTrack, ByteBuffer.wrap(data), info);
        written = true;
    }

    /**
     * Writes one ADTS AAC frame of the camera without its header; other audio is not kept.
     */
    public synchronized void writeAudioFrame(byte[] data, long timeMs) {
        if (muxer == null || audioTrack < 0 || data == null || data.length < 7) {
            return;
        }
        // Both bytes must hold the 12-bit ADTS sync word 0xFFF, or the data is skipped.
        if ((data[0] & 0xff) != 0xff || (data[1] & 0xf0) != 0xf0) {
            return;
        }
        // This is the protection-absent bit: 1 means a 7-byte header, 0 a 9-byte header with CRC.
        // A second byte of 0xF1 gives 7.
        int header = (data[1] & 1) == 1 ? 7 : 9;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, data.length - header, timeMs * 1000, 0);
        // slice makes the buffer begin at the payload, so offset 0 in info points just past the
        // header.
        muxer.writeSampleData(audioTrack, ByteBuffer.wrap(data, header, data.length - header).slice(), info);
    }

    public void writeH264Frame(H264Frame frame) {
        // frameModel 1 is written as a key frame; any other value is written as a plain frame.
        writeVideo(frame.getH264(), frame.getFrameModel() == 1 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0, frame.frameTimeStamp);
    }

    public void writeVideoFrame(VideoFrame frame) {
        writeVideo(frame.getBuff(), frame.getFrameModel() == 1 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0, frame.getFrameTimeStamp());
    }

    /**
     * Closes the file; without save, or when nothing was written, the file is deleted.
     */
    public synchronized void stopRecording(boolean save) {
        if (muxer == null) {
            return;
        }
        boolean result = written;
        try {
            // MediaMuxer.stop is valid only after start, and start ran only if addTracks created
            // the video track.
            if (videoTrack >= 0) {
                muxer.stop();
            }
            muxer.release();
        } catch (Exception e) {
            LogCodec.log("Mp4Recorder stop error:" + e);
            result = false;
        }
        muxer = null;
        // The listener is told about deleted files too: result or save is false in its MP4Info.
        if (!save || !result) {
            new File(path).delete();
        }
        if (packagedListener != null) {
            packagedListener.onStopPackaged(new MP4Info(result, path, save));
        }
    }
}
