package com.lorsatec.jsw_visual_doorbell_dgm;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorsatec.jsw_visual_doorbell_dgm.util.JSWJsonUtil;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

/**
 * The host's run command, not a test: launches MainActivity under Robolectric and plays the Dart
 * side from the file named by -Dcalls, one call a line (the method on "jsw_gmt_call", then its
 * arguments as JSON; "sleep MS" waits). Prints each reply and every event on "jsw_gmt_event".
 * Each call waits for its reply up to -Dwait ms (default 2000).
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        messenger.listen("jsw_gmt_event", null, new EventChannel.EventSink() {
            public void success(Object event) {
                System.out.println("event " + gson.toJson(event));
            }

            public void error(String code, String message, Object details) {
                System.out.println("event error " + code + " " + message);
            }

            public void endOfStream() {
                System.out.println("event end");
            }
        });
        long wait = Long.getLong("wait", 2000);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 2);
            if (parts[0].equals("sleep")) {
                pump(Long.parseLong(parts[1]), new boolean[1]);
                continue;
            }
            Object args = parts.length > 1 ? toJava(new JSONTokener(parts[1]).nextValue()) : null;
            boolean[] done = new boolean[1];
            messenger.invokeMethod("jsw_gmt_call", parts[0], args, new MethodChannel.Result() {
                public void success(Object result) {
                    System.out.println("reply " + parts[0] + " " + gson.toJson(result));
                    done[0] = true;
                }

                public void error(String code, String message, Object details) {
                    System.out.println("reply " + parts[0] + " error " + code + " " + message);
                    done[0] = true;
                }

                public void notImplemented() {
                    System.out.println("reply " + parts[0] + " notImplemented");
                    done[0] = true;
                }
            });
            pump(wait, done);
            if (!done[0]) {
                System.out.println("reply " + parts[0] + " none");
            }
        }
    }

    /** Runs the main thread's work for up to {@code ms}, or until {@code done[0]}. */
    private static void pump(long ms, boolean[] done) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            return JSWJsonUtil.parseJSONObject((JSONObject) json);
        }
        return json == JSONObject.NULL ? null : json;
    }
}
