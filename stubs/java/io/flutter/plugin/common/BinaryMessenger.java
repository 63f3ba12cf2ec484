package io.flutter.plugin.common;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Flutter engine's messenger (the Flutter engine is a host program, not rebuilt).
 * The channels register their handlers here; the host plays the Dart side through
 * {@link #invokeMethod}, {@link #listen} and {@link #cancel}. As in Flutter, channel traffic runs on
 * the main thread.
 */
public class BinaryMessenger {
    private final Handler main = new Handler(Looper.getMainLooper());
    final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    /** Dart calls a method on a channel; the reply reaches {@code reply}. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result reply) {
        main.post(() -> {
            MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
            if (handler == null) {
                reply.notImplemented();
            } else {
                handler.onMethodCall(new MethodCall(method, arguments), reply);
            }
        });
    }

    /** Dart listens on an event channel; its events reach {@code sink}. */
    public void listen(String channel, Object arguments, EventChannel.EventSink sink) {
        main.post(() -> {
            EventChannel.StreamHandler handler = streamHandlers.get(channel);
            if (handler != null) {
                handler.onListen(arguments, sink);
            }
        });
    }

    /** Dart stops listening on an event channel. */
    public void cancel(String channel, Object arguments) {
        main.post(() -> {
            EventChannel.StreamHandler handler = streamHandlers.get(channel);
            if (handler != null) {
                handler.onCancel(arguments);
            }
        });
    }
}
