/*
 * Drives a live-view screen for one IoT camera: an MQTT manager wakes the device, MQTT event
 * notifications carry the peer-to-peer connection details, and the shared IotManager then opens a
 * P2P link whose callbacks start the live stream and feed the player drawn on the texture view. A
 * Handler-based watchdog (checkLive and mRunnable) waits ten seconds after each arming and, if the
 * presenter reports no live stream, restarts the wake chain up to three times before asking the
 * user to retry or leave. The first rendered video frame, or any P2P data packet longer than 50
 * bytes, hides the loading animation and unlocks the control buttons. Buttons for talk, recording,
 * screenshots, sound, playback, download and a pass-through MQTT message act on the presenter,
 * IotManager or MQTT manager. Talk and recording first go through a permission callback that reads
 * the shared type field set by onClick.
 */
package com.jalvivia.xm_iot_lib.activity;

import android.Manifest;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.xnet.XP2P;
import com.tencent.xnet.XP2PCallback;
import com.xm.xm_mqtt.XmMqttManager;
import com.xm.xm_mqtt.bean.XmMqttResponse;
import com.xm.xm_mqtt.bean.XmWakeBean;
import com.xm.xm_mqtt.callback.XmMqttListener;
import com.jalvivia.base_mvp.listener.OnPermissionCallback;
import com.jalvivia.linaction.dialog.ProductDialog;
import com.jalvivia.linaction.utils.AppFileUtil;
import com.jalvivia.linaction.utils.AppLog;
import com.jalvivia.linaction.utils.DateUtlis;
import com.jalvivia.linaction.utils.GsonUtils;
import com.jalvivia.linaction.utils.ToastUtils;
import com.jalvivia.xm_iot_lib.R;
import com.jalvivia.xm_iot_lib.presenter.BaseIotPresenter;
import com.jalvivia.xm_iot_lib.utils.EventDownLoadHelper;
import com.jalvivia.xm_iot_sdk.IotManager;
import com.jalvivia.xm_iot_sdk.bean.IotConfig;
import com.jalvivia.xm_iot_sdk.bean.XP2PCode;
import com.jalvivia.xm_iot_sdk.playper.IJKPlayerListener;

import java.io.File;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Acts as both the activity and its own click listener. The base class supplies mPresenter,
 * mTextureView, mTitleBar and requestPermission. The singleton managers are only fetched in
 * initView, so nothing that touches them may run before that.
 */
public class LivesTestActivity extends BaseIotLiveActivity<BaseIotPresenter> implements View.OnClickListener {

    private XmMqttManager xmMqttManager;
    private IotManager iotManager;
    private EventDownLoadHelper mEventDownLoadHelper;
    private TextView mTvTalk;
    private TextView mTvVideo;
    private TextView mTvScreenshot;
    private TextView mTvVoice;
    private TextView mTvDownloadStart;
    private TextView mTvDownloadEnd;
    private GifDrawable gifDrawable;
    private String tags;
    /**
     * Tells the permission callback which action to perform once access is granted: 1 toggles talk
     * and 2 toggles recording. onClick sets it right before requesting permission, so the last
     * button pressed wins.
     */
    int type;
    /**
     * Created with the looper of the thread that constructs the activity. All delayed wake,
     * connect and watchdog tasks run there, and onDestroy removes them in one call.
     */
    private Handler mHandler = new Handler(Looper.myLooper());

