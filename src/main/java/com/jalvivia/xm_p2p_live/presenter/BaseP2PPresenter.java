/*
 * Runs a live or recorded P2P view of a remote camera. startConnect fills the shared P2PConfig
 * from the device record and sends a wake-up over MQTT. It then queues mRunnable, which sets up
 * audio and video decoding on the P2PManager singleton's controllers and opens the P2P connection.
 * Stream callbacks pass each incoming audio and video frame to the movie view controller. The
 * login callback either starts the video stream or tells the view, and in download mode it also
 * starts recording. Recording, speaker, screenshots and teardown all go through the same
 * singleton, and a main-looper handler ticks the recording timer once per second. Subclasses
 * choose dual-view, playback, read-stream and download behaviour by overriding the four boolean
 * hooks, which all return false here.
 */
package com.jalvivia.xm_p2p_live.presenter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.TextureView;

import com.xm.sdk.bean.p2p.P2PInfo;
import com.xm.sdk.interfaces.av.StreamListener;
import com.xm.sdk.struct.stream.AVStreamHeader;
import com.xm.xm_log_lib.LogFileManager;
import com.xm.xm_mqtt.XmMqttManager;
import com.xm.xm_mqtt.bean.XmWakeBean;
import com.xm.xm_mqtt.callback.XmMqttListener;
import com.jalvivia.base_mvp.presener.BasePresenter;
import com.jalvivia.linaction.utils.AppFileUtil;
import com.jalvivia.linaction.utils.AppLog;
import com.jalvivia.linaction.utils.GsonUtils;
import com.jalvivia.sdk.MP4Info;
import com.jalvivia.sdk.ThreadPoolHelper;
import com.jalvivia.sdk.frame.AudioFrame;
import com.jalvivia.sdk.frame.FrameAV;
import com.jalvivia.sdk.frame.VideoFrame;
import com.jalvivia.sdk.interfaces.AVFilterListener;
import com.jalvivia.sdk.interfaces.VideoPackagedListener;
import com.jalvivia.xm_p2p_live.empty.DeviceInfo;
import com.jalvivia.xm_p2p_live.manager.P2PManager;
import com.jalvivia.xm_p2p_live.model.P2PLiveModel;
import com.jalvivia.xm_p2p_live.view.P2PLiveView;

