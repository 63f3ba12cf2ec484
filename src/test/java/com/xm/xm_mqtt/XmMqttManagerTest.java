/*
 * Runs XmMqttManager's jobs against one mosquitto broker that is started once for the class. The
 * app's connection is shared across tests, and @Before reconnects only when a test has left it
 * down. Each request the app publishes lands in toDevice; answer() returns its seq with result
 * true on the app's subscribe topic. Listener calls are kept in order as {name, args} arrays and
 * are looked up by their leading values. await idles the Robolectric main looper, which delivers
 * the manager's callbacks, for up to about 10 s.
 */
package com.xm.xm_mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.xm.xm_mqtt.bean.XmExpands;
import com.xm.xm_mqtt.bean.XmMqttResponse;
import com.xm.xm_mqtt.bean.XmWakeBean;
import com.xm.xm_mqtt.callback.XmMqttListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The MQTT jobs through XmMqttManager against mosquitto (TestBroker); the test plays the camera on
 * the broker: it reads the app's publish topic and answers on the app's subscribe topic.
 */
@RunWith(RobolectricTestRunner.class)
public class XmMqttManagerTest {
    private static final String APP_PUBLISH = "test/app/publish";
    private static final String APP_SUBSCRIBE = "test/app/subscribe";
    /**
     * These are static so the broker, the device-side subscription and the connect time carry over
     * between tests.
     */
    private static TestBroker broker;
    private static BlockingQueue<String> toDevice;
    /**
     * Records when the last connect finished, so connectTo can space connects more than 1 s apart.
     */
    private static long lastConnect;

    /** Each listener call as {name, args...}. */
    private final List<Object[]> calls = new CopyOnWriteArrayList<>();
    private final XmMqttListener listener = new XmMqttListener("test") {
        @Override
        public void onMessageArrived(int msgType, boolean online, String msg, JSONObject obj) {
            calls.add(new Object[]{"message", msgType, online, msg, obj});
        }

        @Override
        public void onConnect(boolean isConnect) {
            calls.add(new Object[]{"connect", isConnect});
        }

        @Override
        public void onStatusChange(int status) {
            calls.add(new Object[]{"status", status});
        }
    };

    @BeforeClass
    public static void startBroker() throws Exception {
        broker = TestBroker.start();
        // Subscribed before any test runs, so no publish from the app is missed.
        toDevice = broker.subscribe(APP_PUBLISH);
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        // Stops the app's client while the broker is still up.
        MqttManager.getInstance().stopClient();
        broker.stop();
    }

    @Before
    public void connect() throws Exception {
        XmMqttManager.get().init(RuntimeEnvironment.getApplication());
        XmMqttManager.get().addXmMqttListener(listener);
        // Reconnects only when an earlier test, such as the lost-broker or no-setting test, left
        // the client disconnected.
        if (!XmMqttManager.get().isConnected()) {
            connectTo(broker.port);
        }
        // Cleared after connecting, so neither the connect's status calls nor an earlier test's
        // messages match this test's lookups.
        toDevice.clear();
        calls.clear();
    }

    @After
    public void removeListener() {
        XmMqttManager.get().removeXmMqttListener(listener);
    }

    /** Fills the setting as the config fetch would, pointing at the local broker. */
    private void connectTo(int port) throws Exception {
        // Stops any running client before the setting is changed and a new connect is started.
        MqttManager.getInstance().stopClient();
        broker.fillSetting(APP_PUBLISH, APP_SUBSCRIBE);
        // Set after fillSetting so the connect can target a second broker's port.
        MqttManager.getInstance().getSetting().setPort(port);
        // The manager ignores a second connect success within 1 s of the previous one.
        Thread.sleep(Math.max(0, lastConnect + 1100 - System.currentTimeMillis()));
        XmMqttManager.get().startConnect();
        // Status 1000 marks a finished connect.
        await(() -> has("status", 1000));
        lastConnect = System.currentTimeMillis();
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 passes of 20 ms each, about 10 s in all.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("listener calls: " + calls.size(), condition.getAsBoolean());
    }

