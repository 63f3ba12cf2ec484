/*
 * A control screen for one device over XP2P, built on the base live activity and its presenter.
 * initView binds the buttons and attaches the IotManager player to the TextureView, and initData
 * reads the IotConfig from the "intent" extra and highlights buttons from presenter state. onClick
 * dispatches by view id either to IotManager (connect, live, playback, download, release) or to
 * the presenter (talk, record, screenshot, volume). Talk and record go through a permission
 * request whose callback reads the shared type field. The XP2P callback given to startConnect
 * feeds stream bytes into an EventDownLoadHelper that exists only while a download runs.
 */
package com.jalvivia.xm_iot_lib.activity;

import android.Manifest;
import android.graphics.Color;
import android.os.Build;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.tencent.xnet.XP2P;
import com.tencent.xnet.XP2PCallback;
import com.xm.xm_mqtt.XmMqttManager;
import com.jalvivia.base_mvp.listener.OnPermissionCallback;
import com.jalvivia.linaction.utils.AppFileUtil;
import com.jalvivia.linaction.utils.AppLog;
import com.jalvivia.linaction.utils.DateUtlis;
import com.jalvivia.linaction.utils.ToastUtils;
import com.jalvivia.xm_iot_lib.R;
import com.jalvivia.xm_iot_lib.presenter.BaseIotPresenter;
import com.jalvivia.xm_iot_lib.utils.EventDownLoadHelper;
import com.jalvivia.xm_iot_sdk.IotManager;
import com.jalvivia.xm_iot_sdk.bean.IotConfig;
import com.jalvivia.xm_iot_sdk.bean.XP2PCode;

import java.io.File;

import org.json.JSONObject;

public class IotLiveActivity extends BaseIotLiveActivity<BaseIotPresenter> implements View.OnClickListener {
    private EventDownLoadHelper mEventDownLoadHelper;

    private TextView mTvTalk;
    private TextView mTvVideo;
    private TextView mTvScreenshot;
    private TextView mTvVoice;
    private TextView mTvConnect;
    private TextView mTvStream;
    private TextView mTvStop;
    private TextView mTvDownloadStart;
    private TextView mTvDownloadEnd;

    /**
     * Set to 1 by the talk button or 2 by the record button just before permissions are requested,
     * and read by mPermissionCallback.onAgreement to pick the action; any other value makes
     * onAgreement do nothing.
     */
    int type;

