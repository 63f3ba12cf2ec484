package com.lorsatec.jsw_visual_doorbell_dgm.xm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsatec.jsw_visual_doorbell_dgm.MainActivity;
import com.lorsatec.jsw_visual_doorbell_dgm.R;
import com.lorsatec.jsw_visual_doorbell_dgm.util.SaveFileUtil;
import com.lorsatec.jsw_visual_doorbell_dgm.xm.bean.JSWXMConnectPlayCallback;
import com.lorsatec.jsw_visual_doorbell_dgm.xm.bean.JSWXMFlutterCallbackType;
import com.lorsatec.jsw_visual_doorbell_dgm.xm.bean.JSWXMIJKPlayType;
import com.mylhyl.acp.AcpListener;
import com.tencent.xnet.XP2P;
import com.tencent.xnet.XP2PCallback;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.xm_mqtt.bean.XmMqttResponse;
import com.jalvivia.base_mvp.listener.OnPermissionCallback;
import com.jalvivia.linaction.utils.AppFileUtil;
import com.jalvivia.linaction.utils.AppLog;
import com.jalvivia.linaction.utils.DateUtlis;
import com.jalvivia.linaction.utils.PermissionsUtils;
import com.jalvivia.linaction.utils.ToastUtils;
import com.jalvivia.xm_iot_lib.utils.EventDownLoadHelper;
import com.jalvivia.xm_iot_sdk.IotManager;
import com.jalvivia.xm_iot_sdk.bean.IotConfig;
import com.jalvivia.xm_iot_sdk.playper.IJKPlayerListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Every setting comes from the INTENT_PARAMETERS_FOR_PLAY extra, and a retry re-reads that same
 * intent rather than taking new input, so a session's device and mode are fixed for the life of
 * the activity.
 */
public class JSWXMPlayActivity extends Activity {

    private static final String TAG = "JSWXMPlayActivity";
    // 播放页面本地传递参数
    public static final String INTENT_PARAMETERS_FOR_PLAY = "INTENT_PARAMETERS_FOR_PLAY";
    private static final int MSG_CREATE_VIDEO_PLAYER_VIEW = 22;
    private static final int MSG_FINISH = 21;
    private static final int MSG_HAND_UP = 19;
    private static final int MSG_START_TALK = 20;

    private static final int MSG_OPEN_VIDEO_STREAM = 18;
    /**
     * Besides starting the XP2P connection on mainUiHandler, this code is also the once-a-second
     * tick of UpdateDateTimeHandler; the two uses do not collide because each Handler only
     * receives messages from its own queue.
     */
    private static final int MSG_START_CONNECT = 17;
    private static final int MSG_UPDATE_DATE_TIME = 32;
    private static final int MSG_DOWNLOAD_RECORD_START = 33;
    private static final int MSG_DOWNLOAD_RECORD_STOP = 34;
    private static final int MSG_DOWNLOAD_RECORD_FINISH = 35;

    private static final int MSG_VIDEO_RECORD = 23;
    private static final int MSG_SCREEN_SHOT = 24;
    private static final int MSG_VOLUME_CONTROL = 25;

    /**
     * Ticks come every 5 seconds after a 10-second wait, so hitting this cap takes about 10000 × 5
     * = 50,000 seconds, roughly 13.9 hours of failed attempts, before timeoutRetryTimer stops
     * retrying.
     */
    private static final int RETRY_MAX_COUNT = 10000;

    // 功能开关
    private static final boolean IS_SUPPORT_PLAY_BACK_REPEAT = false;
    private static final boolean IS_SUPPORT_SAVE_VIDEO_TO_ALBUM_BY_XM = false;
    private static final boolean IS_SUPPORT_DISPLAY_HAND_UP_ONLY = true;
    private static final boolean IS_SUPPORT_RECONNECT_AND_PLAY = true;

    /**
     * The device type decides which layout view is shown and handed to the player: M5FV and M5VW
     * use this view rotated 90°, while T6FV and T6VW use mTextureViewForT6 rotated -90°.
     */
    private TextureView mTextureViewForM5;
    private TextureView mTextureViewForT6;
    // 重试时重新创建的播放控件
    private TextureView tempTextureView;

    private RelativeLayout mTextureParentView;
    private TextView mTvDeviceName;
    private TextView mTvDeviceRoom;
    private TextView mTvCurrentDateTime;
    private TextView mTvVideoRealTimeCount;
    private TextView mTvVideoRealTips;
    private RelativeLayout rlBottomView1;
    private RelativeLayout rlBottomView2;
    private Button mBtnHandUp1;
    private Button mBtnTalk1;
    private Button mBtnHandUp2;

    private CommonTitleBar mCommonTitleBar;

    // 声明一个更新日期时间线程的Handel消息机制
    private HandlerThread updateDateTimeThread;
    private Handler updateDateTimeHandler;

    /**
     * Number of consecutive retry ticks that saw no progress. It is reset by stopRetryTimer and by
     * ticks that find playback or the download healthy, and it is compared against
     * RETRY_MAX_COUNT. It is written from the timer thread as well as the main thread.
     */
    private int retryCount;
    /**
     * A java.util.Timer whose task runs on the Timer's own thread, not the main thread, so
     * anything it does to views must be posted through mainUiHandler.
     */
    private Timer retryTimer;

    // 设备的名字
    private String deviceName = null;
    // 序列号
    private String xmSn = null;
    private String gmtSn = null;
    private String gmtDeviceTypeString = null;
    // 房间的名字
    private String roomName = null;
    // 呼叫通话名字
    private String callTalkName = null;
    // 挂断呼叫名字
    private String handUpName = null;
    // 实时视频文字
    private String realVideoName = null;
    private String connecting = null;
    private String idEmptyError = null;


    // 产品ID
    private String product_id = null;
    // P2P设备名字
    private String p2p_name = null;
    // P2P产品ID
    private String p2p_product = null;

    private boolean isFromNotificationClick = false;

    /**
     * Read from the intent. When true, a download that was saved to the album is also passed to
     * MainActivity.shareVideo.
     */
    private boolean isShareVideoWhenComplete = false;

    // 视频播放类型
    private int playType = JSWXMIJKPlayType.JSWXMIJKPlayTypeUnknow;
    // 回放开始时间戳
    private int startTimeForPlayback = 0;
    // 回放结束时间戳
    private int endTimeForPlayback = 0;
    // 回放频道
    private int channelForPlayback = 0;

    // 下载开始时间戳
    private int startTimeForDownload = 0;
    // 下载结束时间戳
    private int endTimeForDownload = 0;
    // 下载频道
    private int channelForDownload = 0;

    /**
     * Writer for the download file at downloadPath. It is created on MSG_DOWNLOAD_RECORD_START,
     * fed from avDataRecvHandle, and ended and nulled on finish, on a new start, on interruption
     * and in backEvent(true). If it is null while download data is arriving, the run is marked
     * interrupted.
     */
    private EventDownLoadHelper mEventDownLoadHelper;
    /**
     * Taken from the intent when non-empty, then replaced on each download start by <app
     * root>/event/<startTime>.mp4. For example, a start time of 1200 gives .../event/1200.mp4.
     */
    private String downloadPath = null;
    private String startDownloadString = "";
    private String finishDownloadString = "";
    private String failDownloadString = "";
    /**
     * Download state shared across threads: "" at first, then "start", "progress", "success",
     * "fail" or "interrupt". isDownloadCorrect accepts only start, progress and success, so the
     * initial empty value also counts as unhealthy for the retry timer.
     */
    private String downloadStatusString = "";

    // 是否重试唤醒动作
    private boolean isRetryWake = false;
    // Activity销毁状态
    private boolean isDestroyNow = false;

    /**
     * Built by createVideoPlayerView from the manager's current payload and used by
     * MSG_START_CONNECT. Until a payload with all three fields has arrived it stays null, and
     * MSG_START_CONNECT does nothing.
     */
    private IotConfig mIotConfig = null;
    /**
     * Holds the outer intent map. Inside initData a local variable of the same name holds the
     * nested "dataSource" map, which is the one sent to the connect call.
     */
    private HashMap dataHashMap = null;

    // Gif动画相关
    private RelativeLayout layout_loading_animation;
    private GifImageView gifImageView;
    /**
     * Null when the GifImageView has no drawable; each stop and start call checks for that first.
     */
    private GifDrawable gifDrawable;

