/*
 * Process-wide singleton owning one SDK stream controller and one player controller. startConnect
 * copies a P2PConfig into SDK connection parameters and calls startConnectDevice, retrying itself
 * on certain negative results up to MAX_CONNECT_NUM attempts; mConnectNum and handleSession keep
 * the outcome of the latest attempt so that isEndRetry can report it. stopConnect tears down the
 * SDK streams and connection and then the player, while stopStream does only the SDK half. gc
 * drops the singleton and both controllers, so the next get builds fresh ones.
 */
package com.jalvivia.xm_p2p_live.manager;

import com.xm.sdk.apis.XMStreamComCtrl;
import com.xm.sdk.bean.ParamConnectDev;
import com.xm.sdk.bean.ParamConnectP2P;
import com.xm.sdk.bean.ParamInitDev;
import com.xm.xm_log_lib.LogFileManager;
import com.jalvivia.linaction.utils.AppLog;
import com.jalvivia.linaction.utils.GsonUtils;
import com.jalvivia.sdk.XmMovieViewController;

public class P2PManager {

    //sdk对象
    private XMStreamComCtrl xmStreamComCtrl;
    //播放器对象
    private XmMovieViewController mXmMovieViewController;
    /**
     * Created lazily by get and set back to null by gc.
     */
    private static P2PManager mP2PManager;
    private P2PManager(){
        xmStreamComCtrl=new XMStreamComCtrl();
        mXmMovieViewController=new XmMovieViewController();
    }
    /**
     * Synchronized so that two threads calling get at the same time cannot each create an
     * instance.
     */
    public static synchronized P2PManager get(){
        if(mP2PManager==null){
            mP2PManager=new P2PManager();
        }
        return mP2PManager;
    }

    private boolean isConnect;
    private final int MAX_CONNECT_NUM = 3;
    /**
     * Attempt number of the most recent startConnect call, starting at 1; it is overwritten on
     * every call, including the final call that exceeds the limit.
     */
    int mConnectNum = 0;

    // 开始连接P2P
    public void startConnect(P2PConfig p2PConfig) {
        // Public entry always restarts counting at attempt 1, so earlier retries do not carry
        // over.
        startConnect(1,p2PConfig);
    }

    /**
     * Raw result of the last startConnectDevice call; negative values are errors, and only -6, -3
     * and -24 lead to a retry.
     */
    int handleSession;
    private void startConnect(int count, P2PConfig p2PConfig) {
        if (xmStreamComCtrl == null) {
            return;
        }
        // Stored before the limit check so that the rejected fourth call still leaves mConnectNum
        // at 4; for example -3, -3, -3 gives attempts 1, 2, 3, then count 4 returns without
        // connecting.
        mConnectNum = count;
        if(count > MAX_CONNECT_NUM) {
            return;
        }
        LogFileManager.get().putP2PLog("P2P开始连接:count="+count);
        /**
         * 根据传入的获取的参数配置
         */
        ParamConnectP2P p = new ParamConnectP2P();
        p.setUdpPort(0);
        // The int mode is narrowed to a byte; the default 0x7E (126) fits, but values above 127
        // would wrap to negative.
        p.setConnectMode((byte) p2PConfig.connectMode);
        p.setServiceString(p2PConfig.getServiceString());

        ParamInitDev dev = new ParamInitDev();
        dev.setEnableVideo(1);
        dev.setEnableMic(1);

        // getParamConnectDev builds a new object on each call, so setting the product here does
        // not change the config, and every retry rebuilds it from the same fields.
        ParamConnectDev paramConnectDev = p2PConfig.getParamConnectDev();
        paramConnectDev.setProduct(p2PConfig.product);

        AppLog.log("log===" + GsonUtils.toJson(p));
        AppLog.log("log===" + GsonUtils.toJson(paramConnectDev));


        handleSession = xmStreamComCtrl.startConnectDevice(paramConnectDev, p);
        AppLog.log("---->handleSession:" + handleSession);
        LogFileManager.get().putP2PLog("P2P连接:count="+count+" handleSession="+handleSession);
        if(handleSession < 0) {
            // 这些错误码时重试连接
            switch (handleSession) {
                case -6:
                case -3:
                case -24:
                    // Recursion reads the mConnectNum field, which equals count here, so each
                    // retry is count + 1; its depth is bounded by the limit check above.
                    startConnect(mConnectNum + 1, p2PConfig);
                    break;
            }
        }
    }

