/*
 * Tests XMBleManager's scanning, connecting, MTU, notify handshake and Wi-Fi commands against
 * FakeCamera, which advertises a named device, keeps each JSON command it receives in its received
 * list, and answers them. setUp initialises the shared singleton with 2 reconnects, a 10 s connect
 * time-out and a 5 s operation time-out, then starts the fake advertising. tearDown stops the
 * service and releases the manager so no connection carries into the next test. Callbacks append
 * strings to events and notified packets to replies, and tests assert on the exact order of those
 * strings. connectAndNotify fixes the call order: scan, connect, MTU, service type 2, then notify.
 */
package com.xm.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import com.xm.ble.bean.BleData;
import com.xm.ble.callback.BleGattCallback;
import com.xm.ble.callback.BleMtuChangedCallback;
import com.xm.ble.callback.BleScanCallback;
import com.xm.ble.callback.XMBlePackageNotifyCallback;
import com.xm.ble.callback.XMWriteCallback;
import com.xm.ble.data.BleDevice;
import com.xm.ble.exception.BleException;
import com.xm.ble.scan.BleScanRuleConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XMBleManagerTest {
    /**
     * One instance is shared by every test, so the release in tearDown is what separates them.
     */
    private final XMBleManager ble = XMBleManager.getInstance();
    private FakeCamera camera;
    /**
     * Ordered log of callback strings; several tests compare whole sequences, so an extra or
     * reordered callback fails them.
     */
    private final List<String> events = new ArrayList<>();
    private final List<BleData> replies = new ArrayList<>();

    private final XMWriteCallback writes = new XMWriteCallback() {
        @Override
        public void onWriteSuccess(int current, int total) {
            // A message split into three writes logs "written 1/3", "written 2/3" and then
            // "written 3/3".
            events.add("written " + current + "/" + total);
        }

        @Override
        public void onWriteFailure(BleException exception) {
            // Failures are logged by their description, such as "uuid is busy".
            events.add("write failed " + exception.getDescription());
        }
    };

    @Before
    public void setUp() {
        ble.init(RuntimeEnvironment.getApplication());
        // Two reconnects mean three connect attempts in all, which the time-out test counts as
        // three GATT objects.
        ble.setReConnectCount(2).setConnectOverTime(10000).setOperateTimeout(5000);
        // Values the tests expect back: name, MAC and serial, plus one network "home" at -42.
        camera = new FakeCamera("XMCAM-7F21", "A4:C1:38:00:7F:21", "SN7F21").addWifi("home", "11:22:33:44:55:66", -42).advertise();
    }

    @After
    public void tearDown() {
        ble.stopService();
        ble.release();
    }

    /** The app's rule: no service, name or MAC filter, 30 s time-out. */
    private void appRule(long timeout, String... names) {
        ble.initScanRule(new BleScanRuleConfig.Builder().setServiceUuids(null).setDeviceName(true, names)
                .setDeviceMac("").setAutoConnect(false).setScanTimeOut(timeout).build());
    }

    /** Starts a scan that logs its start and end in events; returns the list it fills with the found devices. */
    private List<BleDevice> scan() {
        List<BleDevice> found = new ArrayList<>();
        ble.scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                events.add("scan started " + success);
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                found.add(bleDevice);
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                events.add("scan finished " + scanResultList.size());
            }
        });
        return found;
    }

    private BleDevice scanForCamera() {
        // The cast passes a null array, not an array holding one null, so no name filter applies.
        appRule(30000, (String[]) null);
        List<BleDevice> found = scan();
        FakeCamera.await(() -> !found.isEmpty());
        // The scan is cancelled once the camera is found instead of running its 30 s; the cancel
        // still reports "scan finished 1", which the connect test expects.
        ble.cancelScan();
        return found.get(0);
    }

    private BleGattCallback gattEvents() {
        return new BleGattCallback() {
            @Override
            public void onStartConnect() {
                events.add("connecting");
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                events.add("connect failed " + exception.getCode());
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                events.add("connected");
            }

            @Override
            public void onDisConnected(boolean active, BleDevice device, BluetoothGatt gatt, int status) {
                events.add("disconnected " + active);
            }
        };
    }

    /** As the app's managers do: scan, connect, MTU 512, service type 2, notify. */
    private BleDevice connectAndNotify() {
        BleDevice device = scanForCamera();
        ble.connect(device, gattEvents());
        FakeCamera.await(() -> events.contains("connected"));
        // The MTU is requested only after "connected", and startService waits until "mtu 512" is
        // logged.
        ble.setMtu(device, 512, new BleMtuChangedCallback() {
            @Override
            public void onSetMTUFailure(BleException exception) {
                events.add("mtu failed");
            }

            @Override
            public void onMtuChanged(int mtu) {
                events.add("mtu " + mtu);
            }
        });
        FakeCamera.await(() -> events.contains("mtu 512"));
        ble.startService(device, 2);
        // Notify sends the camera its first command, the cmd 6 probe, and "notify ready" follows
        // its answer or the plain fallback.
        ble.notify(new XMBlePackageNotifyCallback() {
            @Override
            public void onBleSignalReception(BleData bleData) {
                replies.add(bleData);
            }

            @Override
            public void onNotifySuccess() {
                events.add("notify ready");
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                events.add("notify failed");
            }
        });
        return device;
    }

    private BleData reply(int cmd) {
        // Waits until a packet with this cmd arrives, then returns the first such packet.
        FakeCamera.await(() -> replies.stream().anyMatch(r -> r.getCmd() == cmd));
        return replies.stream().filter(r -> r.getCmd() == cmd).findFirst().get();
    }

    @Test
    public void scanWithAppRuleReportsCameraAndEndsAtTimeout() {
        appRule(3000, (String[]) null);
        List<BleDevice> found = scan();
        // At 2.9 s of the 3 s time-out, one device has been reported (RSSI -50, apart from the
        // Wi-Fi -42) and the scan has not finished; 200 ms more crosses 3 s and the finish reports
        // one device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(1, found.size());
        assertEquals("XMCAM-7F21", found.get(0).getName());
        assertEquals("A4:C1:38:00:7F:21", found.get(0).getMac());
        assertEquals(-50, found.get(0).getRssi());
        assertEquals(List.of("scan started true"), events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(List.of("scan started true", "scan finished 1"), events);

        // a name rule that does not fit leaves the camera out
        appRule(3000, "OTHER");
        List<BleDevice> other = scan();
        // 3.1 s covers the whole 3 s time-out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertTrue(other.isEmpty());
    }

    @Test
    public void connectMtuAndServiceTypeTwoPickFec7AndFec8() throws Exception {
        connectAndNotify();
        assertEquals(List.of("scan started true", "scan finished 1", "connecting", "connected", "mtu 512"), events.subList(0, 5));
        // frames carry their length in one byte: the usable MTU stops at 263
        assertEquals(263, BleConnectionManager.getInstance().mtu);
        FakeCamera.await(() -> events.contains("notify ready"));
        assertTrue(ble.isConnected(ble.getCurrentDevice()));
        // getVersion returns 1 when it is queued; received[0] is the probe, so the version command
        // with cmd 0 is received[1].
        assertEquals(1, ble.getVersion(writes));
        FakeCamera.await(() -> camera.received.size() == 2);
        assertEquals(0, camera.received.get(1).getInt("cmd"));
    }

    @Test
    public void connectTimesOutAfterReconnects() {
        // No fake advertises this address, so every attempt fails.
        BluetoothDevice mute = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("A4:C1:38:00:00:99");
        ble.connect(ble.convertBleDevice(mute), gattEvents());
        // 35 s lets the 10 s connect time-out expire across all attempts; only one failure is
        // reported, after the retries.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
        assertEquals(List.of("connecting", "connect failed " + BleException.ERROR_CODE_TIMEOUT), events);
        assertEquals(3, shadowOf(mute).getBluetoothGatts().size());
        assertFalse(ble.isConnected("A4:C1:38:00:00:99"));
    }

    @Test
    public void aesProbeAnswerSetsKeyThenNotifySucceeds() throws Exception {
        connectAndNotify();
        FakeCamera.await(() -> events.contains("notify ready"));
        // The first command the camera receives is the probe, carrying the manager's code as
        // "random".
        JSONObject probe = camera.received.get(0);
        assertEquals(6, probe.getInt("cmd"));
        assertEquals(ble.getCode(), probe.getJSONObject("payload").getString("random"));
        // The camera's answer switches both sides to AES.
        assertTrue(ble.isAes());
        assertTrue(camera.isEncrypted());
    }

    @Test
    public void silentCameraFallsBackToPlainAfterFiveSeconds() {
        // A silent camera never answers the probe.
        camera.silent();
        connectAndNotify();
        FakeCamera.await(() -> camera.received.size() == 1);
        // At 4.5 s after the probe, notify is still pending; past 5.1 s it succeeds in plain mode,
        // and commands still reach the camera.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertFalse(events.contains("notify ready"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(events.contains("notify ready"));
        assertFalse(ble.isAes());
        ble.getVersion(writes);
        FakeCamera.await(() -> camera.received.size() == 2);
    }

    @Test
    public void wifiListAndConfigRoundTripEncrypted() throws Exception {
        connectAndNotify();
        FakeCamera.await(() -> events.contains("notify ready"));
        // scanWifiList returns 1 when sent, goes out as cmd 3, and is answered with a 1000 packet
        // for each network.
        assertEquals(1, ble.scanWifiList(writes));
        BleData wifi = reply(1000);
        assertEquals("home", wifi.getPayload().getSsid());
        assertEquals("11:22:33:44:55:66", wifi.getPayload().getBssid());
        assertEquals(-42, wifi.getPayload().getRssi());
        assertEquals(3, camera.received.get(1).getInt("cmd"));

        // The scan's write has to finish first; otherwise the next command is refused as busy and
        // returns -1, as the last test shows.
        FakeCamera.await(() -> events.contains("written 1/1"));
        // The arguments are token, SSID, BSSID, password and code; the camera answers 1003 with
        // process 3, then 1001 with code 0 and its serial.
        assertEquals(1, ble.configWiFi("tok-1", "home", "11:22:33:44:55:66", "secret", 86, writes));
        assertEquals(3, reply(1003).getPayload().getProcess());
        BleData bind = reply(1001);
        assertEquals(0, bind.getCode());
        assertEquals("SN7F21", bind.getPayload().getSn());
        JSONObject config = camera.received.get(2).getJSONObject("payload");
        assertEquals("home", config.getString("ssid"));
        assertEquals("secret", config.getString("pwd"));
        // The BSSID argument arrives under the key "ip".
        assertEquals("11:22:33:44:55:66", config.getString("ip"));
        assertEquals("tok-1", config.getString("token"));
        assertEquals(86, config.getInt("code"));
    }

    @Test
    public void longMessagesAreSplitAndReassembledBusyAndFailedWritesReported() throws Exception {
        // An SSID of over 400 characters forces the camera's reply to be split across several
        // notifications.
        String longSsid = "ssid-" + "x".repeat(400);
        camera.addWifi(longSsid, "66:55:44:33:22:11", -70);
        connectAndNotify();
        FakeCamera.await(() -> events.contains("notify ready"));
        String longPassword = "p".repeat(600);
        // At MTU 263 a 600-character password takes three writes; a null token and BSSID are
        // accepted.
        ble.configWiFi(null, "home", null, longPassword, 0, writes);
        FakeCamera.await(() -> events.contains("written 3/3"));
        assertTrue(events.containsAll(List.of("written 1/3", "written 2/3")));
        FakeCamera.await(() -> camera.received.size() == 2);
        assertEquals(longPassword, camera.received.get(1).getJSONObject("payload").getString("pwd"));

        // an MTU recorded above 263 still gives chunks whose length fits the frame's one length byte
        ble.updateMtu(512);
        // The 600-character password must again arrive whole at the camera.
        ble.configWiFi(null, "office", null, longPassword, 0, writes);
        FakeCamera.await(() -> camera.received.size() == 3);
        assertEquals(longPassword, camera.received.get(2).getJSONObject("payload").getString("pwd"));

        ble.scanWifiList(writes);
        // The long SSID must come back reassembled intact.
        FakeCamera.await(() -> replies.stream().anyMatch(r -> r.getCmd() == 1000 && longSsid.equals(r.getPayload().getSsid())));

        events.clear();
        assertEquals(1, ble.getVersion(writes));
        // A second call while the first write is still pending returns -1 and reports "uuid is
        // busy".
        assertEquals(-1, ble.getVersion(writes));
        assertTrue(events.contains("write failed uuid is busy"));
        FakeCamera.await(() -> events.contains("written 1/1"));

        camera.failWrites();
        // Once the camera fails writes, the failure comes back as a write-failure event, not as a
        // return value.
        ble.getVersion(writes);
        FakeCamera.await(() -> events.contains("write failed gatt writeCharacteristic fail"));
    }
}
