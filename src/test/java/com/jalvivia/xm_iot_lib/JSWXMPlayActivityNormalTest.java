/*
 * Tests the library's call screen against a local MQTT broker, with the test playing both the
 * server and the camera. Setup runs in a fixed order: camera folder, broker start, the MQTT
 * setting pointed at the broker, then the subscription to the app's publish topic, and only then
 * is the screen built. That order means the screen's first wake lands in toDevice. One test
 * answers the wake with an online push and follows the screen through live play to hang-up. The
 * other test answers that the device is asleep and checks that destroying the screen cancels the
 * check this arms.
 */
package com.jalvivia.xm_iot_lib;

import static com.jalvivia.xm_iot_lib.IotScreens.APP_PUBLISH;
import static com.jalvivia.xm_iot_lib.IotScreens.APP_SUBSCRIBE;
import static com.jalvivia.xm_iot_lib.IotScreens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.jalvivia.xm_iot_lib.activity.JSWXMPlayActivityNormal;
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
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** B5: the library's own call screen wakes its device, plays live, and hang-up closes it. */
@RunWith(RobolectricTestRunner.class)
public class JSWXMPlayActivityNormalTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final IotManager iot = IotManager.getInstance();
    /**
     * Counts every MQTT message handed to the app's listeners, so a test can wait until a reply
     * has actually been processed.
     */
    private final AtomicInteger replies = new AtomicInteger();
    private final XmMqttListener replyCounter = new XmMqttListener() {
        @Override
        public void onMessageArrived(int type, boolean success, String topic, JSONObject data) {
            replies.incrementAndGet();
        }
    };
    private TestBroker broker;
    private BlockingQueue<String> toDevice;
    private ActivityController<JSWXMPlayActivityNormal> controller;

    @Before
    public void start() throws Exception {
        new CameraFolder(tmp.newFolder("camera"));
        broker = TestBroker.start();
        IotScreens.mqttSetting(broker);
        toDevice = broker.subscribe(APP_PUBLISH);
        controller = Robolectric.buildActivity(JSWXMPlayActivityNormal.class).setup();
    }

    @After
    public void end() throws Exception {
        // The counter is removed before the client stops, because the listener list outlives this
        // test instance.
        XmMqttManager.get().removeXmMqttListener(replyCounter);
        MqttManager.getInstance().stopClient();
        broker.stop();
    }

    @Test
    public void wakesConnectsPlaysAndHangUpCloses() throws Exception {
        JSWXMPlayActivityNormal activity = controller.get();
        JSONObject wake = IotScreens.next(toDevice);
        JSONObject expands = wake.getJSONObject(MqttConstants.expandsKey);
        // The wake carries the serial and P2P name that the screen is configured with.
        assertEquals("YOUR_DEVICE_SN", expands.getString(MqttConstants.snKey));
        assertEquals("YOUR_P2P_NAME", expands.getString(MqttConstants.nameKey));
        // The online push names the product and device; the manager's device id becomes
        // product/name.
        broker.publish(APP_SUBSCRIBE, MqttCamera.onlinePush(null, "YOUR_P2P_NAME", "YOUR_P2P_PRODUCT"));
        await(iot::isLiving);
        assertEquals("YOUR_P2P_PRODUCT/YOUR_P2P_NAME", iot.deviceId);
        // The loading animation must be hidden once playing.
        assertEquals(View.GONE, activity.findViewById(R.id.layout_loading_animation).getVisibility());
        activity.findViewById(R.id.btn_hand_up_2).performClick();
        // Hang-up finishes the screen; the screen is destroyed only after that, and then the
        // player must be gone.
        await(activity::isFinishing);
        controller.destroy();
        assertNull(iot.mediaPlayer);
    }

    @Test
    public void closingTheScreenDropsThePendingCheck() throws Exception {
        // The counter is added before answering so the asleep reply is counted.
        XmMqttManager.get().addXmMqttListener(replyCounter);
        // The device is still asleep: the wake's answer arms the check.
        broker.publish(APP_SUBSCRIBE, IotScreens.asleep(IotScreens.next(toDevice)));
        // Waits until the app has processed the asleep reply, so the check is armed before the
        // screen closes.
        await(() -> replies.get() > 0);
        controller.destroy();
        // Ten seconds of looper time would let any scheduled check fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Also waits a second of real time on the queue, since a publish would arrive from the
        // broker thread.
        assertNull("no wake after the screen is closed", toDevice.poll(1, TimeUnit.SECONDS));
    }
}
