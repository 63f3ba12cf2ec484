/*
 * Runs MainActivity and replays a calls file against its method channel. First it optionally sets
 * up a BLE camera, microphone and permissions for the folder camera, and a local broker with an
 * MQTT camera, then builds the activity. It prints every event on the event channel, sends each
 * call line and pumps the main looper until a reply or the wait runs out. pump calls followScreens
 * on each step, which launches the app's own started screens with their surfaces and ends finished
 * ones. toJava turns JSON arguments into the plain Java values the channel carries.
 */
package com.lorsatec.jsw_visual_doorbell_dgm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalvivia.xm_iot_sdk.CameraFolder;
import com.lorsatec.jsw_visual_doorbell_dgm.util.JSWJsonUtil;
import com.xm.ble.FakeCamera;
import com.xm.xm_mqtt.MqttCamera;
import com.xm.xm_mqtt.MqttManager;
import com.xm.xm_mqtt.TestBroker;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

/**
 * The host's run command, not a test: launches MainActivity under Robolectric and plays the Dart
 * side from the file named by -Dcalls, one call a line (the method on "jsw_gmt_call", then its
 * arguments as JSON; "sleep MS" waits). Prints each reply and every event on "jsw_gmt_event".
 * Each call waits for its reply up to -Dwait ms (default 2000); an argument "@path" is sent as that
 * file's bytes. The app's own screens that a call starts are launched and ended as Android would;
 * other started intents are printed. The camera, when asked: -Dcamera.ble=NAME,SN,SSID... (FakeCamera
 * in BLE range), -Dcamera.mqtt=P2P_NAME,P2P_PRODUCT (the local broker as the cloud, MqttCamera
 * answering there) and -Dxp2p.camera.dir (its video folder).
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
    /**
     * Topics that the MQTT camera and the app's client are connected with in the broker.
     */
    private static final String APP_PUBLISH = "camera/app/publish";
    private static final String APP_SUBSCRIBE = "camera/app/subscribe";
    /**
     * HTML escaping is off, so printed JSON keeps characters such as < and = as they are.
     */
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Screens launched by followScreens, removed once they are finishing.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Test
    public void run() throws Exception {
        String ble = System.getProperty("camera.ble");
        if (ble != null) {
            String[] camera = ble.split(",");
            // The first field is the name; the SN defaults to the name when only one field is
            // given.
            FakeCamera fake = new FakeCamera(camera[0], "A4:C1:38:00:7F:21", camera.length > 1 ? camera[1] : camera[0]);
            for (int i = 2; i < camera.length; i++) {
                // With "Door,SN,Home,Guest", Home (i = 2) gets ...:02 at -60 and Guest (i = 3)
                // gets ...:03 at -70.
                fake.addWifi(camera[i], String.format("11:22:33:44:55:%02X", i), -40 - 10 * i);
            }
            // The scan and connect permissions are granted before advertising, so the app can find
            // the camera.
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
            fake.advertise();
        }
        if (System.getProperty(CameraFolder.PROPERTY) != null) {
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
            CameraFolder.microphone();
        }
        // setup takes the activity through create, start and resume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String mqtt = System.getProperty("camera.mqtt");
        TestBroker broker = null;
        if (mqtt != null) {
            // The appended commas and limit -1 give at least three fields: "Cam" becomes ["Cam",
            // "", ""], with an empty product.
            String[] p2p = (mqtt + ",,").split(",", -1);
            broker = TestBroker.start();
            // The camera is created before the app connects, so it already answers on the broker.
            new MqttCamera(broker, APP_PUBLISH, APP_SUBSCRIBE, p2p[0], p2p[1]);
            broker.connectApp(APP_PUBLISH, APP_SUBSCRIBE);
        }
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
        // Long.getLong reads the system property "wait", giving 2000 when it is absent or not a
        // number.
        long wait = Long.getLong("wait", 2000);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Splits at the first run of spaces: the method, then the whole rest as one argument.
            String[] parts = line.split("\\s+", 2);
            if (parts[0].equals("sleep")) {
                // done is never set here, so sleep pumps for the full time.
                pump(Long.parseLong(parts[1]), new boolean[1]);
                continue;
            }
            // With no argument the call gets null; "@path" sends the file's bytes; anything else
            // is parsed as one JSON value.
            Object args = parts.length < 2 ? null : parts[1].startsWith("@")
                    ? Files.readAllBytes(Paths.get(parts[1].substring(1))) : toJava(new JSONTokener(parts[1]).nextValue());
            // An array so that the reply callbacks can mark it.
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
                // "none" is printed when no reply came within the wait.
                System.out.println("reply " + parts[0] + " none");
            }
        }
        if (broker != null) {
            // The client stops before the broker, as in the tests.
            MqttManager.getInstance().stopClient();
            broker.stop();
        }
    }

    /**
     * Runs the main thread's work for up to {@code ms}, or until {@code done[0]}, its clock keeping
     * pace with real time; follows the started screens.
     */
    private void pump(long ms, boolean[] done) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done[0] && System.currentTimeMillis() < end) {
            // Each step moves the looper's clock 10 ms and sleeps 10 ms, keeping the two in pace.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
            followScreens();
        }
        // After the loop, tasks already due still run, and the screens they start are followed.
        shadowOf(Looper.getMainLooper()).idle();
        followScreens();
    }

    /** Launches the app's screens that were started, ends the finished ones, prints other intents. */
    private void followScreens() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            // Intents with no component or for another package are printed, not launched.
            if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
                System.out.println("start " + describe(intent));
                continue;
            }
            try {
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                // setup runs the screen up to resumed before its surfaces are given.
                ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls, intent).setup();
                giveSurfaces(screen.get().getWindow().getDecorView());
                screens.add(screen);
                System.out.println("screen " + cls.getSimpleName() + " started");
            } catch (ClassNotFoundException e) {
                // A component in the app's package with no such class is printed like an outside
                // intent.
                System.out.println("start " + describe(intent));
            }
        }
        // Iterates over a copy because ended screens are removed from the list.
        for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
            if (screen.get().isFinishing()) {
                screens.remove(screen);
                // Ends a finishing screen in the order the system uses.
                screen.pause().stop().destroy();
                System.out.println("screen " + screen.get().getClass().getSimpleName() + " ended");
            }
        }
    }

    /** As a hardware window does: each TextureView gets its surface. */
    private static void giveSurfaces(View view) {
        if (view instanceof TextureView) {
            TextureView texture = (TextureView) view;
            // Each TextureView gets a new surface, and its listener, if it has one, is told with
            // the view's current size.
            SurfaceTexture surface = new SurfaceTexture(false);
            texture.setSurfaceTexture(surface);
            if (texture.getSurfaceTextureListener() != null) {
                texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, texture.getWidth(), texture.getHeight());
            }
        } else if (view instanceof ViewGroup) {
            // Walks every child, so nested views get their surfaces too.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                giveSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** An intent on one line: action, data, type and extras (an intent extra nested in braces). */
    private static String describe(Intent intent) {
        StringBuilder line = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) {
            line.append(" data=").append(intent.getData());
        }
        if (intent.getType() != null) {
            line.append(" type=").append(intent.getType());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Keys are sorted, so the same intent always prints the same way.
            for (String key : new TreeSet<>(extras.keySet())) {
                Object value = extras.get(key);
                line.append(' ').append(key).append('=')
                        .append(value instanceof Intent ? "{" + describe((Intent) value) + "}" : value);
            }
        }
        return line.toString();
    }

    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            // Objects go through JSWJsonUtil; JSONObject.NULL becomes null; strings, numbers,
            // booleans and arrays pass through unchanged.
            return JSWJsonUtil.parseJSONObject((JSONObject) json);
        }
        return json == JSONObject.NULL ? null : json;
    }
}
