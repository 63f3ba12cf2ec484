/*
 * Drives a camera call screen: it wakes a remote device over MQTT, opens a P2P link through the
 * IotManager singleton once the device reports it is online, and then plays live video, plays back
 * a time range or downloads a recording, depending on playType (1, 2 or 3). onCreate registers the
 * MQTT listener and prepares the views and the player, and onResume either starts MQTT or sends a
 * wake; an MQTT push carrying P2P info then builds mIotConfig and calls P2PConnect. When the P2P
 * callback reports the handshake ready, it sends a message to mainUiHandler, which opens the
 * stream or starts the download on the main thread. A 10-second watchdog, armed by checkLive and
 * cancelled when the first frame renders, retries the wake chain and, after repeated failures,
 * asks the user whether to retry or leave. The loading overlay, playType and mIotConfig are shared
 * between these callbacks, and view changes are moved onto the main thread before they run.
 */
package com.jalvivia.xm_iot_lib.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.mylhyl.acp.AcpListener;
import com.tencent.xnet.XP2PCallback;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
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
import com.jalvivia.linaction.utils.PermissionsUtils;
import com.jalvivia.linaction.utils.ToastUtils;
import com.jalvivia.xm_iot_lib.R;
import com.jalvivia.xm_iot_lib.utils.EventDownLoadHelper;
import com.jalvivia.xm_iot_sdk.IotManager;
import com.jalvivia.xm_iot_sdk.bean.IotConfig;
import com.jalvivia.xm_iot_sdk.bean.XP2PCode;
import com.jalvivia.xm_iot_sdk.playper.IJKPlayerListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class JSWXMPlayActivityNormal extends Activity {

    private static final String TAG = "JSWXMPlayActivityNormal";

    private static final boolean IS_SUPPORT_PLAY_BACK_REPEAT = false; //是否支持回放连续播放
    private static final boolean IS_SUPPORT_DISPLAY_HAND_UP_ONLY = true; //是否支持只显示挂断按钮

    /**
     * These what-codes (32 to 35) sit apart from the 17 to 25 group further down, but both groups
     * are dispatched by the same switch in mainUiHandler, so a new code must not reuse a value
     * from either range.
     */
    private static final int MSG_UPDATE_DATE_TIME = 32; // 更新当前时间
    private static final int MSG_DOWNLOAD_RECORD_START = 33; // 开始下载录像
    private static final int MSG_DOWNLOAD_RECORD_STOP = 34; // 停止下载录像
    private static final int MSG_DOWNLOAD_RECORD_FINISH = 35; // 完成下载录像

    public static final String INTENT_PARAMETERS_FOR_PLAY = "INTENT_PARAMETERS_FOR_PLAY"; //播放参数
    private CommonTitleBar mCommonTitleBar;
    private RelativeLayout mTextureParentView;
    /**
     * Only the M5 view is made visible and handed to the player in initData; the T6 view is hidden
     * there.
     */
    private TextureView mTextureViewForT6, mTextureViewForM5;
    private TextView mTvDeviceName, mTvDeviceRoom; //设备名称
    private TextView mTvCurrentDateTime; //时间
    private TextView mTvVideoRealTimeCount; //播放时间计时
    private TextView mTvVideoRealTips; //实时画面标识字符
    private RelativeLayout rlBottomView1, rlBottomView2;
    private Button mBtnHandUp1, mBtnHandUp2;
    private Button mBtnTalk1;
    private TextureView tempTextureView; //临时变量

    private String deviceName = null;
    /**
     * toWake needs xmSn, p2p_name, p2p_product and product_id, and returns without sending
     * anything if any of them is null or empty; wakeKey is passed through without a check.
     */
    private String xmSn = null;

    private String gmtSn = null;
    private String gmtDeviceTypeString = null;

    private String roomName = null;
    private String callTalkName = null;
    private String handUpName = null;
    private String realVideoName = null;
    private String connecting = null;
    private String idEmptyError = null;
    private String product_id = null;
    private String p2p_name = null;
    private String p2p_product = null;
    private String wakeKey = null;
    private boolean isFromNotificationClick = false;
    private boolean isShareVideoWhenComplete = false; //录像是否需要在结束时分享给对方
    /**
     * Selects the session kind for every branch in the handler, toWake, initData and the P2P
     * callback: 1 is live, 2 is playback and 3 is download. The initial -1 matches none of them,
     * so nothing opens a stream or sends a wake until initData sets it.
     */
    private int playType = -1;
    private int channelForPlayback = 0; //回放所选通道
    /**
     * Converted to decimal strings and passed to startPlayBack when playType is 2.
     */
    private int startTimeForPlayback = 0; //回放起始时间
    private int endTimeForPlayback = 0; //回放结束时间
    private int channelForDownload = 0; //下载所选通道
    /**
     * Serves both as the download start argument and as the saved file name, so a start of 12345
     * is written to the event folder as 12345.mp4.
     */
    private int startTimeForDownload = 0; //下载起始时间
    private int endTimeForDownload = 0; //下载结束时间
    /**
     * Set when a download starts and read again by the stop and finish messages for logging and
     * the media refresh, so those messages rely on a start having run first.
     */
    private String downloadPath = null;

    /**
     * Toast texts shown by the download start, stop and finish messages.
     */
    private String startDownloadString = "";
    private String finishDownloadString = "";
    private String failDownloadString = "";
    private String downloadStatusString = "";
    /**
     * Overlay shown while connecting or waking, and hidden once the first rendered frame or a data
     * packet over 50 bytes arrives. Several callbacks toggle it, so callers that may be off the
     * main thread go through runOnUiThread or mainUiHandler.
     */
    private RelativeLayout layout_loading_animation;
    private GifImageView gifImageView;
    private GifDrawable gifDrawable;
    private boolean isRetryWake = false; //是否需要重新重连唤醒
    private static final int RETRY_MAX_COUNT = 10000;
    /**
     * The watchdog runnable declares its own retryCount field, so this one is separate from the
     * count that decides when the timeout dialog appears.
     */
    private int retryCount; //重试次数
    private Timer retryTimer;

    /**
     * Must be set before requestPermission is called, because the shared mPermissionCallback reads
     * it only when the grant arrives.
     */
    private int permissionType; //权限申请类型，1：对讲，2：录像
    /**
     * Built from an MQTT push payload before each P2PConnect; MSG_START_CONNECT does nothing while
     * it is null.
     */
    private IotConfig mIotConfig = null; //设备连接信息配置对象
    private HandlerThread updateDateTimeThread = null;
    private Handler updateDateTimeHandler = null;

    /**
     * Seconds, formatted by getPlayTimeTotalCountString when MSG_UPDATE_DATE_TIME is handled.
     */
    private int playTimeTotalCount = 0; //播放总时间
    private EventDownLoadHelper mEventDownLoadHelper;

    /**
     * MSG_CREATE_VIDEO_PLAYER_VIEW acts only while this is true.
     */
    private boolean isVideoPlayerViewCreate = false; //播放实例是否创建成功
    private boolean isPlayingNow = false; //是否正在播放
    /**
     * Passed to initPlayer in initData. Its status callback is where the connect watchdog is
     * cancelled once video actually renders.
     */
    private IJKPlayerListener mIJKPlayerListener = new IJKPlayerListener() {
        @Override
        public void onReady() {
            AppLog.log("alex debug " + TAG + " onReady");
        }

        @Override
        public void onStatusChange(int status, Object obj) {
            AppLog.log("alex debug " + TAG + " " + String.format("onStatusChange:%d", status));
            // The first rendered frame is taken as proof that the stream works: the pending
            // checkLive watchdog is removed so it will not retry, and the loading overlay is
            // hidden. A download (playType 3) does not set isPlayingNow here.
            if (status == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) { // ijk 播放器准备好
                mainUiHandler.removeCallbacks(mRunnable);
                if (playType == 1) {
                    isPlayingNow = true;
                } else if (playType == 2) {
                    isPlayingNow = true;
                }
                AppLog.log("alex debug " + TAG + " isLiving:" + IotManager.getInstance().isLiving() + "  直播中");
                layout_loading_animation.setVisibility(View.GONE);
                if (gifDrawable != null) {
                    gifDrawable.stop();
                }
            }
        }

        @Override
        public void onDestroy() {
            AppLog.log("alex debug " + TAG + " IJKPlayerListener onDestroy");
        }
    };

    /**
     * What-codes for mainUiHandler; each one has its own case in the switch below.
     */
    private static final int MSG_START_CONNECT = 17;
    private static final int MSG_OPEN_VIDEO_STREAM = 18;
    private static final int MSG_HAND_UP = 19;
    private static final int MSG_START_TALK = 20;
    private static final int MSG_FINISH = 21;
    private static final int MSG_CREATE_VIDEO_PLAYER_VIEW = 22;
    private static final int MSG_VIDEO_RECORD = 23;
    private static final int MSG_SCREEN_SHOT = 24;
    private static final int MSG_VOLUME_CONTROL = 25;
    /**
     * Bound to the main looper, so every case may touch views even when the message was sent from
     * a P2P or MQTT callback. onDestroy clears all of its messages and callbacks.
     */
    private Handler mainUiHandler = new Handler(Looper.getMainLooper()) {
        @SuppressLint("SimpleDateFormat")
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_START_CONNECT:
                    // Exceptions from startConnect are logged and swallowed, so a bad config
                    // cannot crash the main thread.
                    try {
                        if (mIotConfig != null) {
                            int tag = IotManager.getInstance().startConnect(mIotConfig, mXP2PCallback);
                            AppLog.log("alex debug " + TAG + " startConnect tag = " + tag);
                        }
                    } catch (Exception e) {
                        AppLog.log("alex debug " + TAG + " startConnect exception = " + e.toString());
                    }
                    break;
                // Sent by the P2P callback when the server handshake is ready. A result of zero or
                // below from startLive counts as a failure: after 2 s the device is woken again,
                // which leads to a new push and a fresh P2PConnect. On success, talk is started by
                // simulating a tap on the talk button, but only if sendCmdCanTalk returns zero or
                // more.
                case MSG_OPEN_VIDEO_STREAM:

                    if (playType == 1) {//直播
                        int startLive = IotManager.getInstance().startLive();
                        AppLog.log("alex debug " + TAG + " startLive tag = " + startLive);
                        if (startLive <= 0) {
                            mainUiHandler.postDelayed(() -> {
                                AppLog.log("alex debug " + TAG + " 开启直播失败");
                                toWake();
                            }, 2000);
                        } else {
                            //开启对讲
                            int sendCmdCanTalk = IotManager.getInstance().sendCmdCanTalk();
                            AppLog.log("alex debug " + TAG + " live sendCmdCanLive:" + sendCmdCanTalk);
                            if (sendCmdCanTalk >= 0) {
                                if (mBtnTalk1 != null) {
                                    mBtnTalk1.performClick();
                                }
                            }
                        }
                    } else if (playType == 2) { //回放
                        // Playback bounds go to the SDK as decimal strings, so 1000 and 1600 are
                        // sent as "1000" and "1600"; the failure and talk handling then match the
                        // live branch.
                        String start = "" + startTimeForPlayback;
                        String end = "" + endTimeForPlayback;
                        int tag = IotManager.getInstance().startPlayBack(start, end);
                        AppLog.log("alex debug " + TAG + " startPlayBack tag = " + tag);
                        if (tag <= 0) {
                            mainUiHandler.postDelayed(() -> {
                                AppLog.log("alex debug " + TAG + " 开启直播失败");
                                toWake();
                            }, 2000);
                        } else {
                            //开启对讲
                            int sendCmdCanTalk = IotManager.getInstance().sendCmdCanTalk();
                            AppLog.log("alex debug " + TAG + " playback sendCmdCanLive:" + sendCmdCanTalk);
                            if (sendCmdCanTalk >= 0) {
                                if (mBtnTalk1 != null) {
                                    mBtnTalk1.performClick();
                                }
                            }
                        }
                    }


                    break;
                // Hanging up goes through MSG_FINISH rather than calling finish directly, so both
                // hang-up buttons and the title bar end in the same place.
                case MSG_HAND_UP:
                    mainUiHandler.sendEmptyMessage(MSG_FINISH);
                    break;
                case MSG_START_TALK:
                    permissionType = 1;
                    // Below API 23 there are no runtime permissions, so the callback is invoked
                    // directly as if the permission had been granted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermission(mPermissionCallback,
                                Manifest.permission.RECORD_AUDIO);
                    } else {
                        mPermissionCallback.onAgreement();
                    }
                    break;
                case MSG_FINISH:
                    finish();
                    break;
                case MSG_CREATE_VIDEO_PLAYER_VIEW:
                    if (isVideoPlayerViewCreate) {
                        if (playType == 1) {
                            IotManager.getInstance().isLiving();
                        }
                    }
                    break;
                // Recording toggles only during a live session, and the early return leaves
                // handleMessage just as break would. Permission type 2 makes the callback start a
                // recording or stop the one already running.
                case MSG_VIDEO_RECORD:
                    boolean isLiving = IotManager.getInstance().isLiving();
                    if (!isLiving) {
                        AppLog.log("alex debug " + TAG + " 非直播中");
                        return;
                    }
                    permissionType = 2;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermission(mPermissionCallback,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.RECORD_AUDIO,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    } else {
                        mPermissionCallback.onAgreement();
                    }
                    break;
                case MSG_SCREEN_SHOT:
                    isLiving = IotManager.getInstance().isLiving();
                    if (!isLiving) {
                        AppLog.log("alex debug " + TAG + " 非直播中");
                        return;
                    }
                    break;
                // Toggles audio: if voice is currently open the volume is set to 0, otherwise it
                // is set to 1.
                case MSG_VOLUME_CONTROL:
                    //音量控制
                    boolean isOpenVoice = IotManager.getInstance().isOpenVoice();
                    if (isOpenVoice) {
                        IotManager.getInstance().setVoiceValue(JSWXMPlayActivityNormal.this, 0F);
                    } else {
                        IotManager.getInstance().setVoiceValue(JSWXMPlayActivityNormal.this, 1F);
                    }
                    break;
                // Formats wall-clock time with the pattern yyyy/MM/dd HH:mm:ss and the elapsed
                // count as mm : ss. Nothing here posts the message again, so each update needs its
                // own send, and any formatting error is only logged.
                case MSG_UPDATE_DATE_TIME:
                    try {
                        Date date = new Date();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                        String currentDateTime = sdf.format(date);
                        String playTimeString = getPlayTimeTotalCountString(playTimeTotalCount);
                        if (mTvCurrentDateTime != null) {
                            mTvCurrentDateTime.setText(currentDateTime);
                        }
                        if (mTvVideoRealTimeCount != null) {
                            mTvVideoRealTimeCount.setText(playTimeString);
                        }
                    } catch (Exception e) {
                        AppLog.log("alex debug " + TAG + " update date time exception = " + e.toString());
                    }
                    break;
                // Runs only in download mode. A fresh EventDownLoadHelper is created for the
                // target file before startDownload, so avDataRecvHandle has a sink as soon as data
                // flows. A result of zero or below schedules a new wake after 2 s and returns
                // before the start toast is shown.
                case MSG_DOWNLOAD_RECORD_START: //开始下载录像
                    if (playType == 3) {
                        int startTime = startTimeForDownload;

                        String downloadPath = AppFileUtil.getAppRootPath("/event") + "/" + startTime + ".mp4";
                        JSWXMPlayActivityNormal.this.downloadPath = downloadPath;
                        mEventDownLoadHelper = new EventDownLoadHelper(downloadPath);
                        int downloadTag = IotManager.getInstance().startDownload("" + startTimeForDownload, 0);
                        AppLog.log("alex debug " + TAG + " download record start, tag = " + downloadTag + ", path = " + downloadPath);
                        if (downloadTag <= 0) {
                            mainUiHandler.postDelayed(() -> {
                                AppLog.log("alex debug " + TAG + " 开启直播失败");
                                toWake();
                            }, 2000);
                            return;
                        } else {
                            //开启对讲
                            int sendCmdCanTalk = IotManager.getInstance().sendCmdCanTalk();
                            AppLog.log("alex debug " + TAG + " download sendCmdCanLive:" + sendCmdCanTalk);
                            if (sendCmdCanTalk >= 0) {
                                if (mBtnTalk1 != null) {
                                    mBtnTalk1.performClick();
                                }
                            }
                        }

                        ToastUtils.showToast(startDownloadString);
                    }
                    break;
                // Stops the download and the whole P2P service, then shows the failure text.
                case MSG_DOWNLOAD_RECORD_STOP: //停止下载录像
                    if (playType == 3) {
                        IotManager.getInstance().stopDownload();
                        IotManager.getInstance().stopService();
                        AppLog.log("alex debug " + TAG + " download record stop, path = " + downloadPath);
                        ToastUtils.showToast(failDownloadString);
                    }
                    break;
                // Sent when the device reports that the download stream has finished. The helper
                // is ended, its size read and the reference cleared before the media refresh, so
                // later data packets are no longer written and a second finish message does
                // nothing.
                case MSG_DOWNLOAD_RECORD_FINISH: //完成下载录像
                    if (playType == 3) {
                        if (mEventDownLoadHelper != null) {
                            mEventDownLoadHelper.end();
                            long size = mEventDownLoadHelper.getSize();
                            mEventDownLoadHelper = null;
                            AppFileUtil.refreshVideo(JSWXMPlayActivityNormal.this, downloadPath);
                            AppLog.log("alex debug " + TAG + " download record finish, path = " + downloadPath + ", totalSize = " + size);
                            ToastUtils.showToast(finishDownloadString);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 返回播放时长总数文本
     *
     * @param count 播放时长总数
     * @return 返回播放时长总数文本
     */
    private String getPlayTimeTotalCountString(int count) {
        // Splits the seconds into minutes and seconds and zero-pads each one below 10: 125 gives 2
        // and 5, shown as "02 : 05", while 3725 gives "62 : 05" because minutes are never wrapped
        // into hours. Prepending "0" to the empty string just yields "0".
        int minCount = count / 60;
        int secCount = count % 60;

        String minString = "";
        String secString = "";
        if (minCount < 10) {
            minString = "0" + minString;
        }
        minString += minCount;
        if (secCount < 10) {
            secString = "0" + secString;
        }
        secString += secCount;
        return minString + " : " + secString;
    }


    /**
     * Shared by talk and recording requests, it branches on permissionType at grant time. The
     * record name and path are kept in the callback so that the stop branch refreshes the same
     * file the start branch created.
     */
    private OnPermissionCallback mPermissionCallback = new OnPermissionCallback() {
        private String videoRecordName;
        private String videoRecordPath;

        @Override
        public void onAgreement() {
            try {
                if (permissionType == 1) {
                    // startTalk runs only while not already talking, so a repeated tap does not
                    // call it a second time.
                    if (!IotManager.getInstance().isTalking()) {
                        //点击建立对讲
                        IotManager.getInstance().startTalk();
                    }
                } else if (permissionType == 2) {
                    //录像
                    if (!IotManager.getInstance().isVideo()) {
                        // The path is kept in videoRecordPath so that the later stop can hand it
                        // to refreshMedia.
                        String currentDate = DateUtlis.getCurrentTimeYMD();
                        videoRecordName = currentDate + ".mp4";
                        videoRecordPath = AppFileUtil.getSdVideoPath() + File.separator + videoRecordName;
                        IotManager.getInstance().startVideo(videoRecordPath);
                    } else {
                        IotManager.getInstance().stopVideo();
                        AppFileUtil.refreshMedia(JSWXMPlayActivityNormal.this, videoRecordPath);
                    }
                }
            } catch (Exception e) {
                AppLog.log("alex debug " + TAG + " onAgreement exception = " + e.toString());
            }
        }

        @Override
        public void onRefuse() {
            AppLog.log("alex debug " + TAG + " permission onRefuse = " + R.string.denied_permission);
        }
    };

    /**
     * Adapts the library's AcpListener to OnPermissionCallback: a grant calls onAgreement and a
     * denial calls onRefuse, and a null callback turns both outcomes into no-ops.
     */
    private void requestPermission(OnPermissionCallback callback, String... permissions) {
        PermissionsUtils.setPermission(this, new AcpListener() {
            @Override
            public void onGranted() {
                if (callback != null) {
                    callback.onAgreement();
                }
            }

            @Override
            public void onDenied(List<String> permissions) {
                if (callback != null) {
                    callback.onRefuse();
                }
            }
        }, permissions);
    }

    /**
     * 检测直播是否需要重连
     */
    private void checkLive() {
        // Restarts the 10-second watchdog; removing first means repeated calls never leave more
        // than one check pending. The check is cancelled when the first frame renders.
        AppLog.log("alex debug " + TAG + " checkLive");
        mainUiHandler.removeCallbacks(mRunnable);
        mainUiHandler.postDelayed(mRunnable, 10000);
    }

    /**
     * Watchdog run 10 s after a connect attempt or a status push. If the SDK reports living, the
     * count resets; otherwise it counts up and retries silently with the overlay shown. The fourth
     * consecutive failure (count 4 > 3) shows a timeout dialog instead, where Cancel finishes and
     * Retry calls retry(). The count is not reset when the dialog appears, so each later failure
     * shows the dialog again until a check finds the stream living.
     */
    private Runnable mRunnable = new Runnable() {
        private int retryCount = 0;

        @Override
        public void run() {
            boolean isLiving = IotManager.getInstance().isLiving();
            if (isLiving) {
                retryCount = 0;
            } else {
                AppLog.log("alex debug " + TAG + " checkLive isLiving:" + IotManager.getInstance().isLiving() + "  直播出图失败 无感重试");
                retryCount++;
                if (retryCount > 3) {
                    AppLog.log("alex debug " + TAG + " 重试次数上限");
                    ProductDialog dialog = new ProductDialog.Build()
                            .title("提示")
                            .msg("连接超时")
                            .buttons(new String[]{"取消", "重试"})
                            .buttonColors(new int[]{Color.GRAY, Color.BLUE})
                            .build(JSWXMPlayActivityNormal.this);
                    dialog.setProductDialogListener(new ProductDialog.ProductDialogListener() {
                        @Override
                        public void onButtonClick(int buttonIndex) {
                            dialog.dismiss();
                            if (buttonIndex == 0) {
                                finish();
                            } else if (buttonIndex == 1) {
                                retry();
                            }
                        }
                    });
                    dialog.setCancelable(false);
                    dialog.show();
                } else {
                    // The retry leads back through a wake, a push and P2PConnect, which arms this
                    // watchdog again, so the silent retries chain on by themselves.
                    layout_loading_animation.setVisibility(View.VISIBLE);
                    if (gifImageView != null) {
                        gifDrawable.start();
                    }
                    retry();
                }
            }
        }
    };

    /**
     * Asks the MQTT manager to fetch its parameters with auto-connect on; the status listener then
     * carries the sequence on (1100 fetches again, 1101 connects, 1000 wakes). It changes views
     * directly, so it must be called on the main thread.
     */
    private void mqttConnect() {
        XmMqttManager.get().setAutoConnect(true);
        XmMqttManager.get().getMqttParams();
        layout_loading_animation.setVisibility(View.VISIBLE);
        if (gifDrawable != null) {
            gifDrawable.start();
        }
    }

    /**
     * The overlay change goes through runOnUiThread so that this method can be called from the
     * MQTT listener. Any previous P2P service is stopped first, then the connect is posted 200 ms
     * later on the main handler and skipped if the activity has been destroyed in the meantime.
     * Whatever the connect returns, checkLive arms the watchdog, so a connect that never renders
     * triggers a retry.
     */
    private void P2PConnect() {
        runOnUiThread(() -> {
            layout_loading_animation.setVisibility(View.VISIBLE);
            if (gifDrawable != null) {
                gifDrawable.start();
            }
        });
        IotManager.getInstance().stopService();
        AppLog.log("alex debug " + TAG + " " + "startConnect");
        mainUiHandler.postDelayed(() -> {
            if (this.isDestroyed()) {
                return;
            }
            int value = IotManager.getInstance().startConnect(mIotConfig, mXP2PCallback);
            if (value <= 0) {
                ToastUtils.showToast("操作失败:" + value);
            }
            checkLive();
        }, 200);
    }

    /**
     * Reconnects MQTT if it is down, otherwise sends a new wake; either way it is the device's
     * later push that leads back to P2PConnect.
     */
    private void retry() {
        boolean isMqttConnect = XmMqttManager.get().isConnected();
        if (!isMqttConnect) {
            mqttConnect();
        } else {
            //唤醒
            toWake();
        }
    }

    /**
     * Returns silently if any of the four identifiers is null or empty, so missing configuration
     * shows up only as a connection that never starts. Live and download send mode 1 and playback
     * sends mode 2; any other playType sends nothing. Exceptions are logged and swallowed.
     */
    private void toWake() {
        try {
            if (p2p_name == null || TextUtils.isEmpty(p2p_name)) {
                return;
            }
            if (p2p_product == null || TextUtils.isEmpty(p2p_product)) {
                return;
            }
            if (product_id == null || TextUtils.isEmpty(product_id)) {
                return;
            }
            if (xmSn == null || TextUtils.isEmpty(xmSn)) {
                return;
            }
            //mode 1: APP主动唤醒设备, 2: 设备被叫唤醒APP（事件通知）
            AppLog.log("alex debug " + TAG + " startDeviceWake p2p_name =  " + p2p_name + ", p2p_product =" + p2p_product + ", product_id = " + product_id + ", sn = " + xmSn);
            if (playType == 1) {
                XmWakeBean xmWakeBean = new XmWakeBean();
                xmWakeBean.setMode(1);//APP主动唤醒设备
                xmWakeBean.setSn(xmSn);
                xmWakeBean.setProductId(product_id);
                xmWakeBean.setP2p_name(p2p_name);
                xmWakeBean.setP2p_product(p2p_product);
                xmWakeBean.setWakeKey(wakeKey);
                XmMqttManager.get().wakeupMode(xmWakeBean);
                // Posted because toWake is also reached from MQTT callbacks and delayed runnables;
                // the post moves the overlay change onto the main thread.
                mainUiHandler.post(()->{
                    layout_loading_animation.setVisibility(View.VISIBLE);
                    if (gifImageView != null) {
                        gifDrawable.start();
                    }
                });

            } else if (playType == 2) {
                XmWakeBean xmWakeBean = new XmWakeBean();
                xmWakeBean.setMode(2);//被叫唤醒APP
                xmWakeBean.setSn(xmSn);
                xmWakeBean.setProductId(product_id);
                xmWakeBean.setP2p_name(p2p_name);
                xmWakeBean.setP2p_product(p2p_product);
                xmWakeBean.setWakeKey(wakeKey);
                XmMqttManager.get().wakeupMode(xmWakeBean);
                mainUiHandler.post(()->{
                    layout_loading_animation.setVisibility(View.VISIBLE);
                    if (gifImageView != null) {
                        gifDrawable.start();
                    }
                });
            } else if (playType == 3) { //下载
                XmWakeBean xmWakeBean = new XmWakeBean();
                xmWakeBean.setMode(1);//APP主动唤醒设备
                xmWakeBean.setSn(xmSn);
                xmWakeBean.setProductId(product_id);
                xmWakeBean.setP2p_name(p2p_name);
                xmWakeBean.setP2p_product(p2p_product);
                xmWakeBean.setWakeKey(wakeKey);
                XmMqttManager.get().wakeupMode(xmWakeBean);
                mainUiHandler.post(()->{
                    layout_loading_animation.setVisibility(View.VISIBLE);
                    if (gifImageView != null) {
                        gifDrawable.start();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.log("alex debug " + TAG + " deviceWake exception = " + e.toString());
        }
    }

    /**
     * Registered in onCreate and removed in onDestroy. Status codes drive the MQTT connect
     * sequence, while arriving messages decide when to start P2P.
     */
    private XmMqttListener xmMqttListener = new XmMqttListener() {
        @Override
        public void onConnect(boolean isConnecting) {
            super.onConnect(isConnecting);
        }

        @Override
        public void onStatusChange(int status) {
            super.onStatusChange(status);
            // 1100 fetches the parameters again with auto-connect, 1101 starts the MQTT connection
            // and 1000 goes on to wake the device; the other listed codes are only logged.
            switch (status) {
                case 1200:
                    AppLog.log("alex debug " + TAG + " appKey, appSecret校验失败");
                    break;
                case 1100:
                    XmMqttManager.get().setAutoConnect(true);
                    XmMqttManager.get().getMqttParams();
                    break;
                case 1101:
                    XmMqttManager.get().startConnect();
                    break;
                case 1000:
                    //直接去唤醒设备
                    toWake();
                    break;
                case 1001:
                    AppLog.log("alex debug " + TAG + " mqtt 断开，自动连接：" + XmMqttManager.get().getMqttConfigSetting().isAutoConnect());
                    break;
                case 1002:
                    AppLog.log("alex debug " + TAG + " 连接断开");
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onMessageArrived(int action, boolean success, String topic, JSONObject jsonObject) {
            super.onMessageArrived(action, success, topic, jsonObject);
            switch (action) {
                case 9988:
                    AppLog.log("alex debug " + TAG + " 设备被唤醒（非APP主动）");
                    break;
                case 990000: //设备透传回调
                    AppLog.log("alex debug " + TAG + " 透传消息回调了");
                    if (success) {
                        try {
                            String data = jsonObject.getJSONObject("payload").getString("data");
                            AppLog.log("alex debug " + TAG + " 消息内容：" + data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // For the wake reply, the cmd from expands and the status from the payload are
                // read; cmd 1003100 with status -6 arms the watchdog instead of retrying at once.
                case 9989:  //主动唤醒设备
                    AppLog.log("alex debug " + TAG + " 主动唤醒:" + jsonObject.toString());
                    if (success) {
                        if (success) {
                            XmMqttResponse xmMqttResponse = GsonUtils.fromJson(jsonObject.toString(), XmMqttResponse.class);
                            int cmd = xmMqttResponse.getExpands().getCmd();
                            int status = xmMqttResponse.getPayload().getStatus();
                            AppLog.log("alex debug " + TAG + " " + " cmd:" + cmd + " status:" + status);
                            if (cmd == 1003100 && status == -6) {
                                checkLive();
                            }
                        } else {
                            AppLog.log("alex debug " + TAG + " 唤醒失败");
                        }
                    }
                    break;
                // Any other action that reports success is parsed as a push, and only event
                // notifications that carry P2P status are acted on. Cmd 1003101 with online_status
                // 1 and cmd 1003102 both build a new IotConfig from the payload's xp2p_info,
                // p2p_name and p2p_product and call P2PConnect. If the SDK already reports living,
                // the push is ignored, because P2PConnect would otherwise stop the working
                // service.
                default: //服务的推送事件
                    if (success) {
                        XmMqttResponse xmMqttResponse = GsonUtils.fromJson(jsonObject.toString(), XmMqttResponse.class);
                        if (xmMqttResponse != null) {
                            if (xmMqttResponse.isEventNotify() && xmMqttResponse.isP2PStatus()) {
                                int cmd = xmMqttResponse.getExpands().getCmd();
                                int onlineStatus = xmMqttResponse.getPayload().getOnline_status();
                                switch (cmd) {
                                    case 1003100:
                                        AppLog.log("alex debug " + TAG + " 设备8710状态:" + onlineStatus);
                                        if (onlineStatus == -6) {
                                            checkLive();
                                        }
                                        break;
                                    case 1003101:
                                        if (onlineStatus == 0) {
                                            //APP主动唤醒上线
                                        } else if (onlineStatus == 1) {
                                            //设备上线推送
                                            if (IotManager.getInstance().isLiving()) {//代表直播没有断开
                                                AppLog.log("alex debug " + TAG + " 已经在直播中了，拦截");
                                                return;
                                            }
                                            mIotConfig = new IotConfig();
                                            mIotConfig.xp2p_info = xmMqttResponse.getPayload().getXp2p_info();
                                            mIotConfig.device_name = xmMqttResponse.getPayload().getP2p_name();
                                            mIotConfig.product_id = xmMqttResponse.getPayload().getP2p_product();
                                            P2PConnect();
                                        }
                                        break;
                                    case 1003102:
                                        if (IotManager.getInstance().isLiving()) {
                                            AppLog.log("alex debug " + TAG + " 已经在直播中了，拦截");
                                            return;
                                        }
                                        mIotConfig = new IotConfig();
                                        mIotConfig.xp2p_info = xmMqttResponse.getPayload().getXp2p_info();
                                        mIotConfig.device_name = xmMqttResponse.getPayload().getP2p_name();
                                        mIotConfig.product_id = xmMqttResponse.getPayload().getP2p_product();
                                        P2PConnect();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    break;
            }
        }

        @Override
        public void onMessageSendResult(int state, int type) {
            super.onMessageSendResult(state, type);
        }

        @Override
        public void onMessageSendComplete() {
            super.onMessageSendComplete();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pending watchdog, wake retries and messages are dropped, so none runs after the
        // screen is closed.
        mainUiHandler.removeCallbacksAndMessages(null);
        // Releases the IotManager singleton's resources, and removing the MQTT listener keeps
        // later pushes from reaching this destroyed activity.
        IotManager.getInstance().release();
        XmMqttManager.get().removeXmMqttListener(xmMqttListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each return to the foreground, so every resume either reconnects MQTT or sends a
        // new wake. It runs after onCreate, by which point the listener is registered and the
        // views exist.
        boolean isMqttConnect = XmMqttManager.get().isConnected();
        if (!isMqttConnect) {
            mqttConnect();
        } else {
            //唤醒
            toWake();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters here: the layout must be set before initView looks up views, and initView
        // must run before initData writes text into them and hands the M5 texture view to
        // initPlayer.
        setContentView(R.layout.activity_iot_play_by_jsw_normal);
        XmMqttManager.get().setAutoConnect(true);
        XmMqttManager.get().getMqttParams();
        XmMqttManager.get().addXmMqttListener(xmMqttListener);
        initView();
        initData();
    }

    /**
     * Receives P2P link events and raw audio and video data from the SDK. View work is forwarded
     * through mainUiHandler or runOnUiThread, so these callbacks do not need to run on the main
     * thread.
     */
    private XP2PCallback mXP2PCallback = new XP2PCallback() {
        @Override
        public void fail(String msg, int errorCode) {
            AppLog.log("alex debug " + TAG + " " + "live___" + String.format("fail(%s,%d)", msg, errorCode));
        }

        @Override
        public void commandRequest(String id, String msg) {
            AppLog.log("alex debug " + TAG + " " + "live___" + String.format("commandRequest(%s, %s)", id, msg));
        }


        @Override
        public void xp2pEventNotify(String id, String info, int event) {
            AppLog.log("alex debug " + TAG + " " + "live___" + String.format("xp2pEventNotify(%s, %s, %d)", id, info, event));
            // 1004是服务器握手成功
            if (event == XP2PCode.XP2PTypeDisconnect) {
                AppLog.log("alex debug " + TAG + " p2p链路断开");
                IotManager.getInstance().stopStream();
            } else if (event == XP2PCode.XP2PTypeDetectReady) {
                AppLog.log("alex debug " + TAG + " 服务器握手成功:" + id);
                // The handshake leads to opening the stream in live or playback mode, or to
                // starting the download in mode 3; any other playType ignores it.
                if (playType == 1 || playType == 2) { //直播或者点播
                    if (mainUiHandler != null) {
                        mainUiHandler.sendEmptyMessage(MSG_OPEN_VIDEO_STREAM);
                    }
                } else if (playType == 3) { //下载
                    if (mainUiHandler != null) {
                        mainUiHandler.sendEmptyMessage(MSG_DOWNLOAD_RECORD_START);
                    }
                }
            } else if (event == XP2PCode.XP2PTypeDetectError) {
                AppLog.log("alex debug " + TAG + " p2p链路初始化失败");
            } else if (event == XP2PCode.XP2PTypeEndStream) {
                AppLog.log("alex debug " + TAG + " 设备断开流，回放或下载完成会先断流再断开连接");
            } else if (event == XP2PCode.XP2PTypeFinishStream) {
                AppLog.log("alex debug " + TAG + " 结束了下载流");
                if (mainUiHandler != null) {
                    mainUiHandler.sendEmptyMessage(MSG_DOWNLOAD_RECORD_FINISH);
                }
            }
        }

        @Override
        public void avDataRecvHandle(String id, byte[] data, int len) {
            // Any packet over 50 bytes is taken as real media and hides the overlay. The threshold
            // only gates the view change, while in download mode every packet is written with its
            // reported len.
            if (data.length > 50) {
                runOnUiThread(() -> {
                    layout_loading_animation.setVisibility(View.GONE);
                    if (gifDrawable != null) {
                        gifDrawable.stop();
                    }
                });
            }
            if (playType == 3) { //下载
                if (mEventDownLoadHelper != null) {
                    mEventDownLoadHelper.putStream(data, len);
                    AppLog.log("alex debug " + TAG + " download putStream len = " + len);
                }
            }
            AppLog.log("alex debug " + TAG + " " + "live___" + String.format("avDataRecvHandle(%s, %d, %d)", id, data.length, len));
        }

        @Override
        public void avDataCloseHandle(String id, String msg, int errorCode) {
            AppLog.log("alex debug " + TAG + " " + "live___" + String.format("avDataCloseHandle(%s, %s, %d)", id, msg, errorCode));
        }

        @Override
        public String onDeviceMsgArrived(String id, byte[] data, int len) {
            // Device messages get no handling, and null is returned for each one.
            return null;
        }
    };

    /**
     * Looks up every view and wires both hang-up buttons, the talk button and title-bar actions 1
     * and 2 to handler messages. The GIF cast requires the layout's image view to hold a
     * GifDrawable, and the overlay is shown at once so the screen starts in a loading state.
     */
    private void initView() {
        mCommonTitleBar = findViewById(com.jalvivia.base_mvp.R.id.view_title_bar);
        mTextureParentView = findViewById(R.id.layout_texture_parent);
        mTextureViewForM5 = findViewById(R.id.texture_view_m5);
        mTextureViewForT6 = findViewById(R.id.texture_view_t6);
        mTvDeviceName = findViewById(R.id.tv_device_name);
        mTvDeviceRoom = findViewById(R.id.tv_device_room);
        mTvCurrentDateTime = findViewById(R.id.tv_current_date_time);
        mTvVideoRealTimeCount = findViewById(R.id.tv_real_video_time_count);
        mTvVideoRealTips = findViewById(R.id.tv_real_video_tips);
        rlBottomView1 = findViewById(R.id.rl_bottom_1);
        rlBottomView2 = findViewById(R.id.rl_bottom_2);
        mBtnHandUp1 = findViewById(R.id.btn_hand_up_1);
        mBtnTalk1 = findViewById(R.id.btn_talk_1);
        mBtnHandUp2 = findViewById(R.id.btn_hand_up_2);

        layout_loading_animation = findViewById(R.id.layout_loading_animation);
        gifImageView = findViewById(R.id.dialog_load_view_gif);
        //获取GifDrawable对象
        gifDrawable = (GifDrawable) gifImageView.getDrawable();

        mBtnHandUp1.setOnClickListener(this::onClick);
        mBtnTalk1.setOnClickListener(this::onClick);
        mBtnHandUp2.setOnClickListener(this::onClick);
        mCommonTitleBar.setListener((view, action, title) -> {
            if (action == 1 || action == 2) {
                if (mainUiHandler != null) { //结束
                    mainUiHandler.sendEmptyMessage(MSG_FINISH);
                }
            }
        });
        layout_loading_animation.setVisibility(View.VISIBLE);
        if (gifDrawable != null) {
            gifDrawable.start();
        }
    }

    /**
     * Fills in the identifiers and labels, sets playType, then shows and hides views by mode. Live
     * shows the second bottom bar and hides the title bar, while playback and download hide the
     * text overlays and bottom bars and put the device name in the title bar's centre, creating a
     * TextView if the bar has none. Finally the M5 texture view becomes the player surface. Any
     * exception is logged, leaving the screen with whatever had already been set.
     */
    private void initData() {
        IotManager.getInstance().setLog(true);
        try {
            p2p_name = "YOUR_P2P_NAME";
            p2p_product = "YOUR_P2P_PRODUCT";
            product_id = "YOUR_PRODUCT_ID";
            xmSn = "YOUR_DEVICE_SN";
            wakeKey = "";
            deviceName = "deviceName";
            roomName = "roomName";
            callTalkName = "callTalkName";
            handUpName = "handUpName";
            realVideoName = "realVideoName";
            connecting = "connecting";
            idEmptyError = "native_string_for_id_empty_error";
            gmtSn = "YOUR_DEVICE_SN";
            gmtDeviceTypeString = "gmtDeviceTypeString";
            playType = 1;
            int playTypeInt = playType;
            if (!TextUtils.isEmpty(startDownloadString)) {
                this.startDownloadString = startDownloadString;
            }
            if (!TextUtils.isEmpty(finishDownloadString)) {
                this.finishDownloadString = finishDownloadString;
            }
            if (!TextUtils.isEmpty(failDownloadString)) {
                this.failDownloadString = failDownloadString;
            }
            mTvDeviceName.setText(deviceName);
            mTvDeviceRoom.setText(roomName);
            mTvVideoRealTips.setText(realVideoName);
            mBtnHandUp1.setText(handUpName);
            mBtnTalk1.setText(callTalkName);
            mBtnHandUp2.setText(handUpName);
            if (playTypeInt == 1) {
                mCommonTitleBar.setVisibility(View.GONE);
                rlBottomView1.setVisibility(View.GONE);
                rlBottomView2.setVisibility(View.VISIBLE);
            } else if (playTypeInt == 2) {
                mTvCurrentDateTime.setVisibility(View.GONE);
                mTvVideoRealTimeCount.setVisibility(View.GONE);
                mTvDeviceName.setVisibility(View.GONE);
                mTvDeviceRoom.setVisibility(View.GONE);
                mTvVideoRealTips.setVisibility(View.GONE);
                rlBottomView1.setVisibility(View.GONE);
                rlBottomView2.setVisibility(View.GONE);
                mCommonTitleBar.setVisibility(View.VISIBLE);
                TextView centerTextView = mCommonTitleBar.getCenterTextView();
                if (centerTextView == null) {
                    centerTextView = new TextView(this);
                    mCommonTitleBar.setCenterView(centerTextView);
                }
                centerTextView.setText(deviceName);
            } else if (playTypeInt == 3) {
                mCommonTitleBar.setVisibility(View.GONE);
                mTvCurrentDateTime.setVisibility(View.GONE);
                mTvVideoRealTimeCount.setVisibility(View.GONE);
                mTvDeviceName.setVisibility(View.GONE);
                mTvDeviceRoom.setVisibility(View.GONE);
                mTvVideoRealTips.setVisibility(View.GONE);
                rlBottomView1.setVisibility(View.GONE);
                rlBottomView2.setVisibility(View.GONE);
                mCommonTitleBar.setVisibility(View.VISIBLE);
                TextView centerTextView = mCommonTitleBar.getCenterTextView();
                if (centerTextView == null) {
                    centerTextView = new TextView(this);
                    mCommonTitleBar.setCenterView(centerTextView);
                }
                centerTextView.setText(deviceName);
            }

            //初始化Player相关
            mTextureViewForM5.setVisibility(View.VISIBLE);
            mTextureViewForT6.setVisibility(View.GONE);
            IotManager.getInstance().initPlayer(mTextureViewForM5, mIJKPlayerListener);
        } catch (Exception e) {
            AppLog.log("alex debug " + TAG + " parse play data from flutter exception = " + e.toString());
        }
    }

    /**
     * Dispatches by view id: either hang-up button sends MSG_HAND_UP and the talk button sends
     * MSG_START_TALK. The talk button is also clicked from code once a stream or download opens.
     */
    private void onClick(View v) {
        if (v.getId() == R.id.btn_hand_up_1 || v.getId() == R.id.btn_hand_up_2) {
            if (mainUiHandler != null) {
                mainUiHandler.sendEmptyMessage(MSG_HAND_UP);
            }
        } else if (v.getId() == R.id.btn_talk_1) {
            if (mainUiHandler != null) {
                mainUiHandler.sendEmptyMessage(MSG_START_TALK);
            }
        }
    }
}