    private boolean has(Object... call) {
        return message(call) != null;
    }

    /** The first listener call whose leading values equal call. */
    private Object[] message(Object... call) {
        for (Object[] c : calls) {
            boolean same = true;
            for (int i = 0; i < call.length; i++) {
                // Compares only the query's leading values, with equals. An int such as 9989 is
                // boxed to an Integer and matches the recorded Integer.
                same &= call[i].equals(c[i]);
            }
            if (same) {
                return c;
            }
        }
        // Returns null when nothing matches, so has() reports false.
        return null;
    }

    /** The device reads the next message and answers it by its seq. */
    private JSONObject answer(String... extra) throws Exception {
        // Waits up to 10 s for the app's next publish.
        JSONObject request = new JSONObject(TestBroker.next(toDevice));
        JSONObject reply = new JSONObject().put("seq", request.getString("seq")).put("result", true);
        // extra is read as key/value pairs; for example, ("actionId", "WatchDevice") adds actionId
        // to the reply.
        for (int i = 0; i < extra.length; i += 2) {
            reply.put(extra[i], extra[i + 1]);
        }
        broker.publish(APP_SUBSCRIBE, reply.toString());
        return request;
    }

    private static XmExpands expands() {
        XmExpands expands = new XmExpands();
        expands.setProductId("PRODUCT1");
        expands.setSn("SN1");
        expands.setWakeKey("KEY1");
        return expands;
    }

    @Test
    public void connectReports1000AndLosingTheBrokerReports1001() throws Exception {
        // Uses its own broker, so stopping it leaves the shared one alone. The next test's @Before
        // then reconnects, because this test ends disconnected.
        TestBroker second = TestBroker.start();
        try {
            connectTo(second.port);
            await(() -> has("connect", true));
            assertTrue(XmMqttManager.get().isConnected());
            second.stop();
            // Losing the broker is reported as status 1001.
            await(() -> has("status", 1001));
            assertFalse(XmMqttManager.get().isConnected());
        } finally {
            second.stop();
        }
    }

    @Test
    public void withoutSettingTheConfigFetchReports1200WithNoAppKey() throws Exception {
        MqttManager.getInstance().stopClient();
        // With no host in the setting, startConnect reports status 1200 and stays disconnected.
        MqttManager.getInstance().getSetting().setHost(null);
        XmMqttManager.get().startConnect();
        await(() -> has("status", 1200));
        assertFalse(XmMqttManager.get().isConnected());
    }

    @Test
    public void wakeupPublishesWatchDeviceAndTheAnswerReachesTheListener() throws Exception {
        XmWakeBean bean = new XmWakeBean();
        bean.setMode(1);
        bean.setSn("SN1");
        bean.setProductId("PRODUCT1");
        bean.setP2p_name("P2PNAME");
        bean.setP2p_product("P2PPRODUCT");
        bean.setWakeKey("KEY1");
        XmMqttManager.get().wakeupMode(bean);

        JSONObject request = answer("actionId", "WatchDevice");
        assertEquals("Action", request.getString("method"));
        assertEquals("WatchDevice", request.getString("actionId"));
        assertEquals(1, request.getJSONObject(MqttConstants.payloadKey).getInt("mode"));
        JSONObject expands = request.getJSONObject(MqttConstants.expandsKey);
        assertEquals("PRODUCT1", expands.getString(MqttConstants.productIdKey));
        assertEquals("SN1", expands.getString(MqttConstants.snKey));
        assertEquals("P2PNAME", expands.getString(MqttConstants.nameKey));
        assertEquals("P2PPRODUCT", expands.getString(MqttConstants.productKey));
        assertEquals("KEY1", expands.getString("wake_key"));
        // The answer arrives as message type 9989, online true, with the subscribe topic as msg.
        // Its object carries the request's seq.
        await(() -> has("message", 9989, true, APP_SUBSCRIBE));
        assertEquals(request.getString("seq"), ((JSONObject) message("message", 9989)[4]).getString("seq"));
    }