    /**
     * Player callbacks for the player bound to the texture view in initData.
     */
    private IJKPlayerListener mIJKPlayerListener = new IJKPlayerListener() {
        @Override
        public void onReady() {
            log("onReady");
        }

        @Override
        public void onStatusChange(int state, Object obj) {
            log(String.format("onStatusChange:%d", state));
            // The first rendered video frame proves the stream is live, so the pending watchdog is
            // cancelled here. Otherwise it would still fire ten seconds after checkLive and could
            // start a needless re-wake.
            if (state == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                mHandler.removeCallbacks(mRunnable);
                AppLog.log("checkLive isLiving:" + mPresenter.isLiving() + "  直播中");
                layout_loading_aniimation.setVisibility(View.GONE);
                if (gifImageView != null) {
                    gifDrawable.stop();
                }
            }
        }

        @Override
        public void onDestroy() {
            log("onDestroy");
        }
    };
    /**
     * Runs once permissions are granted, or directly below API 23. It toggles talk or recording
     * according to type, then recolours the button from the presenter's new state: magenta when
     * active, gray otherwise.
     */
    private OnPermissionCallback mPermissionCallback = new OnPermissionCallback() {

        // Kept across calls so the stop branch refreshes the media store with the same file the
        // start branch recorded to.
        String videoPath;
        String videoName;

        @Override
        public void onAgreement() {
            if (type == 1) {
                if (mPresenter.isTalking()) {
                    mPresenter.stopTalk();
                } else {
                    mPresenter.startTalk();
                }
                mTvTalk.setBackgroundColor(mPresenter.isTalking() ? Color.MAGENTA : Color.GRAY);
            } else if (type == 2) {

                if (mPresenter.isVideo()) {
                    mPresenter.stopVideo();
                    AppFileUtil.refreshMedia(getActivity(), videoPath);
                } else {
                    // The file name is the current date from the helper plus ".mp4", placed under
                    // the app's video folder.
                    videoName = DateUtlis.getCurrentTimeYMD() + ".mp4";
                    videoPath = AppFileUtil.getSdVideoPath() + File.separator + videoName;
                    mPresenter.startVideo(videoPath);
                }
                mTvVideo.setBackgroundColor(mPresenter.isVideo() ? Color.MAGENTA : Color.GRAY);

            }
        }

        @Override
        public void onRefuse() {
        }
    };
    /**
     * Receives link events and media data for the connection opened in P2PConnect.
     */
    private XP2PCallback mXP2PCallback = new XP2PCallback() {
        @Override
        public void fail(String devId, int errorCode) {
            log("live___" + String.format("fail(%s,%d)", devId, errorCode));
        }


        @Override
        public void commandRequest(String devId, String message) {
            log("live___" + String.format("commandRequest(%s, %s)", devId, message));
        }


        @Override
        public void xp2pEventNotify(String devId, String message, int event) {
            log("live___" + String.format("xp2pEventNotify(%s, %s, %d)", devId, message, event));
            // Each event code steers the flow: a disconnect stops the stream, a ready handshake
            // starts the live stream, and a finished stream closes any running download.
            if (event == XP2PCode.XP2PTypeDisconnect) {
                log("p2p链路断开");
                iotManager.stopStream();
                tags = "disconnect";
            } else if (event == XP2PCode.XP2PTypeDetectReady) {
                log("服务器握手成功:" + devId);
                // A value of zero or less from startLive means failure. In that case the device is
                // woken again two seconds later, and the return skips the talk command below.
                final int i = iotManager.startLive();
                if (i <= 0) {
                    // The failure path goes through mHandler, so the delayed re-wake sits on the
                    // handler's queue where onDestroy can remove it.
                    mHandler.post(() -> {
                        log("开启直播失败");
                        mHandler.postDelayed(() -> {
                            toWake();
                        }, 2000);

                    });
                    return;
                }
                // sendCmdCanTalk runs on its own thread, so this callback returns without waiting
                // for it.
                new Thread() {
                    @Override
                    public void run() {
                        int i = iotManager.sendCmdCanTalk();
                        log("  sendCmdCanLive:" + i);
                    }
                }.start();
            } else if (event == XP2PCode.XP2PTypeDetectError) {
                log("p2p链路初始化失败");
                tags = "service";
            } else if (event == XP2PCode.XP2PTypeEndStream) {
                log("设备断开流，回放或下载完成会先断流再断开连接");

            } else if (event == XP2PCode.XP2PTypeFinishStream) {
                log("结束了下载流");
                // The helper is closed and dropped so later packets in avDataRecvHandle are no
                // longer appended to the finished file.
                if (mEventDownLoadHelper != null) {
                    log("下载统计: size=" + mEventDownLoadHelper.getSize());
                    mEventDownLoadHelper.end();
                    mEventDownLoadHelper = null;
                }
                // Posting through the texture view puts the toast on that view's UI thread.
                mTextureView.post(() -> {
                    ToastUtils.showToast("下载完成");
                });
            }
        }


        @Override
        public void avDataRecvHandle(String devId, byte[] data, int len) {
            // Every packet longer than 50 bytes posts a UI task that hides the loading animation,
            // repaints the buttons in teal or by presenter state, and enables both button rows
            // that initView disabled.
            if (data.length > 50) {
                runOnUiThread(() -> {
                    layout_loading_aniimation.setVisibility(View.GONE);
                    if (gifDrawable != null) {
                        gifDrawable.stop();
                    }

                    // Backgrounds are first cleared to no resource, so any drawable set earlier is
                    // replaced by the plain colour applied next.
                    text_playback.setBackgroundResource(0);
                    text_release.setBackgroundResource(0);
                    text_transmission.setBackgroundResource(0);
                    mTvDownloadEnd.setBackgroundResource(0);
                    mTvDownloadStart.setBackgroundResource(0);
                    mTvTalk.setBackgroundResource(0);
                    mTvVideo.setBackgroundResource(0);
                    mTvVoice.setBackgroundResource(0);
                    mTvScreenshot.setBackgroundResource(0);

                    text_playback.setBackgroundColor(getResources().getColor(R.color.teal_200));
                    text_release.setBackgroundColor(getResources().getColor(R.color.teal_200));
                    text_transmission.setBackgroundColor(getResources().getColor(R.color.teal_200));
                    mTvDownloadEnd.setBackgroundColor(getResources().getColor(R.color.teal_200));
                    mTvDownloadStart.setBackgroundColor(getResources().getColor(R.color.teal_200));
                    mTvScreenshot.setBackgroundColor(getResources().getColor(R.color.teal_200));

                    mTvVideo.setBackgroundColor(mPresenter.isVideo() ? Color.MAGENTA : Color.GRAY);
                    mTvTalk.setBackgroundColor(mPresenter.isTalking() ? Color.MAGENTA : Color.GRAY);
                    mTvVoice.setBackgroundColor(mPresenter.isOpenVoice() ? Color.MAGENTA : Color.GRAY);
                    linearLayout1.setEnabled(true);
                    linearLayout2.setEnabled(true);
                });
            }
            // While a download started by the download button is active, every packet is appended
            // to its file using the reported len, whatever its size.
            if (mEventDownLoadHelper != null) {
                mEventDownLoadHelper.putStream(data, len);
            }

            log("live___" + String.format("avDataRecvHandle(%s, %d, %d)", devId, data.length, len));
        }

        @Override
        public void avDataCloseHandle(String devId, String message, int errorCode) {
            log("live___" + String.format("avDataCloseHandle(%s, %s, %d)", devId, message, errorCode));
        }

        @Override
        public String onDeviceMsgArrived(String sn, byte[] data, int len) {
            // Returning null gives the SDK no reply for device messages.
            return null;
        }
    };

