package com.jalvivia.xm_iot_lib;

import static com.jalvivia.xm_iot_lib.IotScreens.APP_PUBLISH;
import static com.jalvivia.xm_iot_lib.IotScreens.APP_SUBSCRIBE;
import static com.jalvivia.xm_iot_lib.IotScreens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.jalvivia.xm_iot_lib.activity.JSWXMPlayActivityNormal;
import com.jalvivia.xm_iot_sdk.CameraFolder;
import com.jalvivia.xm_iot_sdk.IotManager;
import com.xm.xm_mqtt.MqttCamera;
import com.xm.xm_mqtt.MqttConstants;
import com.xm.xm_mqtt.MqttManager;
import com.xm.xm_mqtt.TestBroker;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.BlockingQueue;

/** B5: the library's own call screen wakes its device, plays live, and hang-up closes it. */
@RunWith(RobolectricTestRunner.class)
public class JSWXMPlayActivityNormalTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void wakesConnectsPlaysAndHangUpCloses() throws Exception {
        new CameraFolder(tmp.newFolder("camera"));
        IotManager iot = IotManager.getInstance();
        TestBroker broker = TestBroker.start();
        try {
            IotScreens.mqttSetting(broker);
            BlockingQueue<String> toDevice = broker.subscribe(APP_PUBLISH);
            ActivityController<JSWXMPlayActivityNormal> controller =
                    Robolectric.buildActivity(JSWXMPlayActivityNormal.class).setup();
            JSWXMPlayActivityNormal activity = controller.get();
            JSONObject wake = IotScreens.next(toDevice);
            JSONObject expands = wake.getJSONObject(MqttConstants.expandsKey);
            assertEquals("YOUR_DEVICE_SN", expands.getString(MqttConstants.snKey));
            assertEquals("YOUR_P2P_NAME", expands.getString(MqttConstants.nameKey));
            broker.publish(APP_SUBSCRIBE, MqttCamera.onlinePush(null, "YOUR_P2P_NAME", "YOUR_P2P_PRODUCT"));
            await(iot::isLiving);
            assertEquals("YOUR_P2P_PRODUCT/YOUR_P2P_NAME", iot.deviceId);
            assertEquals(View.GONE, activity.findViewById(R.id.layout_loading_animation).getVisibility());
            activity.findViewById(R.id.btn_hand_up_2).performClick();
            await(activity::isFinishing);
            controller.destroy();
            assertNull(iot.mediaPlayer);
        } finally {
            MqttManager.getInstance().stopClient();
            broker.stop();
        }
    }
}
