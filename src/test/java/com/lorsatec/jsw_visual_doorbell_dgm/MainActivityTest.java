/*
 * Robolectric tests that drive MainActivity through its Flutter method channel the way Dart would,
 * and check the replies, the intents it starts and the events it pushes back. setUp builds the
 * activity, takes the engine's binary messenger and subscribes to the event channel, so every
 * event map lands in one shared list that several tests filter by its "type" key. call() sends one
 * method and idles the main looper so a reply posted there arrives before it returns. Background
 * work, such as the repeated push-token sending and the HTTP relay, is waited for with await,
 * which polls while idling the looper. One test reaches the relay manager singleton directly, and
 * another uses the plugin's own channel.
 */
package com.lorsatec.jsw_visual_doorbell_dgm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.lorsatec.jsw_visual_doorbell_dgm.application.App;
import com.lorsatec.jsw_visual_doorbell_dgm.global.AppGlobalManager;
import com.lorsatec.jsw_visual_doorbell_dgm.network.JSWNetworkServerManager;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

/**
 * MainActivity's channel as Dart calls it (push token, phone state, system pages, album, sharing),
 * the HTTP relay and the plugin's channel.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Channel that call(method, args) uses; the plugin test passes its own channel name to the
     * three-argument call instead.
     */
    private static final String CALL = "jsw_gmt_call";
    private App app;
    private MainActivity activity;
    private BinaryMessenger messenger;
    /**
     * Filled by the event-channel sink from setUp in arrival order; relay() clears it before each
     * request so only that request's answer is searched.
     */
    private final List<Map<?, ?>> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps each authority's roots for the process; every test has new folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so reflection has to open it before the static map (read with a
        // null instance) can be cleared.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The cast fails unless Robolectric's application object is an App; the first test also
        // checks that App.getInstance returns this same object.
        app = (App) RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Messages sent on this messenger reach the handlers MainActivity registered on its
        // engine, as if they came from Dart.
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // Each event is cast to a Map as it arrives, so any event that is not a map would throw
        // inside the sink.
        messenger.listen("jsw_gmt_event", null, new EventChannel.EventSink() {
            public void success(Object event) {
                events.add((Map<?, ?>) event);
            }

            // Errors and end of stream are dropped, so the tests only ever see successful events.
            public void error(String code, String message, Object details) {
            }

            public void endOfStream() {
            }
        });
        // Runs whatever setup and the subscription posted to the main thread before a test begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        AppGlobalManager.getInstance().stopControlSendThread();
    }

    /** What Dart gets back: the value, or "none" while no answer came. */
    private Object call(String channel, String method, Object args) {
        // A one-slot array, because the anonymous Result can only write through an effectively
        // final local; it keeps "none" if no callback runs during the idle below.
        Object[] reply = {"none"};
        messenger.invokeMethod(channel, method, args, new MethodChannel.Result() {
            public void success(Object result) {
                reply[0] = result;
            }

            public void error(String code, String message, Object details) {
                // Errors become the string "error <code>", so a test compares them like any other
                // reply.
                reply[0] = "error " + code;
            }

            public void notImplemented() {
                reply[0] = "notImplemented";
            }
        });
        // Only a reply posted to the main looper before this idle is caught; one sent later from
        // another thread leaves "none".
        shadowOf(Looper.getMainLooper()).idle();
        return reply[0];
    }

    private Object call(String method, Object args) {
        return call(CALL, method, args);
    }

    /**
     * Polls for up to 10 s, idling the main looper and sleeping 10 ms per round so work posted
     * from background threads gets run; the final assert fails the test on time-out.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private long pushTokenEvents() {
        // Counts token events, so a test can tell whether sending continued between two checks.
        return events.stream().filter(e -> "responsePushToken".equals(e.get("type"))).count();
    }

    private Intent nextStarted() {
        // Takes and removes the oldest intent the activity started, so each system-page call must
        // be followed by exactly one read to keep later reads aligned.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startSendsThePushTokenUntilDartStopsIt() throws Exception {
        assertSame(app, App.getInstance());
        // No method is called before this wait, so the token event comes from work the activity
        // starts by itself.
        await(() -> pushTokenEvents() > 0);
        assertEquals(app.getSharedPreferences("jpush", Context.MODE_PRIVATE).getString("registration_id", null),
                events.get(0).get("data"));

        assertEquals(true, call("shutDownSendPushTokenThread", null));
        // The first 1.2 s pause lets a send already in flight come through; the count taken after
        // it must not grow over a second 1.2 s window, which shows the repeating send has stopped.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        long count = pushTokenEvents();
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, pushTokenEvents());
    }

    @Test
    public void pushTokenIsTheRegisteredId() {
        // The token must be a non-empty string, and both methods must return the same one.
        Object token = call("getJpushToken", null);
        assertTrue(token instanceof String && !((String) token).isEmpty());
        assertEquals(token, call("getJpushTokenDirectly", null));
    }

    @Test
    public void phoneState() {
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off the answer is false; turning on only the network provider makes
        // it true, so either provider counts.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals(false, call("get_location_onoff", null));
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertEquals(true, call("get_location_onoff", null));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With the adapter on, both scan and fine-location permissions are needed: granting only
        // BLUETOOTH_SCAN still gives false.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(false, call("get_ble_onoff", null));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        assertEquals(false, call("get_ble_onoff", null));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(true, call("get_ble_onoff", null));

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi switched off reports false; the SSID below comes from the shadow's connection
        // info.
        wifi.setWifiEnabled(false);
        assertEquals(false, call("get_wifi_onoff", null));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(wifi).setConnectionInfo(info);
        assertEquals("Home", call("getCurrentWifi", null));
    }

    @Test
    public void systemPagesOpen() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Without BLUETOOTH_CONNECT the call answers false and leaves the adapter off; once
        // granted it answers true and the adapter is on.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals(false, call("openBlueTooth", null));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals(true, call("openBlueTooth", null));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());

        // The reply is not checked, only the intent the call starts.
        call("openWifi", null);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStarted().getAction());

        call("goto_permission", null);
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        call("launchAppStore", null);
        Intent store = nextStarted();
        assertEquals("market://details?id=com.jswpac.leakstop.gcm", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());

        // The expected URI pins the provider authority as the package name plus ".fileprovider",
        // with the files directory shown under the segment "files".
        File apk = new File(app.getFilesDir(), "update.apk");
        Files.write(apk.toPath(), new byte[]{1});
        call("install_apk", apk.getPath());
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://" + app.getPackageName() + ".fileprovider/files/update.apk", install.getDataString());

        // The number passed as a plain string argument comes back as a tel: URI on a dial intent.
        call("dialCall", "10086");
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
    }

    @Test
    public void saveToAlbum() throws Exception {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // the resolver numbers its inserts: the save's row is the one after this probe's
        Uri probe = activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        ByteArrayOutputStream album = new ByteArrayOutputStream();
        // If the probe's row is 1, the save gets row 2, and its output stream at .../2 is this
        // in-memory buffer, so the bytes the save writes can be compared.
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                String.valueOf(Long.parseLong(probe.getLastPathSegment()) + 1)), album);
        File video = new File(app.getCacheDir(), "clip.mp4");
        byte[] bytes = "mp4 bytes".getBytes(StandardCharsets.UTF_8);
        Files.write(video.toPath(), bytes);

        // The reply is a map: result true and error 0 on success.
        Map<?, ?> saved = (Map<?, ?>) call("saveVideoToLocalPhotosAlbum", video.getPath());
        assertEquals(true, saved.get("result"));
        assertEquals(0, saved.get("error"));
        assertArrayEquals(bytes, album.toByteArray());
        // Insert 0 is the probe, so insert 1 holds the save's values.
        ContentValues values = resolver.getInsertStatements().get(1).getContentValues();
        assertEquals("clip.mp4", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Movies", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));

        // A missing file gives result false and error -1.
        Map<?, ?> missing = (Map<?, ?>) call("saveImageToLocalPhotosAlbum", new File(app.getCacheDir(), "none.png").getPath());
        assertEquals(false, missing.get("result"));
        assertEquals(-1, missing.get("error"));
    }

    @Test
    public void shareOpensTheChooser() throws Exception {
        // Each share starts a chooser whose EXTRA_INTENT holds the actual send intent, which the
        // test unwraps.
        call("share_link", "https://example.org/invite");
        Intent link = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, link.getAction());
        assertEquals("https://example.org/invite", link.getStringExtra(Intent.EXTRA_TEXT));

        // The file sits in the files directory, so its provider URI ends in files/clip.mp4.
        File video = new File(app.getFilesDir(), "clip.mp4");
        Files.write(video.toPath(), new byte[]{1});
        call("share_video", video.getPath());
        Intent shared = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", shared.getType());
        assertEquals(Uri.parse("content://" + app.getPackageName() + ".fileprovider/files/clip.mp4"),
                shared.getParcelableExtra(Intent.EXTRA_STREAM));

        // A real 2x2 PNG, so the image share gets bytes that encode a bitmap; only the presence of
        // a stream URI is checked.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(2, 2, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        call("share_img", png.toByteArray());
        Intent image = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", image.getType());
        assertNotNull(image.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void httpRelayAnswersWithAnEvent() throws Exception {
        List<String> forms = new ArrayList<>();
        // Port 0 lets the system pick a free port, which the URL reads back from the server's
        // address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context serves every path except /cut, since HttpServer picks the longest
        // matching prefix; it records the request body and answers {"ok":1}.
        server.createContext("/", ex -> {
            forms.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "{\"ok\":1}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.createContext("/cut", ex -> {
            // The announced length is 100 bytes, but only 5 bytes are written, so the relay must
            // report this truncated answer as a failure and not pass on partial data.
            ex.sendResponseHeaders(200, 100);
            ex.getResponseBody().write("{\"ok\"".getBytes(StandardCharsets.UTF_8));
            ex.getResponseBody().flush();
            ex.close(); // the link ends 95 bytes short of the length it announced
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
        try {
            JSONObject answer = relay(url);
            assertEquals("success", answer.getString("result"));
            // data is the raw response body as a string, and tag is echoed from the request.
            assertEquals("{\"ok\":1}", answer.getString("data"));
            assertEquals("t1", answer.getString("tag"));
            // The single data entry is sent as the form body device=cam1.
            assertEquals("device=cam1", forms.get(0));
            assertEquals("fail", relay(url.replace("/api", "/cut")).getString("result"));
        } finally {
            server.stop(0);
        }
        // After the server stops, the connection fails, and that also yields "fail".
        assertEquals("fail", relay(url).getString("result"));
    }

    private JSONObject relay(String url) throws Exception {
        events.clear();
        Map<String, Object> params = new HashMap<>();
        params.put("requestType", "post");
        params.put("tag", "t1");
        params.put("url", url);
        Map<String, String> data = new HashMap<>();
        data.put("device", "cam1");
        params.put("data", data);
        // Called on the singleton directly, bypassing the channel; the answer comes back only as a
        // responseNetworkServer event whose data is a JSON string.
        JSWNetworkServerManager.getInstance().requestNetworkServer(params);
        await(() -> events.stream().anyMatch(e -> "responseNetworkServer".equals(e.get("type"))));
        for (Map<?, ?> e : events) {
            if ("responseNetworkServer".equals(e.get("type"))) {
                return new JSONObject((String) e.get("data"));
            }
        }
        // Not reached after a successful await, which has already asserted that such an event
        // exists.
        throw new AssertionError();
    }

    @Test
    public void pluginAnswersThePlatformVersion() {
        // Empty-map and null arguments both get "Android " plus the release; any other method gets
        // notImplemented.
        assertEquals("Android " + Build.VERSION.RELEASE,
                call("jsw_cat_eye_video_view_data_manager_cmd", "getPlatformVersion", new HashMap<>()));
        assertEquals("Android " + Build.VERSION.RELEASE,
                call("jsw_cat_eye_video_view_data_manager_cmd", "getPlatformVersion", null));
        assertEquals("notImplemented", call("jsw_cat_eye_video_view_data_manager_cmd", "other", new HashMap<>()));
    }
}