    @Override
    protected BaseIotPresenter getPresenter() {
        return new BaseIotPresenter(this);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_weaklive;
    }


    /**
     * Turns on automatic reconnection, requests MQTT parameters and shows the loading animation.
     * The listener's status handling then carries the connection forward.
     */
    private void mqttConnect() {
        xmMqttManager.setAutoConnect(true);
        xmMqttManager.getMqttParams();
        layout_loading_aniimation.setVisibility(View.VISIBLE);
        if (gifDrawable != null) {
            gifDrawable.start();
        }
    }


    /**
     * Asks the device to wake over MQTT with fixed identifiers and a fixed wake key. The reply
     * arrives as message type 9989, and the device's P2P details as an event notification in the
     * default branch of onMessageArrived.
     */
    private void toWake() {
        XmWakeBean xmWakeBean = new XmWakeBean();
        xmWakeBean.setMode(1);
        xmWakeBean.setSn("XMI0710022900021");//设备序列号
        xmWakeBean.setProductId("LCRIOHPTAR");
        xmWakeBean.setP2p_name("xmi_52595743_7");
        xmWakeBean.setP2p_product("QDVYRT6E7S");
        xmWakeBean.setWakeKey("eyJtbiI6InhtaV81MjU5NTc0M183IiwibXAiOiJRRFZZUlQ2RTdTIiwidCI6MTY3MDU1Nzk3MDg3NSwid24iOiIiLCJ3cCI6IiJ9");
        XmMqttManager.get().wakeupMode(xmWakeBean);
        // The P2P name is handed to IotManager so its later calls target this device; onDestroy
        // clears it again.
        iotManager.setP2p_sn(xmWakeBean.getP2p_name());
        // The loading animation is shown through mHandler because toWake is also reached from MQTT
        // and P2P callbacks.
        mHandler.post(() -> {
            layout_loading_aniimation.setVisibility(View.VISIBLE);
            if (gifImageView != null) {
                gifDrawable.start();
            }
        });

    }


