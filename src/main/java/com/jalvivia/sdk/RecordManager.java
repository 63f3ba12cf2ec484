/*
 * Records a video file through Mp4Recorder, from decoded camera frames or from encoded frames
 * supplied by the caller, and interleaves queued audio frames by timestamp. Call setStreams, then
 * configureMainCapture or configureSecondaryCapture and setExternalInput, then startRecord, which
 * sets running and submits worker Runnables to ThreadPoolHelper. stopRecord only clears running,
 * and the encode worker does the teardown. In camera mode, decode callbacks hand frames to the
 * scale and crop workers. These workers write prepared pictures and flag them in frameReady, and
 * the encode worker joins or converts them for H264Encoder, whose listener writes packets and
 * advances currentTimestamp. In external mode, addVideoFrame queues frames that the encode worker
 * writes directly.
 */
package com.jalvivia.sdk;

import com.libyuv.util.YuvUtil;
import com.jalvivia.sdk.frame.FrameAV;
import com.jalvivia.sdk.frame.VideoFrame;
import com.jalvivia.sdk.interfaces.OnDecodeCallback;
import com.jalvivia.sdk.log.LogCodec;
import com.jalvivia.sdk.utlis.DeputyStreamUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 录制视频管理
 */
public class RecordManager {


    static RecordManager instance;

    /**
     * 获取实例
     */
    public static RecordManager getInstance() {
        // Created lazily with no locking. The constructor is public, so other instances can also
        // exist.
        if (instance == null) {
            instance = new RecordManager();
        }
        return instance;
    }

    /**
     * Every worker loop and decode callback reads this flag, and clearing it lets each loop exit
     * at its next check.
     */
    private volatile boolean running;
    /**
     * When true, the encode worker in main-capture mode does not stop the recording after about
     * two seconds without pictures.
     */
    private boolean autoStop;
    private DeputyStreamUtils mainStream;
    private DeputyStreamUtils deputyStream;
    /**
     * Set by the first addFrameAV call, even while stopped, and passed to Mp4Recorder as whether
     * to record audio.
     */
    private boolean hasFrameAV;
    private boolean recordMain;
    private int srcWidth;
    private int srcHeight;
    private int deputyWidth;
    private int deputyHeight;
    private String recordName;
    private boolean fromMainCapture;

    /**
     * Timestamp of the first audio frame kept this session. Audio times are written relative to
     * it.
     */
    private double baseTimestamp;
    private double lastTimestamp;
    /**
     * Video time in ms for the next write. A value of 0 means Mp4Recorder has not been started
     * this session, and both the encode worker and the listener test it before starting it.
     */
    private double currentTimestamp;
    FileOutputStream outputStream;
    /**
     * When set, the main-capture crop worker also appends each cropped deputy picture to
     * outputStream.
     */
    private boolean recordingToFile;
    /**
     * Passed to Mp4Recorder.stopRecording by the encode worker once its loop ends.
     */
    private boolean saveOnStop;


    public RecordManager() {
    }

    /**
     * mainYuv and deputyYuv pass the newest decoded frame from a callback to its worker, which
     * takes the reference and nulls it. A frame that arrives before the worker takes the previous
     * one replaces it.
     */
    byte[] mainYuv;
    byte[] deputyYuv;
    /**
     * scaledMainYuv and outputYuv are the prepared main and deputy pictures that the encode worker
     * reads.
     */
    byte[] scaledMainYuv;
    byte[] outputYuv;
    private final String tag = "RecordManager";
    private boolean logEnabled = false;

    private void logDebug(String message) {
        if (logEnabled) {
            LogCodec.log("RecordManager:" + message);
        }
    }

