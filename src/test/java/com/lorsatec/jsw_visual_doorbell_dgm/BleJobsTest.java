/*
 * Drives the app's Bluetooth jobs end to end under Robolectric: each test sends method calls on
 * the "jsw_gmt_call" channel of the activity's Flutter engine, as Dart would, and reads back what
 * the app emits on "jsw_gmt_event". setUp grants the Bluetooth and location permissions, makes two
 * FakeCameras advertise, builds MainActivity and records only events whose type starts with
 * "ResponseCallbackKeyFor". Tests run connect before wifiList, and both before any network
 * configuration. tearDown releases parts 0 to 2 and stops and releases the XMBleManager instance,
 * so a link left by one test is not seen by the next.
 */
package com.lorsatec.jsw_visual_doorbell_dgm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import com.lorsatec.jsw_visual_doorbell_dgm.xm.JSWXMBleManager;
import com.lorsatec.jsw_visual_doorbell_dgm.xm.JSWXMWifiManager;
import com.xm.ble.FakeCamera;
import com.xm.ble.XMBleManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

/**
 * The BLE jobs (find the camera, its Wi-Fi list, provisioning), each started by Dart's call on
 * "jsw_gmt_call", the camera played by FakeCamera.
 */
@RunWith(RobolectricTestRunner.class)
public class BleJobsTest {
    /**
     * The camera every test connects to by name; it offers two networks, "home" at -42 and
     * "office" at -70, which the Wi-Fi list reports in that order.
     */
    private final FakeCamera camera = new FakeCamera("XMCAM-7F21", "A4:C1:38:00:7F:21", "SN7F21")
            .addWifi("home", "11:22:33:44:55:66", -42).addWifi("office", "66:55:44:33:22:11", -70);
    /** Every event as "type data". */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Set in setUp from the built activity's engine; both the event listener and every call go
     * through it.
     */
    private BinaryMessenger messenger;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so a connect passes the permission check; the no-permission test denies
        // BLUETOOTH_SCAN again to see the other path.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        // A second advertiser with another name and MAC, so a scan lists two cameras and a connect
        // by name has to pick the right one.
        new FakeCamera("OTHER-CAM", "A4:C1:38:00:11:22", "SN1122").advertise();
        camera.advertise();
        // setup() runs the activity through its lifecycle, which is what makes getFlutterEngine()
        // usable on the next line.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // Keeps each event as its type, a space and its data, so tests match on the JSON text of
        // the data with contains().
        messenger.listen("jsw_gmt_event", null, new EventChannel.EventSink() {
            public void success(Object event) {
                Map<?, ?> map = (Map<?, ?>) event;
                if (String.valueOf(map.get("type")).startsWith("ResponseCallbackKeyFor")) {
                    events.add(map.get("type") + " " + map.get("data"));
                }
            }

            public void error(String code, String message, Object details) {
            }

            public void endOfStream() {
            }
        });
        // Runs the tasks the activity posted while starting, before the test makes its first call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Releases parts 0, 1 and 2 in turn, each a separate call.
        for (int part = 0; part < 3; part++) {
            call("JSWXMGlobal_release", part);
        }
        shadowOf(Looper.getMainLooper()).idle();
        XMBleManager.getInstance().stopService();
        XMBleManager.getInstance().release();
    }

    /**
     * Replies are ignored; every outcome is read from the recorded events.
     */
    private void call(String method, Object arguments) {
        messenger.invokeMethod("jsw_gmt_call", method, arguments, new MethodChannel.Result() {
            public void success(Object result) {
            }

            public void error(String code, String message, Object details) {
            }

            public void notImplemented() {
            }
        });
    }

    private void awaitEvent(String text) {
        // Matches any event recorded so far, old ones included, which is why tests clear events
        // before waiting for a second connect.
        await(() -> events.stream().anyMatch(e -> e.contains(text)), text);
    }

    /**
     * Runs the main looper until the condition holds, its clock never ahead of real time (the BLE
     * writer threads and the config countdown run in real time); fails after 20 s.
     */
    private void await(BooleanSupplier condition, String what) {
        // The 20 s deadline is in wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // On failure the message lists every event gathered, to show how far the job got.
            assertTrue("no " + what + " in " + events, System.currentTimeMillis() < end);
            // Sleeps 10 ms of real time before advancing the looper by 10 ms, so the looper clock
            // never runs ahead of the threads working in real time.
            LockSupport.parkNanos(10_000_000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private List<String> eventsWith(String text) {
        return events.stream().filter(e -> e.contains(text)).collect(Collectors.toList());
    }

    private void connect() {
        // Connects by the camera's advertised name; the wait ends at the first event whose data
        // holds connectReady true.
        call("JSWXMGlobal_connectTargetBle", Map.of("identifier", camera.name, "timeoutCount", 10));
        awaitEvent("\"ResponseCallbackKeyForBle_connectReady\":true");
    }

    private void wifiList() {
        call("JSWXMGlobal_initWifiAndGetWifiList", Map.of("timeoutCount", 10));
        // "office" is the second network listed, so seeing it means both entries have arrived.
        awaitEvent("\"ssid\":\"office\"");
    }

    private JSONObject configSentToCamera() throws Exception {
        // A message with cmd 1 is the one carrying the Wi-Fi credentials; the payload of the first
        // such message is returned.
        await(() -> camera.received.stream().anyMatch(c -> c.optInt("cmd") == 1), "config at the camera");
        return camera.received.stream().filter(c -> c.optInt("cmd") == 1).findFirst().get().getJSONObject("payload");
    }

    @Test
    public void connectTargetBleListsCamerasThenConnectsTheNamedOne() {
        call("JSWXMGlobal_setViewActivatedBle", Map.of("viewActivated", true));
        // "XMCAM-0000" matches no advertiser, so this call only scans and lists what it finds.
        call("JSWXMGlobal_connectTargetBle", Map.of("identifier", "XMCAM-0000", "timeoutCount", 10));
        awaitEvent("\"name\":\"OTHER-CAM\"");
        awaitEvent("\"name\":\"XMCAM-7F21\"");
        assertTrue(JSWXMBleManager.getInstance().isViewActivated());
        // The first event recorded is the realStatus 5 report, ahead of any list entry.
        assertEquals("ResponseCallbackKeyForBle {\"ResponseCallbackKeyForBle_realStatus\":5}", events.get(0));
        // The list entry reports the camera's MAC as its identifier.
        assertTrue(eventsWith("XMCAM-7F21").get(0).contains("\"identifier\":\"A4:C1:38:00:7F:21\""));
        // Exactly two list events: one per advertising camera.
        assertEquals(2, eventsWith("_bleList").size());
        // Advancing 31 s of looper time ends the scan; events are then cleared so the checks below
        // see only the real connect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)); // the scan ends
        events.clear();
        connect();
        // Connecting to a named, present camera gives exactly one connectResultState 3 and no new
        // list events.
        assertEquals(1, eventsWith("\"ResponseCallbackKeyForBle_connectResultState\":3").size());
        assertEquals(List.of(), eventsWith("_bleList"));
        assertTrue(XMBleManager.getInstance().isConnected(camera.mac));
    }

    @Test
    public void connectTargetBleWithoutPermissionReportsStatusThree() {
        // Only BLUETOOTH_SCAN is taken away; the expected outcome is realStatus 3 and, 2 s later,
        // still no other event.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        call("JSWXMGlobal_connectTargetBle", Map.of("identifier", camera.name, "timeoutCount", 10));
        awaitEvent("_realStatus");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of("ResponseCallbackKeyForBle {\"ResponseCallbackKeyForBle_realStatus\":3}"), events);
    }

    /** A phone's adapter: it turns on a moment after enable() is asked, not at once. */
    @Implements(BluetoothAdapter.class)
    public static class SlowAdapter extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean enable() {
            // Turns the adapter on 500 ms later on the main looper while reporting success at
            // once; the connect's await advances that looper in 10 ms steps, so the delayed enable
            // runs.
            new Handler(Looper.getMainLooper()).postDelayed(super::enable, 500);
            return true;
        }
    }

    @Test
    @Config(shadows = SlowAdapter.class)
    public void connectTargetBleWithBluetoothOffTurnsItOnThenConnects() {
        // Starting with Bluetooth off, the connect is expected to report status 4 and then 5, in
        // that order.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        connect();
        assertEquals(List.of("ResponseCallbackKeyForBle {\"ResponseCallbackKeyForBle_realStatus\":4}",
                "ResponseCallbackKeyForBle {\"ResponseCallbackKeyForBle_realStatus\":5}"), eventsWith("_realStatus"));
        assertTrue(XMBleManager.getInstance().isConnected(camera.mac));
    }

    @Test
    public void wifiListComesFromTheCamera() {
        connect();
        // The view flag is set before the list is asked for and read back from JSWXMWifiManager
        // below.
        call("JSWXMGlobal_setViewActivatedWifi", Map.of("viewActivated", true));
        wifiList();
        assertTrue(JSWXMWifiManager.getInstance().isViewActivated());
        List<String> wifis = eventsWith("ResponseCallbackKeyForWifi_wifiList");
        assertEquals(2, wifis.size());
        // The first entry is the "home" network with the BSSID and RSSI the fake camera was given,
        // plus auth 3.
        assertTrue(wifis.get(0).contains("\"ssid\":\"home\"") && wifis.get(0).contains("\"bssid\":\"11:22:33:44:55:66\"")
                && wifis.get(0).contains("\"rssi\":-42") && wifis.get(0).contains("\"auth\":3"));
    }

    @Test
    public void configNetworkSendsCredentialsAndReportsSuccessOnce() throws Exception {
        connect();
        wifiList();
        call("JSWXMGlobal_setViewActivatedConfigNetWork", Map.of("viewActivated", true));
        // timeoutCount 2 sets the 2 s countdown that the wait below outlasts.
        call("JSWXMGlobal_configNetworkWithWifi", Map.of("ssid", "home", "pwd", "secret", "token", "tok-1", "timeoutCount", 2));
        awaitEvent("_configSuccess");
        JSONObject config = configSentToCamera();
        assertEquals("home", config.getString("ssid"));
        assertEquals("secret", config.getString("pwd"));
        assertEquals("tok-1", config.getString("token"));
        // Only ssid, pwd and token are forwarded; no ip key is added.
        assertFalse(config.has("ip"));
        assertEquals(1, eventsWith("_connectTargetWifiReady\":true").size());
        List<String> steps = eventsWith("_updateProgressStep");
        // The first progress step carries 99 and the second 3.
        assertTrue(steps.get(0).contains(":99}") && steps.get(1).contains(":3}"));
        assertTrue(eventsWith("_configSuccess").get(0).contains("\"sn\":\"SN7F21\""));
        // the countdown (2 s) ends with the success: no time-out follows
        long end = System.currentTimeMillis() + 2500;
        // Waits 2.5 s of real time with the looper keeping pace, so the countdown would have fired
        // by now if the success had not ended it.
        await(() -> System.currentTimeMillis() > end, "end of countdown");
        assertEquals(List.of(), eventsWith("_timeoutAndCheckResultInServer"));
    }

    @Test
    public void configNetworkBindErrorIsRetriedTwiceThenFails() {
        // Code 3 is what the camera answers to every bind; timeoutCount 20 keeps the countdown
        // from ending before the retries.
        camera.bindCode(3);
        connect();
        wifiList();
        call("JSWXMGlobal_configNetworkWithWifi", Map.of("ssid", "home", "pwd", "secret", "token", "tok-1", "timeoutCount", 20));
        awaitEvent("_configFail");
        // Three config messages, the first send and two retries, along with two cmd 8 messages.
        assertEquals(3, camera.received.stream().filter(c -> c.optInt("cmd") == 1).count());
        assertEquals(2, camera.received.stream().filter(c -> c.optInt("cmd") == 8).count());
        String fail = eventsWith("_configFail").get(0);
        // The failure event carries code 3, the camera's serial and the text "bind server fail".
        assertTrue(fail.contains("\"code\":3") && fail.contains("\"sn\":\"SN7F21\"") && fail.contains("bind server fail"));
        assertEquals(List.of(), eventsWith("_configSuccess"));
    }

    @Test
    public void configNetworkWithoutBindResultTimesOut() throws Exception {
        // The camera stays silent after the config, so neither a success nor a failure can arrive.
        camera.silentOnConfig();
        connect();
        wifiList();
        call("JSWXMGlobal_configNetworkWithWifi", Map.of("ssid", "home", "pwd", "secret", "token", "tok-1", "timeoutCount", 2));
        configSentToCamera();
        // Pushes a progress message by hand once the config has reached the camera; the job still
        // waits for a bind result until the 2 s countdown ends.
        camera.send("{\"cmd\":1003,\"code\":0,\"payload\":{\"Process\":4,\"sn\":\"SN7F21\"}}");
        awaitEvent("_timeoutAndCheckResultInServer");
        String timeout = eventsWith("_timeoutAndCheckResultInServer").get(0);
        // The time-out names the camera's serial and says isSuccess false, leaving the result to
        // be checked on the server.
        assertTrue(timeout.contains("\"sn\":\"SN7F21\"") && timeout.contains("\"isSuccess\":false"));
        assertEquals(List.of(), eventsWith("_configSuccess"));
        assertEquals(List.of(), eventsWith("_configFail"));
    }

    @Test
    public void releaseDisconnectsTheCameraAndALaterConnectStartsClean() {
        connect();
        call("JSWXMGlobal_release", 0);
        // Release 0 drops the link; the wait is on the manager's own connected state.
        await(() -> !XMBleManager.getInstance().isConnected(camera.mac), "disconnect");
        // Cleared so the second connect waits for a new connectReady and does not match the first
        // one.
        events.clear();
        connect();
        assertTrue(XMBleManager.getInstance().isConnected(camera.mac));
    }
}