    private OnPermissionCallback mPermissionCallback = new OnPermissionCallback() {
        // These live in the callback instance, so the path chosen when recording starts is still
        // there when the next grant stops recording and refreshes that same file in the media
        // store.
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
                // State is queried again after the toggle so the highlight follows the presenter:
                // opaque magenta 0xFFff00ff when on, 0 (transparent) when off.
                mTvTalk.setBackgroundColor(mPresenter.isTalking() ? 0xFFff00ff : 0);
            } else if (type == 2) {
                if (mPresenter.isVideo()) {
                    mPresenter.stopVideo();
                    AppFileUtil.refreshMedia(getActivity(), videoPath);
                } else {
                    videoName = DateUtlis.getCurrentTimeYMD() + ".mp4";
                    videoPath = AppFileUtil.getSdVideoPath() + File.separator + videoName;
                    mPresenter.startVideo(videoPath);
                }
                mTvVideo.setBackgroundColor(mPresenter.isVideo() ? 0xFFff00ff : 0);
            }
        }

        @Override
        public void onRefuse() {
            ToastUtils.showToast(R.string.denied_permission);
        }
    };

    /**
     * Passed to IotManager.startConnect in onClick; UI work in here is posted to views rather than
     * done directly on the calling thread.
     */
    private XP2PCallback mXP2PCallback = new XP2PCallback() {

        @Override
        public String onDeviceMsgArrived(String deviceId, byte[] data, int datalen) {
            return null;
        }

        @Override
        public void avDataRecvHandle(String did, byte[] data, int datalen) {
            // The helper is non-null only between a download-start click and the finish-stream
            // event, so stream data arriving outside a download is dropped.
            if (mEventDownLoadHelper != null) {
                mEventDownLoadHelper.putStream(data, datalen);
            }
            log("live___" + String.format("avDataRecvHandle(%s, %d, %d)", did, data.length, datalen));
        }

        @Override
        public void avDataCloseHandle(String did, String msg, int errCode) {
            log("live___" + String.format("avDataCloseHandle(%s, %s, %d)", did, msg, errCode));
        }

        @Override
        public void fail(String diagnoseInfo, int errorcode) {
            log("live___" + String.format("fail(%s,%d)", diagnoseInfo, errorcode));
        }

        @Override
        public void commandRequest(String id, String msg) {
            log("live___" + String.format("commandRequest(%s, %s)", id, msg));
        }

        @Override
        public void xp2pEventNotify(String deviceId, String msg, int event) {
            log("live___" + String.format("xp2pEventNotify(%s, %s, %d)", deviceId, msg, event));
            if (event == XP2PCode.XP2PTypeClose) {
            } else if (event == XP2PCode.XP2PTypeLog) {
            } else if (event == XP2PCode.XP2PTypeCmd) {
            } else if (event == XP2PCode.XP2PTypeDisconnect) {
                log("p2p链路断开");
                // A broken link stops the current stream through the shared IotManager.
                IotManager.getInstance().stopStream();
            } else if (event == XP2PCode.XP2PTypeDetectReady) {
                log("服务器握手成功:" + deviceId);
                mTvConnect.post(() -> ToastUtils.showToast("服务器握手成功:" + deviceId));
                // The command runs on its own thread so this callback returns without waiting for
                // it; its return code is only logged.
                new Thread(){
                    @Override
                    public void run() {
                        int ret = IotManager.getInstance().sendCmdCanTalk();
                        log("  sendCmdCanLive:" + ret);
                    }
                }.start();
            } else if (event == XP2PCode.XP2PTypeDetectError) {
                log("p2p链路初始化失败");
            }else if (event == XP2PCode.XP2PTypeEndStream) {
                log("设备断开流，回放或下载完成会先断流再断开连接");
            } else if (event == XP2PCode.XP2PTypeFinishStream) {
                log("结束了下载流");
                if (mEventDownLoadHelper != null) {
                    log("下载统计: size=" + mEventDownLoadHelper.getSize());
                    // The helper is ended and then cleared, so later avDataRecvHandle calls stop
                    // writing and the next download click creates a fresh one.
                    mEventDownLoadHelper.end();
                    mEventDownLoadHelper = null;
                }
                // View.post runs the toast on the UI thread; it shows even when no download helper
                // was active.
                mTextureView.post(() -> ToastUtils.showToast("下载完成"));
            }
        }
    };

    @Override
    public TextureView getTextureView() {
        return mTextureView;
    }

    @Override
    protected BaseIotPresenter getPresenter() {
        return new BaseIotPresenter(this);
    }

    @Override
    protected void initData() {
        super.initData();
        // May be null if the starter put no IotConfig under "intent"; the value is passed
        // unchanged to startConnect.
        mIotConfig = (IotConfig) getIntent().getSerializableExtra("intent");


        // Reads views bound in initView, so initView must have run before this or these calls
        // would hit null fields.
        mTvVideo.setBackgroundColor(mPresenter.isVideo() ? 0xFFff00ff : 0);
        mTvTalk.setBackgroundColor(mPresenter.isTalking() ? 0xFFff00ff : 0);
        mTvVoice.setBackgroundColor(!mPresenter.isOpenVoice() ? 0 : 0xFFff00ff);

        AppLog.log("xp2p版本：" + XP2P.getVersion());
        IotManager.getInstance().setLog(true);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_iot_live;
    }

    @Override
    protected void initView() {
        super.initView();

        mTvTalk = findViewById(R.id.tv_talk);
        mTvVideo = findViewById(R.id.tv_video);
        mTvScreenshot = findViewById(R.id.tv_screenshot);
        mTvVoice = findViewById(R.id.tv_voice);
        mTvConnect = findViewById(R.id.tv_connect);
        mTvStream = findViewById(R.id.tv_stream);
        mTvStop = findViewById(R.id.tv_stop_stream);
        mTvDownloadStart = findViewById(R.id.tv_download_start);
        mTvDownloadEnd = findViewById(R.id.tv_download_end);
        findViewById(R.id.tv_release).setOnClickListener(this::onClick);

        mTvTalk.setBackgroundColor(mPresenter.isTalking() ? 0xFFff00ff : 0);
        mTvTalk.setOnClickListener(this::onClick);
        mTvVideo.setOnClickListener(this::onClick);
        mTvScreenshot.setOnClickListener(this::onClick);
        mTvVoice.setOnClickListener(this::onClick);
        mTvConnect.setOnClickListener(this::onClick);
        mTvStream.setOnClickListener(this::onClick);
        mTvStop.setOnClickListener(this::onClick);
        mTvDownloadStart.setOnClickListener(this::onClick);
        mTvDownloadEnd.setOnClickListener(this::onClick);

        // 透传
        findViewById(R.id.tv_transmission).setOnClickListener(this::onClick);
        findViewById(R.id.tv_playback).setOnClickListener(this::onClick);

        mTitleBar.setBackgroundColor(Color.TRANSPARENT);

        // The player is attached to the TextureView here, before any connect or stream button can
        // be pressed.
        IotManager.getInstance().initPlayer(mTextureView);
    }

    @Override
    public void onClick(View v) {
        // Starts at 1, so only branches that assign ret (connect, stream, playback) can reach the
        // failure toast; for example startLive returning 0 shows "操作失败:0".
        int ret = 1;
        if (v.getId() == R.id.tv_connect) {
            // Any running service is stopped before connecting again with the intent config and
            // the XP2P callback.
            IotManager.getInstance().stopService();
            ret = IotManager.getInstance().startConnect(mIotConfig, mXP2PCallback);
        } else if (v.getId() == R.id.tv_stream) {
            ret = IotManager.getInstance().startLive();
        } else if (v.getId() == R.id.tv_playback) {
            ret = IotManager.getInstance().startPlayBack("1669691239", "0");
        } else if (v.getId() == R.id.tv_stop_stream) {
        } else if (v.getId() == R.id.tv_release) {
            IotManager.getInstance().stopService();
        } else if (v.getId() == R.id.tv_talk) {
            type = 1;
            // From API 23 dangerous permissions are granted at runtime, so the request decides;
            // below that they are granted at install and the action runs at once.
            if (Build.VERSION.SDK_INT >= 23) {
                requestPermission(mPermissionCallback, Manifest.permission.RECORD_AUDIO);
            } else {
                mPermissionCallback.onAgreement();
            }
        } else if (v.getId() == R.id.tv_video) {
            type = 2;
            if (Build.VERSION.SDK_INT >= 23) {
                requestPermission(mPermissionCallback, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else {
                mPermissionCallback.onAgreement();
            }
        } else if (v.getId() == R.id.tv_screenshot) {
            // Seconds since the epoch name the file, e.g. 1700000000123 ms gives "1700000000.jpg".
            String name = System.currentTimeMillis() / 1000 + ".jpg";
            String imgPath = AppFileUtil.getPicturePath(true) + File.separator + name;
            // Success returns early and skips the ret check; failure falls through with ret still
            // 1, so no failure toast appears.
            if (mPresenter.startScreenshot(imgPath, name)) {
                ToastUtils.showToast("图片保存成功：" + imgPath);
                return;
            }
        } else if (v.getId() == R.id.tv_voice) {
            if (mPresenter.isOpenVoice()) {
                // Volume toggles between 0f and 1f, and the highlight is re-read from the
                // presenter afterwards.
                mPresenter.setVoiceValue(0f);
            } else {
                mPresenter.setVoiceValue(1f);
            }
            mTvVoice.setBackgroundColor(mPresenter.isOpenVoice() ? 0xFFff00ff : 0);
        } else if (v.getId() == R.id.tv_transmission) {
            try {
                // JSONObject.put can throw JSONException; any exception here is caught and
                // printed, so a failed send leaves the screen running.
                JSONObject object = new JSONObject();
                object.put("name", "fafa");
                object.put("asset", "1E");
                XmMqttManager.get().sendChannelString("YOUR_PRODUCT_ID",
                        "YOUR_DEVICE_NAME", object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (v.getId() == R.id.tv_download_start) {
            // The helper must exist before startDownload, so the first bytes reaching
            // avDataRecvHandle already have somewhere to go.
            String filePath = AppFileUtil.getAppRootPath("/event") + "/1675214868.mp4";
            log("path:" + filePath);
            mEventDownLoadHelper = new EventDownLoadHelper(filePath);
            IotManager.getInstance().startDownload("1675214868", 0);
        } else if (v.getId() == R.id.tv_download_end) {
            // The download is stopped before the service, and the helper is left for the
            // finish-stream event to end and clear.
            IotManager.getInstance().stopDownload();
            IotManager.getInstance().stopService();
        }
        if (ret <= 0) {
            ToastUtils.showToast("操作失败:" + ret);
        }
    }

    boolean isLog = true;

    /**
     * Drops null messages and writes to AppLog under tag "iot_lgo" only while isLog is true.
     */
    private void log(String msg) {
        if (msg == null) {
            return;
        }
        if (isLog) {
            AppLog.log("iot_lgo", msg);
        }

    }

    @Override
    protected void onDestroy() {
        // super.onDestroy() runs the base class teardown, which releases IotManager; stopService
        // is then called on the same singleton.
        super.onDestroy();
        IotManager.getInstance().stopService();
    }

}
