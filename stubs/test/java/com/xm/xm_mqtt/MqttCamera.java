package com.xm.xm_mqtt;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the camera's side of the MQTT cloud (a device), on the local broker: it reads what
 * the app publishes to the device and answers on the app's subscribe topic as the device does. A
 * wake (WatchDevice) gets the online push ({@link #onlinePush}) naming the sn, p2p name and p2p product that the
 * wake gives, or the camera's own when the wake names none. Any other request (a command, the OTA check) gets its
 * answer by seq: result true, code 0 and the payload it applied. Each request is kept in
 * {@link #received} once answered.
 */
public class MqttCamera {
    /** Every message the app published to the device, in order. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final TestBroker broker;
    private final String subscribe;
    private final String p2pName, p2pProduct;
    private volatile boolean awake = true;

    /** Plays the camera on broker: reads the topic publish, answers on subscribe. */
    public MqttCamera(TestBroker broker, String publish, String subscribe, String p2pName, String p2pProduct)
            throws Exception {
        this.broker = broker;
        this.subscribe = subscribe;
        this.p2pName = p2pName;
        this.p2pProduct = p2pProduct;
        BlockingQueue<String> inbox = broker.subscribe(publish);
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    String request = inbox.take();
                    answer(request);
                    received.add(request);
                }
            } catch (InterruptedException ignored) {
            }
        }, "mqtt-camera");
        thread.setDaemon(true);
        thread.start();
    }

    /** An asleep camera takes wakes but answers none, as one out of reach. */
    public void setAwake(boolean awake) {
        this.awake = awake;
    }

    /** Sends the online push for sn. */
    public void online(String sn, String name, String product) throws Exception {
        broker.publish(subscribe, onlinePush(sn, name, product));
    }

    /**
     * The online push as the cloud sends it once the camera is up: EventNotify/P2PStatus, cmd
     * 1003101, online_status 1 and the camera's xp2p_info, the same for every push; no sn when sn is
     * null.
     */
    public static String onlinePush(String sn, String name, String product) throws JSONException {
        return new JSONObject().put("method", "EventNotify").put("notifyId", "P2PStatus").put("result", true)
                .put(MqttConstants.expandsKey, new JSONObject().put("cmd", 1003101).put(MqttConstants.snKey, sn))
                .put(MqttConstants.payloadKey, new JSONObject().put("online_status", 1).put("xp2p_info", "XP2P")
                        .put("p2p_name", name).put("p2p_product", product)).toString();
    }

    private void answer(String text) {
        try {
            JSONObject request = new JSONObject(text);
            if ("WatchDevice".equals(request.optString("actionId"))) {
                JSONObject expands = request.getJSONObject(MqttConstants.expandsKey);
                if (awake) {
                    online(expands.optString(MqttConstants.snKey), expands.optString(MqttConstants.nameKey, p2pName),
                            expands.optString(MqttConstants.productKey, p2pProduct));
                }
            } else if (request.has("seq")) {
                JSONObject payload = request.optJSONObject(MqttConstants.payloadKey);
                broker.publish(subscribe, new JSONObject().put("seq", request.getString("seq")).put("result", true)
                        .put("code", 0).put("msg", "").put("actionId", request.optString("actionId"))
                        .put("payload", payload == null ? new JSONObject() : payload).toString());
            }
        } catch (Exception e) {
            System.err.println("MqttCamera dropped a message it could not read: " + e);
        }
    }
}
