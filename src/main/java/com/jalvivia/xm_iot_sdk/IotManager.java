/*
 * Holds one shared manager that connects to a device over XP2P, plays its HTTP-FLV live or
 * playback stream in an IjkMediaPlayer drawn on a TextureView, and runs two-way talk through a
 * TalkRecorder. The expected call order is initPlayer, then startConnect, which queues ConnectTask
 * on a pool thread to start the P2P service and set deviceId. After that come startLive or
 * startPlayBack, and then startTalk. stopStream, stopService and release undo these steps. Most
 * methods gate on the shared fields deviceId, running and released, and return small integer codes
 * instead of throwing.
 */
package com.jalvivia.xm_iot_sdk;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.tencent.xnet.XP2P;
import com.tencent.xnet.XP2PCallback;
import com.xm.xm_log_lib.LogFileManager;
import com.jalvivia.xm_iot_sdk.bean.IotConfig;
import com.jalvivia.xm_iot_sdk.playper.IJKPlayerListener;
import com.jalvivia.xm_iot_sdk.utils.Command;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.misc.IAndroidIO;

public class IotManager {
    /**
     * Created lazily by getInstance; stopService also stops talk through this field.
     */
    public static IotManager instance;
    /**
     * Holds "product_id/device_name" once ConnectTask has run, even when the start call failed,
     * and is cleared by stopService; while it is null most calls return 0 or -1.
     */
    public String deviceId;
    public ConnectTask connectTask;
    public XP2PCallback callback;
    public IotConfig iotConfig;
    public IjkMediaPlayer mediaPlayer;
    public Surface surface;
    /**
     * True only after startRecord returned 0, and cleared by stopVideo.
     */
    public boolean recording;
    /**
     * Set from the music stream volume in initPlayer and from the ratio in setVoiceValue; the
     * system volume is not read again afterwards.
     */
    public boolean voiceOpen = true;
    public TextureView textureView;
    public IJKPlayerListener playerListener;
    public TalkRecorder talker;
    public String logTag = "xm_iot";
    public int logFileState = -1;//-1 = 未初始化 0=log文件服务不可用 1=log文件服务可用
    public boolean logEnabled = false;
    /**
     * Set by startLive once a URL is built, so a second startLive returns -2; stopStream and
     * stopService clear it.
     */
    public boolean running;
    /**
     * One-based attempt number stored by connect; ConnectTask retries with retryCount + 1.
     */
    public int retryCount;
    /**
     * Set by release and cleared by initPlayer; while it is set, connect returns -1 and a queued
     * ConnectTask exits without starting a service.
     */
    public boolean released;
    /**
     * Optional expected device name; startConnect refuses a config whose device_name differs from
     * it.
     */
    public String p2pSn;
    /**
     * Result of the last startServiceWithXp2pInfo call, which decides whether ConnectTask retries.
     */
    public int liveCode;
    /**
     * Lets a ConnectTask that starts within 500 ms of release wait before starting a new service.
     */
    public long releaseTime;

    //********************构造方法与单例*************************************************//
    public IotManager() {
        log("xm sdk:" + getXmVersion());
        log("xp2p:" + XP2P.getVersion());
        // A single task instance is reused; connect cancels and resubmits this same object, so at
        // most one submission is pending.
        connectTask = new ConnectTask();
    }

    //********************静态方法*************************************************//
    public static synchronized IotManager getInstance() {
        // The method is synchronized, so concurrent first calls still create only one instance.
        if (instance == null) {
            instance = new IotManager();
        }
        return instance;
    }

