/*
 * Shows a two-camera P2P video screen in one of two modes, chosen by the boolean "playback" intent
 * extra: a live stream, or playback of a clip stored on the device. From that screen the user can
 * take screenshots, record MP4 files, talk back and mute. Each onResume waits for storage
 * permissions and then calls startConnect, which resets the record and talkback state, closes any
 * previous P2P session, binds both TextureViews to the presenter and connects with mDeviceInfo.
 * The presenter reports progress through the P2PLiveView callbacks, and these switch the loading
 * overlay and the grey or active icons. Talkback and playback commands go straight to the
 * P2PManager singleton.
 */
package com.jalvivia.xm_p2p_live.actiivty;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mylhyl.acp.AcpListener;
import com.p2p.pppp_api.PPCS_APIs;
import com.xm.xm_log_lib.LogFileManager;
import com.jalvivia.base_mvp.activity.MVPActivity;
import com.jalvivia.linaction.dialog.LoadingDialog;
import com.jalvivia.linaction.utils.AnimateUtil;
import com.jalvivia.linaction.utils.AppFileUtil;
import com.jalvivia.linaction.utils.AppLog;
import com.jalvivia.linaction.utils.DateUtlis;
import com.jalvivia.linaction.utils.PermissionsUtils;
import com.jalvivia.linaction.utils.ScreenUtil;
import com.jalvivia.linaction.utils.ToastUtils;
import com.jalvivia.linaction.utils.XMActivityManager;
import com.jalvivia.xm_p2p_live.R;
import com.jalvivia.xm_p2p_live.empty.DeviceInfo;
import com.jalvivia.xm_p2p_live.manager.P2PManager;
import com.jalvivia.xm_p2p_live.presenter.BaseP2PPresenter;
import com.jalvivia.xm_p2p_live.view.P2PLiveView;
import com.jalvivia.xm_p2p_live.widget.LineWaveVoiceView;
import com.jalvivia.xm_p2p_live.widget.ZoomLayout;

import java.io.File;
import java.util.List;

public class P2PLiveActivity extends MVPActivity<BaseP2PPresenter> implements P2PLiveView,View.OnClickListener {
    private ImageView mIvBack;
    private TextView mTvTitle;
    private RelativeLayout mLayoutLiveRoot;
    /**
     * One zoomable container per camera stream; the first holds the main view and the second sits
     * below it.
     */
    private ZoomLayout mLayoutLiveRootZoom1,mLayoutLiveRootZoom2;
    private TextureView mTextureView1,mTextureView2;
    private ImageView mIvLivePreview,mIvLivePreview2;
    private ImageView mIvSwitchover;

    private RelativeLayout mLayoutLoading;
    private ImageView mIvLoading;

    private ImageView mIvScreenshot,mIvRecord,mIvSpeak,mIvSound;
    private LineWaveVoiceView mViewSpeaking;

    /**
     * Created lazily in onLiveGrayIcon and reused by showLoading, so onLiveGrayIcon must run
     * before the first showLoading.
     */
    private RotateAnimation mRotateAnimation;

    /**是否为回放**/
    private boolean isPlayback = true;

    /**回放时使用**/
    private String playback_folder,playback_name;

    private DeviceInfo mDeviceInfo;



    /**
     * isStopRec marks a pending stop request, and only the next onRecorderStatusChange call acts
     * on it and clears it. isRetry allows one silent reconnect after a failure and is cleared
     * again in onLiving.
     */
    boolean isStopRec,isRetry = false;