    @Override
    public TextureView getTextureView() {
        return mTextureView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the screen restarts the chain: connect MQTT first if needed, otherwise
        // wake the device directly.
        if (!xmMqttManager.isConnected()) {
            mqttConnect();
        } else {
            toWake();
        }

    }

    /**
     * Removes the listener added in initView, so later MQTT events no longer reach this finished
     * activity, and drops the pending watchdog, wake and connect tasks, so none runs after it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        iotManager.release();
        // The shared manager forgets this screen's device, so other screens can connect theirs.
        iotManager.setP2p_sn(null);
        xmMqttManager.removeXmMqttListener(xmMqttListener);
    }

    @Override
    protected void initData() {
        super.initData();

        AppLog.log("xp2p版本：" + XP2P.getVersion());
        iotManager.setLog(true);
        // Binds the player to the texture view with the listener above. This is the player whose
        // rendering-start status cancels the watchdog.
        IotManager.getInstance().initPlayer(mTextureView, mIJKPlayerListener);
    }

    @Override
    protected void initView() {
        super.initView();
        xmMqttManager = XmMqttManager.get();
        iotManager = IotManager.getInstance();

        // The listener is registered here and removed in onDestroy; its status 1000 triggers the
        // wake.
        xmMqttManager.setAutoConnect(true);
        xmMqttManager.getMqttParams();
        xmMqttManager.addXmMqttListener(xmMqttListener);
        gifImageView = findViewById(R.id.dialog_load_view_gif);
        layout_loading_aniimation = findViewById(R.id.layout_loading_animation);
        linearLayout1 = findViewById(R.id.layout_1);
        linearLayout2 = findViewById(R.id.layout_2);


        mTvTalk = findViewById(R.id.tv_talk);
        mTvVideo = findViewById(R.id.tv_video);
        mTvScreenshot = findViewById(R.id.tv_screenshot);
        mTvVoice = findViewById(R.id.tv_voice);
        mTvDownloadStart = findViewById(R.id.tv_download_start);
        mTvDownloadEnd = findViewById(R.id.tv_download_end);
        text_release = findViewById(R.id.tv_release);
        text_release.setOnClickListener(this::onClick);
        mTvTalk.setOnClickListener(this::onClick);
        mTvVideo.setOnClickListener(this::onClick);
        mTvScreenshot.setOnClickListener(this::onClick);
        mTvVoice.setOnClickListener(this::onClick);
        mTvDownloadStart.setOnClickListener(this::onClick);
        mTvDownloadEnd.setOnClickListener(this::onClick);
        text_transmission = findViewById(R.id.tv_transmission);
        text_transmission.setOnClickListener(this::onClick);
        text_playback = findViewById(R.id.tv_playback);
        text_playback.setOnClickListener(this::onClick);
        mTitleBar.setBackgroundColor(Color.TRANSPARENT);
        // Both button rows stay disabled until media data arrives in avDataRecvHandle.
        linearLayout1.setEnabled(false);
        linearLayout2.setEnabled(false);
        // The drawable is read from the view so the connect and stream paths can start and stop
        // the animation.
        gifDrawable = (GifDrawable) gifImageView.getDrawable();
    }

    @Override
    public void onClick(View view) {
        // Only the playback branch overwrites result, so the failure toast at the end can only
        // appear for playback; every other branch keeps 1.
        int result = 1;
        if (view.getId() == R.id.tv_playback) {
            // Starts playback with a fixed time string and a second fixed argument. A return value
            // of zero or less counts as failure below.
            result = iotManager.startPlayBack("1669691239", "0");


        } else if (view.getId() == R.id.tv_stop_stream) {


        } else if (view.getId() == R.id.tv_release) {
            // Stops the current P2P service and wakes the device again two seconds later through
            // mHandler, where onDestroy can still cancel the pending wake.
            iotManager.stopService();
            mHandler.postDelayed(() -> {
                toWake();
            }, 2000);

        } else if (view.getId() == R.id.tv_talk) {
            type = 1;
            // From API 23 permissions are granted at runtime, so the callback runs only after the
            // request. On older versions they are granted at install, so the callback runs at
            // once.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermission(mPermissionCallback, Manifest.permission.RECORD_AUDIO);
            } else {
                mPermissionCallback.onAgreement();
            }
        } else if (view.getId() == R.id.tv_video) {
            // Recording and screenshots need a live stream; without one the click is only logged.
            if (!mPresenter.isLiving()) {
                log("非直播中");
                return;
            }
            type = 2;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermission(mPermissionCallback, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else {
                mPermissionCallback.onAgreement();
            }

        } else if (view.getId() == R.id.tv_screenshot) {
            if (!mPresenter.isLiving()) {
                log("非直播中");
                return;
            }

            boolean succeed;
            // The name uses the current epoch seconds. For example, 1700000000123 ms gives
            // "1700000000.jpg".
            String picName = System.currentTimeMillis() / 1000 + ".jpg";
            String picPath = AppFileUtil.getPicturePath(true) + File.separator + picName;
            succeed = mPresenter.startScreenshot(picPath, picName);
            // A failed screenshot shows no message, since result is still 1.
            if (succeed) {
                ToastUtils.showToast("图片保存成功：" + picPath);
                return;
            }
        } else if (view.getId() == R.id.tv_voice) {
            // Sound toggles between value 0 and 1, and the button then shows the presenter's
            // resulting state.
            if (mPresenter.isOpenVoice()) {
                mPresenter.setVoiceValue(0);
            } else {
                mPresenter.setVoiceValue(1);
            }
            mTvVoice.setBackgroundColor(mPresenter.isOpenVoice() ? Color.MAGENTA : Color.GRAY);

        } else if (view.getId() == R.id.tv_transmission) {
            try {
                // Sends a small JSON object over the MQTT pass-through channel to a fixed product
                // and device. Incoming pass-through messages are handled under message type
                // 990000.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", "fafa");
                jsonObject.put("asset", "1E");
                xmMqttManager.sendChannelString("LCRIOHPTAR", "XMI0F10022A00032", jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (view.getId() == R.id.tv_download_start) {
            // The helper must exist before startDownload, so the first data packets reaching
            // avDataRecvHandle are already written to this file under the app's event folder.
            String path = AppFileUtil.getAppRootPath("/event") + "/1669691239.mp4";
            log("path:" + path);
            mEventDownLoadHelper = new EventDownLoadHelper(path);
            iotManager.startDownload("1669691239", 0);

        } else if (view.getId() == R.id.tv_download_end) {
            // Stopping the service as well tears down the P2P link. The helper itself is closed
            // only when the finish-stream event arrives.
            iotManager.stopDownload();
            iotManager.stopService();
        }

        if (result <= 0) {
            ToastUtils.showToast("操作失败:" + result);
        }

    }

    /**
     * Drops null messages and writes the rest under one tag while isLog is true.
     */
    private void log(String msg) {
        if (msg == null) {
            return;
        }
        if (isLog) {
            AppLog.log("iot_lgo", msg);
        }

    }

