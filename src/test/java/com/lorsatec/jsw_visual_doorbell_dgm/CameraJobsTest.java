/*
 * Runs the camera jobs end to end under Robolectric: tests invoke methods on "jsw_gmt_call" as
 * Dart would, record each "jsw_gmt_event" map, and check what MqttCamera receives on the local
 * TestBroker. The broker and cloudCamera are static, started once for the class and stopped after
 * it, so cloudCamera's received queue is cleared in setUp, closeScreens and live to keep earlier
 * traffic out of later checks. Each test gets a fresh CameraFolder in a temporary directory and a
 * fresh MainActivity; open follows the activity a call started and keeps its controller so
 * closeScreens can end it. await, event and answerNext pace the main looper against wall time
 * while broker messages arrive.
 */
package com.lorsatec.jsw_visual_doorbell_dgm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.TextureView;

import com.jalvivia.linaction.utils.AppFileUtil;
import com.jalvivia.xm_iot_sdk.CameraFolder;
import com.jalvivia.xm_iot_sdk.IotManager;
import com.lorsatec.jsw_visual_doorbell_dgm.xm.JSWXMPlayActivity;
import com.lorsatec.jsw_visual_doorbell_dgm.xm.JSWXMPlayActivityNormal;
import com.xm.xm_mqtt.MqttCamera;
import com.xm.xm_mqtt.MqttManager;
import com.xm.xm_mqtt.TestBroker;
import com.xm.xm_mqtt.XmMqttManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

