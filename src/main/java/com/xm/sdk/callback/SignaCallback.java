package com.xm.sdk.callback;

import com.xm.sdk.interfaces.av.StreamListener;

import org.json.JSONObject;

/**
 * Turns the camera's messages into StreamListener calls.
 */
public class SignaCallback {
    private final StreamListener listener;
    private OnCustomSendCallback onCustomSendCallback;

    public SignaCallback(StreamListener listener) {
        this.listener = listener;
    }

    public void setOnCustomSendCallback(OnCustomSendCallback callback) {
        onCustomSendCallback = callback;
    }

    /** A reply to a command of the app. */
    public void callbackAPPToDev(String user, int cmd, JSONObject msg) {
        switch (cmd) {
            case 1:
                listener.onStartConnect(msg);
                break;
            case 2:
                listener.onStartVideoStreamProcResult(msg);
                break;
            default:
                listener.onCommandResult(cmd, msg);
                break;
        }
    }

    /** A message the camera sent unasked. */
    public void callbackDevToAPP(String user, int cmd, JSONObject msg) {
        listener.onDeviceEvent(cmd, msg);
    }
}