    /**
     * Seconds counted by the date-time thread and shown as mm : ss. startUpdateDateTimeThread does
     * not reset it, so in live mode the counter keeps running across retries.
     */
    private int playTimeTotalCount = 0;
    /**
     * Set once an IotConfig has been built. Retry ticks clear it so the next standby callback can
     * build a fresh connection. While it is set, MSG_CREATE_VIDEO_PLAYER_VIEW skips rebuilding,
     * except in live mode while the SDK reports it is not living.
     */
    private boolean isVideoPlayerViewCreate = false;
    /**
     * Set on player status 3 in live or playback mode. Nothing here sets it back to false, so once
     * playback has started the playback branch of the retry timer only resets the counter.
     */
    private boolean isPlayingNow = false;

    /**
     * True from a successful startDownload until stop, finish or interruption. While it is true
     * the download branch of the retry timer does nothing.
     */
    private boolean isStartDownloadRecord = false;



    // IJKPlayer
    private IJKPlayerListener mIJKPlayerListener = new IJKPlayerListener()  {

        @Override
        public void onStatusChange(int status, Object extra) {
            // Only status 3 has an effect. In live and playback modes it marks isPlayingNow and
            // stops the retry timer; in every mode it hides the loading GIF. In download mode the
            // timer is left running because download health is judged from downloadStatusString
            // instead.
            AppLog.log("devon debug"+" "+TAG+" "+String.format("onStatusChange:%d", status));

            // 直播中
            if (status == 3) {
                if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypeLive) {
                    isPlayingNow = true;
                    stopRetryTimer();
                } else if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypePlayback) {
                    isPlayingNow = true;
                    stopRetryTimer();
                }
                AppLog.log("devon debug"+" "+TAG+" "+"isLiving:" + IotManager.getInstance().isLiving() + "  直播中");
                // The view changes go through runOnUiThread, so they run on the main thread
                // whichever thread the player calls from.
                runOnUiThread(() -> {
                    layout_loading_animation.setVisibility(View.GONE);
                    if(gifDrawable != null) {
                        gifDrawable.stop();
                    }
                });

            }
        }

        @Override
        public void onReady() {
            AppLog.log("devon debug"+" "+TAG+" "+"onReady");
        }

        @Override
        public void onDestroy() {
            AppLog.log("devon debug"+" "+TAG+" "+"IJKPlayerListener onDestroy");
        }
    };

    // 声明一个界面主线程的Handel消息机制
    private Handler mainUiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every case runs on the main thread. backEvent(true) nulls this handler, which is why
            // other senders check it for null; backEvent(false) clears its queue, so any messages
            // or delayed runnables already pending are dropped on a retry.
            switch (msg.what) {
                // Sent by createVideoPlayerView 200 ms after stopService. It opens the XP2P
                // connection with the new config and mXP2PCallback, whose handshake event then
                // starts the stream. It is skipped after destroy or when no config exists, and
                // exceptions are only logged.
                case MSG_START_CONNECT:
                    try {
                        if (isDestroyNow) {
                            return;
                        }
                        if (mIotConfig != null) {
                            int tag = IotManager.getInstance().startConnect(mIotConfig, mXP2PCallback);
                            AppLog.log("devon debug"+" "+TAG+" "+"startConnect tag = " + tag);
                        }
                    } catch (Exception c) {
                        AppLog.log("devon debug"+" "+TAG+" "+"startConnect exception = " + c.toString());
                    }
                    break;
                // Posted by xp2pEventNotify on the handshake event in live or playback mode. When
                // startLive returns 0 or less, no retry happens here: a device wake through
                // JSWXMConnectPlayManager is scheduled 2 seconds later.
                case MSG_OPEN_VIDEO_STREAM:
                    if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypeLive) {
                        // 直播
                        int tag2 = IotManager.getInstance().startLive();
                        AppLog.log("devon debug"+" "+TAG+" "+"startLive tag = " + tag2);
                        if (tag2 <= 0) {
                            mainUiHandler.postDelayed(() -> {
                                AppLog.log("devon debug"+" "+TAG+" "+"开启直播失败");
                                // 加入重唤醒机制
                                JSWXMConnectPlayManager.getInstance().deviceWake();
                            }, 2000);
                        } else {
                            // After live starts, sendCmdCanTalk is sent. A non-negative result
                            // clicks the talk button in code, which runs onClick, then
                            // MSG_START_TALK, the audio permission request and startTalk, so
                            // two-way audio opens without the user tapping.
                            int sendCmdCanLive = IotManager.getInstance().sendCmdCanTalk();
                            AppLog.log("devon debug" + " " + TAG + " live " + "sendCmdCanLive:" + sendCmdCanLive);
                            if (sendCmdCanLive >= 0 && mBtnTalk1 != null) {
                                mBtnTalk1.performClick();
                            }
                        }
                    } else if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypePlayback) {
                        // 回放
                        String startTime = String.valueOf(startTimeForPlayback);
                        String endTime = String.valueOf(endTimeForPlayback);
                        // The intent's start and end times are passed as decimal strings; for
                        // example, 1200 and 1500 become "1200" and "1500". A result of 0 or less
                        // takes the same delayed-wake path as live.
                        int tag2 = IotManager.getInstance().startPlayBack(startTime, endTime);
                        AppLog.log("devon debug"+" "+TAG+" "+"startPlayBack tag = " + tag2);
                        if (tag2 <= 0) {
                            mainUiHandler.postDelayed(() -> {
                                AppLog.log("devon debug"+" "+TAG+" "+"开启直播失败");
                                // 加入重唤醒机制
                                JSWXMConnectPlayManager.getInstance().deviceWake();
                            }, 2000);
                        } else {
                            // In playback mode the sendCmdCanTalk result is only logged; the talk
                            // button is not clicked.
                            int sendCmdCanLive = IotManager.getInstance().sendCmdCanTalk();
                            AppLog.log("devon debug" + " " + TAG + " playback " + "sendCmdCanLive:" + sendCmdCanLive);
                        }
                    }
                    break;
                // Hand-up is forwarded as MSG_FINISH, so finish runs on a later pass of the loop,
                // and onDestroy then does the cleanup.
                case MSG_HAND_UP:
                    mainUiHandler.sendEmptyMessage(MSG_FINISH);
                    break;
                // permissionType is set before the request so that mPermissionCallback knows to
                // start talking when permission is granted. Below Android M there are no runtime
                // permissions, so onAgreement is called directly.
                case MSG_START_TALK:
                    permissionType = 1;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermission(mPermissionCallback, "android.permission.RECORD_AUDIO");
                    } else {
                        mPermissionCallback.onAgreement();
                    }
                    break;
                // Decides whether to build a new player connection. For example, live mode with a
                // view already created but not living leads to a rebuild, while playback mode with
                // a view already created is skipped.
                case MSG_CREATE_VIDEO_PLAYER_VIEW:
                    if (isVideoPlayerViewCreate && (playType != JSWXMIJKPlayType.JSWXMIJKPlayTypeLive || IotManager.getInstance().isLiving())) {
                        return;
                    }
                    createVideoPlayerView();
                    break;
                case MSG_SCREEN_SHOT:
                    if (IotManager.getInstance().isLiving() == false) {
                        AppLog.log("devon debug"+" "+TAG+" "+"非直播中");
                        return;
                    }
                    break;
                // Toggles the sound: volume 0.0 when it is currently on, and 1.0 when it is off.
                case MSG_VOLUME_CONTROL:
                    {
                        boolean isOpenVoice = IotManager.getInstance().isOpenVoice();
                        if (isOpenVoice) {
                            // 主动关闭视频的声音
                            IotManager.getInstance().setVoiceValue(JSWXMPlayActivity.this, 0.0f);
                        } else {
                            // 主动开启视频的声音
                            IotManager.getInstance().setVoiceValue(JSWXMPlayActivity.this, 1.0f);
                        }
                    }
                    break;
                // Works only while living. permissionType 2 makes onAgreement toggle local
                // recording after the storage, audio and location permissions are granted.
                case MSG_VIDEO_RECORD:
                    if (IotManager.getInstance().isLiving() == false) {
                        AppLog.log("devon debug"+" "+TAG+" "+"非直播中");
                        return;
                    }
                    permissionType = 2;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermission(mPermissionCallback, "android.permission.READ_EXTERNAL_STORAGE","android.permission.RECORD_AUDIO","android.permission.ACCESS_FINE_LOCATION","android.permission.WRITE_EXTERNAL_STORAGE");
                    } else {
                        mPermissionCallback.onAgreement();
                    }
                    break;
                case MSG_FINISH:
                    finish();
                    break;
                // Sent once a second by UpdateDateTimeHandler. A new SimpleDateFormat is created
                // on each tick, so no formatter instance is shared. For example, a count of 125
                // shows "02 : 05" next to the wall-clock time.
                case MSG_UPDATE_DATE_TIME:
                    try {
                        // 获取当前时间
                        Date currentTime = new Date();
                        // 创建日期格式化对象
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                        // 格式化时间为字符串
                        String timeString = formatter.format(currentTime);
                        String totalTimeString = getPlayTimeTotalCountString(playTimeTotalCount);
                        if (mTvCurrentDateTime != null) {
                            mTvCurrentDateTime.setText(timeString);
                        }
                        if (mTvVideoRealTimeCount != null) {
                            mTvVideoRealTimeCount.setText(totalTimeString);
                        }
                    } catch (Exception e) {
                        AppLog.log("devon debug" + " " + TAG + " " + "update date time exception = " + e.toString());
                    }

                    break;
                // Posted on the handshake event in download mode. Any earlier writer is ended
                // first, so a restart does not leave two writers on the same path. If
                // startDownload returns 0 or less, a device wake is scheduled 2 seconds later and
                // both flags keep their old values, so the retry timer still sees the download as
                // not healthy.
                case MSG_DOWNLOAD_RECORD_START:
                    // 录像开始下载
                    if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypeDownload) {
                        // 开始下载指定地址的录像
                        String path = AppFileUtil.getAppRootPath("/event") + "/" + startTimeForDownload + ".mp4";
                        // Replaces any downloadPath supplied by the intent; the finish step saves
                        // and shares this path.
                        downloadPath = path;
                        if (mEventDownLoadHelper != null) {
                            mEventDownLoadHelper.end();
                            mEventDownLoadHelper = null;
                        }
                        mEventDownLoadHelper = new EventDownLoadHelper(path);
                        int tag = IotManager.getInstance().startDownload(startTimeForDownload + "", 0);
                        AppLog.log("devon debug" + " " + TAG + " " + "download record start, tag = " + tag + ", path = " + path);
                        if (tag <= 0){
                            mainUiHandler.postDelayed(() -> {
                                AppLog.log("devon debug"+" "+TAG+" "+"开启直播失败");
                                // 加入重唤醒机制
                                JSWXMConnectPlayManager.getInstance().deviceWake();
                            }, 2000);
                            return;
                        }
                        // The flag is set before the status changes, so a retry tick that runs in
                        // between already skips this download.
                        isStartDownloadRecord = true;

                        int sendCmdCanLive = IotManager.getInstance().sendCmdCanTalk();
                        AppLog.log("devon debug" + " " + TAG + " download " + "sendCmdCanLive:" + sendCmdCanLive);
                        downloadStatusString = "start";
                        ToastUtils.showToast(startDownloadString);
                    }
                    break;
                // Sent by avDataCloseHandle on an error close and by the download branch of the
                // retry timer. It stops the SDK download and service and marks the run "fail". The
                // writer is left in place for the next start, or for backEvent(true), to end.
                case MSG_DOWNLOAD_RECORD_STOP:
                    // 录像停止下载
                    if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypeDownload) {
                        IotManager.getInstance().stopDownload();
                        IotManager.getInstance().stopService();
                        AppLog.log("devon debug"+" "+TAG+" "+"download record stop, path = " + downloadPath);
                        downloadStatusString = "fail";
                        isStartDownloadRecord = false;
                    }
                    break;
                // Posted on the end-of-download event. A positive byte count from the writer
                // counts as a real file and is saved to the album; a count of 0 means nothing was
                // written, and the run is marked interrupted instead.
                case MSG_DOWNLOAD_RECORD_FINISH:
                    // 录像完成下载
                    if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypeDownload) {
                        if (mEventDownLoadHelper != null) {
                            long size = mEventDownLoadHelper.getSize();
                            AppLog.log("devon debug" + " " + TAG + " " + "download record check is real complete, " + "下载统计:" + " size = " + size);
                            if (size > 0) {
                                mEventDownLoadHelper.end();
                                mEventDownLoadHelper = null;
                                boolean result = SaveFileUtil.saveVideoToLocalPhotosAlbum(JSWXMPlayActivity.this,downloadPath);
                                AppLog.log("devon debug" + " " + TAG + " " + "download record finish, " + "saveResult = " + result + ", path = " + downloadPath + ", totalSize = " + size);
                                if (result) {
                                    downloadStatusString = "success";
                                    ToastUtils.showToast(finishDownloadString);
                                    if (isShareVideoWhenComplete) {
                                        if (!TextUtils.isEmpty(downloadPath)) {
                                            MainActivity.shareVideo(JSWXMPlayActivity.this,downloadPath);
                                        }
                                    }
                                } else {
                                    downloadStatusString = "fail";
                                    ToastUtils.showToast(failDownloadString);
                                }
                                // The timer is stopped before backEvent(false) so that no later
                                // tick restarts a finished download. backEvent(false) then clears
                                // pending messages and releases the connect-play session, but the
                                // activity stays open.
                                stopRetryTimer();
                                backEvent(false);
                            } else {
                                interruptDownloadWhenException();
                            }
                        }
                        // Cleared in every download-finish path, including when the writer was
                        // already null.
                        isStartDownloadRecord = false;
                    }
                    break;
            }
        }
    };

    /**
     * Called on the main thread and also from avDataRecvHandle on the data thread. Marking the run
     * "interrupt" makes isDownloadCorrect return false, so the next retry tick restarts the
     * download.
     */
    private void interruptDownloadWhenException() {
        if (mEventDownLoadHelper != null) {
            mEventDownLoadHelper.end();
            mEventDownLoadHelper = null;
        }
        isStartDownloadRecord = false;
        downloadStatusString = "interrupt";
    }

    /**
     * 1 means start talking and 2 means toggle recording. It is set just before each permission
     * request, so when the user triggers both in quick succession, the later request decides what
     * onAgreement does.
     */
    private int permissionType;

    /**
     * Both actions check isDestroyNow, because a grant can arrive after the activity has been
     * destroyed.
     */
    private OnPermissionCallback mPermissionCallback = new OnPermissionCallback() {
        @Override
        public void onAgreement() {
            try {
                if (permissionType == 1) {
                    if (isDestroyNow) {
                        return;
                    }
                    if (IotManager.getInstance().isTalking() == false) {
                        IotManager.getInstance().startTalk();
                    }
                } else if (permissionType == 2) {
                    if (isDestroyNow) {
                        return;
                    }
                    // Recording is a toggle on the SDK's isVideo state. The second call stops
                    // recording and refreshes the media store with the mfilePath chosen by the
                    // first call, so the gallery picks up the file.
                    if (IotManager.getInstance().isVideo()) {
                        IotManager.getInstance().stopVideo();
                        AppFileUtil.refreshMedia(JSWXMPlayActivity.this,mfilePath);
                    } else {
                        // The name is built from DateUtlis.getCurrentTimeYMD plus ".mp4" and
                        // placed under AppFileUtil.getSdVideoPath.
                        fileName = DateUtlis.getCurrentTimeYMD()+".mp4";
                        mfilePath = AppFileUtil.getSdVideoPath()+ File.separator + fileName;
                        IotManager.getInstance().startVideo(mfilePath);
                    }
                }
            } catch (Exception e) {
                AppLog.log("devon debug" + " " + TAG + " " + "onAgreement exception = " + e.toString());
            }
        }

        private void startTalkNow() {
            IotManager.getInstance().startTalk();
        }

        @Override
        public void onRefuse() {
            AppLog.log("devon debug" + " " + TAG + " " + "permission onRefuse = 2131755048");
        }

    };

    /**
     * Passed to startConnect. Event notifications drive the stream start and the download finish,
     * media chunks arrive in avDataRecvHandle, and stream closes arrive in avDataCloseHandle.
     */
    private XP2PCallback mXP2PCallback = new XP2PCallback() {

        @Override
        public void fail(String s, int i) {
            AppLog.log("devon debug" + " " + TAG + " " + "live___" + String.format("fail(%s,%d)", s, i));
        }

        @Override
        public void commandRequest(String s, String s1) {
            AppLog.log("devon debug" + " " + TAG + " " + "live___" + String.format("commandRequest(%s, %s)", s, s1));
        }

        @Override
        public void xp2pEventNotify(String id, String msg, int event) {
            // Only events 1003, 1004 and 1009 lead to any action; the other codes are just logged.
            AppLog.log("devon debug" + " " + TAG + " " + "live___" + String.format("xp2pEventNotify(%s, %s, %d)", id, msg, event));
            if (1000 == event) {

            } else if (1001 == event) {

            } else if (1002 == event) {

            } else if (1003 == event) {
                AppLog.log("devon debug" + " " + TAG + " " + "p2p链路断开");
                // Stops the stream and leaves recovery to the retry timer, which notices on a
                // later tick that playback or the download is not progressing.
                IotManager.getInstance().stopStream();
            } else if (1004 == event) {
                AppLog.log("devon debug" + " " + TAG + " " + "服务器握手成功:" + id);
                // After the handshake, live and playback modes open the stream and download mode
                // starts the download; for an unknown play type nothing happens. Both paths go
                // through mainUiHandler, so this callback's thread never touches the SDK stream
                // calls directly.
                if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypeLive || playType == JSWXMIJKPlayType.JSWXMIJKPlayTypePlayback) {
                    //连接成功可以启动链接
                    if (mainUiHandler != null) {
                        mainUiHandler.sendEmptyMessage(MSG_OPEN_VIDEO_STREAM);
                    }
                } else if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypeDownload) {
                    // 此处启动拉取视频流
                    if (mainUiHandler != null) {
                        mainUiHandler.sendEmptyMessage(MSG_DOWNLOAD_RECORD_START);
                    }
                }
            } else if (1005 == event) {
                AppLog.log("devon debug" + " " + TAG + " " + "p2p链路初始化失败");
            } else if (1008 == event) {
                AppLog.log("devon debug" + " " + TAG + " " + "设备断开流，回放或下载完成会先断流再断开连接");
            } else if (1009 == event) {
                // The finish message runs the writer's size check, which decides between saving
                // the file and marking the run interrupted.
                AppLog.log("devon debug" + " " + TAG + " " + "结束了下载流");
                if (mainUiHandler != null) {
                    mainUiHandler.sendEmptyMessage(MSG_DOWNLOAD_RECORD_FINISH);
                }
            }

        }

        @Override
        public void avDataRecvHandle(String id, byte[] bytes, int len) {
            // In download mode every chunk goes to the helper that writes the .mp4 file, with len
            // passed as its length. A missing helper marks the download "interrupt", which the
            // retry timer treats as a failure.
            if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypeDownload) {
                // Read once: the main thread may end and clear the helper meanwhile.
                EventDownLoadHelper helper = mEventDownLoadHelper;
                if (helper != null) {
                    helper.putStream(bytes, len);
                    downloadStatusString = "progress";
                    AppLog.log("devon debug" + " " + TAG + " " + "download putStream len = " + len);
                }else {
                    // 此处mEventDownLoadHelper为null是异常情况
                    interruptDownloadWhenException();
                }
            } else if(playType == JSWXMIJKPlayType.JSWXMIJKPlayTypeLive || playType == JSWXMIJKPlayType.JSWXMIJKPlayTypePlayback){
                // In live and playback modes, a chunk longer than 50 bytes hides the loading GIF;
                // shorter chunks are only logged.
                if (bytes.length > 50) {
                    runOnUiThread(() -> {
                        layout_loading_animation.setVisibility(View.GONE);
                        if(gifDrawable != null) {
                            gifDrawable.stop();
                        }
                    });
                }else {
                    AppLog.log("devon debug" + " " + TAG + " " + "play data.length = " + bytes.length);
                }
            }
            AppLog.log("devon debug" + " " + TAG + " " + "live___" + String.format("avDataRecvHandle(%s, %d, %d)", id, bytes.length, len));
        }

        @Override
        public void avDataCloseHandle(String str, String mag, int code) {
            AppLog.log("devon debug" + " " + TAG + " " + "live___" + String.format("avDataCloseHandle(%s, %s, %d)", str, mag, code));

            // Acts only on code 2001 in download mode, where mag is expected to be JSON with
            // errormsg and errorcode. A "complete" message, or a run already marked "success",
            // returns without stopping. Missing keys or bad JSON are caught and printed, and no
            // stop is sent.
            if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypeDownload && code == 2001) {
                int errorCode = code;
                String errorMsgJsonString = "";
                if (!TextUtils.isEmpty(mag)) {
                    errorMsgJsonString = mag;
                }
                if (!TextUtils.isEmpty(errorMsgJsonString)) {
                    AppLog.log("devon debug" + " " + TAG + " " + "download avDataCloseHandle errorMsgJsonString = " + mag + ", errorCode = " + code);
                    try {
                        JSONObject jsonObject = new JSONObject(errorMsgJsonString);
                        String errorMsg = jsonObject.getString("errormsg");
                        errorCode = jsonObject.getInt("errorcode");
                        if (errorMsg.equals("complete")) {
                            // 视频下载完毕完成了
                            return;
                        }
                        // Prevents a close that arrives after the finish message saved the file
                        // from marking that download as failed.
                        if (downloadStatusString.equals("success")) {
                            return;
                        }
                        if (mainUiHandler != null) {
                            mainUiHandler.sendEmptyMessage(MSG_DOWNLOAD_RECORD_STOP);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        @Override
        public String onDeviceMsgArrived(String s, byte[] bytes, int i) {
            // Returns null for every device message.
            return null;
        }
    };
    /**
     * Path of the current local recording. It is kept between the start and stop taps so that the
     * stop can refresh that same file.
     */
    private String mfilePath;
    private String fileName;


    // 封装一个通用的权限申请方法
    private void requestPermission(OnPermissionCallback callback, String... permission) {
        // Wraps PermissionsUtils around the given callback, which may be null. If every permission
        // is granted, onAgreement runs; if any is denied, onRefuse runs.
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
        }, permission);
    }

    /**
     * Formats seconds as two-digit-padded minutes and seconds. For example, 3725 gives minute 62
     * and second 5, shown as "62 : 05". Minutes are not capped, so 6000 shows "100 : 00".
     */
    private String getPlayTimeTotalCountString(int pTotalCount) {
        int minute = pTotalCount / 60;
        int second = pTotalCount % 60;
        String minuteString = "";
        String secondString = "";
        if (minute < 10) {
            minuteString = "0"+minute;
        }else {
            minuteString = ""+minute;
        }
        if (second < 10) {
            secondString = "0"+second;
        }else {
            secondString = ""+second;
        }
        return minuteString+" : "+secondString;
    }

    /**
     * Any previous ticker is stopped first, so live-mode retries do not stack tickers. The first
     * MSG_START_CONNECT is sent at once, so the counter reads "00 : 01" straight away, and each
     * tick then reschedules itself.
     */
    private void startUpdateDateTimeThread() {
        try {
            stopUpdateDateTimeThread();
            updateDateTimeThread = new HandlerThread(TAG);
            updateDateTimeThread.start();
            updateDateTimeHandler = new JSWXMPlayActivity.UpdateDateTimeHandler(updateDateTimeThread.getLooper());
            updateDateTimeHandler.sendEmptyMessage(MSG_START_CONNECT);
        } catch (Exception u) {
            AppLog.log("devon debug" + " " + TAG + " " + "startUpdateDateTimeThread exception = " + u.toString());
        }
    }

    /**
     * Clearing the queue and nulling the handler ends the self-rescheduling loop, since a tick
     * that is already running sees the null and does not post again. Quitting the looper then lets
     * the thread end.
     */
    private void stopUpdateDateTimeThread() {
        try {
            if (updateDateTimeHandler != null) {
                updateDateTimeHandler.removeCallbacksAndMessages(null);
                updateDateTimeHandler = null;
            }
            if (updateDateTimeThread != null) {
                updateDateTimeThread.getLooper().quit();
                updateDateTimeThread = null;
            }
        } catch (Exception t) {
            AppLog.log("devon debug" + " " + TAG + " " + "stopUpdateDateTimeThread exception = " + t.toString());
        }
    }



    /**
     * The first tick comes after 10 seconds and later ticks every 5 seconds, on the Timer thread.
     * Live mode stops the timer once living; playback mode keeps ticking but only resets the
     * counter once isPlayingNow is set; download mode restarts unless the download is active or
     * its status is healthy.
     */
    private void startRetryTimer() {
        try {
            // Any earlier timer is cancelled first, so repeated calls never leave two timers
            // running.
            stopRetryTimer();
            retryTimer = new Timer();
            retryTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypeLive) {
                        boolean isOpenNow = IotManager.getInstance().isLiving();
                        if (isOpenNow) {
                            // 直播已经开启成功了，不需要再继续了
                            AppLog.log("devon debug" + " " + TAG + " " + "RetryTimer now is in living, and retryCount = " + retryCount);
                            // Cancelling the Timer from inside its own task lets the current run
                            // finish and prevents any further runs.
                            stopRetryTimer();
                        } else {
                            // 直播尚未开启
                            isVideoPlayerViewCreate = false;
                            // For example, three ticks in a row without living bring the count to
                            // 3; the tick that takes it to 10001 stops retrying.
                            retryCount++;
                            AppLog.log("devon debug" + " " + TAG + " " + "RetryTimer current retryCount = " + retryCount);
                            if (retryCount > RETRY_MAX_COUNT) {
                                timeoutRetryTimer();
                                AppLog.log("devon debug" + " " + TAG + " " + "RetryTimer 重试次数上限");
                                return;
                            }
                            // 重试：释放后重新初始化
                            backEvent(false);
                            if (mainUiHandler != null) {
                                // initData(true) touches views, so it is posted to the main thread
                                // 1 second later. There it swaps in a new TextureView and
                                // reconnects.
                                mainUiHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        initData(true);
                                    }
                                },1000);
                            }
                        }
                    } else if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypePlayback) {
                        if (isPlayingNow) {
                            // 回放已经开始了，不需要再继续了
                            AppLog.log("devon debug" + " " + TAG + " " + "RetryTimer now is in playback, and retryCount = " + retryCount);
                            retryCount = 0;
                            return;
                        }else {
                            // 回放尚未开始
                            isVideoPlayerViewCreate = false;
                            retryCount++;
                            AppLog.log("devon debug" + " " + TAG + " " + "RetryTimer current retryCount = " + retryCount);
                            if (retryCount > RETRY_MAX_COUNT) {
                                timeoutRetryTimer();
                                AppLog.log("devon debug" + " " + TAG + " " + "RetryTimer 重试次数上限");
                                return;
                            }
                            // 重试：释放后重新初始化
                            backEvent(false);
                            if (mainUiHandler != null) {
                                mainUiHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        initData(true);
                                    }
                                },1000);
                            }
                        }
                    } else if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypeDownload) {
                        // While a download is running, or its status is healthy, only the counter
                        // is reset.
                        if (isStartDownloadRecord) {
                            // 此处正在下载中，不需要处理了
                            retryCount = 0;
                            return;
                        }
                        if (isDownloadCorrect()) {
                            // 下载状态正常，则不干预
                            retryCount = 0;
                            return;
                        }
                        isVideoPlayerViewCreate = false;
                        retryCount++;
                        AppLog.log("devon debug" + " " + TAG + " " + "RetryTimer current retryCount = " + retryCount);
                        if (retryCount > RETRY_MAX_COUNT) {
                            timeoutRetryTimer();
                            AppLog.log("devon debug" + " " + TAG + " " + "RetryTimer 重试次数上限");
                            return;
                        }
                        // 重试：释放后重新初始化
                        backEvent(false);
                        // The stop message and the initData post must come after backEvent(false),
                        // because backEvent clears every pending message and runnable on
                        // mainUiHandler; anything posted before it would be dropped. The same
                        // order holds in the live and playback branches.
                        if (mainUiHandler != null) {
                            // Stops the SDK download and service and marks the run "fail" before
                            // the re-init. Download mode waits 3 seconds before initData(true),
                            // rather than 1 second.
                            mainUiHandler.sendEmptyMessage(MSG_DOWNLOAD_RECORD_STOP);
                        }
                        if (mainUiHandler != null) {
                            mainUiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    initData(true);
                                }
                            },3000);
                        }
                    } else {
                        // With an unknown play type there is nothing to retry, so the timer ends
                        // itself on its first tick.
                        stopRetryTimer();
                    }
                }
            },1000 * 10,1000 * 5);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.log("devon debug" + " " + TAG + " " + "RetryTimer startRetryTimer exception = " + e.toString());
        }
    }

    /**
     * Called from the main thread, from the player callback and from the timer thread. A second
     * Timer.cancel has no effect, so repeated calls do no harm.
     */
    private void stopRetryTimer() {
        try {
            retryCount = 0;
            if (retryTimer != null) {
                retryTimer.cancel();
            }
            retryTimer = null;
            AppLog.log("devon debug" + " " + TAG + " " + "RetryTimer stopRetryTimer");
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.log("devon debug" + " " + TAG + " " + "RetryTimer stopRetryTimer exception = " + e.toString());
        }
    }

    /**
     * On reaching the cap the timer just stops; the activity stays open in whatever state it is
     * in.
     */
    private void timeoutRetryTimer() {
        stopRetryTimer();
    }

    /**
     * Null or empty gives false. For example, "progress" gives true, while "fail" or "interrupt"
     * gives false.
     */
    private boolean isDownloadCorrect() {
        if (TextUtils.isEmpty(downloadStatusString))
            return false;
        if (downloadStatusString.equals("start") || downloadStatusString.equals("progress") || downloadStatusString.equals("success")) {
            // 此时下载正常进行中
            return true;
        }
        return false;
    }

    /**
     * With true (destroy), it clears the queue, nulls mainUiHandler so later sends from callbacks
     * or the timer are skipped by their null checks, stops both timers, ends the writer and
     * releases with argument 1. With false (retry or finished download), it clears the queue,
     * keeps the handler and releases with 3; the retry timer and the date-time thread keep
     * running.
     */
    private void backEvent(boolean isDestroy) {
        if (isDestroy) {
            if (mainUiHandler != null) {
                mainUiHandler.removeCallbacksAndMessages(null);
                mainUiHandler = null;
            }
            stopRetryTimer();
            stopUpdateDateTimeThread();
            if (mEventDownLoadHelper != null) {
                mEventDownLoadHelper.end();
                mEventDownLoadHelper = null;
            }
            JSWXMGlobalManager.getInstance().JSWXMGlobal_release(JSWXMFlutterCallbackType.JSWXMFlutterCallbackType_ConnectPlay, 1);
        } else {
            if (mainUiHandler != null) {
                mainUiHandler.removeCallbacksAndMessages(null);
            }
            if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypeDownload) {
                JSWXMGlobalManager.getInstance().JSWXMGlobal_release(JSWXMFlutterCallbackType.JSWXMFlutterCallbackType_ConnectPlay, 3);
            }else {
                JSWXMGlobalManager.getInstance().JSWXMGlobal_release(JSWXMFlutterCallbackType.JSWXMFlutterCallbackType_ConnectPlay, 3);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set before the cleanup so that permission grants and any connect message arriving
        // afterwards return without touching the SDK.
        isDestroyNow = true;
        backEvent(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks the connect-play manager to reconnect on every resume, including the first one
        // right after onCreate.
        JSWXMConnectPlayManager.getInstance().retryConnect();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must be bound before initData, which sets their text and hands a TextureView to
        // the player. The retry timer starts only for the three known modes; if initData returns
        // early, playType stays unknown and no timer starts.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iot_play_by_jsw);
        initView();
        initData(false);
        if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypeLive) {
            startRetryTimer();
        } else if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypePlayback) {
            startRetryTimer();
        } else if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypeDownload) {
            startRetryTimer();
        }
    }

    private void initView() {
        mCommonTitleBar = (CommonTitleBar) findViewById(R.id.view_title_bar);
        mTextureParentView = (RelativeLayout) findViewById(R.id.layout_texture_parent);
        mTextureViewForM5 = (TextureView) findViewById(R.id.texture_view_m5);
        mTextureViewForT6 = (TextureView) findViewById(R.id.texture_view_t6);
        mTvDeviceName = (TextView) findViewById(R.id.tv_device_name);
        mTvDeviceRoom = (TextView) findViewById(R.id.tv_device_room);
        mTvCurrentDateTime = (TextView) findViewById(R.id.tv_current_date_time);
        mTvVideoRealTimeCount = (TextView) findViewById(R.id.tv_real_video_time_count);
        mTvVideoRealTips = (TextView) findViewById(R.id.tv_real_video_tips);
        rlBottomView1 = (RelativeLayout) findViewById(R.id.rl_bottom_1);
        rlBottomView2 = (RelativeLayout) findViewById(R.id.rl_bottom_2);
        mBtnHandUp1 = (Button) findViewById(R.id.btn_hand_up_1);
        mBtnTalk1 = (Button) findViewById(R.id.btn_talk_1);
        mBtnHandUp2 = (Button) findViewById(R.id.btn_hand_up_2);

        // Gif控件
        layout_loading_animation = (RelativeLayout) findViewById(R.id.layout_loading_animation);
        gifImageView = (GifImageView) findViewById(R.id.dialog_load_view_gif);
        gifDrawable = (GifDrawable) gifImageView.getDrawable();
        // 获取屏幕的宽度和高度
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mTextureViewForM5.getLayoutParams();
        layoutParams.width = screenWidth;
        // For example, a 1080-pixel-wide screen gives 1080 × 1080 / 1920 = 607.5, which integer
        // division truncates to 607, so the view is 1080 × 607 before rotation.
        layoutParams.height = screenWidth * 1080 /1920;
        // 居中
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mTextureViewForM5.setLayoutParams(layoutParams);
        mTextureViewForM5.requestLayout();
        // The rotation is about the view's centre, so on screen the 1080 × 607 view appears 607
        // wide and 1080 tall. The parent is made screenWidth tall (1080 × 1080) so the rotated
        // picture fits.
        mTextureViewForM5.setRotation(90);
        RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) mTextureViewForT6.getLayoutParams();
        layoutParams2.width = screenWidth;
        layoutParams2.height = screenWidth * 1080 /1920;
        // 居中
        layoutParams2.addRule(RelativeLayout.CENTER_IN_PARENT);
        mTextureViewForT6.setLayoutParams(layoutParams2);
        mTextureViewForT6.requestLayout();
        mTextureViewForT6.setRotation(-90);
        LinearLayout.LayoutParams layoutParams3 = (LinearLayout.LayoutParams) mTextureParentView.getLayoutParams();
        layoutParams3.height = screenWidth;
        layoutParams3.width = LinearLayout.LayoutParams.MATCH_PARENT;
        mTextureParentView.setLayoutParams(layoutParams3);
        mTextureParentView.requestLayout();

        // All three buttons share onClick, which tells them apart by view id.
        mBtnHandUp1.setOnClickListener(this::onClick);
        mBtnTalk1.setOnClickListener(this::onClick);
        mBtnHandUp2.setOnClickListener(this::onClick);

        // The surface listeners on both layout views only log their callbacks.
        mTextureViewForM5.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
                    int height) {
                AppLog.log("devon debug" + " " + "TextureView" + " " + TAG + " " + "mTextureView onSurfaceTextureAvailable");
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
                    int height) {
                AppLog.log("devon debug" + " " + "TextureView" + " " + TAG + " " + "mTextureView onSurfaceTextureSizeChanged");
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                AppLog.log("devon debug" + " " + "TextureView" + " " + TAG + " " + "mTextureView onSurfaceTextureDestroyed");
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                AppLog.log("devon debug" + " " + "TextureView" + " " + TAG + " " + "mTextureView onSurfaceTextureUpdated");
            }
        });

        mTextureViewForT6.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
                                                  int height) {
                AppLog.log("devon debug" + " " + "TextureView" + " " + TAG + " " + "mTextureView onSurfaceTextureAvailable");
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
                                                    int height) {
                AppLog.log("devon debug" + " " + "TextureView" + " " + TAG + " " + "mTextureView onSurfaceTextureSizeChanged");
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                AppLog.log("devon debug" + " " + "TextureView" + " " + TAG + " " + "mTextureView onSurfaceTextureDestroyed");
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                AppLog.log("devon debug" + " " + "TextureView" + " " + TAG + " " + "mTextureView onSurfaceTextureUpdated");
            }
        });

        // The listener removes itself on the first layout pass, so it runs only once per view.
        mTextureViewForM5.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // 移除观察者，防止内存泄漏
                    mTextureViewForM5.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    // 对于旧版本，使用 removeGlobalOnLayoutListener
                    mTextureViewForM5.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // 获取 TextureView 的尺寸
                int width = mTextureViewForM5.getWidth();
                int height = mTextureViewForM5.getHeight();
            }
        });
        mTextureViewForT6.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // 移除观察者，防止内存泄漏
                    mTextureViewForT6.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    // 对于旧版本，使用 removeGlobalOnLayoutListener
                    mTextureViewForT6.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // 获取 TextureView 的尺寸
                int width = mTextureViewForT6.getWidth();
                int height = mTextureViewForT6.getHeight();
            }
        });

        // Any other action value from the title bar is ignored.
        mCommonTitleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View view, int action, String extra) {
                // 左侧文字或左侧按钮
                if (action == 1 || action == 2) {
                    if (mainUiHandler != null) {
                        mainUiHandler.sendEmptyMessage(MSG_FINISH);
                    }
                }
            }
        });

        // 开始展示加载动画
        layout_loading_animation.setVisibility(View.VISIBLE);
        // 启动移动动画
        if (gifDrawable != null) {
            // The GIF keeps playing until player status 3 or the first media chunk longer than 50
            // bytes hides it.
            gifDrawable.start();
        }

    }

    /**
     * Runs on the first start and again on each retry, re-reading the intent each time. A missing
     * intent, outer map or "dataSource" map returns early and leaves the current state as it was.
     * Any wrong-typed value throws ClassCastException, which the outer catch logs, and the connect
     * call is then skipped.
     */
    private void initData(boolean isRetry) {
        // Turns on SDK logging again each time initData runs.
        IotManager.getInstance().setLog(true);
        try {
            Intent intent = getIntent();
            if (intent == null) {
                return;
            }
            HashMap params = (HashMap) intent.getSerializableExtra(INTENT_PARAMETERS_FOR_PLAY);
            dataHashMap = params;
            if (dataHashMap == null) {
                return;
            }
            // An absent timeoutCount becomes 0 and is passed unchanged to the connect call.
            Integer timeoutCountForBack = (Integer) dataHashMap.get("timeoutCount");
            if (timeoutCountForBack == null) {
                timeoutCountForBack = 0;
            }
            // From here on, the local map, not the field, is the dataSource map, and it is the map
            // handed to the connect call at the end.
            HashMap dataHashMap = (HashMap) params.get("dataSource");
            if (dataHashMap == null) {
                return;
            }
            Boolean isFromNotificationClickTemp = (Boolean) dataHashMap.get("isFromNotificationClick");
            if (isFromNotificationClickTemp != null) {
                isFromNotificationClick = isFromNotificationClickTemp.booleanValue();
            }
            Boolean isShareVideoWhenCompleteTemp = (Boolean) dataHashMap.get("isShareVideoWhenComplete");
            if (isShareVideoWhenCompleteTemp != null) {
                isShareVideoWhenComplete = isShareVideoWhenCompleteTemp.booleanValue();
            }
            p2p_name = (String) dataHashMap.get("p2p_name");
            p2p_product = (String) dataHashMap.get("p2p_product");
            product_id = (String) dataHashMap.get("product_id");
            xmSn = (String) dataHashMap.get("sn");
            deviceName = (String) dataHashMap.get("deviceName");
            roomName = (String) dataHashMap.get("roomName");
            callTalkName = (String) dataHashMap.get("callTalkName");
            handUpName = (String) dataHashMap.get("handUpName");
            realVideoName = (String) dataHashMap.get("realVideoName");
            connecting = (String) dataHashMap.get("connecting");
            idEmptyError = (String) dataHashMap.get("native_string_for_id_empty_error");
            gmtSn = (String) dataHashMap.get("gmtSn");
            gmtDeviceTypeString = (String) dataHashMap.get("gmtDeviceTypeString");
            String wakeKey = (String) dataHashMap.get("wakeKey");
            Integer playType = (Integer) dataHashMap.get("playType");
            Integer startTime = (Integer) dataHashMap.get("startTime");
            Integer endTime = (Integer) dataHashMap.get("endTime");
            Integer channel = (Integer) dataHashMap.get("channel");
            Boolean isRetryWake = (Boolean) dataHashMap.get("isRetryWake");
            String downloadPath = (String) dataHashMap.get("downloadPath");
            String startDownload = (String) dataHashMap.get("startDownload");
            String finishDownload = (String) dataHashMap.get("finishDownload");
            String failDownload = (String) dataHashMap.get("failDownload");
            // playType is only updated when the key is present; any value outside the three known
            // modes becomes JSWXMIJKPlayTypeUnknow.
            if (playType != null) {
                int type = playType.intValue();
                if (type == JSWXMIJKPlayType.JSWXMIJKPlayTypeLive) {
                    // 直播
                    this.playType = JSWXMIJKPlayType.JSWXMIJKPlayTypeLive;
                } else if (type == JSWXMIJKPlayType.JSWXMIJKPlayTypePlayback) {
                    // 回放
                    this.playType = JSWXMIJKPlayType.JSWXMIJKPlayTypePlayback;
                } else if (type == JSWXMIJKPlayType.JSWXMIJKPlayTypeDownload) {
                    // 下载
                    this.playType = JSWXMIJKPlayType.JSWXMIJKPlayTypeDownload;
                } else {
                    this.playType = JSWXMIJKPlayType.JSWXMIJKPlayTypeUnknow;
                }
            }
            // The same start time, end time and channel fill both the playback fields and the
            // download fields, whichever mode is active.
            if (startTime != null) {
                this.startTimeForPlayback = startTime.intValue();
                this.startTimeForDownload = startTime.intValue();
            }
            if (endTime != null) {
                this.endTimeForPlayback = endTime.intValue();
                this.endTimeForDownload = endTime.intValue();
            }
            if (channel != null) {
                this.channelForPlayback = channel.intValue();
                this.channelForDownload = channel.intValue();
            }
            if (isRetryWake != null) {
                this.isRetryWake = isRetryWake;
            }
            if (!TextUtils.isEmpty(downloadPath)) {
                this.downloadPath = downloadPath;
            }
            if (!TextUtils.isEmpty(startDownload)) {
                this.startDownloadString = startDownload;
            }
            if (!TextUtils.isEmpty(finishDownload)) {
                this.finishDownloadString = finishDownload;
            }
            if (!TextUtils.isEmpty(failDownload)) {
                this.failDownloadString = failDownload;
            }

            // Labels are set even when the map has no value for them; TextView shows null as empty
            // text.
            mTvDeviceName.setText(deviceName);
            mTvDeviceRoom.setText(roomName);
            mTvVideoRealTips.setText(realVideoName);
            mBtnHandUp1.setText(handUpName);
            mBtnTalk1.setText(callTalkName);
            mBtnHandUp2.setText(handUpName);

            // Live mode starts the clock thread on every call, including retries, hides the title
            // bar and shows only the second bottom bar.
            if (this.playType == JSWXMIJKPlayType.JSWXMIJKPlayTypeLive) {
                // 直播
                startUpdateDateTimeThread();
                mCommonTitleBar.setVisibility(View.GONE);
                rlBottomView1.setVisibility(View.GONE);
                rlBottomView2.setVisibility(View.VISIBLE);
            } else if (this.playType == JSWXMIJKPlayType.JSWXMIJKPlayTypePlayback) {
                // 回放
                mTvCurrentDateTime.setVisibility(View.GONE);
                mTvVideoRealTimeCount.setVisibility(View.GONE);
                mTvDeviceName.setVisibility(View.GONE);
                mTvDeviceRoom.setVisibility(View.GONE);
                mTvVideoRealTips.setVisibility(View.GONE);
                rlBottomView1.setVisibility(View.GONE);
                rlBottomView2.setVisibility(View.GONE);
                mCommonTitleBar.setVisibility(View.VISIBLE);
                // Playback and download modes hide the overlays and put the device name in the
                // title bar, creating a centre TextView if the bar has none.
                TextView tvTitle = mCommonTitleBar.getCenterTextView();
                if (tvTitle == null) {
                    tvTitle = new TextView(this);
                    mCommonTitleBar.setCenterView(tvTitle);
                }
                tvTitle.setText(deviceName);
            } else if (this.playType == JSWXMIJKPlayType.JSWXMIJKPlayTypeDownload) {
                // 下载
                mCommonTitleBar.setVisibility(View.GONE);
                mTvCurrentDateTime.setVisibility(View.GONE);
                mTvVideoRealTimeCount.setVisibility(View.GONE);
                mTvDeviceName.setVisibility(View.GONE);
                mTvDeviceRoom.setVisibility(View.GONE);
                mTvVideoRealTips.setVisibility(View.GONE);
                rlBottomView1.setVisibility(View.GONE);
                rlBottomView2.setVisibility(View.GONE);
                mCommonTitleBar.setVisibility(View.VISIBLE);
                TextView tvTitle = mCommonTitleBar.getCenterTextView();
                if (tvTitle == null) {
                    tvTitle = new TextView(this);
                    mCommonTitleBar.setCenterView(tvTitle);
                }
                tvTitle.setText(deviceName);
            }

            // On the first run the layout view that matches the device type goes to the player. If
            // the type is empty or not one of the four known values, no player is set up, but the
            // connect call below still runs.
            if (!isRetry) {
                // 第一次初始化不需要重新销毁VideoPlayer
                if (!TextUtils.isEmpty(gmtDeviceTypeString)) {
                    if (gmtDeviceTypeString.equals("M5FV") || gmtDeviceTypeString.equals("M5VW")) {
                        this.mTextureViewForM5.setVisibility(View.VISIBLE);
                        this.mTextureViewForT6.setVisibility(View.GONE);
                        IotManager.getInstance().initPlayer(this.mTextureViewForM5, mIJKPlayerListener);
                        JSWXMGlobalManager.getInstance().JSWXMGlobal_connectPlaySetCurrentPlayer(this.mTextureViewForM5);
                    }else if (gmtDeviceTypeString.equals("T6FV") || gmtDeviceTypeString.equals("T6VW")) {
                        this.mTextureViewForM5.setVisibility(View.GONE);
                        this.mTextureViewForT6.setVisibility(View.VISIBLE);
                        IotManager.getInstance().initPlayer(this.mTextureViewForT6, mIJKPlayerListener);
                        JSWXMGlobalManager.getInstance().JSWXMGlobal_connectPlaySetCurrentPlayer(this.mTextureViewForT6);
                    }
                }
            }else {
                // Every type other than M5FV and M5VW, including unknown non-empty strings, takes
                // the T6 path. On the first retry the layout view's params are reused; on later
                // retries the params come from the previous tempTextureView, which is removed if
                // it is still attached.
                try {
                    if (!TextUtils.isEmpty(gmtDeviceTypeString)) {
                        RelativeLayout.LayoutParams layoutParams = null;
                        if (gmtDeviceTypeString.equals("M5FV") || gmtDeviceTypeString.equals("M5VW")) {
                            if (this.mTextureViewForM5 != null && mTextureParentView != null) {
                                layoutParams = (RelativeLayout.LayoutParams) this.mTextureViewForM5.getLayoutParams();
                                mTextureParentView.removeView(this.mTextureViewForM5);
                            }
                        }else {
                            if (this.mTextureViewForT6 != null && mTextureParentView != null) {
                                layoutParams = (RelativeLayout.LayoutParams) this.mTextureViewForT6.getLayoutParams();
                                mTextureParentView.removeView(this.mTextureViewForT6);
                            }
                        }
                        if (this.tempTextureView != null && tempTextureView.getParent() == mTextureParentView) {
                            layoutParams = (RelativeLayout.LayoutParams) this.tempTextureView.getLayoutParams();
                            mTextureParentView.removeView(this.tempTextureView);
                        }
                        // Each retry gets a new TextureView, and with it a new surface for the
                        // player.
                        this.tempTextureView = new TextureView(this);
                        // 获取屏幕的宽高
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        int screenWidth = displayMetrics.widthPixels;
                        int screenHeight = displayMetrics.heightPixels;
                        layoutParams.width = screenWidth;
                        layoutParams.height = screenWidth * 1080 /1920;
                        // 居中
                        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        tempTextureView.setLayoutParams(layoutParams);
                        tempTextureView.requestLayout();
                        if (gmtDeviceTypeString.equals("M5FV") || gmtDeviceTypeString.equals("M5VW")) {
                            tempTextureView.setRotation(90);
                        }else {
                            tempTextureView.setRotation(-90);
                        }
                        LinearLayout.LayoutParams layoutParams3 = (LinearLayout.LayoutParams) mTextureParentView.getLayoutParams();
                        layoutParams3.height = screenWidth;
                        layoutParams3.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        mTextureParentView.setLayoutParams(layoutParams3);
                        mTextureParentView.requestLayout();

                        tempTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                            @Override
                            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
                                                                  int height) {
                                AppLog.log("devon debug" + " " + "TextureView" + " " + TAG + " " + "tempTextureView onSurfaceTextureAvailable");
                            }

                            @Override
                            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
                                                                    int height) {
                                AppLog.log("devon debug" + " " + "TextureView" + " " + TAG + " " + "tempTextureView onSurfaceTextureSizeChanged");
                            }

                            @Override
                            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                                AppLog.log("devon debug" + " " + "TextureView" + " " + TAG + " " + "tempTextureView onSurfaceTextureDestroyed");
                                return false;
                            }

                            @Override
                            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                                AppLog.log("devon debug" + " " + "TextureView" + " " + TAG + " " + "tempTextureView onSurfaceTextureUpdated");
                            }
                        });

                        tempTextureView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    // 移除观察者，防止内存泄漏
                                    tempTextureView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                } else {
                                    // 对于旧版本，使用 removeGlobalOnLayoutListener
                                    tempTextureView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                }

                                // 获取 TextureView 的尺寸
                                int width = tempTextureView.getWidth();
                                int height = tempTextureView.getHeight();
                            }
                        });

                        // The view is attached before initPlayer, and the global manager is told
                        // about it so it tracks the view currently in use.
                        mTextureParentView.addView(tempTextureView);
                        IotManager.getInstance().initPlayer(tempTextureView, mIJKPlayerListener);
                        JSWXMGlobalManager.getInstance().JSWXMGlobal_connectPlaySetCurrentPlayer(tempTextureView);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.log("devon debug"+" "+TAG+" remove textureView exception = " + e.toString());
                }
            }

            // The connect call gets the inner dataSource map and the cached callback, so every
            // retry passes the same callback object.
            JSWXMGlobalManager.getInstance().JSWXMGlobal_connectPlayConnectTargetDevice(dataHashMap, timeoutCountForBack, false, getConnectPlayCallback());
        } catch (Exception e) {
            AppLog.log("devon debug"+" "+TAG+" parse play data from flutter exception = " + e.toString());
        }
    }

    /**
     * Computes scale factors and applies them to the view's transform, scaling about the centre.
     * For example, a 640 × 480 size on a 1080 × 1920 screen takes the first branch: ratioX = 1080
     * / 640 = 1.6875 and ratioY = 1920 / 480 = 4.0, about the point (320, 240).
     */
    private void updateTextureViewScaling(int width, int height, TextureView textureView) {
        // 获取屏幕的宽高
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;
        int screenWidth = displayMetrics.widthPixels;

        float ratioX = 1.0f;
        float ratioY = 1.0f;

        // 判断宽高比并调整缩放比例
        if (screenWidth > width && screenWidth > height) {
            ratioX = (float) screenWidth / width;
            ratioY = (float) screenHeight / height;
        } else if (screenWidth < width && screenHeight < height) {
            ratioX = (float) height / screenHeight;
            ratioY = (float) width / screenWidth;
        } else if (width > screenWidth) {
            ratioY = (float) width / screenWidth / ((float) height / screenHeight);
        } else if (height > screenHeight) {
            ratioX = height / (float) screenWidth / (width / (float) screenWidth);
        }

        // 设置缩放比例
        int focusX = width / 2;
        int focusY = height / 2;
        Matrix matrix = new Matrix();
        matrix.setScale(ratioX, ratioY, focusX, focusY);
        textureView.setTransform(matrix);
    }

    // 手动控制视频播放
    private void createVideoPlayerView() {
        // A null payload, or one missing xp2p_info, p2p_name or p2p_product, returns without
        // setting isVideoPlayerViewCreate, so a later standby message can try again. An exception
        // while reading the payload finishes the activity.
        AppLog.log("devon debug"+" "+TAG+" createVideoPlayerView trigger！");
        XmMqttResponse.PayloadDTO targetModel = JSWXMGlobalManager.getInstance().JSWXMGlobal_connectPlayGetCurrentVideoUrl();
        if (targetModel != null) {
            try {
                String xp2pInfo = targetModel.getXp2p_info();
                String deviceP2pName = targetModel.getP2p_name();
                String deviceP2pProduct = targetModel.getP2p_product();
                if (TextUtils.isEmpty(xp2pInfo) || TextUtils.isEmpty(deviceP2pName) || TextUtils.isEmpty(deviceP2pProduct)) {
                    return;
                }
                isVideoPlayerViewCreate = true;
                mIotConfig = new IotConfig();
                mIotConfig.xp2p_info = xp2pInfo;
                mIotConfig.device_name = deviceP2pName;
                mIotConfig.product_id = deviceP2pProduct;
                AppLog.log("devon debug"+" "+TAG+" "+"xp2p_info = " + xp2pInfo + ", p2p_name = " + deviceP2pName + ", product = " + deviceP2pProduct);
                // Any previous SDK session is stopped before the new connect, which is posted 200
                // ms later as a separate message rather than called inline.
                IotManager.getInstance().stopService();
                if (mainUiHandler != null) {
                    mainUiHandler.sendEmptyMessageDelayed(MSG_START_CONNECT, 200);
                }
                AppLog.log("devon debug"+" "+TAG+" "+"腾讯xp2p版本："+XP2P.getVersion());
            } catch (Exception e) {
                AppLog.log("devon debug"+" "+TAG+" get JSWXMGlobal_connectPlayGetCurrentVideoUrl exception = " + e.toString());
                if (mainUiHandler != null) {
                    mainUiHandler.sendEmptyMessage(MSG_FINISH);
                }
            }
        }
    }

    /**
     * Both hand-up buttons lead to finish and the talk button leads to the permission request.
     * After destroy mainUiHandler is null, and the clicks are ignored.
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






    /**
     * Runs on the HandlerThread's looper. Each tick adds one second to the counter, asks the main
     * thread to redraw, and posts the next tick 1000 ms later; the loop ends once
     * stopUpdateDateTimeThread has nulled the handler.
     */
    private class UpdateDateTimeHandler extends Handler {
        public UpdateDateTimeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message paramMessage) {
            if (paramMessage.what == MSG_START_CONNECT) {
                // This is the only place the counter is written; the main thread only reads it
                // when it draws.
                playTimeTotalCount += 1;
                if (mainUiHandler != null) {
                    mainUiHandler.sendEmptyMessage(MSG_UPDATE_DATE_TIME);
                }
                if (updateDateTimeHandler != null) {
                    updateDateTimeHandler.sendEmptyMessageDelayed(MSG_START_CONNECT, 1000);
                }
            }
        }
    }



    /**
     * Anything other than a HashMap with a non-empty "type" of ResponseCallbackKeyForConnectPlay
     * and a non-empty "data" string is ignored.
     */
    private void parseCallbackData(Object inputParameters) {
        if (inputParameters == null) {
            return;
        }
        if (!(inputParameters instanceof HashMap)) {
            return;
        }
        HashMap map1 = (HashMap) inputParameters;
        String type = (String) map1.get("type");
        if (TextUtils.isEmpty(type)) {
            return;
        }
        if (type.equals("ResponseCallbackKeyForConnectPlay")) {
            String map_data = (String) map1.get("data");
            if (TextUtils.isEmpty(map_data)) {
                return;
            }
            // The contains check is a cheap filter. The value under this key is itself a JSON
            // string holding isReady, isPlayNow, videoUrl and cmdCode; videoUrl is left out when
            // the manager holds none (it is unused here), any other missing field throws, is
            // logged, and no view is created.
            if (map_data.contains("ResponseCallbackKeyForConnectPlay_videoPlayerCreateStandby")) {
                // 通知是否可以创建画面
                try {
                    JSONObject mJsonObject = new JSONObject(map_data);
                    String data = mJsonObject.getString("ResponseCallbackKeyForConnectPlay_videoPlayerCreateStandby");
                    JSONObject mJsonObject2 = new JSONObject(data);
                    boolean isReady = mJsonObject2.getBoolean("isReady");
                    boolean isPlayNow = mJsonObject2.getBoolean("isPlayNow");
                    String videoUrl = mJsonObject2.optString("videoUrl");
                    int cmdCode = mJsonObject2.getInt("cmdCode");
                    // Both flags must be true; for example, isReady true with isPlayNow false does
                    // nothing. cmdCode is only logged, and repeated standby messages are filtered
                    // by the isVideoPlayerViewCreate check in MSG_CREATE_VIDEO_PLAYER_VIEW.
                    if (isReady && isPlayNow) {
                        AppLog.log("devon debug"+" "+TAG+" "+"create play view with cmdCode = " + cmdCode);
                        // 立马创建播放视频的界面和播放动作
                        if (mainUiHandler != null) {
                            mainUiHandler.sendEmptyMessage(MSG_CREATE_VIDEO_PLAYER_VIEW);
                        }
                    }
                } catch (JSONException e) {
                    AppLog.log("devon debug"+" "+TAG+" "+"parse videoPlayerCreateStandby exception = " + e.toString());
                }
            }
        }
    }

    private JSWXMConnectPlayCallback connectPlayCallback = null;
    /**
     * The callback is created once per activity, with the id
     * JSWXMPlayActivity_getConnectPlayCallback, and later calls return the same object. Its
     * responses are passed straight to parseCallbackData.
     */
    private JSWXMConnectPlayCallback getConnectPlayCallback() {
        if (connectPlayCallback == null) {
            String callId = TAG + "_" + "getConnectPlayCallback";
            connectPlayCallback = new JSWXMConnectPlayCallback(2, callId,  new JSWXMConnectPlayCallback.ResponseConnectPlayOperationInterface() {
                @Override
                public void responseConnectPlayOperation(Object  data) {
                    JSWXMPlayActivity.this.parseCallbackData(data);
                }
            });
        }
        return connectPlayCallback;
    }

}