/**
 * The camera jobs (connect, the player screens, live controls, commands, OTA, release): each
 * starts as Dart starts it, a call on "jsw_gmt_call" through the Flutter stand-in. The cloud is
 * the local TLS broker (the test connects MqttManager to it through its settings, as the config
 * fetch would), where MqttCamera plays the camera; the camera's video is the XP2P stand-in's
 * camera folder.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {
    /**
     * The two topics are given both to MqttCamera and to broker.connectApp, so the app and the
     * camera talk over the same pair.
     */
    private static final String APP_PUBLISH = "camera/app/publish";
    private static final String APP_SUBSCRIBE = "camera/app/subscribe";
    /**
     * Shared by every test in the class; a test that changes the camera, such as setAwake(false),
     * must undo it, as tearDown does.
     */
    private static TestBroker broker;
    private static MqttCamera cloudCamera;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Each event map as sent; event() removes a map once it has matched it, so repeated keys are
     * read in arrival order.
     */
    private final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();
    /**
     * Controllers of the screens opened through open(), ended together by closeScreens.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private CameraFolder camera;
    private ActivityController<MainActivity> main;
    private MainActivity activity;
    private BinaryMessenger messenger;

    @BeforeClass
    public static void startBroker() throws Exception {
        broker = TestBroker.start();
        cloudCamera = new MqttCamera(broker, APP_PUBLISH, APP_SUBSCRIBE, "door1", "PID");
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        // The app's MQTT client is stopped before the broker it is connected to goes away.
        MqttManager.getInstance().stopClient();
        broker.stop();
    }

    @Before
    public void setUp() throws Exception {
        // A new folder per test holds the camera's recordings; tearDown unplugs it.
        camera = new CameraFolder(tmp.newFolder("camera"));
        main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        messenger.listen("jsw_gmt_event", null, new EventChannel.EventSink() {
            public void success(Object event) {
                // Unchecked cast: events are read as maps with "type" and "data" entries.
                events.add((Map<String, Object>) event);
            }

            public void error(String code, String message, Object details) {
            }

            public void endOfStream() {
            }
        });
        // connectCloud returns early when XmMqttManager is already connected, so the cloud link
        // usually carries over from the previous test.
        connectCloud();
        // Drops whatever the camera got while the app was connecting, so answerNext starts at the
        // test's own messages.
        cloudCamera.received.clear();
    }

    /** Ends the opened screens, as Android does once they finish or the user leaves. */
    private void closeScreens() {
        for (ActivityController<?> screen : screens) {
            // Pause, stop and destroy, in that order, the way Android ends a screen that finishes.
            screen.pause().stop().destroy();
        }
        screens.clear();
        // Discards messages the screens sent to the camera while closing.
        cloudCamera.received.clear();
    }

    @After
    public void tearDown() {
        closeScreens();
        call("JSWXMGlobal_release", 3);
        IotManager.getInstance().release();
        CameraFolder.unplug();
        // Leaves the shared camera awake for the next test, whatever this one set.
        cloudCamera.setAwake(true);
    }

    /** Fills the MQTT setting as the config fetch would, pointing at the local broker. */
    private static void connectCloud() throws Exception {
        if (XmMqttManager.get().isConnected()) {
            return;
        }
        // Only reached when no MQTT link is up, as after releaseAll.
        broker.connectApp(APP_PUBLISH, APP_SUBSCRIBE);
    }

    /** Runs the main looper, its clock keeping pace with real time, until the condition holds (10 s). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 10 ms of looper time plus 10 ms of sleep, about 10 s, before it
        // fails with "timed out".
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Calls a method as Dart does and returns its reply (null when none comes). */
    private Object call(String method, Object arguments) {
        // An array so the anonymous Result can store into it; the value stays null when the reply
        // comes by error, notImplemented or after the looper has gone idle.
        Object[] reply = new Object[1];
        messenger.invokeMethod("jsw_gmt_call", method, arguments, new MethodChannel.Result() {
            public void success(Object result) {
                reply[0] = result;
            }

            public void error(String code, String message, Object details) {
            }

            public void notImplemented() {
            }
        });
        // Runs the posted reply on the main looper before returning it.
        ShadowLooper.idleMainLooper();
        return reply[0];
    }

    private static HashMap<String, Object> map(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        // Takes arguments in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the last key, and a key that is not a String fails its cast.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** The arguments Dart sends to connect or open a screen for the camera. */
    private static HashMap<String, Object> device(int playType, boolean xmSdk) {
        // playType is 1 for live, 2 for playback and 3 for download in these tests; startTime
        // equals the name given to recordings below, and xmSdk sets all three support flags
        // together.
        return map("timeoutCount", 30, "dataSource", map("p2p_name", "door1", "p2p_product", "PID",
                "product_id", "PRODUCT1", "sn", "SN1", "wakeKey", "KEY1", "playType", playType,
                "startTime", 1675214868, "endTime", 1675214900, "gmtDeviceTypeString", "M5FV", "deviceName", "Door",
                "isSupportXMSdkLiveAndroid", xmSdk, "isSupportXMSdkPlaybackAndroid", xmSdk,
                "isSupportXMSdkDownloadAndroid", xmSdk));
    }

    /** The wake the camera read on the broker (it answers with its online push). */
    private void wakeAndOnline() throws Exception {
        // The first message the camera got must be the WatchDevice wake for SN1.
        JSONObject wake = answerNext();
        assertEquals("WatchDevice", wake.getString("actionId"));
        assertEquals("SN1", wake.getJSONObject("expands").getString("sn"));
    }

    /** The next message the camera answered on the broker. */
    private JSONObject answerNext() throws Exception {
        return new JSONObject(TestBroker.next(cloudCamera.received));
    }

    /** The value of the next connect/play event holding key, as a string (waits up to 10 s). */
    private String event(String key) throws Exception {
        // Keys are looked up inside the event's data, parsed as JSON, under the ConnectPlay
        // prefix.
        String name = "ResponseCallbackKeyForConnectPlay_" + key;
        Object[] found = new Object[1];
        await(() -> {
            for (Map<String, Object> e : events) {
                try {
                    // Data that is missing or not a JSON object throws here and that event is
                    // skipped.
                    JSONObject data = new JSONObject((String) e.get("data"));
                    if (data.has(name)) {
                        found[0] = data.get(name);
                        // Removing from the CopyOnWriteArrayList while looping is allowed, since
                        // the loop walks a snapshot; the removed event is never matched again.
                        events.remove(e);
                        return true;
                    }
                } catch (Exception ignored) {
                }
            }
            return false;
        });
        // String.valueOf turns a JSON object into its text and a boolean into "true" or "false",
        // which callers parse or compare.
        return String.valueOf(found[0]);
    }

    /** Follows the screen the call started, as Android would. */
    private Activity open(String method, HashMap<String, Object> arguments, Class<?> screen) {
        call(method, arguments);
        // Takes the intent the call started and checks it opens the expected screen class.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup();
        screens.add(controller);
        return controller.get();
    }

    private Activity live(boolean xmSdk) throws Exception {
        Activity screen = open("JSWXMGlobal_startLiveView", device(1, xmSdk),
                xmSdk ? JSWXMPlayActivityNormal.class : JSWXMPlayActivity.class);
        wakeAndOnline();
        // Live is up once IotManager reports it is living.
        await(() -> IotManager.getInstance().isLiving());
        // Clears the start-up traffic so later checks see only what the test sends.
        cloudCamera.received.clear();
        return screen;
    }

    @Test
    public void connectWakesTheCameraAndItsOnlinePushMakesThePlayerStandby() throws Exception {
        call("JSWXMGlobal_connectTargetDevice", device(1, false));
        wakeAndOnline();
        // The standby event must say the player is ready and plays now.
        JSONObject standby = new JSONObject(event("videoPlayerCreateStandby"));
        assertTrue(standby.getBoolean("isReady") && standby.getBoolean("isPlayNow"));
        // The standby event carries cmdCode 1003101.
        assertEquals(1003101, standby.getInt("cmdCode"));
        assertEquals("ok", event("wakeResult"));
        // The status call replies synchronously with true once connected.
        assertEquals(true, call("JSWXMGlobal_getDeviceConnectStatus", null));
    }

    @Test
    public void unansweredWakeTimesOutAfterTimeoutCountSeconds() throws Exception {
        HashMap<String, Object> arguments = device(1, false);
        // A 2 s timeoutCount with a camera that does not answer the wake.
        arguments.put("timeoutCount", 2);
        cloudCamera.setAwake(false);
        call("JSWXMGlobal_connectTargetDevice", arguments);
        // Consumes the wake itself; no online push follows it.
        TestBroker.next(cloudCamera.received);
        assertEquals("timeout", event("wakeResult"));
    }

    @Test
    public void bothScreensPlayLiveAndPlaybackDownloadToTheAlbumAndHangUp() throws Exception {
        // Runs the same live, playback and download sequence once per screen kind: xmSdk true
        // opens JSWXMPlayActivityNormal, false opens JSWXMPlayActivity.
        for (boolean xmSdk : new boolean[]{true, false}) {
            Class<?> cls = xmSdk ? JSWXMPlayActivityNormal.class : JSWXMPlayActivity.class;
            Activity screen = live(xmSdk);
            // The hang-up button has to finish the screen.
            screen.findViewById(R.id.btn_hand_up_2).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(screen.isFinishing());
            closeScreens();

            open("JSWXMGlobal_playLocalVideoRecord", device(2, xmSdk), cls);
            wakeAndOnline();
            await(() -> IotManager.getInstance().isLiving());
            closeScreens();

            // A 3000-byte recording named by the start time that device() sends.
            byte[] recording = camera.addRecording("1675214868", 3000);
            File file = new File(AppFileUtil.getAppRootPath("/event"), "1675214868.mp4");
            // Deleted first so the length check sees the new download, not an earlier copy.
            file.delete();
            ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
            // Counts inserts so far, so the new one is found at index saved.
            int saved = resolver.getInsertStatements().size();
            open("JSWXMGlobal_downloadLocalVideoRecord", device(3, xmSdk), cls);
            wakeAndOnline();
            await(() -> resolver.getInsertStatements().size() > saved);
            assertEquals(recording.length, file.length());
            ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(saved);
            // The saved file goes to the album as an external video named after the recording.
            assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, insert.getUri());
            assertEquals("1675214868.mp4", insert.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            closeScreens();
        }
    }

    @Test
    public void downloadIsRetriedAfterAConnectThatFindsNoCamera() throws Exception {
        camera.addRecording("1675214868", 3000);
        // The first connect finds no camera.
        CameraFolder.unplug();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        int saved = resolver.getInsertStatements().size();
        long opened = System.currentTimeMillis();
        open("JSWXMGlobal_downloadLocalVideoRecord", device(3, false), JSWXMPlayActivity.class);
        wakeAndOnline();
        // Waits in real time until 6 s and then 11 s after opening, past the retry timer's first
        // tick at 10 s.
        for (long second : new long[]{6000, 11000}) { // past the retry timer's first tick (10 s)
            await(() -> System.currentTimeMillis() > opened + second);
        }
        // Points CameraFolder.PROPERTY at this test's folder again, so the retried connect finds
        // the camera.
        System.setProperty(CameraFolder.PROPERTY, camera.dir.getPath());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the tick's reconnect
        await(() -> resolver.getInsertStatements().size() > saved);
    }

    @Test
    public void closedScreenLeavesNoWatchdogToWakeTheCamera() throws Exception {
        camera.addRecording("1675214868", 3000);
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        int saved = resolver.getInsertStatements().size();
        // A download on the xmSdk screen, so the screen it leaves behind is
        // JSWXMPlayActivityNormal.
        open("JSWXMGlobal_downloadLocalVideoRecord", device(3, true), JSWXMPlayActivityNormal.class);
        wakeAndOnline();
        await(() -> resolver.getInsertStatements().size() > saved);
        closeScreens();
        // Pausing and resuming the main page must not start a new wake for the closed screen.
        main.pause().resume(); // the app's page shows again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // For 11 s of looper time plus 2 s of real waiting, nothing reaches the camera.
        assertNull(cloudCamera.received.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void recordTalkMuteAndScreenshotFromFlutterDuringLive() throws Exception {
        // Recording and talk need the audio and storage permissions granted before the screen
        // opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        Activity screen = live(false);

        call("JSWXMGlobal_record", null);
        // The first record call starts recording and names the file, which then grows.
        JSONObject record = new JSONObject(event("resultForRecord"));
        assertTrue(record.getBoolean("isRecording"));
        File video = new File(record.getString("filePath"));
        await(() -> video.length() > 0);
        // The second call stops it, and IotManager no longer reports video.
        call("JSWXMGlobal_record", null);
        assertFalse(new JSONObject(event("resultForRecord")).getBoolean("isRecording"));
        assertFalse(IotManager.getInstance().isVideo());

        boolean talking = IotManager.getInstance().isTalking();
        call("JSWXMGlobal_talk", null);
        // The talk event reports the new talking state, the opposite of the state before the call.
        assertEquals(String.valueOf(!talking), event("resultForTalk"));
        assertEquals(!talking, IotManager.getInstance().isTalking());

        boolean sound = IotManager.getInstance().isOpenVoice();
        call("JSWXMGlobal_mute", null);
        // The mute event reports isOpenVoice as it was before the call, which then flips; the
        // second mute flips it back.
        assertEquals(String.valueOf(sound), event("resultForMute"));
        assertEquals(!sound, IotManager.getInstance().isOpenVoice());
        call("JSWXMGlobal_mute", null);
        assertEquals(String.valueOf(!sound), event("resultForMute"));

        // Host set-up: the window's hardware layer gives the player view its surface.
        TextureView view = screen.findViewById(R.id.texture_view_m5);
        // With a surface in place, the screenshot writes a non-empty file.
        view.setSurfaceTexture(new SurfaceTexture(false));
        call("JSWXMGlobal_screenshot", null);
        JSONObject shot = new JSONObject(event("resultForScreenshot"));
        assertTrue(shot.getBoolean("result"));
        assertTrue(new File(shot.getString("filePath")).length() > 0);
    }

    @Test
    public void sendCmdPutsEachCommandOnTheBrokerAndItsAnswerComesBack() throws Exception {
        // Each row holds the specialCommand, the cmd argument and the payload key under which the
        // broker message carries it; the last row has no specialCommand and sends a raw JSON
        // string.
        Object[][] commands = {{"workMode", map("mode", 2, "length", 30, "trigger", 5), "workMode"},
                {"screen", map("enabled", 1, "duration", 10, "brightness", 80), "SCREEN"},
                {"formatSDCard", map("option", 1), "FormatSDCard"}, {null, "{\"cmd\":\"ping\"}", "data"}};
        for (Object[] command : commands) {
            HashMap<String, Object> parameters = map("productId", "PRODUCT1", "xmSn", "SN1", "wakeKey", "KEY1");
            if (command[0] != null) {
                parameters.put("specialCommand", command[0]);
            }
            // Cleared for each command so its sendCmdResult is not confused with the previous one.
            events.clear();
            call("JSWXMGlobal_sendCmd", map("cmd", command[1], "timeoutCount", 10, "parameters", parameters));
            JSONObject request = answerNext();
            assertEquals("SN1", request.getJSONObject("expands").getString("sn"));
            assertEquals("KEY1", request.getJSONObject("expands").getString("wake_key"));
            // The sent command read from the broker message's payload under that row's key.
            String sent = request.getJSONObject("payload").getString((String) command[2]);
            JSONObject result = new JSONObject(event("sendCmdResult"));
            assertEquals("correct", result.getString("result"));
            assertTrue(result.getBoolean("isSuccess"));
            if (command[0] == null) {
                assertEquals("ping", new JSONObject(sent).getString("cmd"));
                // A raw command travels under "data" and comes back unchanged as the result's
                // payload.
                assertEquals(sent, result.getString("payload"));
            } else {
                // The sent text holds a value from the row's arguments: the mode 2, the brightness
                // 80 or the option 1.
                assertTrue(sent, sent.contains(command[0].equals("workMode") ? ":2" : command[0].equals("screen") ? ":80" : "\"option\":1"));
                // Special commands answer with code 200 inside the result payload.
                assertEquals(200, new JSONObject(result.getString("payload")).getInt("code"));
            }
        }
    }

    @Test
    public void otaCheckAnswerReachesFlutter() throws Exception {
        call("JSWXMGlobal_sendOTAUpdate", map("sn", "SN1", "productId", "PRODUCT1", "wakeKey", "KEY1"));
        assertEquals("CheckOTA", answerNext().getString("actionId"));
        // The OTA answer is found by its event type, not by a ConnectPlay key.
        await(() -> events.stream().anyMatch(e -> "responseOTAUpdate".equals(e.get("type"))));
        Map<String, Object> ota = events.stream().filter(e -> "responseOTAUpdate".equals(e.get("type"))).findFirst().get();
        JSONObject data = new JSONObject((String) ota.get("data"));
        assertTrue(data.getBoolean("result"));
        assertEquals("success", data.getString("message"));
    }

    @Test
    public void releaseEndsThePartsAndALaterCallStartsClean() throws Exception {
        // The camera sleeps, so the connect below waits for an online push that does not come.
        cloudCamera.setAwake(false);
        call("JSWXMGlobal_connectTargetDevice", device(1, false));
        TestBroker.next(cloudCamera.received);
        // Releases types 0 to 3 while that connect is pending.
        for (int type = 0; type <= 3; type++) {
            call("JSWXMGlobal_release", type);
        }
        events.clear();
        cloudCamera.online("SN1", "door1", "PID");
        // Half a second for the pushed online message to reach the app, which after the release
        // must emit nothing.
        Thread.sleep(500);
        await(() -> true);
        assertTrue("released: the online push is not taken", events.isEmpty());
        cloudCamera.setAwake(true);

        // With the camera awake again, a new connect runs its whole path up to standby.
        call("JSWXMGlobal_connectTargetDevice", device(1, false));
        wakeAndOnline();
        event("videoPlayerCreateStandby");

        // releaseAll must drop the device link and empty the MQTT setting's host.
        call("JSWXMGlobal_releaseAll", null);
        assertEquals(false, call("JSWXMGlobal_getDeviceConnectStatus", null));
        assertNull(MqttManager.getInstance().getSetting().getHost());
        Thread.sleep(1100);
        // The setting was emptied, so the test refills it through connectCloud before connecting
        // again.
        connectCloud();
        cloudCamera.received.clear();
        call("JSWXMGlobal_connectTargetDevice", device(1, false));
        wakeAndOnline();
        event("videoPlayerCreateStandby");
        assertEquals(true, call("JSWXMGlobal_getDeviceConnectStatus", null));
    }
}