    /**
     * Kept so that a second connection error while the dialog is open does not stack another
     * dialog.
     */
    Dialog mDialogLiveError;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_p2p_live;
    }

    @Override
    protected BaseP2PPresenter getPresenter() {
        // The overrides read the activity's isPlayback on every call, so they follow the value set
        // from the intent. isReadStream is always the opposite of isPlayback, and isDual always
        // reports two streams.
        return new BaseP2PPresenter(this){
            @Override
            protected boolean isPlayback() {
                return P2PLiveActivity.this.isPlayback;
            }

            @Override
            protected boolean isReadStream() {
                return !P2PLiveActivity.this.isPlayback;
            }

            @Override
            public boolean isDual() {
                //双摄
                return true;
            }

        };
    }

    @Override
    protected void initView() {
        super.initView();

        mIvBack = findViewById(R.id.iv_back);
        mTvTitle = findViewById(R.id.tv_title);
        mLayoutLiveRoot = findViewById(R.id.layout_live_root);
        mLayoutLiveRootZoom1 = findViewById(R.id.layout_live_root_zoom1);
        mTextureView1 = findViewById(R.id.texture_view1);
        mIvLivePreview = findViewById(R.id.iv_live_preview);
        mLayoutLiveRootZoom2 = findViewById(R.id.layout_live_root_zoom2);
        mTextureView2 = findViewById(R.id.texture_view2);
        mIvLivePreview2 = findViewById(R.id.iv_live_preview2);

        mIvSwitchover = findViewById(R.id.iv_switchover);

        mLayoutLoading =  findViewById(R.id.layout_loading);
        mIvLoading = findViewById(R.id.iv_loading);

        mIvScreenshot = findViewById(R.id.iv_screenshot);
        mIvRecord = findViewById(R.id.iv_record);
        mIvSpeak =  findViewById(R.id.iv_speak);
        mIvSound = findViewById(R.id.iv_sound);
        mViewSpeaking = findViewById(R.id.view_speaking);

        mIvBack.setOnClickListener(this::onClick);
        mIvSwitchover.setOnClickListener(this::onClick);

        mIvScreenshot.setOnClickListener(this::onClick);
        mIvRecord.setOnClickListener(this::onClick);
        mIvSpeak.setOnClickListener(this::onClick);
        mIvSound.setOnClickListener(this::onClick);

        LogFileManager.get().setLogP2p(true);

        // Must come before showLoading, because it creates mRotateAnimation, which showLoading
        // starts.
        onLiveGrayIcon();
        initLayout();
        showLoading();


        int version = PPCS_APIs.PPCS_GetAPIVersion();
        StringBuffer sb = new StringBuffer(); //define StringBuffer instance sb
        sb.append ((( version & 0xFF000000 ) >> 24 )); //take the first byte from the top
        sb.append( "." ); //add "."
        sb.append(( version & 0x00FF0000 ) >> 16 );//take the second byte from the top
        sb.append("." ); //add "."
        sb.append( ( version & 0x0000FF00 ) >> 8 );//take the third byte from the top
        sb.append( "." ); //add "."
        sb.append( ( version & 0x000000FF ) >> 0 );//take the fourth byte from the top
        AppLog.log("TAGG:"+sb.toString());

    }

    @Override
    protected void initExtras(Intent intent) {
        super.initExtras(intent);
        // Overwrites the field's initial true; if the extra is missing, the activity defaults to
        // live mode.
        isPlayback = intent.getBooleanExtra("playback",false);
    }

    @Override
    protected void initData() {
        super.initData();
        // Nothing else in this class assigns mDeviceInfo, so the built-in device is used; the
        // title line below needs it non-null.
        if(mDeviceInfo == null){
            testDevice();
        }
        mTvTitle.setText(mDeviceInfo.getName());
    }

    /**
     * Fills the device with a serial, model, AAC/H264 codec at 16000 Hz and P2P platform
     * credentials. It also sets the folder and name strings that onP2PConnectSucceed passes to the
     * device in playback mode.
     */
    private void  testDevice(){

        playback_folder= "20230211";
        playback_name="173952";

        mDeviceInfo = new DeviceInfo();
        mDeviceInfo.setDevice_sn("PHXF910023100001");
        mDeviceInfo.setDevice_model("XLVD01");
        mDeviceInfo.setProduct_id("YOUR_PRODUCT_ID");
        mDeviceInfo.setName("测试设备");

        DeviceInfo.Codec codec = new DeviceInfo.Codec();
        codec.setAudio_codec("AAC");
        codec.setVideo_codec("H264");
        codec.setSample_rate(16*1000);
        mDeviceInfo.setCodec(codec);

        DeviceInfo.Platform platform = new DeviceInfo.Platform();
        platform.setDevice_did("YOUR_DEVICE_DID");
        platform.setP2p_connect(0);
        platform.setP2p_password("YOUR_P2P_PASSWORD");
        platform.setService_string("YOUR_SERVICE_STRING");
        mDeviceInfo.setPlatform(platform);
    }

    /**
     * Makes both panes full screen width with a 16:9 height, stacked with a 10dp gap. For a width
     * of 1080, h = 9*1080/16 = 607 (integer division), so the second pane starts at y = 607 + 10dp
     * and the root is 1214 + 10dp tall. The switch button sits 40dp in from the right and bottom
     * edges of the first pane.
     */
    private void initLayout() {
        int width,h;
        ViewGroup.LayoutParams lp;
        lp = mLayoutLiveRootZoom1.getLayoutParams();
        lp.width = (width=ScreenUtil.getScreenWidth(getActivity()));
        lp.height = (h=9*width/16);
        mLayoutLiveRootZoom1.setLayoutParams(lp);

        lp =  mLayoutLiveRootZoom2.getLayoutParams();
        lp.width = ScreenUtil.getScreenWidth(getActivity());
        lp.height = (h=9*lp.width/16);
        mLayoutLiveRootZoom2.setLayoutParams(lp);
        mLayoutLiveRootZoom2.setY(h+ScreenUtil.dp2px(10));

        lp = mLayoutLiveRoot.getLayoutParams();
        lp.width = width;
        lp.height = 2*h+ScreenUtil.dp2px(10);
        mLayoutLiveRoot.setLayoutParams(lp);

        mIvSwitchover.setX(width-ScreenUtil.dp2px(40));
        mIvSwitchover.setY(h-ScreenUtil.dp2px(40));


    }

    /**
     * While streaming, the current main-camera frame is saved as the device's preview image under
     * its serial. The bitmap is recycled right after saving, so it must not be used afterwards.
     */
    @Override
    public void onBackPressed() {

        //退出的时候拍照保存为预览图
        if(mPresenter.isLiving()){
            Bitmap bitmap = mPresenter.getCurrentMainScreenshot();
            if(bitmap!=null){
                String path = AppFileUtil.getPicturePreviewPathForSn(false,mDeviceInfo.getDevice_sn());
                AppLog.log("预览图路径："+path);
                AppFileUtil.saveBitmap(bitmap,path);
                bitmap.recycle();
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        onLiveGrayIcon();
        // Runs on every resume, so coming back to the screen always reconnects from scratch.
        check();

    }

    private void check(){
        // Waits 300 ms before asking for storage read and write permission. startConnect runs only
        // when both are granted; a denial just shows a toast and no connection is made.
        mLayoutLiveRoot.postDelayed(()-> PermissionsUtils.setPermission(this, new AcpListener() {
            @Override
            public void onGranted() {
                startConnect();
            }

            @Override
            public void onDenied(List<String> permissions) {
                ToastUtils.showToast(R.string.denied_permission);
            }

        } ,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE),300);
    }

    /**
     * Resets the recorder state to 0 so the record button starts a new recording, and turns
     * talkback off before the old session is closed.
     */
    private void startConnect(){
        onLiveGrayIcon();
        //录像状态重置
        mVideoRecordState = 0;
        //喊话重置
        setSpeakOpenState(false);
        // The previous P2P session is closed before initLive binds the views again, so a retry or
        // a resume does not stack sessions.
        mPresenter.closeP2P();
        mPresenter.initLive(mTextureView1,mTextureView2);
        mPresenter.startConnect(mDeviceInfo);
        //该Activity页面保持常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        showLoading();
    }


    /**
     * 显示连接的loading--进入／切屏 loading
     */
    public void showLoading() {
        mLayoutLoading.setVisibility(View.VISIBLE);
        mIvLoading.startAnimation(mRotateAnimation);
    }

    public void hideLoading(){
        mLayoutLoading.setVisibility(View.GONE);
        mIvLoading.clearAnimation();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Closes the P2P log writer and turns off the P2P logging that initView enabled.
        super.onDestroy();
        LogFileManager.get().closeP2PWriter();
        LogFileManager.get().setLogP2p(false);
    }

    @Override
    public void onP2PConnectSucceed() {
        // The connect callback can arrive after the activity is gone; in that case it is ignored.
        if (this.isDestroyed())
            return;
        // In playback mode, a successful connection is what tells the device to play the stored
        // clip. In live mode nothing is requested here.
        if(isPlayback){
            //起流
            P2PManager.get().getXmStreamComCtrl().playDeviceRecordVideo(playback_folder, playback_name, 1, 0);
        }
    }

    @Override
    public void onP2PConnectError(int err) {
        // Errors while not resumed are dropped; the next onResume reconnects through check anyway.
        if(!mPresenter.isResume()) {
            return;
        }
        //失败后重试一次
        if (isRetry) {
            showUnableToLiveDialog(err);
        } else {
            isRetry = true;
            startConnect();
        }
    }

    private void showUnableToLiveDialog(int err) {
        if(mDialogLiveError!=null&&mDialogLiveError.isShowing()) return;
        mDialogLiveError = new Dialog(this);
        mDialogLiveError.setContentView(R.layout.dialog_unable_to_play_live_view);
        mDialogLiveError.getWindow().setBackgroundDrawable(null);
        // Cancel closes both the dialog and the activity.
        mDialogLiveError.findViewById(R.id.tv_cancel).setOnClickListener(v -> {
            mDialogLiveError.dismiss();
            finish();
            mDialogLiveError = null;
        });
        mDialogLiveError.findViewById(R.id.bt_ok).setOnClickListener(v -> {
            startConnect();
            mDialogLiveError.dismiss();
            mDialogLiveError = null;
        });
        ((TextView)mDialogLiveError.findViewById(R.id.tv_error_tips_info)).append("["+err+"]");
        // 设置Content全屏
        mDialogLiveError.getWindow().getAttributes().width = ScreenUtil.getScreenWidth(this);
        mDialogLiveError.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
        // 底部显示
        mDialogLiveError.getWindow().setGravity(Gravity.BOTTOM);
        mDialogLiveError.show();
    }

    public void onDeviceNoFound(){

    }

    /**
     * 检测音频DB
     * @param db
     */
    public void onAudioRecordDB(int db){
        // Redraws the talkback waveform with the latest microphone level.
        mViewSpeaking.refreshWean(db);
    }


    /**
     * Greys out the screenshot, record and talk icons while not streaming; the sound icon still
     * shows whether the presenter's speaker is on or muted.
     */
    @Override
    public void onLiveGrayIcon() {
        if (null == mRotateAnimation)
            mRotateAnimation = AnimateUtil.getRotateAnimation(2000);
        mIvScreenshot.setImageResource(R.mipmap.icon_screenshot_gray);
        mIvRecord.setImageResource(R.mipmap.icon_record_gray);

        mIvSound.setImageResource( mPresenter.isSpeaker()? R.mipmap.icon_sound_gray: R.mipmap.icon_mute_gray);
        mIvSpeak.setImageResource(R.mipmap.icon_speak_gray);
    }

    @Override
    public void onP2PClose() {

    }

    @Override
    public void onLiving() {
        // Reaching the live state re-arms the single automatic retry for a later failure.
        isRetry = false;
        hideLoading();
        mIvScreenshot.setImageResource(R.mipmap.icon_screenshot_def);
        mIvRecord.setImageResource(R.mipmap.icon_record_def);
        mIvSound.setImageResource( mPresenter.isSpeaker()? R.mipmap.icon_sound_def: R.mipmap.icon_mute_def);
        mIvSpeak.setImageResource(R.mipmap.icon_speak_def);
    }

    /**
     * Last recorder status: 0 means stopped (record icon idle), 1 shows the loading icon, 2 means
     * recording. onClick treats any non-zero value as recording.
     */
    int mVideoRecordState;
    @Override
    public void onRecorderStatusChange(int status,int duration, String mp4Path,boolean isSave) {
        mVideoRecordState = status;
        AppLog.log("mVideoRecordState="+mVideoRecordState);
        // Reaching 60 seconds forces a stop request, which the block at the end of this method
        // handles.
        if (duration == 60) {
            isStopRec= true;
        }
        if (duration == 15) {
            ToastUtils.showToast(R.string.text_recording_tips);
        }
        // On stop, a saved file with a path is announced and passed to AppFileUtil.refreshVideo on
        // a background thread. An empty path reports failure, and an unsaved stop deletes the
        // partial file.
        if (status == 0) {
            mIvRecord.setImageResource(R.mipmap.icon_record_def);
            LoadingDialog.dismissDialog();
            if(isSave){
                if(TextUtils.isEmpty(mp4Path)){
                    ToastUtils.showToast(R.string.text_save_failed);
                }else{
                    AppLog.log("mp4录制成功:"+mp4Path);
                    ToastUtils.showToast(R.string.text_save_succeed);
                    new Thread(){
                        @Override
                        public void run() {
                            if(XMActivityManager.getInstance().getTopActivity()!=null)
                                AppFileUtil.refreshVideo(XMActivityManager.getInstance().getTopActivity(),mp4Path);
                        }
                    }.start();
                }
            }else{
                ToastUtils.showToast(R.string.text_save_lose);
                try {
                    File file = new File(mp4Path);
                    if (file.exists()) {
                        file.delete();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        } else if(status == 1){
            isStopRec=false;
            mIvRecord.setImageResource(R.mipmap.icon_loading);
        } else if(status == 2){
            if (duration == 0) {
                ToastUtils.showToast("录制MP4中");
            }
            AppLog.log("录制时长："+duration);
            mIvRecord.setImageResource(R.mipmap.icon_record_ing);
        }

        // Handles a stop request from the 60-second limit or the record button. At 5 seconds or
        // more it calls setRecord(true); below that it calls setRecord(false) and shows the
        // 5-second minimum tip, so stopping at 3 seconds takes the second branch. The loading
        // dialog shown here is dismissed when status 0 arrives.
        if (isStopRec) {
            LoadingDialog.showDialog(getActivity());
            if (duration >= 5) {
                mPresenter.setRecord(true);
            } else {
                mPresenter.setRecord(false);
                ToastUtils.showToast("至少录制5秒");
            }
            isStopRec = false;
        }
    }

    private boolean isSpeaking = false;

    /**
     * Opening turns on microphone level metering and talkback on both the view controller and the
     * stream. Closing turns talkback off on both and clears the waveform, which is visible only
     * while speaking.
     */
    void setSpeakOpenState(boolean isOpen) {
        isSpeaking =  isOpen;
        if (isSpeaking) {
            P2PManager.get().getXmMovieViewController().enableMicDB(true);
            P2PManager.get().getXmMovieViewController().talkback(true);
            P2PManager.get().getXmStreamComCtrl().startTalkback();
            mViewSpeaking.setLineColor(Color.rgb(196, 196, 196));
        } else {
            P2PManager.get().getXmMovieViewController().talkback(false);
            P2PManager.get().getXmStreamComCtrl().stopTalkback();
            mViewSpeaking.resetData();
        }
        mViewSpeaking.setVisibility(isSpeaking ? View.VISIBLE : View.GONE);
    }

    /**
     * JNI 通知 切换取流通道
     *
     * @param index
     */
    @Override
    public void onResetDecode(int index) {
        //重置decode
        AppLog.log("jni "+index);
        // Index 0 rebuilds the first pane's view and any other index rebuilds the second. The work
        // is posted to the UI thread, because views can only be changed there. A fresh TextureView
        // with the old layout params replaces the old one, and the field is swapped before it goes
        // to resetDecode.
        if (index == 0) {
            mIvBack.post(() -> {
                mLayoutLiveRootZoom1.removeView(mTextureView1);
                TextureView textureView = new TextureView(getActivity());
                textureView.setLayoutParams(mTextureView1.getLayoutParams());
                mLayoutLiveRootZoom1.addView(textureView);
                mTextureView1 = textureView;
                P2PManager.get().getXmMovieViewController().resetDecode(index, null, textureView);
            });
        } else {
            mIvBack.post(()-> {
                mLayoutLiveRootZoom2.removeView(mTextureView2);
                TextureView textureView2 = new TextureView(getActivity());
                textureView2.setLayoutParams(mTextureView2.getLayoutParams());
                mLayoutLiveRootZoom2.addView(textureView2);
                mTextureView2 = textureView2;
                P2PManager.get().getXmMovieViewController().resetDecode(index, null, textureView2);
            });
        }

    }


    /**截屏完成**/
    public void onScreenshotResult(boolean success, String path){

    }

    /**
     * Screenshot, record, talk and sound each return early when DateUtlis.isInterceptor() is true
     * or the stream is not live.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            onBackPressed();
        } else if (id == R.id.iv_switchover) { //横屏
            ToastUtils.showToast("未支持横屏切换");
        } else if (id == R.id.iv_screenshot) { // 截图
            if (DateUtlis.isInterceptor()) return;
            if (!mPresenter.isLiving()) return;
            LoadingDialog.showDialog(getActivity());
            // The capture runs off the UI thread, and its result is posted back to dismiss the
            // dialog and show a toast.
            new Thread() {
                @Override
                public void run() {
                    String path = mPresenter.startScreen();
                    mIvBack.post(() -> {
                        LoadingDialog.dismissDialog();
                        if (TextUtils.isEmpty(path)) {
                            ToastUtils.showToast(R.string.text_save_failed);
                        } else {
                            ToastUtils.showToast(R.string.text_save_succeed);
                        }
                    });
                }
            }.start();
        } else if (id == R.id.iv_record) { //录像
            if (DateUtlis.isInterceptor()) return;
            if (!mPresenter.isLiving()) return;
            // Stopping only sets the flag; the next onRecorderStatusChange call checks the
            // 5-second minimum and calls the presenter.
            if (mVideoRecordState != 0) {//正在录制，停止
                    isStopRec = true;
            } else {//开始录制
                isStopRec =  false;
                mPresenter.setRecord(true);
            }
        } else if (id == R.id.iv_speak) {//对讲
            if (DateUtlis.isInterceptor()) return;
            if (!mPresenter.isLiving()) return;
            // Toggles talkback, then sets the icon from the new isSpeaking value.
            setSpeakOpenState(!isSpeaking);
            mIvSpeak.setImageResource(isSpeaking?R.mipmap.icon_speak_ing:R.mipmap.icon_speak_def);
        } else if (id == R.id.iv_sound) {//静音
            if (DateUtlis.isInterceptor()) return;
            if (!mPresenter.isLiving()) return;
            // Flips the presenter's speaker state, then reads it back to choose the sound or mute
            // icon.
            mPresenter.setSpeakerState(!mPresenter.isSpeaker());
            mIvSound.setImageResource( mPresenter.isSpeaker()? R.mipmap.icon_sound_def: R.mipmap.icon_mute_def);
        }
    }
}
