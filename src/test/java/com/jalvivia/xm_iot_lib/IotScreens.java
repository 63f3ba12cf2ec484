package com.jalvivia.xm_iot_lib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.xm.xm_mqtt.MqttConstants;
import com.xm.xm_mqtt.MqttManager;
import com.xm.xm_mqtt.TestBroker;

import org.json.JSONObject;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.function.BooleanSupplier;

/** What the screens' tests share: the host's microphone, the MQTT setting, a clock that runs. */
final class IotScreens {
    static final String APP_PUBLISH = "test/app/publish";
    static final String APP_SUBSCRIBE = "test/app/subscribe";

    /** Main-looper time runs along with real time until the condition holds; fails after 10 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** The setting as the config fetch fills it, pointing at the local broker. */
    static void mqttSetting(TestBroker broker) throws InterruptedException {
        MqttManager.getInstance().stopClient();
        broker.fillSetting(APP_PUBLISH, APP_SUBSCRIBE);
        // The manager ignores a connect success within 1 s of the previous one.
        Thread.sleep(1100);
    }

    /** The reply to a wake from a device still asleep: status -6, which arms the screens' check. */
    static String asleep(JSONObject wake) throws Exception {
        return new JSONObject().put("seq", wake.getString("seq")).put("result", true)
                .put("actionId", "WatchDevice").put(MqttConstants.expandsKey, new JSONObject().put("cmd", 1003100))
                .put(MqttConstants.payloadKey, new JSONObject().put("status", -6)).toString();
    }

    /** The next message that the app publishes, running the main looper while it waits. */
    static JSONObject next(BlockingQueue<String> toDevice) throws Exception {
        await(() -> !toDevice.isEmpty());
        return new JSONObject(toDevice.poll());
    }
}