    private boolean useH265 = false;
    private final int maxPending = 5;
    private int sampleRate = 16000;
    private boolean externalInput = false;
    /**
     * Also the lock under which the shared picture buffers are written and read, so that no
     * picture is joined or encoded while a new frame is being written into it.
     */
    boolean[] frameReady = new boolean[2];
    /**
     * Skips the first decoded frame and every frame in the 500 ms after it, then publishes each
     * later frame for mainScaleTask. firstMs is never reset, so this warm-up happens only once per
     * callback object.
     */
    private OnDecodeCallback mainCallback = new OnDecodeCallback() {
        long firstMs;

        @Override
        public void onDecode(byte[] yuv, long timestamp) {
            if (!running){
                return;
            }
            if (firstMs == 0) {
                firstMs = System.currentTimeMillis();
                return;
            }

            if (System.currentTimeMillis() - firstMs < 500) {
                return;
            }

            logDebug("main摄YUV");
            lastTimestamp = timestamp;
            mainYuv = yuv;

        }
    };

    /**
     * Same warm-up as mainCallback, except that null frames are skipped before any timing is done.
     */
    private OnDecodeCallback deputyCallback = new OnDecodeCallback() {
        long firstMs;
        @Override
        public void onDecode(byte[] deputy, long timestamp) {
            if (!running){
                return;
            }
            if (deputy == null) {
                return;
            }

            if (firstMs == 0) {
                firstMs = System.currentTimeMillis();
                return;
            }

            if (System.currentTimeMillis() - firstMs < 500) {
                return;
            }

            deputyYuv = deputy;

            logDebug("副摄YUV:" + (deputyYuv == null));

        }
    };