    /**
     * The format options limit how much input is probed before playback and enable reconnect, and
     * the player options turn off packet buffering and start playback once prepared. The method
     * returns 1, or 0 when setDataSource threw.
     */
    public static int playUrl(IjkMediaPlayer player, String url) {
        int code = 1;
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration", 100L);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 25600L);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 1);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "threads", 1L);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "sync-av-start", 0L);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", 1L);
        try {
            player.setDataSource(url);
        } catch (IOException e) {
            code = 0;
            e.printStackTrace();
        }
        // prepareAsync and start run even when setDataSource failed; only the return code reports
        // the failure.
        player.prepareAsync();
        player.start();
        return code;
    }

    /**
     * @param config   产品配置
     * @param callback p2p回调
     * @return 1=可以连接, 0=未准备好, -1=已释放或重试次数已满, -2=播放器未初始化, -3=sn码校验失败
     */
    public int startConnect(IotConfig config, XP2PCallback callback) {
        // The checks run in a fixed order: null arguments give 0, a missing player gives -2, and a
        // serial mismatch gives -3.
        if (config == null || callback == null) {
            log("params can not be null");
            return 0;
        }
        if (mediaPlayer == null) {
            log("Please initialize the player：player=null");
            return -2;
        }
        // Rebinds the Surface kept by surfaceListener, which a player reset drops.
        if (surface != null) {
            mediaPlayer.setSurface(surface);
        }
        // The check passes when no p2pSn is set, when the config has no device name, or when the
        // two are equal; with p2pSn "A1" and device_name "A2" it returns -3.
        if (TextUtils.isEmpty(p2pSn) || TextUtils.isEmpty(config.device_name) || config.device_name.equals(p2pSn)) {
            this.callback = callback;
            // textureView is non-null only between initPlayer and release; the first attempt uses
            // count 1.
            if (textureView != null) {
                log("XP2P.setCallback");
                XP2P.setCallback(this.callback);
                return connect(config, 1);
            } else {
                log("please initPlayer()");
                return 0;
            }
        }
        log("sn error");
        return -3;
    }


    /**
     * Wraps each new SurfaceTexture in a Surface, gives it to the player and keeps it in surface
     * so later resets can rebind it; returning false from onSurfaceTextureDestroyed tells
     * TextureView not to release the SurfaceTexture itself.
     */
    public TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            // Relies on mediaPlayer already existing, which initPlayer ensures by creating the
            // player before registering this listener.
            surface = new Surface(surfaceTexture);
            mediaPlayer.setSurface(surface);
            log("onSurfaceTextureAvailable" + surfaceTexture.hashCode());
            if (playerListener != null) {
                playerListener.onReady();
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            log("onSurfaceTextureDestroyed:" + surfaceTexture.hashCode());
            if (playerListener != null) {
                playerListener.onDestroy();
            }
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };

    /**
     * 播放器初始化
     *
     * @param textureView 播放画面
     */
    public void initPlayer(TextureView textureView) {
        initPlayer(textureView, null);
    }

    /**
     * 播放器初始化
     *
     * @param playerListener 播放器回调
     */
    public void initPlayer(TextureView textureView, IJKPlayerListener playerListener) {
        // Stops any talk first, ignoring its failures; stopTalk returns -1 without a deviceId and
        // -2 when nothing is being talked.
        this.playerListener = playerListener;
        try {
            stopTalk();
        } catch (Exception e) {
            e.printStackTrace();
        }
        AudioManager audioManager = (AudioManager) textureView.getContext().getSystemService(Context.AUDIO_SERVICE);
        // Sound counts as open when the music stream volume is non-zero.
        voiceOpen = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0;
        this.textureView = textureView;
        // A new player is created on each call and must exist before the listener is registered,
        // because onSurfaceTextureAvailable uses it.
        mediaPlayer = new IjkMediaPlayer();
        this.textureView.setSurfaceTextureListener(surfaceListener);
        // Clearing released here lets connect run again after a release.
        released = false;
        // Every IAndroidIO callback only logs and returns 0.
        mediaPlayer.setAndroidIOCallback(new IAndroidIO() {
            @Override
            public int open(String uri) {
                log("open");
                return 0;
            }

            @Override
            public int read(byte[] buffer, int buffer_size) {
                log("read");
                return 0;
            }

            @Override
            public long seek(long offset, int whence) {
                log("seek");
                return 0;
            }

            @Override
            public int close() {
                log("close");
                return 0;
            }
        });
        mediaPlayer.setOnMediaCodecSelectListener(new IjkMediaPlayer.OnMediaCodecSelectListener() {
            @Override
            public String onMediaCodecSelect(IMediaPlayer mp, String mimeType, int profile, int level) {
                log("onMediaCodecSelect:" + mimeType + "  " + profile + "  " + level);
                return null;
            }
        });
        // Info events are the only player events passed on, as onStatusChange(what, extra) on the
        // listener given to initPlayer.
        mediaPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                log("setOnInfoListener:" + what + " " + extra);
                if (IotManager.this.playerListener != null) {
                    IotManager.this.playerListener.onStatusChange(what, extra);
                }
                return false;
            }
        });
        mediaPlayer.setOnControlMessageListener(new IjkMediaPlayer.OnControlMessageListener() {
            @Override
            public String onControlResolveSegmentUrl(int segment) {
                log("onControlResolveSegmentUrl:" + segment);
                return null;
            }
        });
        mediaPlayer.setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(IMediaPlayer mp, int percent) {
                log("onBufferingUpdate:" + percent);
            }
        });
        mediaPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                log("onBufferingUpdate:" + what);
                return false;
            }
        });
        mediaPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                // 创建一个Handler对象
                Handler handler = new Handler(Looper.myLooper());
                // 延迟一定毫秒数后执行任务
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 1000);
            }
        });
        mediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                log("onPrepared:" + mp.getVideoWidth());
            }
        });
        mediaPlayer.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(IMediaPlayer mp) {
                log("onSeekComplete:");
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
                log("onVideoSizeChanged:" + width + " " + height + " " + sar_num + " " + sar_den + " ");
            }
        });
    }

    public void setP2p_sn(String p2p_sn) {
        // Must be set before startConnect for the serial check to apply.
        this.p2pSn = p2p_sn;
    }

    //设置日志开关
    public void setLog(boolean enabled) {
        // Turns off all output of log, including the file log.
        logEnabled = enabled;
    }

    public IotConfig getIotConfig() {
        return iotConfig;
    }

    //停止连接
    public int stopService() {
        // Returns 1 only when the XP2P service was stopped and deviceId cleared; it returns 0 with
        // no deviceId, or when stopService threw, in which case deviceId is kept.
        log("stopService  id:" + deviceId);
        if (deviceId == null) {
            return 0;
        }
        running = false;
        //先暂停说话
        try {
            instance.stopTalk();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // stop followed by reset leaves the player idle without a data source, which startLive and
        // startPlayBack require.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
        try {
            if (deviceId != null) {
                XP2P.stopService(deviceId);
                deviceId = null;
                return 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        return 0;
    }

    /**
     * Returns -1 past the third attempt or after release, so counts 1 to 3 run and a call with
     * count 4 is refused. Otherwise it stores the config and count for ConnectTask, cancels any
     * earlier submission of the task and submits it again.
     */
    public final int connect(IotConfig config, int count) {
        log("startConnect: count=" + count + " release:" + released + config.toString());
        if (count > 3 || released) {
            return -1;
        }
        this.iotConfig = config;
        this.retryCount = count;
        //1.防止并发
        ThreadPoolManager.cancel(connectTask);
        //2加入队列
        ThreadPoolManager.executor.execute(this.connectTask);
        return 1;
    }

    /**
     * @param startTime 开始时间,
     * @param endTime   结束时间
     * @return 1=成功 0=未连接, -1=播放器不可用
     **/
    public int startPlayBack(String startTime, String endTime) {
        // Needs a started service, a player, and a player without a data source, so a live stream
        // must first be stopped with stopStream.
        log("startPlayBack:id=" + deviceId + "dateSource:" + (mediaPlayer == null ? "null" : mediaPlayer.getDataSource()));
        if (deviceId == null) {
            log("startPlayBack: no server");
            return 0;
        }
        if (mediaPlayer == null) {
            log("player error");
            return -1;
        }
        //有在线回放要求播放器是空, 如果在播放ipc或者直播,需要先调用停止
        if (!TextUtils.isEmpty(mediaPlayer.getDataSource())) {
            log("player error");
            return -1;
        }

        // An empty prefix means the P2P link has not finished its handshake, so no URL can be
        // built.
        String urlPrefix = XP2P.delegateHttpFlv(deviceId);
        if (TextUtils.isEmpty(urlPrefix)) {
            log("未握手");
            return 0;
        }
        String url = urlPrefix + Command.getPlaybackUrl(startTime, endTime);
        log("playback_url=" + url);
        // playUrl's result is not used; 1 is returned once playback was started, and running is
        // left unchanged.
        playUrl(mediaPlayer, url);
        return 1;
    }

    /**
     * 打开直播
     *
     * @return 0=未连接或未握手, -1=没有播放器, -2=正在直播
     */
    public int startLive() {
        // Returns 0 when no service has been started, -1 without a player, -2 while running, and 0
        // again when there is no handshake; otherwise it returns playUrl's result.
        if (deviceId == null) {
            log("startLive: no server");
            return 0;
        }
        if (mediaPlayer == null) {
            log("player error");
            return -1;
        }
        if (running) {
            log("startLive isRunning:" + running);
            return -2;
        }

        // A new recorder replaces the old one on every call, after the old one's talk is stopped.
        // It is created before the handshake check, so it exists even when 0 is returned.
        stopTalk();
        talker = new TalkRecorder(deviceId);
        log("startLive:" + deviceId + "dateSource:" + (mediaPlayer == null ? "null" : mediaPlayer.getDataSource()));
        String urlPrefix = XP2P.delegateHttpFlv(deviceId);
        log("live_urlPrefix=" + urlPrefix);
        if (TextUtils.isEmpty(urlPrefix)) {
            log("未握手");
            return 0;
        }
        String url = urlPrefix + Command.getLiveUrl();
        log("live_url=" + url);
        // Set before playUrl, so it stays true even when playUrl returns 0, until stopStream or
        // stopService clears it.
        running = true;
        return playUrl(mediaPlayer, url);
    }

    /**
     * 暂停播放
     */
    public int stopStream() {
        log("stopStream:id=" + deviceId);
        if (deviceId == null) {
            return 0;
        }
        // Clearing running lets startLive be called again; the player is paused before the reset.
        running = false;
        mediaPlayer.pause();
        // The player is left idle without a source, as startLive and startPlayBack need it. Reset
        // also drops the surface, so it is bound again.
        mediaPlayer.reset();
        mediaPlayer.setSurface(surface);
        return 1;
    }

    public String getXmVersion() {
        // Fixed SDK version string, logged when the manager is created.
        return "1.2.1";
    }

    //********************生命周期*************************************************//

    /**
     * 音量控制
     *
     * @param ratio 声音 0-1
     * @return 0=失败
     */
    public int setVoiceValue(Context context, float ratio) {
        if (mediaPlayer == null) {
            return 0;
        }
        // The player's gain is the ratio itself (0-1); the system's stream volume applies on top.
        mediaPlayer.setVolume(ratio, ratio);
        // Only exactly 0 counts as muted, so a ratio of 0.01 still reports sound as open.
        voiceOpen = ratio != 0;
        return 1;
    }

    //********************查询*************************************************//

    /**
     * @return 是否打开声音
     */
    public boolean isOpenVoice() {
        return voiceOpen;
    }

    /**
     * @return 是否录像
     */
    public boolean isVideo() {
        return recording;
    }

    //获取设备是否可以正常连接
    public int sendCmdCanLive() {
        // Returns -1 without a deviceId; otherwise it posts the device-status command for the
        // configured channel asynchronously and returns XP2P's result. iotConfig is always set by
        // then, since deviceId is assigned only by ConnectTask after connect stored the config.
        if (TextUtils.isEmpty(deviceId)) {
            return -1;
        }
        String cmd = Command.getDeviceStatusCommand(iotConfig.channel);
        byte[] bytes = cmd.getBytes();
        return XP2P.postCommandRequestWithAsync(deviceId, bytes, bytes.length);
    }

    //获取设备是否可以正常连接
    public int sendCmdCanTalk() {
        // Sends the same status command synchronously with an 8000 ms timeout; the result is only
        // logged, and 0 is returned whenever a deviceId exists.
        if (TextUtils.isEmpty(deviceId)) {
            return -1;
        }
        String cmd = Command.getDeviceStatusCommand(iotConfig.channel);
        byte[] bytes = cmd.getBytes();
        log("result:" + XP2P.postCommandRequestSync(deviceId, bytes, bytes.length, 8000L));
        return 0;
    }

    //********************录像*************************************************////

    /**
     * 开始录像
     *
     * @param path 录像路径
     */
    public void startVideo(String path) {
        if (mediaPlayer != null) {
            int record = mediaPlayer.startRecord(path);
            log("startVideo:" + record);
            // Recording counts as started only when startRecord returned 0.
            recording = record == 0;
        }
    }

    /**
     * 结束录像
     */
    public void stopVideo() {
        // stopRecord is called only when a recording started; the flag is cleared in every case.
        if (recording && mediaPlayer != null) {
            mediaPlayer.stopRecord();
        }
        recording = false;
    }

    //********************下载*************************************************////

    /**
     * 开启下载通道
     *
     * @param fileName 视频文件名
     * @param offset   下载偏移量, 如果是0,则从头下载
     * @return 0=服务未初始化
     */
    public int startDownload(String fileName, int offset) {
        if (deviceId == null) {
            return 0;
        }
        // The channel is fixed at 0 here instead of coming from iotConfig; for fileName "a.mp4"
        // and offset 0 this gives action=download&channel=0&file_name=a.mp4&offset=0.
        String params = String.format("action=download&channel=0&file_name=%s&offset=%d", fileName, offset);
        XP2P.startAvRecvService(deviceId, params, false);
        return 1;
    }

    /**
     * 停止下载通道
     *
     * @return 0=服务未初始化
     */
    public int stopDownload() {
        if (deviceId == null) {
            return 0;
        }
        // Returns 0 without a deviceId; otherwise it stops the receive service and returns 1.
        XP2P.stopAvRecvService(deviceId, null);
        return 1;
    }

    //启动说话进程
    public int startTalk() {
        // Returns -1 without a deviceId, and -2 when startLive has not yet created a recorder or
        // the recorder is already talking.
        if (TextUtils.isEmpty(deviceId)) {
            return -1;
        }
        if (talker == null || talker.isTalking()) {
            return -2;
        }
        // The XP2P send service for the channel is opened before the recorder starts producing
        // frames for it.
        XP2P.runSendService(deviceId, Command.getChannelParam(iotConfig.channel), true);
        talker.startTalking();
        return 1;
    }

    public int stopTalk() {
        if (TextUtils.isEmpty(deviceId)) {
            return -1;
        }
        log("stopTalk:" + deviceId);
        // Returns -2 when there is no recorder or it is not talking; otherwise the recorder is
        // stopped before the send service is closed.
        if (talker == null || !talker.isTalking()) {
            return -2;
        }
        talker.stopTalking();
        XP2P.stopSendService(deviceId, null);
        return 1;
    }

    /**
     * @return 当前是否在说话
     */
    public boolean isTalking() {
        // False until startLive has created a recorder.
        return talker != null && talker.isTalking();
    }

    /**
     * 释放播放器
     */
    public synchronized void release() {
        // Shares its lock with the synchronized block in ConnectTask, and sets released first, so
        // a queued or retrying attempt does not start a new service. After release, initPlayer
        // must run again before startConnect, because the player is gone and startConnect would
        // return -2.
        released = true;
        releaseTime = System.currentTimeMillis();
        stopService();
        XP2P.setCallback(null);
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = null;
        }
        if (textureView != null) {
            textureView.setSurfaceTextureListener(null);
            textureView = null;
        }
        if (connectTask != null) {
            // Cancels a pending connect attempt that has not run yet.
            ThreadPoolManager.cancel(connectTask);
        }
    }

    //********************私有方法*************************************************//

    /**
     * 添加到xmlog的p2p区域
     *
     * @param content log内容
     */
    public void log(String content) {
        // Produces no output unless setLog(true) was called. On the first enabled call it checks
        // once, by reflection, whether LogFileManager is present and caches the answer in
        // logFileState, so the file log is used only when it is.
        if (logEnabled) {
            Log.e(logTag, content);
            if (logFileState == -1) {
                try {
                    Class.forName("com.xm.xm_log_lib.LogFileManager");
                    logFileState = 1;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    logFileState = 0;
                }
            }
            if (logFileState == 1) {
                LogFileManager.get().putP2PLog(content);
            }
        }
    }

    public boolean isLiving() {
        // Reflects the player's actual state, unlike running, which stays set from startLive until
        // a stop.
        if (mediaPlayer == null) {
            return false;
        }
        return mediaPlayer.isPlaying();
    }

    //********************线程*************************************************//
    public class ConnectTask implements Runnable {
        @Override
        public void run() {
            // A start within 500 ms of release waits the full 500 ms; for example, a task running
            // 200 ms after release starts the service about 700 ms after release.
            if (System.currentTimeMillis() - releaseTime < 500) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Checked under the lock that release() takes, so a release during the wait or the
            // start leaves no service running.
            synchronized (IotManager.this) {
                if (released) {
                    return;
                }
                // For product_id "P1" and device_name "D1", deviceId becomes "P1/D1".
                deviceId = iotConfig.product_id + "/" + iotConfig.device_name;
                liveCode = XP2P.startServiceWithXp2pInfo(deviceId, iotConfig.product_id, iotConfig.device_name, iotConfig.xp2p_info);
            }
            log("live_code=" + liveCode + " count=" + retryCount);
            // -1007, 0 and -1011 end the attempt without a retry; any other code waits one second
            // and calls connect with the next count, which stops after the third attempt or after
            // release.
            if (liveCode == -1007) {
                log("APP版本号和设备版本号不对齐");
            } else if (liveCode != 0 && liveCode != -1011) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                connect(iotConfig, retryCount + 1);
            }
        }
    }
}
