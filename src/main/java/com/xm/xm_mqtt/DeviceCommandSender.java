/*
 * Turns app-level device settings and actions into JSON command bodies and publishes them over
 * MQTT via the MqttManager singleton. Property setters wrap a small payload with buildPayload and
 * hand it to sendCommand, which draws a fresh request id and calls publishMessage. publishMessage
 * adds that id to the body, publishes it, and, for positive event ids with a positive timeout
 * setting, registers a delayed timeout task in MqttManager's pending-request map under the same
 * id. Connection state, settings, the handler and the pending map all live in MqttManager, so this
 * class keeps no state of its own.
 */
package com.xm.xm_mqtt;

import android.text.TextUtils;

import com.xm.xm_mqtt.bean.XmMqttMsgType;
import com.xm.xm_mqtt.bean.XmWakeBean;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON command bodies for the device and publishes them through the MqttManager client.
 * Most commands go to the configured publish topic. Each call that reaches publishMessage reports
 * exactly one status through notifySendResult.
 */
public class DeviceCommandSender implements LegacyMqttApi {

    /**
     * Wraps a property payload in an "AppControl" envelope; the id field is added only for a
     * non-empty seq, and every caller here passes null, so in practice only the seq added later by
     * publishMessage identifies the message.
     */
    private JSONObject buildPayload(String seq, JSONObject data, JSONObject expands) {
        JSONObject payload = new JSONObject();
        try {
            if (!TextUtils.isEmpty(seq)) {
                payload.put("id", seq);
            }
            payload.put("method", "AppControl");
            // Mutates the caller's expands object: with the current time T and a timeout setting
            // of 10000 ms, expire becomes T + 10000, so the expiry follows the configured timeout
            // rather than a fixed window.
            expands.put("expire", System.currentTimeMillis() + MqttManager.getInstance().getSetting().getOutTime());
            payload.put(MqttConstants.expandsKey, expands);
            payload.put(MqttConstants.payloadKey, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any JSON failure is swallowed here, so a partly built payload is still returned and
        // sent.
        return payload;
    }

    /**
     * Status codes reported to notifySendResult are 1 for published, -2 for an empty or null topic, 0
     * for not connected, and -1 for any exception while publishing, including a null body.
     */
    private void publishMessage(int eventId, String publishTopic, JSONObject body, String seqId) {
        // Starts as the success code and is downgraded by the first failing check, so only one
        // status ever reaches notifySendResult per call.
        int sendStatus = XmMqttMsgType.mqtt_send_callback_succeed;
        if (TextUtils.isEmpty(publishTopic)) {
            sendStatus = XmMqttMsgType.mqtt_send_callback_error_data;
        } else if (!MqttManager.getInstance().isConnected()) {
            sendStatus = XmMqttMsgType.mqtt_send_callback_disconnect;
        } else {
            try {
                // The seq must be written before toString below so that it is part of the
                // published bytes; it overwrites any seq already in the body.
                body.put("seq", seqId);
                MqttMessage message = new MqttMessage();
                message.setPayload(body.toString().getBytes());
                MqttManager.getInstance().log("发送 cmd=" + eventId + " seq=" + seqId + " :" + body.toString());
                MqttManager.getInstance().getClient().publish(publishTopic, message);
                // Timeout tracking happens only when both values are positive; eventId 0 (used by
                // sendMqttMessage and sendBleOperateLog) or a timeout of 0 gives a fire-and-forget
                // send. It is reached only after publish returns without throwing.
                if (eventId > 0 && MqttManager.getInstance().getSetting().getOutTime() > 0) {
                    // Schedule a timeout callback for this seq
                    MqttTask mqttTask = new MqttTask(seqId, eventId) {
                        @Override
                        public void run() {
                            MqttManager.getInstance().log("超时 seq= " + seqId);
                            // Holds the settings object as a lock while the timeout is handled and
                            // the entry removed, so this sequence does not interleave with other
                            // code that locks the same object.
                            synchronized (MqttManager.getInstance().getSetting()) {
                                // A null response is passed for this event and topic when no reply
                                // arrived within the timeout.
                                MqttManager.getInstance().handleResponse(eventId, publishTopic, null);
                                // Removes any other posting of the task still stored for this seq,
                                // then drops the map entry so the seq is no longer pending.
                                MqttManager.getInstance().getHandler().removeCallbacks(MqttManager.getInstance().getPendingRequests().get(seqId));
                                MqttManager.getInstance().getPendingRequests().remove(seqId);
                            }
                        }
                    };
                    // The map entry is stored before the delayed post, so the task is already
                    // findable by seq when it runs; a repeated seq replaces the earlier entry.
                    MqttManager.getInstance().getPendingRequests().put(seqId, mqttTask);
                    MqttManager.getInstance().getHandler().postDelayed(mqttTask, MqttManager.getInstance().getSetting().getOutTime());
                } else {
                    MqttManager.getInstance().log("该消息不添加队列  msgType：" + eventId + "  OutTime：" + MqttManager.getInstance().getSetting().getOutTime());
                }
            } catch (Exception e) {
                sendStatus = XmMqttMsgType.mqtt_send_callback_fail;
                e.printStackTrace();
            }
        }
        // Reported after any timeout task is scheduled, with the eventId the caller passed,
        // including 0.
        MqttManager.getInstance().notifySendResult(eventId, sendStatus);
    }

    /**
     * Converts the next integer request id to a string, so each command gets a new seq and its own
     * timeout entry.
     */
    public void sendCommand(int eventId, String publishTopic, JSONObject body) {
        publishMessage(eventId, publishTopic, body, MqttManager.getInstance().nextRequestId() + "");
    }

    @Override
    public void setWakeupMode(XmWakeBean xmWakeBean) {
        // Draws the seq here so that callers of sendWakeUp can supply their own instead.
        sendWakeUp(xmWakeBean, MqttManager.getInstance().nextRequestId());
    }

    @Override
    public void sendWakeUp(XmWakeBean xmWakeBean, int seq) {
        JSONObject payload = new JSONObject();
        JSONObject expands = new JSONObject();
        try {
            // Unlike sendOTAUpdate, this timestamp is in milliseconds.
            payload.put("timestamp", System.currentTimeMillis());
            payload.put("mode", xmWakeBean.getMode());
            // With P2P_flag equal to 1 only product id, sn and optional wake_key go into expands;
            // any other flag also adds the P2P product and name fields.
            if (xmWakeBean.getP2P_flag() == 1) {
                expands.put(MqttConstants.productIdKey, xmWakeBean.getProductId());
                expands.put(MqttConstants.snKey, xmWakeBean.getSn());
                if (!TextUtils.isEmpty(xmWakeBean.getWakeKey())) {
                    expands.put("wake_key", xmWakeBean.getWakeKey());
                }
            } else {
                expands.put(MqttConstants.productIdKey, xmWakeBean.getProductId());
                expands.put(MqttConstants.snKey, xmWakeBean.getSn());
                expands.put(MqttConstants.productKey, xmWakeBean.getP2p_product());
                expands.put(MqttConstants.nameKey, xmWakeBean.getP2p_name());
                if (!TextUtils.isEmpty(xmWakeBean.getWakeKey())) {
                    expands.put("wake_key", xmWakeBean.getWakeKey());
                }
            }

            // A wake-up uses an "Action"/"WatchDevice" body with no expire field in expands.
            JSONObject body = new JSONObject();
            body.put("method", "Action");
            body.put("actionId", "WatchDevice");
            body.put(MqttConstants.expandsKey, expands);
            body.put(MqttConstants.payloadKey, payload);
            // Calls publishMessage directly, so the given seq is used as is; if building the JSON
            // throws, the catch below means no status is reported.
            publishMessage(XmMqttMsgType.mqtt_wake_up, MqttManager.getInstance().getSetting().getPublish(), body, seq + "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendOTAUpdate(String productId, String sn) {
        JSONObject payload = new JSONObject();
        JSONObject expands = new JSONObject();
        try {
            payload.put("action", 1);
            // Seconds since the epoch (milliseconds divided by 1000), unlike the millisecond
            // timestamp in sendWakeUp.
            payload.put("timestamp", System.currentTimeMillis() / 1000L);
            payload.put("mode", 1);
            expands.put(MqttConstants.productIdKey, productId);
            expands.put(MqttConstants.snKey, sn);
            // A fixed 30000 ms window from now, independent of the configured timeout used by
            // buildPayload.
            expands.put("expire", System.currentTimeMillis() + 30000L);

            JSONObject body = new JSONObject();
            body.put("method", "AppAction");
            body.put("actionId", "CheckOTA");
            body.put(MqttConstants.expandsKey, expands);
            body.put(MqttConstants.payloadKey, payload);
            sendCommand(XmMqttMsgType.mqtt_request_ota_update, MqttManager.getInstance().getSetting().getPublish(), body);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setVision(String productId, String sn, int state) {
        // Sends {"vision_state": state} as a single-property AppControl payload.
        sendProperty(productId, sn, XmMqttMsgType.mqtt_setup_vision_proc, "vision_state", state);
    }

    @Override
    public void setRecordWorkMode(String productId, String sn, int mode, int clipLength, int reTrigger) {
        JSONObject payload = new JSONObject();
        JSONObject body = new JSONObject();
        JSONObject expands = new JSONObject();
        try {
            expands.put(MqttConstants.productIdKey, productId);
            expands.put(MqttConstants.snKey, sn);

            // The local named body is only the nested object; for mode 1, clip 10, re-trigger 5
            // the payload becomes {"workMode":{"work_mode":1,"clip_length":10,"re_trigger":5}}.
            body.put("work_mode", mode);
            body.put("clip_length", clipLength);
            body.put("re_trigger", reTrigger);
            payload.put("workMode", body);
            sendCommand(XmMqttMsgType.mqtt_setup_record_work_mode_proc, MqttManager.getInstance().getSetting().getPublish(), buildPayload(null, payload, expands));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setSceneMode(String productId, String sn, int sceneMode, int recordState, int pushState, int cameraAlarmState, int baseAlarmState) {
        JSONObject payload = new JSONObject();
        JSONObject body = new JSONObject();
        JSONObject expands = new JSONObject();
        try {
            expands.put(MqttConstants.productIdKey, productId);
            expands.put(MqttConstants.snKey, sn);
            body.put("scene_mode", sceneMode);
            body.put("record_state", recordState);
            body.put("push_state", pushState);
            body.put("camera_alarm_state", cameraAlarmState);
            body.put("base_alarm_state", baseAlarmState);
            // The key is spelled "ScenMode" here, as the JSON field name the device receives.
            payload.put("ScenMode", body);
            sendCommand(XmMqttMsgType.mqtt_setup_scene_mode_proc, MqttManager.getInstance().getSetting().getPublish(), buildPayload(null, payload, expands));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setZoneCtrl(String productId, String sn, int time_format, int zone, String timeZone) {
        JSONObject payload = new JSONObject();
        JSONObject body = new JSONObject();
        JSONObject expands = new JSONObject();
        try {
            expands.put(MqttConstants.productIdKey, productId);
            expands.put(MqttConstants.snKey, sn);
            body.put("time_format", time_format);
            body.put("zone", zone);
            body.put("time_zone", timeZone);
            // timeZone is sent as a string next to the integer zone value, both nested under
            // "ZoneCtrl".
            payload.put("ZoneCtrl", body);
            sendCommand(XmMqttMsgType.mqtt_setup_zone_ctrl_proc, MqttManager.getInstance().getSetting().getPublish(), buildPayload(null, payload, expands));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared path for single-value settings: expands carries product id and sn, the payload holds
     * one key/value pair, and buildPayload adds the envelope and expire.
     */
    public void sendProperty(String productId, String sn, int eventId, String key, Object value) {
        JSONObject payload = new JSONObject();
        JSONObject expands = new JSONObject();
        try {
            expands.put(MqttConstants.productIdKey, productId);
            expands.put(MqttConstants.snKey, sn);

            // value can be any JSON-compatible object; callers here pass ints, including booleans
            // mapped to 1/0.
            payload.put(key, value);
            sendCommand(eventId, MqttManager.getInstance().getSetting().getPublish(), buildPayload(null, payload, expands));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setSenseArea(String productId, String sn, JSONArray list) {
        JSONObject payload = new JSONObject();
        JSONObject expands = new JSONObject();
        try {
            expands.put(MqttConstants.productIdKey, productId);
            expands.put(MqttConstants.snKey, sn);
            // The JSONArray is placed as given, without copying or checking its entries.
            payload.put("activity_zone_list", list);
            sendCommand(XmMqttMsgType.mqtt_setup_area_point, MqttManager.getInstance().getSetting().getPublish(), buildPayload(null, payload, expands));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendChannelString(String productId, String sn, JSONObject objectString) {
        JSONObject expands = new JSONObject();
        try {
            JSONObject payload = new JSONObject();
            // The object is embedded as its string form, so the device receives JSON text inside
            // the "data" field rather than a nested object.
            payload.put("data", objectString.toString());

            expands.put("productId", productId);
            expands.put("sn", sn);
            // Uses literal "productId"/"sn"/"expands"/"payload" keys instead of the MqttConstants
            // names, and a fixed 30000 ms expiry.
            expands.put("expire", System.currentTimeMillis() + 30000L);
            JSONObject mqttObstring = new JSONObject();
            mqttObstring.put("method", "AppChannel");
            mqttObstring.put("expands", expands);
            mqttObstring.put("payload", payload);
            mqttObstring.put("seq", MqttManager.getInstance().nextRequestId());
            sendCommand(XmMqttMsgType.mqtt_expand_channel, MqttManager.getInstance().getSetting().getPublish(), mqttObstring);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendBleOperateLog(String action, String mark, JSONObject logcatObj, JSONObject extend) {
        // A null extend is replaced so the "app" field can always be added; a non-null extend is
        // modified in place.
        if (extend == null) {
            extend = new JSONObject();
        }
        JSONObject payload = new JSONObject();
        try {
            extend.put("app", "android");
            payload.put("action", action);
            payload.put("from", "APP");
            payload.put("mark", mark);
            payload.put(MqttConstants.payloadKey, logcatObj);
            payload.put("extend", extend);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Goes to the fixed MqttConstants.publishTopic rather than the configured publish topic,
        // and through eventId 0, so no timeout task is created. A JSON failure above still sends
        // the partial payload.
        sendMqttMessage(MqttConstants.publishTopic, payload);
    }

    @Override
    public void setLogoOn(String productId, String sn, boolean on) {
        // true maps to 2 and false to 0, e.g. {"osd_logo":2} when enabling.
        sendProperty(productId, sn, XmMqttMsgType.mqtt_setup_logo_proc, "osd_logo", on ? 2 : 0);
    }

    @Override
    public void setPir(String productId, String sn, boolean on, int sen) {
        JSONObject payload = new JSONObject();
        JSONObject body = new JSONObject();
        JSONObject expands = new JSONObject();
        try {
            expands.put(MqttConstants.productIdKey, productId);
            expands.put(MqttConstants.snKey, sn);
            // The boolean becomes 1 or 0; sen is sent unchanged.
            body.put("pir_state", on ? 1 : 0);
            body.put("pir_sen", sen);
            payload.put("PIR", body);
            sendCommand(XmMqttMsgType.mqtt_setup_pir_proc, MqttManager.getInstance().getSetting().getPublish(), buildPayload(null, payload, expands));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setScreenParams(String productId, String sn, boolean enabled, int duration, int brightness) {
        JSONObject payload = new JSONObject();
        JSONObject expands = new JSONObject();
        try {
            expands.put(MqttConstants.productIdKey, productId);
            expands.put(MqttConstants.snKey, sn);

            JSONObject body = new JSONObject();
            // The boolean is sent as 1 or 0.
            body.put("enabled", enabled ? 1 : 0);
            body.put("duration", duration);
            body.put("brightness", brightness);
            payload.put("SCREEN", body);
            sendCommand(XmMqttMsgType.mqtt_setup_screen, MqttManager.getInstance().getSetting().getPublish(), buildPayload(null, payload, expands));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setAutoRespond(String productId, String sn, boolean sw, int from, int to, int respond, int autoRespondWeek) {
        JSONObject payload = new JSONObject();
        JSONObject body = new JSONObject();
        JSONObject expands = new JSONObject();
        try {
            expands.put(MqttConstants.productIdKey, productId);
            expands.put(MqttConstants.snKey, sn);

            // The boolean becomes 1 or 0; from, to, voice and week values are sent unchanged.
            body.put("auto_respond_switch", sw ? 1 : 0);
            body.put("auto_respond_from", from);
            body.put("auto_respond_to", to);
            body.put("auto_respond_voice", respond);
            body.put("auto_respond_week", autoRespondWeek);
            payload.put("autoRespond", body);
            sendCommand(XmMqttMsgType.mqtt_setup_auto_respond, MqttManager.getInstance().getSetting().getPublish(), buildPayload(null, payload, expands));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendArbitrarilyMessage(String publishTopic, JSONObject message) {
        // Unlike publishMessage, this path adds no seq, schedules no timeout and reports the
        // status with event id 0.
        int sendStatus = XmMqttMsgType.mqtt_send_callback_succeed;
        if (TextUtils.isEmpty(publishTopic)) {
            sendStatus = XmMqttMsgType.mqtt_send_callback_error_data;
        } else if (MqttManager.getInstance().getClient() == null) {
            sendStatus = XmMqttMsgType.mqtt_send_callback_disconnect;
        } else {
            MqttMessage mqttMessage = new MqttMessage();
            // message must be non-null: toString is called outside the try, and only MqttException
            // is caught below.
            mqttMessage.setPayload(message.toString().getBytes());
            MqttManager.getInstance().log("发送 :" + message.toString());
            try {
                MqttManager.getInstance().getClient().publish(publishTopic, mqttMessage);
            } catch (MqttException e) {
                sendStatus = XmMqttMsgType.mqtt_send_callback_fail;
                e.printStackTrace();
            }
        }
        // Always reported with event id 0, since no event id is known for arbitrary messages.
        MqttManager.getInstance().notifySendResult(0, sendStatus);
    }

    @Override
    public void sendBleLogcatDev(String deviceId, String logJson) {
        try {
            JSONObject data = new JSONObject();
            data.put("type", "app_ble_receive");
            // logJson must be valid JSON text; a parse failure is caught here and nothing is sent
            // or reported.
            sendBleOperateLog("ble_bind", deviceId, new JSONObject(logJson), data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setMirrorMode(String productId, String sn, int model) {
        sendProperty(productId, sn, XmMqttMsgType.mqtt_setup_mirror_mode_proc, "mirror_mode", model);
    }

    @Override
    public void setCameraOn(String productId, String sn, boolean sw) {
        // true maps to 1 and false to 0, e.g. {"camera_on":1}.
        sendProperty(productId, sn, XmMqttMsgType.mqtt_setup_camera_switch, "camera_on", sw ? 1 : 0);
    }

    @Override
    public void setMicVol(String productId, String sn, boolean sw, int vol) {
        JSONObject payload = new JSONObject();
        JSONObject body = new JSONObject();
        JSONObject expands = new JSONObject();
        try {
            expands.put(MqttConstants.productIdKey, productId);
            expands.put(MqttConstants.snKey, sn);
            // The boolean becomes 1 or 0; vol is sent unchanged.
            body.put("mic_state", sw ? 1 : 0);
            body.put("mic_vol", vol);
            payload.put("Mic", body);
            sendCommand(XmMqttMsgType.mqtt_setup_mic_proc, MqttManager.getInstance().getSetting().getPublish(), buildPayload(null, payload, expands));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void sendMqttMessage(String pubTopic, JSONObject body) {
        // Event id 0 means publishMessage reports a status but registers no timeout; the lock is
        // on this sender instance.
        sendCommand(0, pubTopic, body);
    }

    @Override
    public void sendDeleteDevice(String productId, String sn) {
        JSONObject payload = new JSONObject();
        JSONObject expands = new JSONObject();
        try {
            payload.put("action", 1);
            expands.put(MqttConstants.productIdKey, productId);
            expands.put(MqttConstants.snKey, sn);

            JSONObject body = new JSONObject();
            body.put("method", "AppAction");
            // Same AppAction shape as Reboot and CheckOTA, with only actionId differing; no expire
            // is set in expands.
            body.put("actionId", "Reset");
            body.put(MqttConstants.expandsKey, expands);
            body.put(MqttConstants.payloadKey, payload);
            sendCommand(XmMqttMsgType.mqtt_device_delete, MqttManager.getInstance().getSetting().getPublish(), body);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setDetectionType(String productId, String sn, int type) {
        sendProperty(productId, sn, XmMqttMsgType.mqtt_setup_detection_type, "detection_type", type);
    }

    @Override
    public void setHDROn(String productId, String sn, boolean sw) {
        sendProperty(productId, sn, XmMqttMsgType.mqtt_setup_hdr_proc, "high_dyna_range", sw ? 1 : 0);
    }

    @Override
    public void sendRestartDevice(String productId, String sn) {
        JSONObject payload = new JSONObject();
        JSONObject expands = new JSONObject();
        try {
            payload.put("action", 1);
            expands.put(MqttConstants.productIdKey, productId);
            expands.put(MqttConstants.snKey, sn);

            JSONObject body = new JSONObject();
            body.put("method", "AppAction");
            // Built the same way as the Reset body, with only actionId differing.
            body.put("actionId", "Reboot");
            body.put(MqttConstants.expandsKey, expands);
            body.put(MqttConstants.payloadKey, payload);
            sendCommand(XmMqttMsgType.mqtt_device_restart, MqttManager.getInstance().getSetting().getPublish(), body);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setSpeakerVol(String productId, String sn, int vol) {
        sendProperty(productId, sn, XmMqttMsgType.mqtt_setup_speaker_vol, "speaker_vol", vol);
    }

    @Override
    public void setLightStatus(String productId, String sn, boolean status) {
        sendProperty(productId, sn, XmMqttMsgType.mqtt_setup_light_status_proc, "light_status", status ? 1 : 0);
    }

    @Override
    public void setRecordAudioSwi(String productId, String sn, int swi) {
        sendProperty(productId, sn, XmMqttMsgType.mqtt_setup_record_audio_swi_pro, "record_audio_swi", swi);
    }

    @Override
    public void sendFormatSDCard(String productId, String sn, int model) {
        JSONObject payload = new JSONObject();
        JSONObject expands = new JSONObject();
        JSONObject sdCardObj = new JSONObject();
        try {
            // The option value sent is fixed at 0.
            sdCardObj.put("option", 0);

            expands.put("productId", productId);
            expands.put("sn", sn);

            payload.put("FormatSDCard", sdCardObj);

            JSONObject body = new JSONObject();
            body.put("method", "Action");
            body.put("actionId", "FormatSDCard");
            body.put("expands", expands);
            body.put("payload", payload);

            // Calls publishMessage directly with a fresh request id, which has the same effect as
            // sendCommand.
            publishMessage(XmMqttMsgType.mqtt_setup_format_sd_card, MqttManager.getInstance().getSetting().getPublish(), body, MqttManager.getInstance().nextRequestId() + "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendDDLed(String productId, String sn, int isOn) {
        sendProperty(productId, sn, XmMqttMsgType.mqtt_setup_dd_led_state, "led_status", isOn);
    }

    @Override
    public void setMotionDetectionSwitch(String productId, String sn, int isOn) {
        sendProperty(productId, sn, XmMqttMsgType.mqtt_setup_motion_detection_switch, "motion_detection_switch", isOn);
    }

    @Override
    public void setRingVol(String productId, String sn, int vol) {
        sendProperty(productId, sn, XmMqttMsgType.mqtt_setup_ring_vol, "ring_vol", vol);
    }

    @Override
    public void sendQuickReply(String productId, String sn, int quickId) {
        JSONObject payload = new JSONObject();
        JSONObject expands = new JSONObject();
        try {
            payload.put("action", 1);
            payload.put("quick_id", quickId);
            expands.put(MqttConstants.productIdKey, productId);
            expands.put(MqttConstants.snKey, sn);
            // A fixed 30000 ms expiry, as in sendOTAUpdate.
            expands.put("expire", System.currentTimeMillis() + 30000L);

            JSONObject body = new JSONObject();
            body.put("method", "AppAction");
            body.put("actionId", "PlayQuickReply");
            body.put(MqttConstants.expandsKey, expands);
            body.put(MqttConstants.payloadKey, payload);
            sendCommand(XmMqttMsgType.mqtt_setup_quick_reply, MqttManager.getInstance().getSetting().getPublish(), body);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 门铃报警状态
     */
    @Override
    public void sendDDAlertState(String productId, String sn, int isOn) {
        // Sends {"chime_alert_state": isOn} via the shared single-property path.
        sendProperty(productId, sn, XmMqttMsgType.mqtt_setup_dd_alert_state, "chime_alert_state", isOn);
    }

    /**
     * 设置门铃铃声音量
     */
    @Override
    public void sendDDRingtoneVolume(String productId, String sn, int volume) {
        // Sends {"ringtone_volume": volume} via the shared single-property path.
        sendProperty(productId, sn, XmMqttMsgType.mqtt_setup_dd_ringtone_volume, "ringtone_volume", volume);
    }

    @Override
    public void sendDDTonesType(String productId, String sn, int type) {
        // Sends {"tones_type": type} via the shared single-property path.
        sendProperty(productId, sn, XmMqttMsgType.mqtt_setup_dd_tones_type, "tones_type", type);
    }
}