    @Test
    public void expandsFormSettingIsAnsweredAndUnansweredOneTimesOut() throws Exception {
        XmMqttManager.get().setRecordWorkModeProc(expands(), 1, 30, 5);
        JSONObject request = answer();
        assertEquals("AppControl", request.getString("method"));
        JSONObject expands = request.getJSONObject(MqttConstants.expandsKey);
        assertEquals("SN1", expands.getString(MqttConstants.snKey));
        assertEquals("KEY1", expands.getString("wake_key"));
        // When the XmExpands has no expire of its own, the request gets one in the future.
        assertTrue(expands.getLong("expire") > System.currentTimeMillis());
        JSONObject workMode = request.getJSONObject(MqttConstants.payloadKey).getJSONObject("workMode");
        assertEquals(30, workMode.getInt("clip_length"));
        await(() -> has("message", 10005, true));

        XmMqttManager.get().sendScreenParams(expands(), true, 10, 80);
        assertEquals(80, new JSONObject(TestBroker.next(toDevice)).getJSONObject(MqttConstants.payloadKey)
                .getJSONObject("SCREEN").getInt("brightness"));
        // Advances the looper's clock by the setting's outTime, so the unanswered screen command
        // times out without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MqttManager.getInstance().getSetting().getOutTime()));
        // A timed-out command is reported with its own type (here 10200), online false, the
        // publish topic as msg, and a null object.
        assertNull(message("message", 10200, false, APP_PUBLISH)[4]);
    }

    @Test
    public void legacyFormSettingIsAnsweredAndUnansweredOneTimesOut() throws Exception {
        XmMqttManager.get().setRecordWorkModeProc("PRODUCT1", "SN1", 2, 15, 3);
        JSONObject request = answer();
        assertEquals("AppControl", request.getString("method"));
        JSONObject expands = request.getJSONObject(MqttConstants.expandsKey);
        assertEquals("PRODUCT1", expands.getString(MqttConstants.productIdKey));
        assertEquals("SN1", expands.getString(MqttConstants.snKey));
        // The legacy form takes product id and sn as strings. The mode argument arrives as
        // workMode.work_mode.
        assertEquals(2, request.getJSONObject(MqttConstants.payloadKey).getJSONObject("workMode").getInt("work_mode"));
        await(() -> has("message", 10005, true));

        XmMqttManager.get().setCameraOn("PRODUCT1", "SN1", true);
        // The boolean true is sent as camera_on 1.
        assertEquals(1, new JSONObject(TestBroker.next(toDevice)).getJSONObject(MqttConstants.payloadKey).getInt("camera_on"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MqttManager.getInstance().getSetting().getOutTime()));
        // The unanswered camera-on command times out as type 10001.
        assertNull(message("message", 10001, false, APP_PUBLISH)[4]);
    }

    @Test
    public void channelStringAndOtaCheckAreAnswered() throws Exception {
        XmExpands expands = expands();
        expands.setExpire(System.currentTimeMillis() + 8000);
        XmMqttManager.get().sendChannelString(expands, new JSONObject().put("cmd", "ping"));
        JSONObject request = answer();
        assertEquals("AppChannel", request.getString("method"));
        // An expire set on the XmExpands is sent unchanged.
        assertEquals((long) expands.getExpire(), request.getJSONObject(MqttConstants.expandsKey).getLong("expire"));
        // The channel JSON travels as a string under payload.data, so it has to be parsed again.
        assertEquals("ping", new JSONObject(request.getJSONObject(MqttConstants.payloadKey).getString("data")).getString("cmd"));
        await(() -> has("message", 990000, true));

        XmExpands reused = expands();
        XmMqttManager.get().sendOTAUpdate(reused);
        request = answer();
        assertEquals("CheckOTA", request.getString("actionId"));
        assertEquals(1, request.getJSONObject(MqttConstants.payloadKey).getInt("action"));
        await(() -> has("message", 11000, true));

        // the OTA check's 30 s expire is its own: a later command on the same expands gets now + outTime
        XmMqttManager.get().sendScreenParams(reused, true, 10, 80);
        long latest = System.currentTimeMillis() + MqttManager.getInstance().getSetting().getOutTime();
        // The expire must not exceed now plus outTime; the OTA check's 30 s must not carry over to
        // this later command.
        assertTrue(answer().getJSONObject(MqttConstants.expandsKey).getLong("expire") <= latest);
        await(() -> has("message", 10200, true));
    }