    boolean isLog = true;

    private TextView text_release;
    private TextView text_transmission;
    private TextView text_playback;
    private GifImageView gifImageView;
    private RelativeLayout layout_loading_aniimation;
    private LinearLayout linearLayout1;
    private LinearLayout linearLayout2;

    /**
     * MQTT events drive the connect chain: status codes manage the broker connection, and messages
     * carry wake replies and device status.
     */
    XmMqttListener xmMqttListener = new XmMqttListener() {
        @Override
        public void onConnect(boolean isConnect) {
            super.onConnect(isConnect);
        }

        @Override
        public void onStatusChange(int status) {
            super.onStatusChange(status);
            // Status 1100 requests parameters again with auto-connect on, 1101 starts the
            // connection, 1000 wakes the device, and 1001 only logs whether auto-connect is set.
            switch (status) {
                case 1000:
                    toWake();
                    break;
                case 1001:
                    log("mqtt 断开，自动连接：" + xmMqttManager.getMqttConfigSetting().isAutoConnect());
                    break;
                case 1100:
                    xmMqttManager.setAutoConnect(true);
                    xmMqttManager.getMqttParams();
                    break;
                case 1101:
                    xmMqttManager.startConnect();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onMessageSendComplete() {
            super.onMessageSendComplete();
        }

        @Override
        public void onMessageSendResult(int state, int type) {
            super.onMessageSendResult(state, type);
        }

        @Override
        public void onMessageArrived(int type, boolean isSucc, String topic, JSONObject data) {
            super.onMessageArrived(type, isSucc, topic, data);
            switch (type) {
                case 9988:
                    log("设备被唤醒（非APP主动）");
                    break;
                case 9989://主动唤醒回调
                    log("主动唤醒:" + data.toString());
                    if (isSucc) {
                        if (isSucc) {
                            XmMqttResponse response = null;
                            try {
                                response = GsonUtils.fromJson(data.toString(), XmMqttResponse.class);
                            } catch (Exception e) {
                                AppLog.log("morgan debug GsonUtils.fromJson error = " + e.toString());
                            }
                            // A wake reply with command 1003100 and status -6 arms the watchdog
                            // rather than connecting.
                            int cmd = response.getExpands().getCmd();

                            int status = response.getPayload().getStatus();
                            log("cmd:" + cmd + " status:" + status);
                            if (cmd == 1003100) {
                                if (status == -6) {
                                    checkLive();
                                }
                            }
                        } else {
                            log("唤醒失败");
                        }
                    }
                    break;
                case 990000://透传接收
                    log("透传消息回调了");
                    if (isSucc) {
                        try {
                            // Pass-through messages carry their text under payload.data. A missing
                            // key throws, and the exception is only printed.
                            JSONObject jsonObject = data.getJSONObject("payload");
                            String msg = jsonObject.getString("data");
                            log("消息内容：" + msg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                default://事件通知
                    // Any other type is parsed as a device event. Only event notifications about
                    // P2P status are acted on; everything else is ignored.
                    XmMqttResponse response = null;
                    if (isSucc) {
                        try {
                            response = GsonUtils.fromJson(data.toString(), XmMqttResponse.class);
                        } catch (Exception e) {
                            AppLog.log("morgan debug GsonUtils.fromJson error = " + e.toString());
                        }
                        if (response != null) {
                            if (response.isEventNotify()) {//判断是否是事件通知
                                if (response.isP2PStatus()) {//判断是否是设备状态
                                    int cmd = response.getExpands().getCmd();
                                    int onlineStatus = response.getPayload().getOnline_status();
                                    // Command 1003100 with online status -6 arms the watchdog.
                                    // 1003101 connects only when online status is 1, while 1003102
                                    // connects for any status. Both connect cases are skipped
                                    // while a live stream runs, and their return leaves this
                                    // method at once.
                                    switch (cmd) {
                                        case 1003100:
                                            log("设备8710状态:" + onlineStatus);
                                            if (onlineStatus == -6) {
                                                checkLive();
                                            }
                                            break;
                                        case 1003101:
                                            if (onlineStatus == 1) {
                                                if (mPresenter.isLiving()) {
                                                    log("已经在直播中了，拦截");
                                                    return;
                                                }
                                                // A fresh config is built from the payload's P2P
                                                // info, name and product, and P2PConnect reads it
                                                // from this field.
                                                mIotConfig = new IotConfig();
                                                mIotConfig.xp2p_info = response.getPayload().getXp2p_info();
                                                mIotConfig.device_name = response.getPayload().getP2p_name();
                                                mIotConfig.product_id = response.getPayload().getP2p_product();
                                                P2PConnect();
                                            }
                                            break;
                                        case 1003102:
                                            if (mPresenter.isLiving()) {
                                                log("已经在直播中了，拦截");
                                                return;
                                            }
                                            mIotConfig = new IotConfig();
                                            mIotConfig.xp2p_info = response.getPayload().getXp2p_info();
                                            mIotConfig.device_name = response.getPayload().getP2p_name();
                                            mIotConfig.product_id = response.getPayload().getP2p_product();
                                            P2PConnect();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Shows the loading animation on the UI thread and stops any previous P2P service, then
     * connects 200 ms later as a task on mHandler. onDestroy can therefore cancel the connect, and
     * isDestroyed covers the case where the task already runs.
     */
    private void P2PConnect() {

        runOnUiThread(() -> {
            if (gifDrawable != null) {
                gifDrawable.start();
            }
            layout_loading_aniimation.setVisibility(View.VISIBLE);
        });
        iotManager.stopService();
        log("startConnect");
        mHandler.postDelayed(() -> {
            if (isDestroyed()) {
                return;
            }
            // mIotConfig is read when the task runs, not when it was posted, so a newer event
            // arriving within the 200 ms decides the target.
            int result = iotManager.startConnect(mIotConfig, mXP2PCallback);

            if (result <= 0) {
                ToastUtils.showToast("操作失败:" + result);
            }
            // The watchdog is armed even when startConnect fails, so a failed attempt is retried
            // by the runnable ten seconds later.
            checkLive();
        }, 200);
    }


    /**
     * The watchdog that checkLive arms. retryTimes counts consecutive checks without a live stream
     * and resets on success. For example, checks 1 to 3 retry silently, while the 4th raises the
     * count to 4, above 3, and shows the dialog. The count is not reset when the dialog appears,
     * so after choosing retry the next failed check shows the dialog again at once.
     */
    private Runnable mRunnable = new Runnable() {
        private int retryTimes = 0;

        @Override
        public void run() {
            if (mPresenter.isLiving()) {
                retryTimes = 0;
            } else {
                AppLog.log("checkLive isLiving:" + mPresenter.isLiving() + "  直播出图失败 无感重试");
                if (++retryTimes > 3) {
                    log("重试次数上限");
                    ProductDialog dialog = new ProductDialog.Build()
                            .title("提示")
                            .msg("连接超时")
                            .buttons(new String[]{"取消", "重试"})
                            .buttonColors(new int[]{Color.GRAY, Color.BLUE})
                            .build(LivesTestActivity.this.getActivity());
                    // Button 0 closes the screen and button 1 runs retry. Because
                    // setCancelable(false) is set, the dialog cannot be dismissed any other way.
                    dialog.setProductDialogListener(button -> {
                        dialog.dismiss();
                        switch (button) {
                            case 0:
                                finish();
                                break;
                            case 1:
                                retry();
                                break;
                        }
                    });
                    dialog.setCancelable(false);
                    dialog.show();
                    return;
                }
                layout_loading_aniimation.setVisibility(View.VISIBLE);
                if (gifImageView != null) {
                    gifDrawable.start();
                }
                // retry does not re-arm the watchdog itself. That happens when the resulting wake
                // leads to P2PConnect, or to a -6 status that calls checkLive.
                retry();
            }
        }
    };

    /**
     * Removing before posting keeps at most one watchdog pending, so repeated calls restart the
     * ten-second wait instead of stacking checks.
     */
    private void checkLive() {
        log("checkLive");
        mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, 10000);
    }


    /**
     * Makes the same choice as onResume: reconnect MQTT if needed, otherwise wake the device.
     */
    private void retry() {
        if (!xmMqttManager.isConnected()) {
            mqttConnect();
        } else {
            toWake();
        }
    }

}