import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class BaseP2PPresenter extends BasePresenter<P2PLiveView, P2PLiveModel> {
    /**
     * Starts true, so the first decoder notify with code 101 and a payload turns audio on through
     * setSpeakerState.
     */
    private boolean isSpeaker = true;
    /**
     * Filled by startConnect on the calling thread and read by initCodec on the pool thread. Each
     * startConnect overwrites its fields rather than creating a new config.
     */
    protected P2PManager.P2PConfig mP2PConfig = new P2PManager.P2PConfig();
    /**
     * Render targets, which must be set through initLive before startConnect or startScreen reads
     * them. mTextureView2 is only used when isDual() returns true.
     */
    TextureView mTextureView1, mTextureView2;
    long frameTime = 0;
    /**
     * Cleared on any connect failure, and set to true 200 ms after the decoder reports code 101
     * with a payload.
     */
    protected boolean isLiving;

    public void initLive(TextureView mTextureView1, TextureView mTextureView2) {
        this.mTextureView1 = mTextureView1;
        this.mTextureView2 = mTextureView2;
    }

    public BaseP2PPresenter(P2PLiveView view) {
        super(view, new P2PLiveModel());
    }

    /**
     * Kept even when null, so startWakeUp skips the wake message while setRecord (dual) and
     * startScreen read it directly.
     */
    private DeviceInfo mDeviceInfo;

    /**
     * Hook for subclasses. When true, both texture views are rendered, recording uses a 2560x1440
     * main stream plus a deputy stream, and screenshots stack both views.
     */
    public boolean isDual() {
        return false;
    }

    /**
     * Hook. When true, the wake mode is 2 instead of 1 and the flag is passed to setTextureView.
     * Speaker toggles then only enable or disable controller audio, without starting or stopping
     * the audio stream.
     */
    protected boolean isPlayback() {
        return false;
    }

    /**
     * Hook. When true, a successful login starts the video stream instead of calling
     * onP2PConnectSucceed.
     */
    protected boolean isReadStream() {
        return false;
    }

    /**
     * Hook for download mode. When true, recording starts as soon as login succeeds, and the flag
     * is forwarded to startRecordToMP4 in dual mode.
     */
    protected boolean isDown() {
        return false;
    }

    /**
     * A null device only notifies the view and stops here. When the device has no codec block, the
     * defaults are 16000 Hz, H.264 and AAC. connectMode is overwritten only by a nonzero platform
     * value, so otherwise the config's own value stays. The wake-up is sent before the connect
     * task is removed from the thread pool helper and queued again.
     */
    public void startConnect(DeviceInfo mDeviceInfo) {
        this.mDeviceInfo = mDeviceInfo;
        if (mDeviceInfo == null) {
            mView.onDeviceNoFound();
            return;
        }
        P2PManager.P2PConfig.CameraCodec cameraCodec = new P2PManager.P2PConfig.CameraCodec();
        if (mDeviceInfo.getCodec() != null) {
            cameraCodec.sample_rate = mDeviceInfo.getCodec().getSample_rate();
            cameraCodec.audio_codec = mDeviceInfo.getCodec().getAudio_codec();
            cameraCodec.video_codec = mDeviceInfo.getCodec().getVideo_codec();
        } else {
            cameraCodec.sample_rate = 16000;
            cameraCodec.video_codec = "H.264";
            cameraCodec.audio_codec = "AAC";
        }
        mP2PConfig.setCameraCodec(cameraCodec);
        mP2PConfig.product = mDeviceInfo.getProductId();
        mP2PConfig.setSn(mDeviceInfo.getDevice_sn());
        if (mDeviceInfo.getPlatform() != null) {
            mP2PConfig.setDid(mDeviceInfo.getPlatform().getDevice_did());
            mP2PConfig.setPassword(mDeviceInfo.getPlatform().getP2p_password());
            mP2PConfig.setServiceString(mDeviceInfo.getPlatform().getService_string());
            if (mDeviceInfo.getPlatform().getP2p_connect() != 0) {
                mP2PConfig.connectMode = mDeviceInfo.getPlatform().getP2p_connect();
            }
        }
        AppLog.log(mP2PConfig.toString());
        startWakeUp();
        AppLog.log("连接信息：" + GsonUtils.toJson(mP2PConfig));
        addLiveLog("连接设备：" + mP2PConfig.getSn() + " " + GsonUtils.toJson(mP2PConfig.getCameraCodec()));
        ThreadPoolHelper.removeTask(mRunnable);
        ThreadPoolHelper.execute(mRunnable);
    }

    public boolean isLiving() {
        return isLiving;
    }

    public void setLiving(boolean living) {
        isLiving = living;
    }

    public boolean isSpeaker() {
        return isSpeaker;
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Runs on the pool thread through mRunnable, and audio_codec must be non-null because
     * startsWith is called on it. A name starting with "AAC" selects frame type 3 and record/track
     * mode 1, and anything else selects type 1 and mode 0. For example, the default config gives
     * type 3 and initAudioRecordAndTrack(1, 16000).
     */
    private void initCodec() {
        AudioFrame audioFrame = new AudioFrame();
        audioFrame.setSampRate(mP2PConfig.getCameraCodec().sample_rate);
        if (mP2PConfig.getCameraCodec().audio_codec.startsWith("AAC")) {
            audioFrame.setFrameType(3);
            P2PManager.get().getXmMovieViewController().initAudioRecordAndTrack(1, audioFrame.getSampRate());
        } else {
            audioFrame.setFrameType(1);
            P2PManager.get().getXmMovieViewController().initAudioRecordAndTrack(0, audioFrame.getSampRate());
        }
        // In single-view mode the second texture is passed as null.
        if (isDual()) {
            P2PManager.get().getXmMovieViewController().setTextureView(mTextureView1, mTextureView2, mP2PConfig.getCameraCodec().video_codec, isPlayback());
        } else {
            P2PManager.get().getXmMovieViewController().setTextureView(mTextureView1, null, mP2PConfig.getCameraCodec().video_codec, isPlayback());
        }
        P2PManager.get().getXmMovieViewController().setAudioFrame(audioFrame);
        // The filter, packaging and stream listeners are attached before the connection opens in
        // mRunnable, so its callbacks reach this presenter. play() is only called when the
        // controller is not already playing.
        P2PManager.get().getXmMovieViewController().setFilterListener(mFilterListener);
        P2PManager.get().getXmMovieViewController().setVideoPackagedListener(mPackagedListener);
        P2PManager.get().getXmStreamComCtrl().setStreamListener(mStreamListener);
        if (!P2PManager.get().getXmMovieViewController().isPlay()) {
            P2PManager.get().getXmMovieViewController().play();
        }
    }

    /**
     * Message codes. handler_type_video_time drives the once-per-second recording timer.
     */
    private final int handler_type_video_time = 1000;
    private final int handler_hide_landscape_layout_time = 1001;
    private final int handler_live_time = 1002;
    /**
     * Bound to the main looper, so the view calls posted here run on the UI thread. While the
     * presenter is not resumed, messages are dropped. That also ends the self-rescheduling timer
     * chain, which only onStartedPackaged starts again.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        int netTipsCount;

        @Override
        public void handleMessage(Message msg) {
            if (!isResume()) {
                return;
            }
            if (msg.what == handler_type_video_time) {
                // Adds one second and queues the next tick, so after three ticks timeVideo is 3.
                // The chain runs until onStopPackaged or setRecord removes the pending message.
                timeVideo++;
                mView.onRecorderStatusChange(m_video_state, timeVideo,null,false);
                sendEmptyMessageDelayed(handler_type_video_time, 1000);
            }
        }
    };
    /**
     * 初始化解码器并开始P2P连接
     */
    public Runnable mRunnable = new Runnable() {
        // Executed through ThreadPoolHelper from startConnect. Codec setup comes before
        // startConnect so decoding is ready when frames arrive.
        @Override
        public void run() {
            initCodec();
            frameTime = 0;
            if (isPlayback()) {
                P2PManager.get().startConnect(mP2PConfig);
            } else {
                P2PManager.get().startConnect(mP2PConfig);
            }
        }
    };

    /**
     * 开始连接回调
     */
    private StreamListener mStreamListener
            = new StreamListener() {

        @Override
        public void onStartVideoStreamProcResult(JSONObject msg) {
            super.onStartVideoStreamProcResult(msg);
        }

        @Override
        public void onConnectfailed(int nErrorType) {
            // isLiving is cleared first. For the four listed codes, while P2PManager reports that
            // retries are not yet exhausted, the wake-up is sent again and the view is not told.
            // In every other case the error code is posted to the view on the main thread.
            addLiveLog("P2P连接失败：code=" + nErrorType);
            isLiving = false;
            if (nErrorType == -6
                    || nErrorType == -3
                    || nErrorType == -24
                    || nErrorType == -19) {
                if (!P2PManager.get().isEndRetry()) {
                    startWakeUp();
                    return;
                }
            }
            addLiveLog("P2P连接失败 显示错误码：code=" + nErrorType);
            mHandler.post(() -> {
                mView.onP2PConnectError(nErrorType);
            });
        }

        // Window start time and frame count for the once-per-second frame-rate log.
        long time, count;

        @Override
        public void onAudioDataAVStreamHeader(byte[] buffer, int nsize, AVStreamHeader av) {
            super.onAudioDataAVStreamHeader(buffer, nsize, av);
            if (!isResume()) {
                return;
            }
            addLiveLog("接收音频帧：FrameNum=" + av.m_FrameNum);
            putStream(buffer);
            FrameAV frameAV = new FrameAV();
            if (av.m_VideoFrameModel == 18) {
                frameAV.setFrameType(1);
            } else if (av.m_VideoFrameModel == 16) {
                frameAV.setFrameType(0);
            }
            frameAV.setFrameData(buffer);
            frameAV.setFrameTimeStamp(av.m_TimeStamp);
            if (isPlayback()) {
                P2PManager.get().getXmMovieViewController().InputMediaAudio(frameAV);
            } else {
                P2PManager.get().getXmMovieViewController().InputMediaAudio(frameAV);
            }
        }

        @Override
        public void onVideoDataAVStreamHeader(byte[] buffer, int nsize, AVStreamHeader av) {
            super.onVideoDataAVStreamHeader(buffer, nsize, av);
            if (!isResume()) {
                return;
            }
            // The check runs before the increment, so the frame that opens a new window is counted
            // in it. Because time starts at 0, the first frame logs a rate of 0 at once. Only
            // frames with stream type 0 are counted.
            long now = System.currentTimeMillis();
            if (now - time >= 1000) {
                AppLog.log("count:" + count);
                addLiveLog("video rate=" + count + "f/s");
                time = now;
                count = 0;
            }
            if (av.m_stream_type == 0) {
                count++;
            }
            addLiveLog("add frame=" + av.m_FrameNum + " s_t:" + av.m_stream_type + " time:" + av.m_TimeStamp);
            // Header fields are copied into a VideoFrame, which the controller then decodes.
            VideoFrame videoFrame = new VideoFrame();
            videoFrame.setBuff(buffer);
            videoFrame.setFrameRate(av.m_AVFrameRate);
            videoFrame.setFrameTimeStamp(av.m_TimeStamp);
            videoFrame.setFrameModel(av.m_FrameType);
            videoFrame.setStreamType(av.m_stream_type);
            videoFrame.setFrameNumber(av.m_FrameNum);
            if (isPlayback()) {
                P2PManager.get().getXmMovieViewController().inputVideoFrame(videoFrame);
            } else {
                P2PManager.get().getXmMovieViewController().inputVideoFrame(videoFrame);
            }
        }

        @Override
        public void onStartConnect(JSONObject msg) {
            // On login the session info is logged only. Mode 0 is labelled p2p and any other mode
            // is labelled as relay, or "unknown" when there is no session.
            super.onStartConnect(msg);
            AppLog.log(String.valueOf(msg));
            String data = "P2P登录成功：data=" + (msg == null ? "null" : msg.toString());
            addLiveLog(data);
            P2PInfo mP2PInfo = P2PManager.get().getXmStreamComCtrl().getSessionInfo();
            StringBuffer stringBuffer = new StringBuffer();
            if (mP2PInfo == null) {
                stringBuffer.append("unknown");
            } else {
                StringBuilder build = new StringBuilder();
                build.append("mode:").append(mP2PInfo.getMode()).append(mP2PInfo.getMode() == 0 ? " [p2p]" : " [转发]");
                stringBuffer.append(build.toString());
                stringBuffer.append("\n本地:" + mP2PInfo.getLocalAddress() + ":" + mP2PInfo.getLocalAddressPort());
                stringBuffer.append("\n远程:" + mP2PInfo.getRemoteAddress() + ":" + mP2PInfo.getRemoteAddressPort());
                stringBuffer.append("\nWan:" + mP2PInfo.getWanAddress() + ":" + mP2PInfo.getWanAddressPort());
            }
            addLiveLog(stringBuffer.toString());
            if (isReadStream()) {
                //开始读取视频流
                P2PManager.get().getXmStreamComCtrl().startVideoStream();
            } else {
                mView.onP2PConnectSucceed();
            }
            if (isDown()) {
                //下载模式即开始就开始录像
                setRecord(true);
            }
        }
    };

    /**
     * 滤镜yuv回调
     */
    public AVFilterListener mFilterListener = new AVFilterListener() {
        @Override
        public void onAudioRecordData(AudioFrame audioFrame) {
            mView.onAudioRecordDB(audioFrame.AudioDB);
            P2PManager.get().getXmStreamComCtrl().sendTalkBackAudioData(audioFrame);
        }

        @Override
        public void onVideoFrameUsed(VideoFrame videoFrame) {

        }

        @Override
        public void onAudioFrameUsed(AudioFrame audioFrame) {

        }

        @Override
        public void onLastFrameRgbData(int[] rgb, int w, int h, boolean isVideoDouble) {

        }

        @Override
        public void onCodecNotify(int code, Object obj) {
            // Code 2000 is logged with its payload and any other code with a fixed text. For code
            // 101 with a non-null payload, the view is told and isLiving is set 200 ms later on
            // the main thread. The speaker state is applied at once.
            if (code != 2000) {
                addLiveLog("状态改变：解码器无数据");
            } else {
                addLiveLog("状态改变：code=" + code + "  data=" + (obj == null ? "" : GsonUtils.toJson(obj)));
            }
            if (code == 101) {
                if (obj == null) {
                    return;
                }
                mHandler.postDelayed(() -> {
                    mView.onLiving();
                    isLiving = true;
                }, 200);
                setSpeakerState(isSpeaker);
            }
        }

        @Override
        public void onResetDecode(int first) {
            mView.onResetDecode(first);
            addLiveLog("onResetDecode：" + first);
        }
    };
    /**
     * 接收到的音频数据写入test.aac
     */
    FileOutputStream mFileOutputStream;

    /**
     * Appends each raw audio packet with no added framing. Exceptions are printed and swallowed,
     * so a file error never stops the packet from reaching the decoder.
     */
    private void putStream(byte[] b) {
        try {
            if (mFileOutputStream == null) {
                String path = AppFileUtil.getAppRootPath("") + "/test.aac";
                AppLog.log(path);
                mFileOutputStream = new FileOutputStream(path);
            }

            mFileOutputStream.write(b);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mFileOutputStream != null) {
            try {
                mFileOutputStream.flush();
                mFileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * When MQTT is down, this only starts the MQTT connection. mXmMqttListener.onConnect calls
     * this method again once connected, but only while the listener is registered, between
     * onResume and onPause. The wake message is skipped when the device is null or its type is 6.
     */
    public void startWakeUp() {
        int mode = isPlayback() ? 2 : 1;
        if (!XmMqttManager.get().isConnected()) {
            //开始连接 连接上回调再发起p2p连接
            XmMqttManager.get().startConnect();
        } else {
            addLiveLog("唤醒设备");
            if (mDeviceInfo != null && mDeviceInfo.getDevice_type() != 6) {
                //发送唤醒
                XmWakeBean mXmWakeBean = new XmWakeBean();
                mXmWakeBean.setP2P_flag(1);
                mXmWakeBean.setMode(mode);
                mXmWakeBean.setSn(mDeviceInfo.getDevice_sn());
                mXmWakeBean.setProductId(mDeviceInfo.getProductId());
                XmMqttManager.get().wakeupMode(mXmWakeBean);
            }
        }
    }

    /**
     * In live mode, opening starts the audio stream only if controller audio is not already
     * enabled, so a repeated call does not start it twice, while closing always stops it.
     * isSpeaker is updated and sent to the controller in both modes.
     */
    public void setSpeakerState(boolean open) {
        addLiveLog("APP设置扬声器：open=" + open);
        if (isPlayback()) {
            P2PManager.get().getXmMovieViewController().enableAudio(open);
        } else {
            if (open) {
                AppLog.log("onLiveViewSpeaker-------> start");
                if (!P2PManager.get().getXmMovieViewController().isEnableAudio()) {
                    P2PManager.get().getXmStreamComCtrl().startAudioStream();
                    P2PManager.get().getXmMovieViewController().enableAudio(true);
                }
            } else {
                AppLog.log("onLiveViewSpeaker-------> stop");
                P2PManager.get().getXmStreamComCtrl().stopAudioStream();
                P2PManager.get().getXmMovieViewController().enableAudio(false);
            }
        }
        isSpeaker = open;
        P2PManager.get().getXmMovieViewController().setSpeaker(isSpeaker);
    }

    /**
     * 监听MQTT回调
     */
    private XmMqttListener mXmMqttListener = new XmMqttListener() {
        @Override
        public void onConnect(boolean connect) {
            //监听是否连接成功
            if (connect) {
                startWakeUp();
            }
        }

        @Override
        public void onMessageSendResult(int id, int resultCode) {
            AppLog.log("onMessageSendResult:" + resultCode);
        }
    };

    /**
     * 录播状态
     */
    protected int m_video_state = 0;
    protected int timeVideo = 0;

    /**
     * 录像状态回调
     */
    protected VideoPackagedListener mPackagedListener = new VideoPackagedListener() {
        // 视频录制已启动
        @Override
        public void onStartedPackaged() {
            m_video_state = 2;
            timeVideo = 0;
            mHandler.post(() -> {
                mView.onRecorderStatusChange(m_video_state, 0,null,false);

            });
            mHandler.sendEmptyMessageDelayed(handler_type_video_time, 1000);
        }

        @Override
        public void onStopPackaged(MP4Info mp4Info) {
            m_video_state = 0;
            mHandler.post(() -> {
                mView.onRecorderStatusChange(m_video_state,0,mp4Info.isResult() ? mp4Info.getFilePath() : null,mp4Info.isSave());
            });
            mHandler.removeMessages(handler_type_video_time);
        }
    };

    /**
     * 录播 P2P连接成功后操作
     *
     * @return 是否开始
     */
    public boolean setRecord(boolean isStartP2P) {
        // Toggles recording: an idle state starts it, and any other state stops it with isStartP2P
        // forwarded. Pending ticks are cleared first. The return value is true only when a start
        // was requested.
        AppLog.log("------- setRecord");
        mHandler.removeMessages(handler_type_video_time);
        if (m_video_state == 0) {
            m_video_state = 1;
            mView.onRecorderStatusChange(m_video_state, 0,null,false);

            String path = getRecordPath();

            if (!isDual()) {
                P2PManager.get().getXmMovieViewController().startMainRecordToMP4(path, 1920, 1080);
            } else {
                // Model "LVD01" gets a 640x480 deputy stream and any other model 800x600. This
                // reads mDeviceInfo, so a non-null device is required.
                boolean newVersion = "LVD01".equals(mDeviceInfo.getDevice_model());
                int nDeputyResolutionWidth = newVersion ? 640 : 800;
                int nDeputyResolutionHeight = newVersion ? 480 : 600;
                // 启动视频录制
                P2PManager.get().getXmMovieViewController().startRecordToMP4(path, 2560, 1440, nDeputyResolutionWidth, nDeputyResolutionHeight, isDown());
            }
            AppLog.log(path);
            return true;
        } else {
            P2PManager.get().getXmMovieViewController().stopRecordToMP4(isStartP2P);
            return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        XmMqttManager.get().addXmMqttListener(mXmMqttListener);
    }

    @Override
    public void onPause() {
        // Recording is stopped with true only after at least 5 seconds, so 3 seconds passes false.
        // The connection is then closed and the MQTT listener removed, so later MQTT connects no
        // longer send wake-ups.
        super.onPause();
        addLiveLog("直播界面后台");
        P2PManager.get().getXmMovieViewController().stopRecordToMP4(timeVideo >= 5);
        closeP2P();
        XmMqttManager.get().removeXmMqttListener(mXmMqttListener);
    }

    public void closeP2P() {
        closeP2P(0);
    }

    //type为2时不通知界面
    public void closeP2P(int type) {
        // Removes the queued connect task, then stops the stream and the connection. Exceptions
        // are swallowed so the view is still told, unless type is 2. closeP2P() passes 0.
        addLiveLog("APP调用：closeP2P()");
        try {
            Log.e("tag", "closeP2P:" + type);
            ThreadPoolHelper.removeTask(mRunnable);
            P2PManager.get().getXmStreamComCtrl().stopConnectDevice();
            P2PManager.get().stopConnect();
        } catch (Exception e) {
        }
        if (type == 2) {
            return;
        }
        mView.onP2PClose();
    }

    /**
     * Names the file by epoch milliseconds in the app's video directory.
     */
    protected String getRecordPath() {
        return AppFileUtil.getVideoPath(true) + "/" + System.currentTimeMillis() + ".mp4";
    }


    /**
     * Both screenshot getters delegate to the controller's last decoded frames.
     */
    public Bitmap getCurrentDeputyScreenshot() {
        return P2PManager.get().getXmMovieViewController().getCurrentDeputyScreenshot();
    }

    public Bitmap getCurrentMainScreenshot() {
        return P2PManager.get().getXmMovieViewController().getCurrentMainScreenshot();
    }

    /**
     * 返回生成的截图路径
     */
    public String startScreen() {
        // Returns null if any capture or save step throws. In dual mode the second view is
        // captured at the first's width, with height scaled by 480/640, so 1920 becomes 1440. Both
        // captures are then stacked by drawMultiH. The bitmaps are recycled after the save.
        String path = null;
        try {
            if (isDual()) {
                Bitmap bitmap = mTextureView1.getBitmap(1920, 1080);
                int height = (int) ((bitmap.getWidth() / 640f) * 480f);
                Bitmap bitmap1 = mTextureView2.getBitmap(bitmap.getWidth(), height);
                Bitmap bitmap2 = drawMultiH(Color.BLACK, bitmap, bitmap1);
                String fileName = mDeviceInfo.getDevice_sn() + (System.currentTimeMillis() % 60000 * 60 * 60 * 24) + ".jpg";
                path = AppFileUtil.saveBitmap(this.mView.getActivity(), bitmap2, fileName, true);
                bitmap.recycle();
                bitmap1.recycle();
                bitmap2.recycle();
            } else {
                Bitmap bitmap = mTextureView1.getBitmap(1920, 1080);
                String fileName = mDeviceInfo.getDevice_sn() + (System.currentTimeMillis() % 60000 * 60 * 60 * 24) + ".jpg";
                path = AppFileUtil.saveBitmap(this.mView.getActivity(), bitmap, fileName, true);
                bitmap.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppLog.log("path:" + path);
        return path;
    }

    /**
     * 上下布局
     */
    private Bitmap drawMultiH(int bgcolor, Bitmap bitmap, Bitmap bitmap1) {
        // The canvas is the first bitmap's width and twice its height plus a 45 px gap, filled
        // with bgcolor. The first bitmap sits at the top. The lower band receives the bottom rows
        // of bitmap1, as many as the first bitmap's height. For example, with 1920x1080 and
        // 1920x1440, source rows 360 to 1440 land on rows 1125 to 2205 of a 2205 px canvas.
        Bitmap bitmap2 = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight() * 2 + 5 * 9, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap2);
        canvas.drawColor(bgcolor);
        Paint paint = new Paint();
        paint.setDither(true);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        Rect rect = new Rect();
        rect.top = bitmap.getHeight() + 5 * 9;//上下间距45
        rect.right = bitmap.getWidth();
        rect.bottom = rect.top + bitmap.getHeight();
        Rect rect1 = new Rect();
        rect1.top = bitmap1.getHeight() - bitmap.getHeight();
        rect1.right = bitmap.getWidth();
        rect1.bottom = rect1.top + bitmap.getHeight();
        canvas.drawBitmap(bitmap1, rect1, rect, paint);
        return bitmap2;
    }

    private void addLiveLog(String msg) {
        // Every connection, stream and decoder event in this class is written to the P2P log file
        // through this method.
        LogFileManager.get().putP2PLog(msg);
    }

}