    @Test
    public void aConnectWhoseSettingIsReleasedBeforeItRunsLeavesLaterConnectsFree() throws Exception {
        MqttManager.getInstance().stopClient();
        broker.fillSetting(APP_PUBLISH, APP_SUBSCRIBE);
        // the pool's five threads are busy, so the connect waits in its queue until the release
        CountDownLatch busy = new CountDownLatch(5);
        CountDownLatch free = new CountDownLatch(1);
        for (int i = 0; i < 5; i++) {
            ThreadPoolHelper.execute(() -> {
                busy.countDown();
                try {
                    free.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        }
        assertTrue(busy.await(5, TimeUnit.SECONDS));
        XmMqttManager.get().startConnect();
        // Releases before the queued connect has had a chance to run.
        XmMqttManager.get().releaseMqtt();
        free.countDown();
        // Gives the queued connect time to run once the pool is free.
        Thread.sleep(500);

        // Added again before connectTo, which waits for status 1000 on this listener.
        XmMqttManager.get().addXmMqttListener(listener);
        connectTo(broker.port);
        assertTrue(XmMqttManager.get().isConnected());
    }

    @Test
    public void deviceNotificationsReachTheListeners() throws Exception {
        List<String> once = new CopyOnWriteArrayList<>();
        XmMqttManager.get().addXmMqttListener(new XmMqttListener("once") {
            @Override
            public void onMessageArrived(int msgType, boolean online, String msg, JSONObject obj) {
                once.add(msg);
                // Removes itself from inside its own callback. The check at the end requires that
                // the other listeners still get every message.
                XmMqttManager.get().removeXmMqttListener(this);
            }
        });
        broker.publish(APP_SUBSCRIBE, "{\"method\":\"DeviceNotify\",\"notifyId\":\"OnlineStatus\",\"result\":true,"
                + "\"expands\":{\"sn\":\"SN1\"},\"payload\":{\"online_status\":1}}");
        // The second message is built by MqttCamera.onlinePush, and the listener parses it as an
        // event notification with P2P status.
        broker.publish(APP_SUBSCRIBE, MqttCamera.onlinePush("SN1", null, null));
        await(() -> calls.size() >= 2);
        Gson gson = new Gson();
        // Element 4 is the JSONObject passed to the listener, read back through Gson as an
        // XmMqttResponse.
        XmMqttResponse online = gson.fromJson(calls.get(0)[4].toString(), XmMqttResponse.class);
        assertEquals("OnlineStatus", online.getNotifyId());
        assertTrue(online.isDeviceNotify());
        assertEquals(1, online.getPayload().getOnline_status());
        XmMqttResponse p2p = gson.fromJson(calls.get(1)[4].toString(), XmMqttResponse.class);
        assertTrue(p2p.isEventNotify() && p2p.isP2PStatus());
        assertEquals(1003101, p2p.getExpands().getCmd());
        assertEquals("XP2P", p2p.getPayload().getXp2p_info());
        // Element 2 is the online flag, which must be true for the P2P push.
        assertEquals(true, calls.get(1)[2]);
        // the listener that removed itself in its call heard the first only, and the others went on
        assertEquals(List.of(APP_SUBSCRIBE), once);
    }
}
