/*
 * Declares a playback screen on the activity_playback layout that meets the P2PLiveView and
 * click-listener contracts with empty bodies, so neither presenter callbacks nor clicks change
 * anything here. getPresenter returns null, so the activity has no BaseP2PPresenter to drive a
 * connection.
 */
package com.jalvivia.xm_p2p_live.actiivty;

import android.view.View;

import com.jalvivia.base_mvp.activity.MVPActivity;
import com.jalvivia.xm_p2p_live.R;
import com.jalvivia.xm_p2p_live.empty.DeviceInfo;
import com.jalvivia.xm_p2p_live.presenter.BaseP2PPresenter;
import com.jalvivia.xm_p2p_live.view.P2PLiveView;

public class PlaybackActivity extends MVPActivity<BaseP2PPresenter> implements P2PLiveView, View.OnClickListener{
    private DeviceInfo mDeviceInfo;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_playback;
    }

    /**
     * Builds a DeviceInfo with serial, model, AAC/H264 audio and video at 16000 Hz, and the P2P
     * platform credentials, in the same shape as the live screen's device.
     */
    private void  testDevice(){
        mDeviceInfo = new DeviceInfo();
        mDeviceInfo.setDevice_sn("PHXCA10023100002");
        mDeviceInfo.setDevice_model("A3-5M");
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
     * Returning null leaves the activity without a presenter to connect or stream.
     */
    @Override
    protected BaseP2PPresenter getPresenter() {
        return null;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onP2PConnectSucceed() {

    }

    @Override
    public void onLiveGrayIcon() {

    }


    @Override
    public void onDeviceNoFound() {

    }

    @Override
    public void onP2PClose() {

    }

    @Override
    public void onLiving() {

    }

    @Override
    public void onRecorderStatusChange(int status, int duration, String mp4Path, boolean isSave) {

    }

    /**
     * 录制语音 db
     */
    @Override
    public void onAudioRecordDB(int db) {

    }

    @Override
    public void onResetDecode(int index) {

    }

    @Override
    public void onScreenshotResult(boolean success, String path) {

    }

    /**
     * Connection errors are ignored here; there is no retry or dialog as on the live screen.
     */
    @Override
    public void onP2PConnectError(int err) {

    }
}
