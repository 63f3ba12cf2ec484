/*
 * Exposes P2PCameraClient's connect, stream, talkback and playback calls unchanged, with each
 * override only delegating to super. It adds one helper that feeds a talk frame's whole buffer to
 * sendTalkbackAudioData.
 */
package com.xm.sdk.apis;

import com.jalvivia.sdk.frame.AudioFrame;
import com.xm.sdk.bean.ParamConnectDev;
import com.xm.sdk.bean.ParamConnectP2P;

/**
 * P2PCameraClient as the app's screens use it.
 */
public class XMStreamComCtrl extends P2PCameraClient {

    @Override
    public int startConnectDevice(ParamConnectDev dev, ParamConnectP2P p2PInfo) {
        return super.startConnectDevice(dev, p2PInfo);
    }

    @Override
    public int stopConnectDevice() {
        return super.stopConnectDevice();
    }

    @Override
    public int startVideoStream() {
        return super.startVideoStream();
    }

    @Override
    public int stopVideoStream() {
        return super.stopVideoStream();
    }

    @Override
    public int startAudioStream() {
        return super.startAudioStream();
    }

    @Override
    public int stopAudioStream() {
        return super.stopAudioStream();
    }

    @Override
    public int startTalkback() {
        return super.startTalkback();
    }

    @Override
    public int stopTalkback() {
        return super.stopTalkback();
    }

    @Override
    public int playDeviceRecordVideo(String cameraSn, String filename, int channel, int playPos) {
        return super.playDeviceRecordVideo(cameraSn, filename, channel, playPos);
    }

    /** Sends a recorded talk frame to the camera. */
    public int sendTalkBackAudioData(AudioFrame frame) {
        // The length passed is the full AudioBuff array, not a count of filled bytes, and the last
        // argument is fixed at 0. A null frame or a null AudioBuff throws a NullPointerException
        // here.
        return sendTalkbackAudioData(frame.AudioBuff, frame.getFrameType(), frame.AudioBuff.length, 0);
    }
}
