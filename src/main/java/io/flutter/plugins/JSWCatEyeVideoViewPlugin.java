/*
 * Sets up a command method channel and a receiver event channel on the engine's messenger when
 * attached. Only getPlatformVersion is answered, with the Android release string; any other method
 * is answered as not implemented. The event sink is held only while a Dart listener is subscribed.
 */
package io.flutter.plugins;

import android.os.Build;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class JSWCatEyeVideoViewPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private static final String TAG = "JSWCatEyeVideoViewPlugin";

    private MethodChannel channel;
    /**
     * Set by onListen and reset to null by onCancel, so it is non-null only while Dart listens on
     * the receiver stream.
     */
    private EventChannel.EventSink eventSink;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // The Dart side must use this exact channel name, or its calls never reach onMethodCall.
        channel = new MethodChannel(binding.getBinaryMessenger(), "jsw_cat_eye_video_view_data_manager_cmd");
        channel.setMethodCallHandler(this);

        EventChannel eventChannel = new EventChannel(binding.getBinaryMessenger(), "jsw_cat_eye_video_view_data_manager_receiver");
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                eventSink = events;
            }

            @Override
            public void onCancel(Object arguments) {
                eventSink = null;
            }
        });
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Map<String, Object> arguments = call.arguments();
        // A call without arguments, the way Dart calls getPlatformVersion, is taken as an empty map.
        if (arguments == null) {
            arguments = new HashMap<>();
        }
        switch (call.method) {
            case "getPlatformVersion": {
                try {
                    result.success("Android " + Build.VERSION.RELEASE);
                } catch (Exception e) {
                    e.printStackTrace();
                    result.success("");
                }
                return;
            }
        }
        // Reached only when no case matched, e.g. "getVersion", since handled cases return.
        result.notImplemented();
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        try {
            // Guards against detach running when attach never set the channel.
            if (channel != null) {
                channel.setMethodCallHandler(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