    public boolean isEndRetry() {
        // Becomes true as soon as the third attempt has been made, whatever its result, and stays
        // false for a connection that succeeded or failed with a non-retried code on attempt 1 or
        // 2.
        return mConnectNum >= MAX_CONNECT_NUM;
    }

    // 断开P2P
    public void stopConnect() {
        // The SDK teardown and the player teardown sit in separate try blocks, so a failure while
        // stopping the streams still lets the player be stopped and released.
        try {
            LogFileManager.get().putP2PLog("P2P断开（主动）");
            xmStreamComCtrl.stopAudioStream();
            xmStreamComCtrl.stopVideoStream();
            xmStreamComCtrl.stopConnectDevice();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Any active recording is ended before the player is stopped and its audio and video
            // released.
            if(mXmMovieViewController.isRecord()){
                mXmMovieViewController.stopRecordToMP4(false);
            }
            mXmMovieViewController.stop();
            mXmMovieViewController.releaseAudio();
            mXmMovieViewController.releaseVideo();
        } catch (Exception e) {
            e.printStackTrace();
        }



    }

    /**
     * Runs the same SDK teardown and log message as stopConnect but leaves the player and any
     * recording untouched.
     */
    public void stopStream() {
        try {
            LogFileManager.get().putP2PLog("P2P断开（主动）");
            xmStreamComCtrl.stopAudioStream();
            xmStreamComCtrl.stopVideoStream();
            xmStreamComCtrl.stopConnectDevice();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Connection settings supplied by the caller; sn and password default to "admin", and
     * connectMode defaults to 0x7E. The password is transient, so Gson skips it by default, and
     * toString leaves it out.
     */
    public static class P2PConfig{
        public int channel;
        public String did;
        public String sn="admin";
        public transient String password="admin";
        public String serviceString;
        public String region;
        public String userId;
        private CameraCodec cameraCodec;
        public int connectMode = 0x7E;
        public String product = "";

        @Override
        public String toString() {
            return "P2PConfig{" +
                    "channel=" + channel +
                    ", did='" + did + '\'' +
                    ", sn='" + sn + '\'' +
                    ", serviceString='" + serviceString + '\'' +
                    ", region='" + region + '\'' +
                    ", userId='" + userId + '\'' +
                    ", connectMode='" + connectMode + '\'' +
                    '}';
        }

        /**
         * Maps the numeric region code 86 to "CN" and every other code to "US".
         */
        public void setRegion(int region_code) {
            if(region_code == 86){
                region = "CN";
            }else {
                region = "US";
            }
        }

        public CameraCodec getCameraCodec() {
            return cameraCodec;
        }

        public void setCameraCodec(CameraCodec cameraCodec) {
            this.cameraCodec = cameraCodec;
        }

        public void setChannel(int channel) {
            this.channel = channel;
        }



        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getSn() {
            return sn;
        }

        public void setDid(String did) {
            this.did = did;
        }



        public void setSn(String sn) {
            this.sn = sn;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setServiceString(String serviceString) {
            this.serviceString = serviceString;
        }

        public String getServiceString() {
            return serviceString;
        }

        /**
         * sn fills three SDK fields (camera sn, sn and user name); product and cameraCodec are not
         * copied here, and startConnect sets the product separately.
         */
        public ParamConnectDev getParamConnectDev(){
            ParamConnectDev paramConnectDev = new ParamConnectDev();
            paramConnectDev.setCameraSn(sn);
            paramConnectDev.setSn(sn);
            paramConnectDev.setChannel(channel);
            paramConnectDev.setDid(did);
            paramConnectDev.setPassword(password);
            paramConnectDev.setUserName(sn);
            paramConnectDev.setUserId(userId);
            return paramConnectDev;
        }


        /**
         * Public-field codec description, only stored and returned by P2PConfig in this code.
         */
        public static class CameraCodec{
            public String camera_model;
            public String video_codec;
            public int channel_count;
            public int sample_rate;
            public String audio_codec;
        }

    }



    public XMStreamComCtrl getXmStreamComCtrl() {
        return xmStreamComCtrl;
    }

    public XmMovieViewController getXmMovieViewController() {
        return mXmMovieViewController;
    }

    /**
     * After this call an instance still held elsewhere has null controllers: startConnect on it
     * returns at once, and the stop methods catch the resulting exceptions.
     */
    public void gc() {
        mP2PManager = null;
        mXmMovieViewController = null;
        xmStreamComCtrl = null;
    }
}
