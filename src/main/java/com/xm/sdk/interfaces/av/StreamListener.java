package com.xm.sdk.interfaces.av;

import com.xm.sdk.struct.stream.AVStreamHeader;

import org.json.JSONObject;

/**
 * Everything the camera sends. Each method does nothing until overridden.
 */
public class StreamListener {

    /** A whole video frame (an empty one with m_FrameType 10 ends a recording's playback). */
    public void onVideoDataAVStreamHeader(byte[] buffer, int size, AVStreamHeader header) {
    }

    /** A whole audio frame. */
    public void onAudioDataAVStreamHeader(byte[] buffer, int size, AVStreamHeader header) {
    }

    /** Audio of a "cat" device. */
    public void onAudioData(byte[] buffer, int size, long timeStamp) {
    }

    /** A recording's thumbnail; data is null unless ret is 1. */
    public void onPhotoDataRet(int diskId, int id, int fileLen, byte[] data, int ret, String name, String date) {
    }

    /** The connect failed or the session broke, with the PPCS error code. */
    public void onConnectfailed(int errorCode) {
    }

    public void onReconnectSuccessful() {
    }

    /** The camera's reply to the login (cmd 1). */
    public void onStartConnect(JSONObject msg) {
    }

    /** The camera's reply to the video start (cmd 2). */
    public void onStartVideoStreamProcResult(JSONObject msg) {
    }

    /** The camera's reply to any other command. */
    public void onCommandResult(int cmd, JSONObject msg) {
    }

    /** A message the camera sends unasked (e.g. cmd 101 when a recording's playback ends). */
    public void onDeviceEvent(int cmd, JSONObject msg) {
    }
}
