/*
 * A lazy singleton holds at most one EventSink, always wrapped so that every call is reposted to
 * the main looper; sendToFlutter logs and drops events while no sink is set. A background thread
 * can repeatedly push the JPush registration ID as a responsePushToken event until it is stopped.
 */
package com.lorsatec.jsw_visual_doorbell_dgm.global;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.jalvivia.linaction.utils.AppLog;
import com.lorsatec.jsw_visual_doorbell_dgm.application.App;

import java.util.HashMap;

import cn.jpush.android.api.JPushInterface;
import io.flutter.plugin.common.EventChannel;

/**
 * 全局管理: holds the sink of the "jsw_gmt_event" channel and sends events to Flutter as
 * {"type":…, "data":…}. Senders run on OkHttp, timer, BLE and MQTT threads; every event reaches the
 * sink on the main thread, as Flutter requires.
 */
public class AppGlobalManager {
    /**
     * Pause between push-token sends, in milliseconds.
     */
    private static final long PUSH_TOKEN_INTERVAL_MS = 1000;
    private static AppGlobalManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private EventChannel.EventSink eventSink;
    private volatile Thread controlSendThread;

    /**
     * Synchronized so that concurrent first calls from several threads still create only one
     * instance.
     */
    public static synchronized AppGlobalManager getInstance() {
        if (instance == null) {
            instance = new AppGlobalManager();
        }
        return instance;
    }

    public void setEventSink(EventChannel.EventSink events) {
        // Wrapping here sends every sender, on any thread, through the main looper; null clears
        // the sink, so later events are logged and dropped.
        eventSink = events == null ? null : new MainThreadSink(events);
    }

    public EventChannel.EventSink getEventSink() {
        return eventSink;
    }

    /**
     * Returns whatever JPush reports for the app context; the sender loop skips a send while this
     * is null or empty.
     */
    public String getPushToken() {
        return JPushInterface.getRegistrationID(App.getInstance());
    }

    /**
     * 循环把推送token发给Flutter，直到Flutter调用 shutDownSendPushTokenThread
     */
    public synchronized void startControlSendThread() {
        // Stopping first keeps at most one sender running; start and stop share the object lock.
        stopControlSendThread();
        controlSendThread = new Thread(() -> {
            // runs while it is the current sender: an interrupt alone can be swallowed by a wait inside
            while (controlSendThread == Thread.currentThread()) {
                String token = getPushToken();
                if (!TextUtils.isEmpty(token)) {
                    HashMap<String, Object> event = new HashMap<>();
                    event.put("type", "responsePushToken");
                    event.put("data", token);
                    sendToFlutter(event);
                }
                try {
                    Thread.sleep(PUSH_TOKEN_INTERVAL_MS);
                } catch (InterruptedException e) {
                    // An interrupt during the sleep ends the thread at once instead of sending one
                    // more token.
                    return;
                }
            }
        }, "SendPushToken");
        // Started only after the field is assigned, so the loop's identity check matches its own
        // thread and does not exit at once.
        controlSendThread.start();
    }

    public synchronized void stopControlSendThread() {
        if (controlSendThread != null) {
            // Clearing the field is what ends the loop; the interrupt only cuts the current sleep
            // short.
            controlSendThread.interrupt();
            controlSendThread = null;
        }
    }

    /**
     * Forwards the caller's map unchanged, without adding type or data keys.
     */
    public void sendNetworkServerToFlutter(HashMap data) {
        sendToFlutter(data);
    }

    /**
     * Wraps the raw JSON string as the data of a responseOTAUpdate event.
     */
    public void sendOTACmdResponseToFlutter(String json) {
        HashMap<String, Object> event = new HashMap<>();
        event.put("type", "responseOTAUpdate");
        event.put("data", json);
        sendToFlutter(event);
    }

    private void sendToFlutter(Object event) {
        // Read once into a local, so a concurrent setEventSink(null) cannot null it between the
        // check and the call.
        EventChannel.EventSink sink = eventSink;
        if (sink == null || event == null) {
            AppLog.log("AppGlobalManager no event sink, dropped " + event);
            return;
        }
        sink.success(event);
    }

    /** Hands each event to Flutter's sink on the main thread. */
    private class MainThreadSink implements EventChannel.EventSink {
        private final EventChannel.EventSink sink;

        MainThreadSink(EventChannel.EventSink sink) {
            this.sink = sink;
        }

        @Override
        public void success(Object event) {
            // Only posts the call. The real sink runs it later on the main thread, in the order
            // the posts were made.
            mainHandler.post(() -> sink.success(event));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            mainHandler.post(() -> sink.error(errorCode, errorMessage, errorDetails));
        }

        @Override
        public void endOfStream() {
            mainHandler.post(sink::endOfStream);
        }
    }
}
