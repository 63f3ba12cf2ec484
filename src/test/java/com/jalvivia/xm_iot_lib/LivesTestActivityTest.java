/*
 * Tests the wake test screen against one local broker that is shared by the whole class, with the
 * test acting as server and camera. Before each test the MQTT setting is applied again and the
 * publish queue is emptied, so the wake the new screen sends is the first message seen. The tests
 * cover three paths: an online push that leads to live play, repeated asleep answers that end in a
 * timeout dialog whose button retries, and closing the screen while a check is pending.
 * answerAsleep is the shared step: it takes the next wake, answers that the device is asleep, and
 * waits for the app to process the answer.
 */
package com.jalvivia.xm_iot_lib;

import static com.jalvivia.xm_iot_lib.IotScreens.APP_PUBLISH;
import static com.jalvivia.xm_iot_lib.IotScreens.APP_SUBSCRIBE;
import static com.jalvivia.xm_iot_lib.IotScreens.await;
import static com.jalvivia.xm_iot_lib.IotScreens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.jalvivia.xm_iot_lib.activity.LivesTestActivity;
import com.jalvivia.xm_iot_sdk.CameraFolder;
import com.jalvivia.xm_iot_sdk.IotManager;
import com.xm.xm_mqtt.MqttCamera;
import com.xm.xm_mqtt.MqttConstants;
import com.xm.xm_mqtt.MqttManager;
import com.xm.xm_mqtt.TestBroker;
import com.xm.xm_mqtt.XmMqttManager;
import com.xm.xm_mqtt.callback.XmMqttListener;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** B4: the wake test screen against the local broker (the test plays the server and camera there). */
@RunWith(RobolectricTestRunner.class)
public class LivesTestActivityTest {
    /**
     * Static because the broker and its subscription last for the whole class; stopBroker stops
     * the client before the broker.
     */
    private static TestBroker broker;
    private static BlockingQueue<String> toDevice;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final IotManager iot = IotManager.getInstance();
    private ActivityController<LivesTestActivity> controller;
    private final AtomicInteger replies = new AtomicInteger();
    private final XmMqttListener replyCounter = new XmMqttListener() {
        @Override
        public void onMessageArrived(int type, boolean success, String topic, JSONObject data) {
            replies.incrementAndGet();
        }
    };

    @BeforeClass
    public static void startBroker() throws Exception {
        broker = TestBroker.start();
        toDevice = broker.subscribe(APP_PUBLISH);
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        MqttManager.getInstance().stopClient();
        broker.stop();
    }

    @Before
    public void start() throws Exception {
        new CameraFolder(tmp.newFolder("camera"));
        IotScreens.mqttSetting(broker);
        // Cleared after the setting is reapplied and before the screen is built, so messages left
        // over from a previous test are dropped.
        toDevice.clear();
        controller = Robolectric.buildActivity(LivesTestActivity.class).setup();
    }

    @After
    public void end() {
        // Some tests have already destroyed the screen, and teardown skips them.
        if (!controller.get().isDestroyed()) {
            controller.destroy();
        }
        XmMqttManager.get().removeXmMqttListener(replyCounter);
        CameraFolder.unplug();
    }

    @Test
    public void mqttUpWakesAndTheOnlinePushConnectsAndPlaysLive() throws Exception {
        JSONObject wake = next(toDevice);
        assertEquals("WatchDevice", wake.getString("actionId"));
        // The wake must carry this serial.
        assertEquals("XMI0710022900021", wake.getJSONObject(MqttConstants.expandsKey).getString(MqttConstants.snKey));
        broker.publish(APP_SUBSCRIBE, MqttCamera.onlinePush(null, "xmi_52595743_7", "QDVYRT6E7S"));
        await(iot::isLiving);
        assertEquals("QDVYRT6E7S/xmi_52595743_7", iot.deviceId);
        assertEquals(View.GONE, controller.get().findViewById(R.id.layout_loading_animation).getVisibility());
        controller.destroy();
        // Destroying the screen clears the serial from the shared manager.
        assertNull("the device is forgotten for the other screens", iot.p2pSn);
    }

    @Test
    public void threeFailedChecksAreRetriedThenTheTimeOutDialogRetriesOnItsButton() throws Exception {
        XmMqttManager.get().addXmMqttListener(replyCounter);
        // Four rounds: each one must get a fresh wake, answered asleep, and then ten seconds of
        // looper time; the null check at the top shows the dialog only appears after the fourth.
        for (int check = 1; check <= 4; check++) {
            assertNull(ShadowDialog.getLatestDialog());
            // The device is still asleep: each wake is answered with status -6, which arms the check.
            answerAsleep();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(iot.isLiving());
        // No wake is pending while the dialog is showing.
        assertTrue(toDevice.isEmpty());
        // The dialog's button dismisses it and sends a new wake.
        dialog.findViewById(com.jalvivia.linaction.R.id.tv_id1 + 1).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("WatchDevice", next(toDevice).getString("actionId"));
    }

    @Test
    public void closingTheScreenDropsThePendingCheck() throws Exception {
        XmMqttManager.get().addXmMqttListener(replyCounter);
        answerAsleep();
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Any check still pending after destroy would have set the serial again within these ten
        // seconds.
        assertNull("no wake after the screen is closed", iot.p2pSn);
        assertNull(toDevice.poll(1, TimeUnit.SECONDS));
    }

    private void answerAsleep() throws Exception {
        JSONObject wake = next(toDevice);
        // The count is read before publishing so that an earlier reply cannot satisfy the wait;
        // the reply echoes the wake's seq.
        int before = replies.get();
        broker.publish(APP_SUBSCRIBE, IotScreens.asleep(wake));
        await(() -> replies.get() > before);
    }
}