    /**
     * Polls every 5 ms for a main frame and scales it from srcWidth x srcHeight to 1920x1080 into
     * scaledMainYuv, then sets frameReady[0]. The scale runs under the frameReady lock so the
     * encode worker does not read a half-written picture.
     */
    private Runnable mainScaleTask = new Runnable() {
        byte[] lastSrc;

        @Override
        public void run() {
            while (running) {
                try {

                    byte[] src = mainYuv;
                    if (src == null) {
                        Thread.sleep(5);
                        continue;
                    } else {
                        lastSrc = src;
                    }
                    // Nulling the field marks the frame as taken. A callback may store a newer
                    // frame at any time.
                    mainYuv = null;

                    if (scaledMainYuv == null) {
                        // Allocated once and reused: 3110400 bytes, one 1920x1080 4:2:0 picture.
                        scaledMainYuv = new byte[1920 * 1080 * 3 / 2];
                    }
                    // 主摄yuv缩放到1920x1080
                    synchronized (frameReady) {
                        YuvUtil.yuvScale(src, scaledMainYuv, srcWidth, srcHeight, 1920, 1080, 0);
                        frameReady[0] = true;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Prepares the deputy half. In main-capture or recordMain mode the frame is scaled to
     * 1920x1440 and a 1920x1080 window is cut from it. Otherwise the frame is copied unchanged.
     */
    private Runnable deputyCropTask = new Runnable() {
        byte[] srcBuf;
        byte[] scaledBuf;

        private int scaledWidth = 1920;
        private int scaledHeight = 1440;

        @Override
        public void run() {
            while (running) {
                try {
                    if (deputyYuv == null) {
                        Thread.sleep(5);
                        continue;
                    }

                    if (fromMainCapture || recordMain) {
                        byte[] src = deputyYuv;
                        srcBuf = src;
                        deputyYuv = null;
                        if (scaledBuf == null) {
                            // A 1920x1440 4:2:0 picture is 4147200 bytes.
                            scaledBuf = new byte[scaledWidth * scaledHeight * 3 / 2];
                        }

                        // 副摄yuv处理： 先等比例缩放到 1920x1440,然后按规则裁切
                        YuvUtil.yuvScale(src, scaledBuf, deputyWidth, deputyHeight, scaledWidth, scaledHeight, 3);

                        if (outputYuv == null) {
                            outputYuv = new byte[1920 * 1080 * 3 / 2];
                        }
                        synchronized (frameReady) {
                            // The vertical offset passed is 1440 - 1080 = 360, all the rows left
                            // over once 1080 are kept.
                            YuvUtil.cropYUV(scaledBuf, scaledWidth, scaledHeight, outputYuv, 1920, 1080, 0, scaledHeight - 1080, 1);

                            frameReady[1] = true;
                        }
                        // The raw-file write runs outside the lock, after the picture has been
                        // flagged.
                        if (recordingToFile && outputYuv != null) {
                            try {
                                outputStream.write(outputYuv);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // outputYuv is sized from the session's first frame only (startRecord
                        // drops the last session's), so later frames must have the same length. A
                        // longer frame makes arraycopy throw, and that frame is lost in the catch
                        // below.
                        if (outputYuv == null) {
                            outputYuv = new byte[deputyYuv.length];
                        }
                        synchronized (frameReady) {
                            System.arraycopy(deputyYuv, 0, outputYuv, 0, deputyYuv.length);
                            frameReady[1] = true;
                        }
                        deputyYuv = null;
                        logDebug("ppppppppppp");

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


    };

    /**
     * Audio frames from addFrameAV in arrival order. drainOneFrame removes them one at a time from
     * the head.
     */
    private List<FrameAV> pendingFrames = Collections.synchronizedList(new ArrayList<>());

    /**
     * 合并编码线程
     */
    private Runnable encodeTask = new Runnable() {
        byte[] lastYuv;
        byte[] lastOutput;
        EncodeBuffer encodeBuffer = new EncodeBuffer();
        int jointParam = 60;
        int retryCount = 0;

        @Override
        public void run() {
            logDebug("encode thread start:" + running);
            // Per-session reset. The NV12 buffer is reallocated for the new size, and clearing
            // Mp4Recorder.spsBytes makes the encoder capture fresh SPS and PPS.
            encodeBuffer.nv12Data = null;
            encodeBuffer.yuvData = null;
            byte[] frameYuv ;

            Mp4Recorder.spsBytes = null;
            retryCount = 0;

            // Source timestamp of the first external frame written. Later frames are timed
            // relative to it.
            long frameTimestampInMsOfFirstFrame = 0;
            boolean firstVideoFrame = false;
            while (running) {
                try {

                    if (externalInput) {

                        if (pendingVideoFrames.size() > 0) {
                            VideoFrame videoFrame = pendingVideoFrames.get(0);
                            pendingVideoFrames.remove(0);

                            if (videoFrame == null) {
                                continue;
                            }

                            // Frames are discarded, with 10 ms between them, until one with frame
                            // model 1 arrives, and writing starts only then.
                            if (!firstVideoFrame) {
                                if (videoFrame.getFrameModel() != 1) {
                                    try {
                                        Thread.sleep(10);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    continue;
                                }
                                firstVideoFrame = true;
                            }

                            if (currentTimestamp == 0) {
                                frameTimestampInMsOfFirstFrame = videoFrame.getFrameTimeStamp();

                                Mp4Recorder.getInstance().setRecordAudio(hasFrameAV);
                                Mp4Recorder.getInstance().setVideoSize(srcWidth, srcHeight);
                                Mp4Recorder.getInstance().setFrameRate(videoFrame.getFrameRate());
                                Mp4Recorder.getInstance().startRecording(recordName, videoFrame.getFrameRate(), 0, useH265 ? "H265" : "H264", sampleRate, 1);
                            }

                            // Example: with the first frame at 5000 and this one at 5066 the
                            // result is 76 ms. The +10 makes the first frame's time 10 rather than
                            // 0, so the start branch above runs only once.
                            currentTimestamp = videoFrame.getFrameTimeStamp() - frameTimestampInMsOfFirstFrame + 10;

                            Mp4Recorder mp4Recorder = Mp4Recorder.getInstance();
                            byte[] buff = videoFrame.getBuff();
                            int frameModel = videoFrame.getFrameModel();
                            // The bytes are already encoded and go straight to Mp4Recorder, with
                            // the frame model passed as the flags.
                            mp4Recorder.writeVideo(buff, frameModel, (long) currentTimestamp);
                            drainOneFrame();
                            try {
                                // No pause while frames wait, so a faster source is not left behind.
                                if (pendingVideoFrames.size() == 0) {
                                    Thread.sleep(20);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                Thread.sleep(30);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {

                        if (fromMainCapture) {
                            if (scaledMainYuv == null || outputYuv == null) {
                                Thread.sleep(5);
                                retryCount++;
                                // Each miss waits 5 ms, and continue skips the 10 ms sleep at the
                                // loop's end. So 401 misses (2005 ms) call stopRecord(false),
                                // which ends the loop, unless autoStop is set.
                                if (retryCount * 5 > 2000) {
                                    if (!autoStop) {
                                        stopRecord(false);
                                    }
                                }
                                continue;
                            }
                            // A joined frame needs a new picture from both workers.
                            if (!frameReady[0] || !frameReady[1]) {
                                Thread.sleep(5);
                                continue;
                            }

                            logDebug("isResultFlag:" + (frameReady[0]) + (frameReady[1]));

                            retryCount = 0;
                            frameReady[0] = false;
                            frameReady[1] = false;

                            lastYuv = scaledMainYuv;
                            lastOutput = outputYuv;

                            // 合并yuv
                            synchronized (frameReady) {
                                // Both pictures are read under the lock, so neither worker can
                                // overwrite them in the middle of the join.
                                YuvUtil.yuvI420Joint(encodeBuffer, lastYuv, 1920, 1080, lastOutput, 1920, 1080, jointParam);
                            }

                            // The encoder is created on the first joined frame, using the size
                            // encodeBuffer carries after the join, and is kept for the rest of the
                            // session.
                            if (encoder == null) {
                                encoder = new H264Encoder();
                                encoder.configure(encodeBuffer.width, encodeBuffer.height, encodeListener);
                            }

                            logDebug("编码YUV");
                            encoder.encodeFrame(encodeBuffer);
                        } else {
                            frameYuv = null;
                            int streamIndex = 0;
                            // recordMain encodes the scaled 1920x1080 main stream (flag 0).
                            // Otherwise the unscaled deputy stream is encoded at srcWidth x
                            // srcHeight (flag 1).
                            if (recordMain) {
                                frameYuv = scaledMainYuv;
                                encodeBuffer.width = 1920;
                                encodeBuffer.height = 1080;
                                streamIndex = 0;
                            } else {
                                frameYuv = outputYuv;
                                encodeBuffer.width = srcWidth;
                                encodeBuffer.height = srcHeight;
                                streamIndex = 1;
                            }
                            if (frameYuv == null) {
                                Thread.sleep(5);
                                continue;
                            }


                            lastYuv = frameYuv;

                            encodeBuffer.yuvData = frameYuv;

                            // The worker's flag is cleared only after encoding, so each prepared
                            // picture is encoded at most once.
                            if (!frameReady[streamIndex]) {
                                Thread.sleep(5);
                                continue;
                            }

                            // Allocated from the first frame's length. I420 and NV12 forms of a
                            // 4:2:0 frame have the same size.
                            if (encodeBuffer.nv12Data == null) {
                                encodeBuffer.nv12Data = new byte[frameYuv.length];
                            }
                            synchronized (frameReady) {
                                // The encoder is configured for semi-planar input, so the planar
                                // I420 picture is converted to NV12 under the lock.
                                YuvUtil.yuvI420_yuvNV12(frameYuv, encodeBuffer.nv12Data, encodeBuffer.width, encodeBuffer.height);
                            }

                            if (encoder == null) {
                                encoder = new H264Encoder();
                                encoder.configure(encodeBuffer.width, encodeBuffer.height, encodeListener);
                            }

                            logDebug("编码YUV: w=" + encodeBuffer.width + " h=" + encodeBuffer.height);
                            encoder.encodeFrame(encodeBuffer);
                            frameReady[streamIndex] = false;
                        }
                    }

                    // Writes at most one audio frame per loop pass, and only one whose time video
                    // has already reached.
                    drainOneFrame();
                } catch (
                        Exception e) {
                    e.printStackTrace();
                }

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }


            // Teardown runs once running is false. Queued audio is dropped, the encoder is
            // released and Mp4Recorder is stopped with saveOnStop.
            pendingFrames.clear();

            if (encoder != null) {
                encoder.release();
            }
            encoder = null;
            // This takes the same lock as the packet write in onPacketReady.
            synchronized (encodeListener) {
                Mp4Recorder.getInstance().stopRecording(saveOnStop);
            }
            closeOutputFile();
        }
    };
    private H264Encoder encoder;
    /**
     * Writes encoded packets and advances video time by 1000 / frameRate ms per packet. For
     * example, 25 fps gives 40 ms. The frame rate is read from mainStream on first use.
     */
    private EncodedFrameListener encodeListener = new EncodedFrameListener() {
        private float frameRate;

        @Override
        public void onPacketReady(EncodeBuffer encodeBuffer, byte[] data, int flags, long pts) {

            logDebug("编码完成");
            if (frameRate == 0) {
                if (mainStream != null) {
                    frameRate = mainStream.getFrameRate();
                }
            }

            synchronized (encodeListener) {
                // The first packet of a session starts Mp4Recorder with the encoded frame size,
                // while currentTimestamp is still 0.
                if (currentTimestamp == 0) {

                    Mp4Recorder.getInstance().setRecordAudio(hasFrameAV);
                    Mp4Recorder.getInstance().setVideoSize(encodeBuffer.width, encodeBuffer.height);
                    Mp4Recorder.getInstance().setFrameRate((int) frameRate);
                    Mp4Recorder.getInstance().startRecording(recordName, (int) frameRate, 0, useH265 ? "H265" : "H264", sampleRate, 1);


                }
                // The packet pts is not used. Write times come only from the count of packets: 0
                // for the first, then one frame interval more for each.
                Mp4Recorder.getInstance().writeVideo(data, flags, (long) currentTimestamp);
                currentTimestamp = currentTimestamp + 1000F / frameRate;
            }
        }
    };

    private String debugPath = "/storage/emulated/0/Download/deputy.yuv";

    /**
     * Called at the end of the encode worker. It acts only if the crop worker was writing raw
     * deputy pictures.
     */
    private void closeOutputFile() {
        if (recordingToFile) {

            recordingToFile = false;
            try {
                outputStream.close();
                outputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * External video frames from addVideoFrame. The encode worker takes them from the head.
     */
    private List<VideoFrame> pendingVideoFrames = Collections.synchronizedList(new ArrayList<>());

    /**
     * Example: with baseTimestamp 1000 and a head frame at 1080, pt is 80. It is written if the
     * video time has reached 80, and otherwise it stays queued for a later call.
     */
    private void drainOneFrame() {
        if (pendingFrames.size() <= 0) {
            return;
        }
        FrameAV frame = pendingFrames.get(0);
        long pt = (long) (frame.getFrameTimeStamp() - baseTimestamp);
        if (pt > currentTimestamp) {
            return;
        }
        pendingFrames.remove(0);

        Mp4Recorder.getInstance().writeAudioFrame(frame.getFrameData(), pt);
    }

    public void addFrameAV(FrameAV frame) {
        if (frame == null) {
            return;
        }
        hasFrameAV = true;
        if (!running) {
            return;
        }

        // Audio is dropped until video has started. The first frame kept after that sets
        // baseTimestamp, so audio time counts from it.
        if (currentTimestamp <= 0) {
            return;
        }
        pendingFrames.add(frame);
        if (baseTimestamp <= 0) {
            baseTimestamp = frame.getFrameTimeStamp();
        }


    }

    /**
     * Used only in external mode. recordMain keeps stream type 0, otherwise stream type 1 is
     * kept. Other types are discarded.
     */
    public void addVideoFrame(VideoFrame frame) {
        if (!externalInput) {
            return;
        }

        boolean isLiveSource = false;
        if (recordMain) {
            if (frame.getStreamType() == 0) {
                isLiveSource = true;
            }
        } else {
            if (frame.getStreamType() == 1) {
                isLiveSource = true;
            }
        }

        if (!isLiveSource) {
            return;
        }

        pendingVideoFrames.add(frame);
    }

    /**
     * A null stream is skipped when startRecord attaches callbacks. mainStream also supplies the
     * frame rate that the encode listener uses for timing.
     */
    public void setStreams(DeputyStreamUtils mainStream, DeputyStreamUtils deputyStream) {
        this.mainStream = mainStream;
        this.deputyStream = deputyStream;
    }

    /**
     * 主摄截屏录制配置
     *
     * @param recordName 录制文件保存路径
     * @param srcWidth   源主摄视频宽度
     * @param srcHeight  源主摄视频高度
     * @param deputyWidth 源副摄视频宽度
     * @param deputyHeight 源副摄视频高度
     */
    public void configureMainCapture(String recordName, int srcWidth, int srcHeight, int deputyWidth, int deputyHeight) {
        fromMainCapture = true;
        this.recordName = recordName;
        this.srcWidth = srcWidth;
        this.srcHeight = srcHeight;
        this.deputyWidth = deputyWidth;
        this.deputyHeight = deputyHeight;
        // Zeroing currentTimestamp makes the first write of the next session start a new
        // Mp4Recorder recording.
        lastTimestamp = 0;
        baseTimestamp = 0;
        currentTimestamp = 0;
        pendingFrames.clear();
        pendingVideoFrames.clear();
    }

    /**
     * 副摄录制配置
     *
     * @param recordName  录制文件保存路径
     * @param srcWidth    源视频宽度
     * @param srcHeight   源视频高度
     * @param recordMain true:录制主摄画面  false:录制副摄画面
     */
    public void configureSecondaryCapture(String recordName, int srcWidth, int srcHeight, boolean recordMain) {
        // Same resets as configureMainCapture. It switches to the single-stream mode chosen by
        // recordMain.
        fromMainCapture = false;
        this.recordMain = recordMain;
        this.recordName = recordName;
        this.srcWidth = srcWidth;
        this.srcHeight = srcHeight;
        lastTimestamp = 0;
        baseTimestamp = 0;
        currentTimestamp = 0;
        pendingFrames.clear();
        pendingVideoFrames.clear();
    }

    /**
     * 设置是否是外部输入  外部输入的音视频通过 addVideoFrame和addFrameAV接口输入录制模块
     *
     * @param externalInput
     */
    public void setExternalInput(boolean externalInput) {
        this.externalInput = externalInput;
    }


    /**
     * 开始录制
     *
     * @param autoStopIfNoDecode 为true时长时间没接收到解码数据也不自动结束录制
     */
    public void startRecord(boolean autoStopIfNoDecode) {
        this.autoStop = autoStopIfNoDecode;
        logDebug("startRecord:" + autoStopIfNoDecode + " " + this.recordName);
        // removeTask drops only tasks still waiting in the pool queue. A worker that is already
        // running is not stopped here.
        ThreadPoolHelper.removeTask(mainScaleTask);
        ThreadPoolHelper.removeTask(deputyCropTask);
        ThreadPoolHelper.removeTask(encodeTask);

        pendingVideoFrames.clear();
        // A buffer sized for the last session's deputy frames would not fit this session's.
        outputYuv = null;
        // running is set before the workers are submitted so their loops do not exit at once.
        running = true;

        if (!externalInput) {
            if (fromMainCapture) {
                if (mainStream != null) {
                    mainStream.setFrameDecodeCallback(mainCallback);
                }
                if (deputyStream != null) {
                    deputyStream.setFrameDecodeCallback(deputyCallback);
                }
                ThreadPoolHelper.execute(mainScaleTask);
                ThreadPoolHelper.execute(deputyCropTask);
            } else {
                if (recordMain) {
                    if (mainStream != null) {
                        mainStream.setFrameDecodeCallback(mainCallback);
                    }
                    ThreadPoolHelper.execute(mainScaleTask);
                } else {
                    if (deputyStream != null) {
                        deputyStream.setFrameDecodeCallback(deputyCallback);
                    }
                    ThreadPoolHelper.execute(deputyCropTask);
                }

            }
        }

        // The encode worker runs in every mode, and in external mode it is the only worker.
        ThreadPoolHelper.execute(encodeTask);

    }

    public boolean isExternalInput() {
        return externalInput;
    }

    /**
     * Only sets flags. The encode worker finishes its current pass and then releases the encoder,
     * stops Mp4Recorder with saveAndFinish and closes the raw file.
     */
    public void stopRecord(boolean saveAndFinish) {
        running = false;
        saveOnStop = saveAndFinish;
        logDebug("stopRecord(" + saveAndFinish + ")");
    }

    public boolean isRunning() {
        return running;
    }
}
