package com.xm.sdk.bean;

/**
 * What the login asks the camera to start at once (1 = on) and at which resolution.
 */
public class ParamInitDev {
    private int enableVideo;
    private int enableMic;
    private int res;

    public int getEnableVideo() {
        return enableVideo;
    }

    public void setEnableVideo(int enableVideo) {
        this.enableVideo = enableVideo;
    }

    public int getEnableMic() {
        return enableMic;
    }

    public void setEnableMic(int enableMic) {
        this.enableMic = enableMic;
    }

    public int getRes() {
        return res;
    }
}
