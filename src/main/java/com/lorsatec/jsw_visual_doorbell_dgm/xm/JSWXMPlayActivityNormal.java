/*
 * Runs a full-screen screen for one device in one of three modes: live view, playback of a time
 * range, or download of a recording. The mode comes from a HashMap in the launching Intent. On
 * start, the screen either connects MQTT or sends a wake request. MQTT replies then fill an
 * IotConfig and start a P2P connection through IotManager. The P2P handshake event posts a message
 * to mainUiHandler, which opens the stream, the playback or the download. Downloaded bytes flow
 * into an EventDownLoadHelper until the finish event saves the file. A 10-second watchdog re-wakes
 * the device while no live picture arrives, and a background HandlerThread ticks once per second
 * to refresh the clock labels.
 */
package com.lorsatec.jsw_visual_doorbell_dgm.xm;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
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
import com.lorsatec.jsw_visual_doorbell_dgm.xm.bean.JSWXMIJKPlayType;
import com.mylhyl.acp.AcpListener;
import com.tencent.xnet.XP2PCallback;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.xm_mqtt.XmMqttManager;
import com.xm.xm_mqtt.bean.XmMqttResponse;
import com.xm.xm_mqtt.bean.XmWakeBean;
import com.xm.xm_mqtt.callback.XmMqttListener;
import com.jalvivia.base_mvp.listener.OnPermissionCallback;
import com.jalvivia.linaction.utils.AppFileUtil;
import com.jalvivia.linaction.utils.AppLog;
import com.jalvivia.linaction.utils.DateUtlis;
import com.jalvivia.linaction.utils.GsonUtils;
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

import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class JSWXMPlayActivityNormal extends Activity {
    /**
     * Intent extra key for a serializable HashMap. initData reads a nested "dataSource" map from
     * it that holds the device ids, the UI labels, playType, the time range and the download
     * toasts.
     */
    public static final String INTENT_PARAMETERS_FOR_PLAY = "INTENT_PARAMETERS_FOR_PLAY";

    private static final String TAG = "JSWXMPlayActivityNormal";

    // 是否仅在实时观看页面显示挂断
    private static final boolean IS_SUPPORT_DISPLAY_HAND_UP_ONLY = true;
    // 是否支持回放用户重复操作
    private static final boolean IS_SUPPORT_PLAY_BACK_REPEAT = false;
    // 是否支持录像保存到相册
    private static final boolean IS_SUPPORT_SAVE_VIDEO_TO_ALBUM_BY_XM = false;

    /**
     * Message codes for mainUiHandler. MSG_START_CONNECT is also the tick code of
     * UpdateDateTimeHandler, which runs on its own looper, so the two uses never share a queue.
     */
    private static final int MSG_START_CONNECT = 0x11;
    private static final int MSG_OPEN_VIDEO_STREAM = 0x12;
    private static final int MSG_HAND_UP = 0x13;
    private static final int MSG_FINISH = 0x15;
    private static final int MSG_CREATE_VIDEO_PLAYER_VIEW = 0x16;
    private static final int MSG_START_TALK = 0x14;
    private static final int MSG_UPDATE_DATE_TIME = 0x20;
    private static final int MSG_VIDEO_RECORD = 0x17;
    private static final int MSG_SCREEN_SHOT = 0x18;
    private static final int MSG_VOLUME_CONTROL = 0x19;
    private static final int MSG_DOWNLOAD_RECORD_START = 0x21;
    private static final int MSG_DOWNLOAD_RECORD_STOP = 0x22;
    private static final int MSG_DOWNLOAD_RECORD_FINISH = 0x23;

    private Button mBtnHandUp1, mBtnTalk1, mBtnHandUp2;
    private RelativeLayout rlBottomView1, rlBottomView2;
    private TextView mTvVideoRealTimeCount, mTvVideoRealTips, mTvDeviceName, mTvDeviceRoom, mTvCurrentDateTime;
    private RelativeLayout mTextureParentView;
    private TextureView mTextureViewForM5, mTextureViewForT6;
    private RelativeLayout layout_loading_animation;
    private GifImageView gifImageView;
    private GifDrawable gifDrawable;

    /**
     * Chooses what mPermissionCallback.onAgreement does once permissions are granted: 1 starts
     * talk, 2 toggles local recording. It is set right before each permission request, so the
     * latest request decides.
     */
    private int permissionType;
    private CommonTitleBar mCommonTitleBar;
    /**
     * Filled from the Intent in initData. The ids xmSn, product_id, p2p_name and p2p_product must
     * all be non-empty, or toWake returns without waking anything. The other strings only label
     * views.
     */
    private String deviceName = null, xmSn = null, gmtSn = null, gmtDeviceTypeString = null,
            roomName = null, callTalkName = null, handUpName = null, realVideoName = null, connecting = null,
            idEmptyError = null;
    private String product_id = null, p2p_name = null, p2p_product = null;
    private String wakeKey = null;
    private boolean isFromNotificationClick = false, isShareVideoWhenComplete = false;

    /**
     * Stays JSWXMIJKPlayTypeUnknow unless the Intent carries a recognised playType. With Unknow,
     * toWake sends no wake request and the handshake event posts nothing, so the screen only shows
     * the loading animation.
     */
    private int playType = JSWXMIJKPlayType.JSWXMIJKPlayTypeUnknow, channelForPlayback = 0, startTimeForPlayback = 0, endTimeForPlayback = 0;
    /**
     * Download values come from the same "startTime", "endTime" and "channel" keys as the playback
     * values.
     */
    private int channelForDownload = 0, startTimeForDownload = 0, endTimeForDownload = 0;
    /**
     * downloadStatusString moves through "start", "progress" or "interrupt", then "success" or
     * "fail". downloadPath from the Intent is replaced by the event-folder path when a download
     * starts.
     */
    private String downloadPath = null, startDownloadString = "", finishDownloadString = "", failDownloadString = "", downloadStatusString = "";
    private boolean isRetryWake = false;
    /**
     * Created on the main thread when a download starts, fed from avDataRecvHandle, then ended and
     * set to null when the download finishes.
     */
    private EventDownLoadHelper mEventDownLoadHelper;

    /**
     * Built fresh from each accepted MQTT P2P status payload. P2PConnect and the MSG_START_CONNECT
     * branch use it; that branch does nothing while it is still null.
     */
    private IotConfig mIotConfig = null;
    private static final int RETRY_MAX_COUNT = 10000;
    private HashMap dataHashMap = null;

    /**
     * Background thread and handler that drive the one-second tick for the clock and elapsed-time
     * labels. Both are non-null only between startUpdateDateTimeThread and
     * stopUpdateDateTimeThread.
     */
    private HandlerThread updateDateTimeThread = null;
    private Handler updateDateTimeHandler = null;
    /**
     * Elapsed seconds: incremented on the tick thread and shown as "mm : ss" by
     * getPlayTimeTotalCountString.
     */
    private int playTimeTotalCount = 0;

    private boolean isVideoPlayerViewCreate = false;
    private boolean isPlayingNow = false;

    /**
     * Passed to IotManager.initPlayer together with the chosen TextureView. Only onStatusChange
     * changes any state; the other two callbacks only log.
     */
    private IJKPlayerListener mIJKPlayerListener = new IJKPlayerListener() {
        @Override
        public void onReady() {
            AppLog.log("casey debug " + TAG + " onReady");
        }

        @Override
        public void onStatusChange(int status, Object extra) {
            AppLog.log("casey debug " + TAG + " " + String.format("onStatusChange:%d", status));

            // Status 3 is the only value this listener acts on. It cancels the pending watchdog so
            // no re-wake fires, marks live or playback as playing, and hides the loading
            // animation.
            if (status == 3) {
                mainUiHandler.removeCallbacks(mRunnable);
                if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypeLive) {
                    isPlayingNow = true;
                } else if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypePlayback) {
                    isPlayingNow = true;
                }
                AppLog.log("casey debug " + TAG + " isLiving:" + IotManager.getInstance().isLiving() + "  直播中");
                layout_loading_animation.setVisibility(View.GONE);
                if (gifDrawable != null)
                    gifDrawable.stop();
            }
        }

        @Override
        public void onDestroy() {
            AppLog.log("casey debug " + TAG + " IJKPlayerListener onDestroy");
        }
    };

    /**
     * Bound to the main looper, so work posted from the P2P callback, the MQTT listener or the
     * tick thread runs on the UI thread. onDestroy clears its whole queue, which also cancels
     * delayed re-wakes and the watchdog.
     */
    @SuppressLint("HandlerLeak")
    private Handler mainUiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Connects with the stored mIotConfig. Nothing happens until a wake reply has
                // supplied the config, and any exception is only logged.
                case MSG_START_CONNECT:
                    try {
                        if (mIotConfig != null) {
                            AppLog.log("casey debug " + TAG + " startConnect tag = " + IotManager.getInstance().startConnect(mIotConfig, mXP2PCallback));
                        }
                    } catch (Exception e) {
                        AppLog.log("casey debug " + TAG + " startConnect exception = " + e.toString());
                    }
                    break;

                case MSG_OPEN_VIDEO_STREAM:
                    // startLive returns a tag. A value of 0 or less counts as failure and
                    // schedules a fresh wake 2 s later; the wake path eventually leads to a new
                    // P2P connection.
                    if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypeLive) {
                        final int tag = IotManager.getInstance().startLive();
                        AppLog.log("casey debug " + TAG + " startLive tag = " + tag);
                        if (tag <= 0) {
                            // The retry is posted to mainUiHandler rather than run at once, so
                            // leaving the screen within those 2 s cancels it through onDestroy.
                            mainUiHandler.postDelayed(() -> {
                                AppLog.log("casey debug " + TAG + " 开启直播失败");
                                toWake();
                            }, 2000);
                        } else {

                            int sendCmdCanLive = IotManager.getInstance().sendCmdCanTalk();
                            AppLog.log("casey debug " + TAG + " live sendCmdCanLive:" + sendCmdCanLive);
                            // When the talk command succeeds, live view starts two-way audio on
                            // its own by clicking the talk button. The click goes through onClick
                            // and MSG_START_TALK, so talk still waits for the RECORD_AUDIO grant.
                            if (sendCmdCanLive >= 0) {
                                if (mBtnTalk1 != null)
                                    mBtnTalk1.performClick();
                            }
                        }
                    } else if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypePlayback) {
                        // startPlayBack takes the range as decimal strings, so a
                        // startTimeForPlayback of 3600 is sent as "3600". A failure is handled
                        // like live view: a new wake after 2 s.
                        final String startTime = String.valueOf(startTimeForPlayback);
                        final String endTime = String.valueOf(endTimeForPlayback);
                        int tag = IotManager.getInstance().startPlayBack(startTime, endTime);
                        AppLog.log("casey debug " + TAG + " startPlayBack tag = " + tag);
                        if (tag <= 0) {
                            mainUiHandler.postDelayed(() -> {
                                AppLog.log("casey debug " + TAG + " 开启直播失败");
                                toWake();
                            }, 2000);
                        } else {
                            // Playback sends the talk command as well but, unlike live view, never
                            // starts talk itself.
                            int sendCmdCanLive = IotManager.getInstance().sendCmdCanTalk();
                            AppLog.log("casey debug " + TAG + " playback sendCmdCanLive:" + sendCmdCanLive);
                        }
                    }
                    break;

                case MSG_CREATE_VIDEO_PLAYER_VIEW:
                    if (isVideoPlayerViewCreate) {
                        if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypeLive) {
                            IotManager.getInstance().isLiving();
                        }
                    }
                    break;

                // Hang-up finishes through a second message, so anything already queued on the
                // handler runs before finish().
                case MSG_HAND_UP:
                    mainUiHandler.sendEmptyMessage(MSG_FINISH);
                    break;

                case MSG_VIDEO_RECORD:
                    // Recording is allowed only while IotManager reports live; otherwise the
                    // method returns at once and no permission is requested.
                    if (!IotManager.getInstance().isLiving()) {
                        AppLog.log("casey debug " + TAG + " 非直播中");
                        return;
                    }

                    // On API 23 and above the storage, audio and location permissions are
                    // requested at runtime. Older platforms grant them at install time, so the
                    // callback is called directly.
                    permissionType = 2;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermission(mPermissionCallback, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    } else {
                        mPermissionCallback.onAgreement();
                    }
                    break;

                case MSG_SCREEN_SHOT:
                    if (!IotManager.getInstance().isLiving()) {
                        AppLog.log("casey debug " + TAG + " 非直播中");
                        return;
                    }
                    break;

                case MSG_START_TALK:
                    permissionType = 1;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermission(mPermissionCallback, Manifest.permission.RECORD_AUDIO);
                    } else {
                        mPermissionCallback.onAgreement();
                    }
                    break;

                case MSG_VOLUME_CONTROL:
                    // Toggles the sound: when voice is on it is set to 0.0 (muted), otherwise to
                    // 1.0 (full).
                    if (IotManager.getInstance().isOpenVoice()) {
                        IotManager.getInstance().setVoiceValue(JSWXMPlayActivityNormal.this, 0.0f);
                    } else {
                        IotManager.getInstance().setVoiceValue(JSWXMPlayActivityNormal.this, 1.0f);
                    }
                    break;

                case MSG_FINISH:
                    finish();
                    break;

                // Runs on the main thread because the labels can only be changed there. The tick
                // thread only sends this message. For example, with playTimeTotalCount at 75 the
                // counter label shows "01 : 15" next to the current time formatted as yyyy/MM/dd
                // HH:mm:ss.
                case MSG_UPDATE_DATE_TIME:
                    try {
                        Date currentDate = new Date();
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                        String currentDateString = simpleDateFormat.format(currentDate);
                        String totalCountString = getPlayTimeTotalCountString(playTimeTotalCount);
                        if (mTvCurrentDateTime != null) {
                            mTvCurrentDateTime.setText(currentDateString);
                        }
                        if (mTvVideoRealTimeCount != null) {
                            mTvVideoRealTimeCount.setText(totalCountString);
                        }
                    } catch (Exception e) {
                        AppLog.log("casey debug " + TAG + " update date time exception = " + e.toString());
                    }
                    break;

                case MSG_DOWNLOAD_RECORD_START:
                    // Download target is "<event root>/<startTime>.mp4"; for example,
                    // startTimeForDownload 3600 gives ".../event/3600.mp4". The helper is created
                    // before startDownload, so the first bytes reaching avDataRecvHandle already
                    // have somewhere to go.
                    if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypeDownload) {
                        downloadPath = AppFileUtil.getAppRootPath("/event") + "/" + startTimeForDownload + ".mp4";
                        mEventDownLoadHelper = new EventDownLoadHelper(downloadPath);
                        int tag = IotManager.getInstance().startDownload(startTimeForDownload + "", 0);
                        AppLog.log("casey debug " + TAG + " download record start, tag = " + tag + ", path = " + downloadPath);
                        // On failure the method returns before setting "start" or showing the
                        // start toast, and the whole wake and handshake sequence is tried again
                        // after 2 s.
                        if (tag <= 0) {
                            mainUiHandler.postDelayed(() -> {
                                AppLog.log("casey debug " + TAG + " 开启直播失败");
                                toWake();
                            }, 2000);
                            return;
                        } else {
                            int sendCmdCanLive = IotManager.getInstance().sendCmdCanTalk();
                            AppLog.log("casey debug " + TAG + " download sendCmdCanLive:" + sendCmdCanLive);
                        }

                        downloadStatusString = "start";
                        ToastUtils.showToast(startDownloadString);
                    }
                    break;

                case MSG_DOWNLOAD_RECORD_STOP:
                    // Stops both the download and the P2P service, then reports failure through
                    // the status string and the fail toast.
                    if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypeDownload) {
                        IotManager.getInstance().stopDownload();
                        IotManager.getInstance().stopService();
                        AppLog.log("casey debug " + TAG + " download record stop, path = " + downloadPath);

                        downloadStatusString = "fail";
                        ToastUtils.showToast(failDownloadString);
                    }
                    break;

                case MSG_DOWNLOAD_RECORD_FINISH:
                    // Runs on the finish event. The size is read before the helper is set to null.
                    // From then on avDataRecvHandle reports "interrupt" instead of writing. A
                    // second finish event finds the helper null and does nothing.
                    if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypeDownload) {
                        if (mEventDownLoadHelper != null) {
                            mEventDownLoadHelper.end();
                            long totalSize = mEventDownLoadHelper.getSize();
                            mEventDownLoadHelper = null;
                            // The file is copied into the photo album, and only a successful save
                            // counts as success. Sharing also needs the isShareVideoWhenComplete
                            // flag from the Intent and a non-empty path.
                            boolean saveResult = SaveFileUtil.saveVideoToLocalPhotosAlbum(JSWXMPlayActivityNormal.this, downloadPath);
                            AppLog.log("casey debug " + TAG + " download record finish, saveResult = " + saveResult + ", path = " + downloadPath + ", totalSize = " + totalSize);

                            if (saveResult) {
                                downloadStatusString = "success";
                                ToastUtils.showToast(finishDownloadString);
                                if (isShareVideoWhenComplete &&
                                        !TextUtils.isEmpty(downloadPath)) {
                                    MainActivity.shareVideo(JSWXMPlayActivityNormal.this, downloadPath);
                                }
                            } else {
                                downloadStatusString = "fail";
                                ToastUtils.showToast(failDownloadString);
                            }
                        }
                    }
                    break;
            }
        }
    };

    /**
     * videoRecordPath lives in this callback object between calls. A stop uses the path chosen at
     * the matching start to refresh the media library.
     */
    private OnPermissionCallback mPermissionCallback = new OnPermissionCallback() {
        String videoRecordPath;
        String videoRecordName;

        @Override
        public void onAgreement() {
            try {
                if (permissionType == 1) {
                    // Talk is started only when it is not already running, so repeated clicks or
                    // the automatic click in live view do not restart it.
                    if (!IotManager.getInstance().isTalking()) {
                        IotManager.getInstance().startTalk();
                    }
                } else if (permissionType == 2) {
                    // Each grant for type 2 toggles recording. If recording is running it stops
                    // and the file is announced to the media library. Otherwise a new file named
                    // from DateUtlis.getCurrentTimeYMD plus ".mp4" is started in the SD video
                    // folder.
                    if (IotManager.getInstance().isVideo()) {
                        IotManager.getInstance().stopVideo();
                        AppFileUtil.refreshMedia(JSWXMPlayActivityNormal.this, videoRecordPath);
                    } else {
                        videoRecordName = DateUtlis.getCurrentTimeYMD() + ".mp4";
                        videoRecordPath = AppFileUtil.getSdVideoPath() + File.separator + videoRecordName;
                        IotManager.getInstance().startVideo(videoRecordPath);
                    }
                }
            } catch (Exception e) {
                AppLog.log("casey debug " + TAG + " onAgreement exception = " + e.toString());
            }
        }

        // A refusal only logs, so talk or recording simply does not start and nothing is shown to
        // the user.
        @Override
        public void onRefuse() {
            AppLog.log("casey debug " + TAG + " permission onRefuse = 2131755048");
        }
    };

    /**
     * Watchdog armed by checkLive 10 s after a connection attempt. retryCount counts consecutive
     * checks that found no live stream and is reset to zero by a successful check.
     */
    private Runnable mRunnable = new Runnable() {
        int retryCount = 0;

        @Override
        public void run() {
            if (IotManager.getInstance().isLiving()) {
                retryCount = 0;
            } else {
                AppLog.log("casey debug " + TAG + " checkLive" + " isLiving:" + IotManager.getInstance().isLiving() + "  直播出图失败 无感重试");
                // The first three failed checks show the loading animation again before retrying.
                // From the fourth on, the retry runs without touching the animation. The runnable
                // never re-posts itself; the next check comes from checkLive, through a later wake
                // reply or P2PConnect.
                if (++retryCount > 3) {
                    retry();
                } else {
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
     * Wakes the device directly when MQTT is connected. Otherwise it reconnects MQTT, and the
     * listener's status 1000 callback then calls toWake.
     */
    private void retry() {
        if (XmMqttManager.get().isConnected()) {
            toWake();
        } else {
            mqttConnect();
        }
    }

    /**
     * Passed to IotManager.startConnect. The handshake event starts streaming, the end-of-download
     * event finishes the file, and avDataRecvHandle feeds bytes to the download helper.
     */
    private XP2PCallback mXP2PCallback = new XP2PCallback() {
        @Override
        public void fail(String s, int i) {
            AppLog.log("casey debug " + TAG + " live___" + String.format("fail(%s,%d)", s, i));
        }

        @Override
        public void commandRequest(String cmd, String args) {
            AppLog.log("casey debug " + TAG + " live___" + String.format("commandRequest(%s, %s)", cmd, args));
        }

        @Override
        public void xp2pEventNotify(String id, String msg, int event) {
            AppLog.log("casey debug " + TAG + " live___" + String.format("xp2pEventNotify(%s, %s, %d)", id, msg, event));
            // Only events 1003, 1004 and 1009 cause actions: 1003 stops the stream, 1004 opens the
            // mode-specific stream, and 1009 finishes a download. The others are only logged.
            if (event == 1000) {
            } else if (event == 1001) {
            } else if (event == 1002) {
            } else if (event == 1003) {
                AppLog.log("casey debug " + TAG + " p2p链路断开");
                IotManager.getInstance().stopStream();
            } else if (event == 1004) {
                AppLog.log("casey debug " + TAG + " 服务器握手成功:" + id);
                // Stream calls are not made from this callback. They are posted to mainUiHandler
                // so startLive, startPlayBack and startDownload all run on the main thread.
                if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypeLive || playType == JSWXMIJKPlayType.JSWXMIJKPlayTypePlayback) {
                    if (mainUiHandler != null) {
                        mainUiHandler.sendEmptyMessage(MSG_OPEN_VIDEO_STREAM);
                    }
                } else if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypeDownload) {
                    if (mainUiHandler != null) {
                        mainUiHandler.sendEmptyMessage(MSG_DOWNLOAD_RECORD_START);
                    }
                }
            } else if (event == 1005) {
                AppLog.log("casey debug " + TAG + " p2p链路初始化失败");
            } else if (event == 1008)
            {
                AppLog.log("casey debug " + TAG + " 设备断开流，回放或下载完成会先断流再断开连接");
            } else if (event == 1009)
            {
                AppLog.log("casey debug " + TAG + " 结束了下载流");
                if (mainUiHandler != null) {
                    mainUiHandler.sendEmptyMessage(MSG_DOWNLOAD_RECORD_FINISH);
                }
            }
        }

        @Override
        public void avDataRecvHandle(String s, byte[] bytes, int len) {
            // A payload array longer than 50 bytes is treated as real media, and the animation is
            // hidden on the UI thread. The check uses the array length, not len.
            if (bytes.length > 50) {
                // 隐藏等待动画
                runOnUiThread(() -> {
                    layout_loading_animation.setVisibility(View.GONE);
                    if (gifDrawable != null)
                        gifDrawable.stop();
                });
            }
            if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypeDownload) {
                // Read once: the main thread may end and clear the helper meanwhile.
                EventDownLoadHelper helper = mEventDownLoadHelper;
                if (helper != null) {
                    // Only the first len bytes of the array are written to the helper. Data
                    // arriving after the helper is set to null is dropped and marked "interrupt".
                    helper.putStream(bytes, len);
                    downloadStatusString = "progress";
                    AppLog.log("casey debug " + TAG + " download putStream len = " + len);
                } else {
                    downloadStatusString = "interrupt";
                }
            }
            AppLog.log("casey debug " + TAG + " live___" + String.format("avDataRecvHandle(%s, %d, %d)", s, bytes.length, len));
        }

        @Override
        public void avDataCloseHandle(String s, String s1, int i) {
            AppLog.log("casey debug " + TAG + " live___" + String.format("avDataCloseHandle(%s, %s, %d)", s, s1, i));
        }

        @Override
        public String onDeviceMsgArrived(String s, byte[] bytes, int i) {
            return null;
        }
    };


    /**
     * Asks the MQTT manager to auto-connect and fetch its parameters. The result arrives later
     * through xmMqttListener.onStatusChange. The loading animation is shown meanwhile.
     */
    private void mqttConnect() {
        XmMqttManager.get().setAutoConnect(true);
        XmMqttManager.get().getMqttParams();
        layout_loading_animation.setVisibility(View.VISIBLE);
        if (gifDrawable != null)
            gifDrawable.start();
    }

    /**
     * The animation is shown with runOnUiThread so this can be called from the MQTT listener. Any
     * previous P2P service is stopped first. The new connection starts 200 ms later unless the
     * activity is destroyed by then, and the watchdog is then armed.
     */
    private void P2PConnect() {
        runOnUiThread(() -> {
            layout_loading_animation.setVisibility(View.VISIBLE);
            if (gifDrawable != null)
                gifDrawable.start();
        });
        IotManager.getInstance().stopService();
        AppLog.log("casey debug " + TAG + " startConnect");
        mainUiHandler.postDelayed(() -> {
            if (isDestroyed()) return;
            IotManager.getInstance().startConnect(mIotConfig, mXP2PCallback);
            checkLive();
        }, 200);
    }

    /**
     * Removing before posting keeps at most one watchdog pending. Each call moves the deadline to
     * 10 s after the latest call.
     */
    private void checkLive() {
        AppLog.log("casey debug " + TAG + " checkLive");
        mainUiHandler.removeCallbacks(mRunnable);
        mainUiHandler.postDelayed(mRunnable, 10000);
    }

    /**
     * Sends an MQTT wake request for the current mode: mode 1 for live and download, mode 2 for
     * playback, and nothing for Unknow. wakeKey is sent as it is, even when null. The reply
     * arrives as message 9989 or as a P2P status event in xmMqttListener.
     */
    private void toWake() {
        try {
            // If any of the four ids from the Intent is missing or empty, the method returns
            // quietly, so no retry path can ever reach the device.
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
            AppLog.log("casey debug " + TAG + " startDeviceWake p2p_name =  " + p2p_name + ", p2p_product =" + p2p_product + ", product_id = " + product_id + ", sn = " + xmSn);
            if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypeLive) {
                XmWakeBean xmWakeBean = new XmWakeBean();
                xmWakeBean.setMode(1);
                xmWakeBean.setSn(xmSn);
                xmWakeBean.setProductId(product_id);
                xmWakeBean.setP2p_name(p2p_name);
                xmWakeBean.setP2p_product(p2p_product);
                xmWakeBean.setWakeKey(wakeKey);
                XmMqttManager.get().wakeupMode(xmWakeBean);
                // The animation is shown through mainUiHandler because toWake is also called from
                // the MQTT listener and from delayed retries.
                mainUiHandler.post(() -> {
                    layout_loading_animation.setVisibility(View.VISIBLE);
                    if (gifImageView != null)
                        gifDrawable.start();
                });
            } else if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypePlayback) {
                XmWakeBean xmWakeBean = new XmWakeBean();
                xmWakeBean.setMode(2);
                xmWakeBean.setSn(xmSn);
                xmWakeBean.setProductId(product_id);
                xmWakeBean.setP2p_name(p2p_name);
                xmWakeBean.setP2p_product(p2p_product);
                xmWakeBean.setWakeKey(wakeKey);
                XmMqttManager.get().wakeupMode(xmWakeBean);
                mainUiHandler.post(() -> {
                    layout_loading_animation.setVisibility(View.VISIBLE);
                    if (gifImageView != null)
                        gifDrawable.start();
                });
            } else if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypeDownload) {
                XmWakeBean xmWakeBean = new XmWakeBean();
                xmWakeBean.setMode(1);
                xmWakeBean.setSn(xmSn);
                xmWakeBean.setProductId(product_id);
                xmWakeBean.setP2p_name(p2p_name);
                xmWakeBean.setP2p_product(p2p_product);
                xmWakeBean.setWakeKey(wakeKey);
                XmMqttManager.get().wakeupMode(xmWakeBean);
                mainUiHandler.post(() -> {
                    layout_loading_animation.setVisibility(View.VISIBLE);
                    if (gifImageView != null)
                        gifDrawable.start();
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.log("casey debug " + TAG + " deviceWake exception = " + e.toString());
        }
    }

    /**
     * Registered in onCreate and removed in onDestroy. It connects status changes and wake replies
     * to toWake, checkLive and P2PConnect.
     */
    private XmMqttListener xmMqttListener = new XmMqttListener() {
        @Override
        public void onConnect(boolean b) {
            super.onConnect(b);
        }

        @Override
        public void onStatusChange(int status) {
            super.onStatusChange(status);
            switch (status) {
                // 1100 asks for the MQTT parameters again with auto-connect on, 1000 wakes the
                // device, 1001 is only logged, and 1101 starts the MQTT connection.
                case 1100:
                    XmMqttManager.get().setAutoConnect(true);
                    XmMqttManager.get().getMqttParams();
                    break;
                case 1000:
                    toWake();
                    break;
                case 1001:
                    AppLog.log("casey debug " + TAG + " mqtt 断开，自动连接：" + XmMqttManager.get().getMqttConfigSetting().isAutoConnect());
                    break;
                case 1101:
                    XmMqttManager.get().startConnect();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onMessageArrived(int msgId, boolean success, String topic, JSONObject message) {
            super.onMessageArrived(msgId, success, topic, message);
            switch (msgId) {
                case 9988:
                    AppLog.log("casey debug " + TAG + " 设备被唤醒（非APP主动）");
                    break;

                // Reply to the wake request. Only a reply with cmd 1003100 and status -6 arms the
                // watchdog, so a later check can re-wake if no stream follows. Failed replies are
                // ignored here.
                case 9989:
                    AppLog.log("casey debug " + TAG + " 主动唤醒:" + message.toString());

                    if (success) {
                        XmMqttResponse xmWakeResponse = null;
                        if (success) {
                            try {
                                xmWakeResponse = GsonUtils.fromJson(message.toString(), XmMqttResponse.class);
                            } catch (Exception e) {
                                AppLog.log("casey debug " + TAG + " GsonUtils.fromJson error = " + e.toString());
                            }

                            if (xmWakeResponse != null) {
                                int cmd = xmWakeResponse.getExpands().getCmd();
                                int status = xmWakeResponse.getPayload().getStatus();
                                AppLog.log("casey debug " + TAG + " " + " cmd:" + cmd + " status:" + status);
                                if (cmd == 1003100 && status == -6) {
                                    checkLive();
                                }
                            }
                        } else {
                            AppLog.log("casey debug " + TAG + " 唤醒失败");
                        }
                    }
                    break;

                // Pass-through message: the payload's "data" string is only logged, and any JSON
                // error is printed and ignored.
                case 990000:
                    AppLog.log("casey debug " + TAG + " 透传消息回调了");
                    if (success) {
                        try {
                            AppLog.log("casey debug " + TAG + " 消息内容：" + message.getJSONObject("payload").getString("data"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                // Any other message is parsed as a response. Only P2P status event notifications
                // are acted on. Cmd 1003100 with online status -6 arms the watchdog. Cmd 1003101
                // with status 1, or cmd 1003102, starts a P2P connection.
                default:
                    XmMqttResponse response = null;
                    if (success) {
                        try {
                            response = GsonUtils.fromJson(message.toString(), XmMqttResponse.class);
                        } catch (Exception e) {
                            AppLog.log("casey debug " + TAG + " GsonUtils.fromJson error = " + e.toString());
                        }
                        if (response != null) {
                            if (response.isEventNotify()) {
                                if (response.isP2PStatus()) {
                                    int cmd = response.getExpands().getCmd();
                                    int p2p_status = response.getPayload().getOnline_status();
                                    switch (cmd) {
                                        case 1003100:
                                            AppLog.log("casey debug " + TAG + " 设备8710状态:" + p2p_status);
                                            if (p2p_status == -6) {
                                                checkLive();
                                            }
                                            break;
                                        case 1003101:
                                            switch (p2p_status) {
                                                case 1:
                                                    // Returning while already live keeps a repeated
                                                    // status event from tearing down a working stream,
                                                    // because P2PConnect stops the service first.
                                                    if (IotManager.getInstance().isLiving()) {
                                                        AppLog.log("casey debug " + TAG + " 已经在直播中了，拦截");
                                                        return;
                                                    }
                                                    // The P2P config comes entirely from this payload:
                                                    // device_name from p2p_name and product_id from
                                                    // p2p_product. The Intent's product_id is not used
                                                    // here.
                                                    mIotConfig = new IotConfig();
                                                    mIotConfig.xp2p_info = response.getPayload().getXp2p_info();
                                                    mIotConfig.device_name = response.getPayload().getP2p_name();
                                                    mIotConfig.product_id = response.getPayload().getP2p_product();
                                                    P2PConnect();
                                                    break;
                                                case 0:
                                                    break;
                                            }
                                            break;
                                        case 1003102:
                                            if (IotManager.getInstance().isLiving()) {
                                                AppLog.log("casey debug " + TAG + " 已经在直播中了，拦截");
                                                return;
                                            }
                                            mIotConfig = new IotConfig();
                                            mIotConfig.xp2p_info = response.getPayload().getXp2p_info();
                                            mIotConfig.device_name = response.getPayload().getP2p_name();
                                            mIotConfig.product_id = response.getPayload().getP2p_product();
                                            P2PConnect();
                                            break;
                                    }
                                }
                            }
                        }
                    }
                    break;
            }
        }

        @Override
        public void onMessageSendResult(int msgId, int result) {
            super.onMessageSendResult(msgId, result);
        }

        @Override
        public void onMessageSendComplete() {
            super.onMessageSendComplete();
        }
    };

    /**
     * Wraps PermissionsUtils. Granting all requested permissions calls onAgreement, and any denial
     * calls onRefuse. A null callback is allowed and just skips the call.
     */
    private void requestPermission(OnPermissionCallback callback, String... premissions) {
        PermissionsUtils.setPermission(this, new AcpListener() {
            @Override
            public void onGranted() {
                if (callback != null) callback.onAgreement();
            }

            @Override
            public void onDenied(List<String> permissions) {
                if (callback != null) callback.onRefuse();
            }
        }, premissions);
    }

    /**
     * All teardown steps share one try, so an exception from an earlier step skips the listener
     * removals after it. The pending watchdog and wake retries are dropped first, so none of them
     * wakes the device or reconnects MQTT once the screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            mainUiHandler.removeCallbacksAndMessages(null);
            stopUpdateDateTimeThread();
            IotManager.getInstance().release();
            XmMqttManager.get().removeXmMqttListener(xmMqttListener);
            XmMqttManager.get().removeAllXmMqttListener();
        } catch (IllegalStateException e) {
            AppLog.log("casey debug " + TAG + " onDestroy IllegalStateException error = " + e.toString());
        } catch (Exception e) {
            AppLog.log("casey debug " + TAG + " onDestroy Exception error = " + e.toString());
        }
    }

    /**
     * Splits seconds into minutes and seconds, each padded to at least two digits: 75 gives "01 :
     * 15". Minutes are not capped at 59, so 3725 gives "62 : 05" and 6005 gives "100 : 05".
     */
    private String getPlayTimeTotalCountString(int totalCount) {
        String playMinuteString = "";
        String playSecondString = "";

        int playMinute = totalCount / 60;
        int playSecond = totalCount % 60;

        if (playMinute < 10) {
            playMinuteString = playMinuteString + "0";
        }
        playMinuteString = playMinuteString + playMinute;

        if (playSecond < 10) {
            playSecondString = playSecondString + "0";
        }
        playSecondString = playSecondString + playSecond;

        return playMinuteString + " : " + playSecondString;
    }

    /**
     * Stops any earlier ticker first so a repeated call never leaves two threads counting. The
     * first tick is sent at once, so the labels update without waiting a second.
     */
    private void startUpdateDateTimeThread() {
        try {
            stopUpdateDateTimeThread();

            updateDateTimeThread = new HandlerThread(TAG);
            updateDateTimeThread.start();
            updateDateTimeHandler = new UpdateDateTimeHandler(updateDateTimeThread.getLooper());
            updateDateTimeHandler.sendEmptyMessage(MSG_START_CONNECT);
        } catch (Exception e) {
            AppLog.log("casey debug " + TAG + " startUpdateDateTimeThread exception = " + e.toString());
        }
    }

    /**
     * Clears the tick queue before quitting the looper. Setting the handler field to null also
     * stops a tick that is already running from re-posting itself.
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
        } catch (Exception e) {
            AppLog.log("casey debug " + TAG + " stopUpdateDateTimeThread exception = " + e.toString());
        }
    }

    /**
     * Runs on the tick thread. Each tick adds one to playTimeTotalCount, asks mainUiHandler to
     * redraw, and re-posts itself 1000 ms later while updateDateTimeHandler is still set. Each
     * delay starts after a tick has been handled, so the count tracks seconds only roughly.
     */
    private class UpdateDateTimeHandler extends Handler {
        public UpdateDateTimeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_START_CONNECT) {
                playTimeTotalCount++;
                if (mainUiHandler != null) {
                    mainUiHandler.sendEmptyMessage(MSG_UPDATE_DATE_TIME);
                }

                if (updateDateTimeHandler != null) {
                    updateDateTimeHandler.sendEmptyMessageDelayed(MSG_START_CONNECT, 1000);
                }
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iot_play_by_jsw_normal);

        // Auto-connect and the parameter request start before the listener is added; the
        // listener's later status callbacks decide when to wake.
        XmMqttManager.get().setAutoConnect(true);
        XmMqttManager.get().getMqttParams();

        try {
            XmMqttManager.get().addXmMqttListener(xmMqttListener);
        } catch (IllegalStateException e) {
            AppLog.log("casey debug " + TAG + " onCreate IllegalStateException error = " + e.toString());
        } catch (Exception e) {
            AppLog.log("casey debug " + TAG + " onCreate Exception error = " + e.toString());
        }

        // The order matters. initView must come first because initData writes labels into the
        // views. initData must come before initReceiver because toWake needs the ids and playType
        // read from the Intent.
        initView();
        initData();
        initReceiver();
    }

    /**
     * With MQTT down it connects first and leaves the wake to the status 1000 callback; otherwise
     * it wakes at once. Exceptions are only logged.
     */
    private void initReceiver() {
        try {
            if (!XmMqttManager.get().isConnected()) {
                mqttConnect();
            } else {
                toWake();
            }
        } catch (IllegalStateException e) {
            AppLog.log("casey debug " + TAG + " onResume IllegalStateException error = " + e.toString());
        } catch (Exception e) {
            AppLog.log("casey debug " + TAG + " onResume Exception error = " + e.toString());
        }
    }

    /**
     * Finds the views and sizes both texture views to the screen width with a 16:9 height, rotated
     * by 90 or -90 degrees. Their parent is made square. The loading animation is shown until the
     * stream starts.
     */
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
        layout_loading_animation = (RelativeLayout) findViewById(R.id.layout_loading_animation);
        // 等待动画
        gifImageView = (GifImageView) findViewById(R.id.dialog_load_view_gif);
        gifDrawable = (GifDrawable) gifImageView.getDrawable();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        RelativeLayout.LayoutParams layoutParamsForM5 = (RelativeLayout.LayoutParams) mTextureViewForM5.getLayoutParams();
        layoutParamsForM5.width = screenWidth;
        // For a 1080 px wide screen the height is 1080*1080/1920 = 607 (integer division). After
        // rotation the view appears 607 wide and 1080 tall inside a 1080x1080 parent.
        layoutParamsForM5.height = screenWidth * 1080 / 1920;
        layoutParamsForM5.addRule(RelativeLayout.CENTER_IN_PARENT);
        mTextureViewForM5.setLayoutParams(layoutParamsForM5);
        mTextureViewForM5.requestLayout();
        mTextureViewForM5.setRotation(90);

        RelativeLayout.LayoutParams layoutParamsForT = (RelativeLayout.LayoutParams) mTextureViewForT6.getLayoutParams();
        layoutParamsForT.width = screenWidth;
        // The second view copies the first view's height, so both views start with the same size
        // and turn in opposite directions.
        layoutParamsForT.height = layoutParamsForM5.height;
        layoutParamsForT.addRule(RelativeLayout.CENTER_IN_PARENT);
        mTextureViewForT6.setLayoutParams(layoutParamsForT);
        mTextureViewForT6.requestLayout();
        mTextureViewForT6.setRotation(-90);

        LinearLayout.LayoutParams layoutParamsForParent = (LinearLayout.LayoutParams) mTextureParentView.getLayoutParams();
        layoutParamsForParent.height = screenWidth;
        layoutParamsForParent.width = LinearLayout.LayoutParams.MATCH_PARENT;
        mTextureParentView.setLayoutParams(layoutParamsForParent);
        mTextureParentView.requestLayout();

        mBtnHandUp1.setOnClickListener(this::onClick);
        mBtnTalk1.setOnClickListener(this::onClick);
        mBtnHandUp2.setOnClickListener(this::onClick);

        // These surface listeners only log. Returning false from onSurfaceTextureDestroyed tells
        // the TextureView not to release the SurfaceTexture itself.
        mTextureViewForM5.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
                AppLog.log("casey debug " + TAG + " TextureView " + TAG + " mTextureView onSurfaceTextureAvailable");
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
                AppLog.log("casey debug " + TAG + " TextureView " + TAG + " mTextureView onSurfaceTextureSizeChanged");
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                AppLog.log("casey debug " + TAG + " TextureView " + TAG + " mTextureView onSurfaceTextureDestroyed");
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
                AppLog.log("casey debug " + TAG + " TextureView " + TAG + " mTextureView onSurfaceTextureUpdated");
            }
        });
        mTextureViewForT6.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
                AppLog.log("casey debug " + TAG + " TextureView " + TAG + " mTextureView onSurfaceTextureAvailable");
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
                AppLog.log("casey debug " + TAG + " TextureView " + TAG + " mTextureView onSurfaceTextureSizeChanged");
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                AppLog.log("casey debug " + TAG + " TextureView " + TAG + " mTextureView onSurfaceTextureDestroyed");
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
                AppLog.log("casey debug " + TAG + " TextureView " + TAG + " mTextureView onSurfaceTextureUpdated");
            }
        });

        mTextureViewForM5.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 移除监听，否则会收到多次回调
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mTextureViewForM5.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mTextureViewForM5.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                int measuredWidth = mTextureViewForM5.getWidth();
                int measuredHeight = mTextureViewForM5.getHeight();
            }
        });

        mTextureViewForT6.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 移除监听，否则会收到多次回调
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mTextureViewForT6.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mTextureViewForT6.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                int measuredWidth = mTextureViewForT6.getWidth();
                int measuredHeight = mTextureViewForT6.getHeight();
            }
        });

        // Title bar actions 1 and 2 close the screen through MSG_FINISH; other actions are
        // ignored.
        mCommonTitleBar.setListener((view, action, s) -> {
            if (action == 1 || action == 2) {
                if (mainUiHandler != null) {
                    mainUiHandler.sendEmptyMessage(MSG_FINISH);
                }
            }
        });

        // The animation is visible from the start. It is hidden when the player reports status 3
        // or when the first payload over 50 bytes arrives.
        layout_loading_animation.setVisibility(View.VISIBLE);
        if (gifDrawable != null)
            gifDrawable.start();
    }

    /**
     * All parsing shares one try block. A value of the wrong type, such as a non-String id, throws
     * ClassCastException and skips everything after it. The defaults then remain: Unknow mode and
     * no player.
     */
    private void initData() {
        IotManager.getInstance().setLog(true);

        try {
            Intent dataIntent = getIntent();
            if (dataIntent != null) {
                dataHashMap = (HashMap) dataIntent.getSerializableExtra(INTENT_PARAMETERS_FOR_PLAY);
                if (dataHashMap != null) {
                    Integer timeoutCountInteger = (Integer) dataHashMap.get("timeoutCount");
                    if (timeoutCountInteger != null) {
                        timeoutCountInteger.intValue();
                    }

                    HashMap dataSource = (HashMap) dataHashMap.get("dataSource");
                    if (dataSource != null) {
                        Boolean isFromNotificationClickBoolean = (Boolean) dataSource.get("isFromNotificationClick");
                        if (isFromNotificationClickBoolean != null) {
                            isFromNotificationClick = isFromNotificationClickBoolean;
                        }
                        Boolean isShareVideoWhenCompleteBoolean = (Boolean) dataSource.get("isShareVideoWhenComplete");
                        if (isShareVideoWhenCompleteBoolean != null) {
                            isShareVideoWhenComplete = isShareVideoWhenCompleteBoolean;
                        }
                        // Every id and label is cast straight to String and may stay null.
                        // "wakeKey" is read twice from the same key.
                        p2p_name = (String) dataSource.get("p2p_name");
                        p2p_product = (String) dataSource.get("p2p_product");
                        product_id = (String) dataSource.get("product_id");
                        xmSn = (String) dataSource.get("sn");
                        wakeKey = (String) dataSource.get("wakeKey");
                        deviceName = (String) dataSource.get("deviceName");
                        roomName = (String) dataSource.get("roomName");
                        callTalkName = (String) dataSource.get("callTalkName");
                        handUpName = (String) dataSource.get("handUpName");
                        realVideoName = (String) dataSource.get("realVideoName");
                        connecting = (String) dataSource.get("connecting");
                        idEmptyError = (String) dataSource.get("native_string_for_id_empty_error");
                        gmtSn = (String) dataSource.get("gmtSn");
                        gmtDeviceTypeString = (String) dataSource.get("gmtDeviceTypeString");
                        wakeKey = (String) dataSource.get("wakeKey");

                        Integer playTypeInteger = (Integer) dataSource.get("playType");
                        Integer startTimeForPlayBackInteger = (Integer) dataSource.get("startTime");
                        Integer endTimeForPlayBackInteger = (Integer) dataSource.get("endTime");
                        Integer channelForPlayBackInteger = (Integer) dataSource.get("channel");
                        Boolean isRetryWakeBoolean = (Boolean) dataSource.get("isRetryWake");
                        String downloadPathString = (String) dataSource.get("downloadPath");
                        String startDownloadString = (String) dataSource.get("startDownload");
                        String finishDownloadString = (String) dataSource.get("finishDownload");
                        String failDownloadString = (String) dataSource.get("failDownload");
                        // A missing playType key leaves the field unchanged. An unrecognised value
                        // sets it to Unknow. The local variable here exists only inside this
                        // block, so the checks below read the field.
                        if (playTypeInteger != null) {
                            int playType = playTypeInteger.intValue();
                            if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypeLive) {
                                this.playType = JSWXMIJKPlayType.JSWXMIJKPlayTypeLive;
                            } else if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypePlayback) {
                                this.playType = JSWXMIJKPlayType.JSWXMIJKPlayTypePlayback;
                            } else if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypeDownload) {
                                this.playType = JSWXMIJKPlayType.JSWXMIJKPlayTypeDownload;
                            } else {
                                this.playType = JSWXMIJKPlayType.JSWXMIJKPlayTypeUnknow;
                            }
                        }
                        // One startTime, endTime and channel value feeds both playback and
                        // download.
                        if (startTimeForPlayBackInteger != null) {
                            startTimeForPlayback = startTimeForPlayBackInteger.intValue();
                            startTimeForDownload = startTimeForPlayBackInteger.intValue();
                        }
                        if (endTimeForPlayBackInteger != null) {
                            endTimeForPlayback = endTimeForPlayBackInteger.intValue();
                            endTimeForDownload = endTimeForPlayBackInteger.intValue();
                        }
                        if (channelForPlayBackInteger != null) {
                            channelForPlayback = channelForPlayBackInteger.intValue();
                            channelForDownload = channelForPlayBackInteger.intValue();
                        }
                        if (isRetryWakeBoolean != null) {
                            isRetryWake = isRetryWakeBoolean.booleanValue();
                        }
                        // Only non-empty strings replace the defaults, so a missing toast text
                        // leaves an empty toast string.
                        if (!TextUtils.isEmpty(downloadPathString)) {
                            downloadPath = downloadPathString;
                        }
                        if (!TextUtils.isEmpty(startDownloadString)) {
                            this.startDownloadString = startDownloadString;
                        }
                        if (!TextUtils.isEmpty(finishDownloadString)) {
                            this.finishDownloadString = finishDownloadString;
                        }
                        if (!TextUtils.isEmpty(failDownloadString)) {
                            this.failDownloadString = failDownloadString;
                        }

                        // 设置门牌号名称
                        mTvDeviceName.setText(deviceName);
                        // A missing label key gives null here, and setText(null) shows an empty
                        // view.
                        mTvDeviceRoom.setText(roomName);
                        mTvVideoRealTips.setText(realVideoName);
                        mBtnHandUp1.setText(handUpName);
                        mBtnTalk1.setText(callTalkName);
                        mBtnHandUp2.setText(handUpName);

                        // Live view starts the clock ticker, hides the title bar and shows only
                        // bottom bar 2. Playback and download hide all overlays and show the title
                        // bar with the device name in its center.
                        if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypeLive) {
                            startUpdateDateTimeThread();

                            mCommonTitleBar.setVisibility(View.GONE);

                            rlBottomView1.setVisibility(View.GONE);

                            rlBottomView2.setVisibility(View.VISIBLE);
                        } else if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypePlayback) {
                            mTvCurrentDateTime.setVisibility(View.GONE);
                            mTvVideoRealTimeCount.setVisibility(View.GONE);
                            mTvDeviceName.setVisibility(View.GONE);
                            mTvDeviceRoom.setVisibility(View.GONE);
                            mTvVideoRealTips.setVisibility(View.GONE);

                            rlBottomView1.setVisibility(View.GONE);
                            rlBottomView2.setVisibility(View.GONE);

                            mCommonTitleBar.setVisibility(View.VISIBLE);
                            // If the title bar has no center TextView, a new one is created and
                            // set as the center view before the device name is written into it.
                            TextView centerTextView = mCommonTitleBar.getCenterTextView();
                            if (centerTextView == null) {
                                centerTextView = new TextView(this);
                                mCommonTitleBar.setCenterView(centerTextView);
                            }
                            centerTextView.setText(deviceName);
                        } else if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypeDownload) {
                            // The title bar is hidden first and made visible again below, so
                            // download ends up with the same visible title bar as playback.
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

                        // The device type string picks one of the two texture views and hides the
                        // other. An empty type, or a value other than the four listed, creates no
                        // player at all.
                        if (!TextUtils.isEmpty(gmtDeviceTypeString)) {
                            TextureView currentTextureView = null;
                            RelativeLayout.LayoutParams currentLayoutParams = null;
                            if (gmtDeviceTypeString.equals("M5FV") || gmtDeviceTypeString.equals("M5VW")) {
                                currentTextureView = mTextureViewForM5;
                                currentLayoutParams = (RelativeLayout.LayoutParams) currentTextureView.getLayoutParams();

                                mTextureViewForM5.setVisibility(View.VISIBLE);
                                mTextureViewForT6.setVisibility(View.GONE);
                            } else if (gmtDeviceTypeString.equals("T6FV") || gmtDeviceTypeString.equals("T6VW")) {
                                currentTextureView = mTextureViewForT6;
                                currentLayoutParams = (RelativeLayout.LayoutParams) currentTextureView.getLayoutParams();

                                mTextureViewForM5.setVisibility(View.GONE);
                                mTextureViewForT6.setVisibility(View.VISIBLE);
                            }

                            if (currentLayoutParams != null && currentTextureView != null) {
                                DisplayMetrics displayMetrics = new DisplayMetrics();
                                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                                int screenWidth = displayMetrics.widthPixels;
                                int screenHeight = displayMetrics.heightPixels;

                                // Repeats the initView sizing for the chosen view only: width
                                // equals the screen width, height is width*1080/1920, and the
                                // parent is square. The M5 types rotate by 90 degrees and the T6
                                // types by -90.
                                currentLayoutParams.width = screenWidth;
                                currentLayoutParams.height = screenWidth * 1080 / 1920;
                                currentLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                currentTextureView.setLayoutParams(currentLayoutParams);
                                currentTextureView.requestLayout();
                                if (gmtDeviceTypeString.equals("M5FV") || gmtDeviceTypeString.equals("M5VW")) {
                                    currentTextureView.setRotation(90);
                                } else {
                                    currentTextureView.setRotation(-90);
                                }

                                LinearLayout.LayoutParams layoutParamsForParent = (LinearLayout.LayoutParams) mTextureParentView.getLayoutParams();
                                layoutParamsForParent.height = screenWidth;
                                layoutParamsForParent.width = LinearLayout.LayoutParams.MATCH_PARENT;
                                mTextureParentView.setLayoutParams(layoutParamsForParent);
                                mTextureParentView.requestLayout();

                                // The player is bound to this view with mIJKPlayerListener, whose
                                // status 3 ends the loading state. The same view is then passed to
                                // JSWXMGlobalManager.
                                IotManager.getInstance().initPlayer(currentTextureView, mIJKPlayerListener);
                                JSWXMGlobalManager.getInstance().JSWXMGlobal_connectPlaySetCurrentPlayer(currentTextureView);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLog.log("casey debug " + TAG + " parse play data from flutter exception = " + e.toString());
        }


    }

    /**
     * Both hang-up buttons send MSG_HAND_UP and the talk button sends MSG_START_TALK. Any other
     * view id is ignored.
     */
    private void onClick(final View view) {
        if (view.getId() == R.id.btn_hand_up_1 || view.getId() == R.id.btn_hand_up_2) {
            if (mainUiHandler != null) {
                mainUiHandler.sendEmptyMessage(MSG_HAND_UP);
            }
        } else if (view.getId() == R.id.btn_talk_1) {
            if (mainUiHandler != null) {
                mainUiHandler.sendEmptyMessage(MSG_START_TALK);
            }
        }
    }
}
