/*
 * Builds JSON commands for a device and publishes them over MQTT through the shared MqttManager
 * singleton. Each public command builds a payload and wraps it with buildActionMessage or
 * buildMessage, adding the device fields from buildBaseParams. It then hands the message to
 * sendRaw, which assigns a fresh sequence number and calls sendMessage. sendMessage publishes to
 * the configured topic and, when both the command type and the timeout setting are positive,
 * registers a timeout task in the manager's pending-request map and handler. Every command expects
 * a non-null XmExpands and reads the settings from the manager at call time.
 */
package com.xm.xm_mqtt;

import android.text.TextUtils;

import com.xm.xm_mqtt.MqttConstants.ActionNames;
import com.xm.xm_mqtt.MqttConstants.PropertyKeys;
import com.xm.xm_mqtt.bean.XmExpands;
import com.xm.xm_mqtt.bean.XmMqttMsgType;
import com.xm.xm_mqtt.bean.XmMqttSetting;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceCommandSender2 implements MqttDeviceApi {
    /**
     * Fetched from MqttManager on each call rather than held in a field.
     */
    private XmMqttSetting getSetting() {
        return MqttManager.getInstance().getSetting();
    }

    /**
     * Builds the "Action" envelope: method, actionId, the device fields and the payload. Unlike
     * buildMessage, it adds no expire to the device fields and puts the actionId without checking
     * whether it is empty. A failing put is only printed, so the returned object may be partly
     * filled.
     */
    private JSONObject buildActionMessage(String actionId, XmExpands xmExpands, JSONObject jsonObject) {
        JSONObject m = new JSONObject();
        try {
            m.put(PropertyKeys.methodKey, ActionNames.actionName);
            m.put(PropertyKeys.actionIdKey, actionId);
            m.put(MqttConstants.expandsKey, buildBaseParams(xmExpands));
            m.put(MqttConstants.payloadKey, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return m;
    }

    /**
     * Builds an envelope whose method the caller chooses; the AppControl and AppChannel wrappers
     * below use it. The actionId is written only when it is non-empty, so passing null leaves it
     * out. The expands object always gets an expire in milliseconds. For example, with no caller
     * expire, outTime 10,000 and a clock of 50,000, expire is 60,000.
     */
    private JSONObject buildMessage(String actionId, String method, XmExpands xmExpands, JSONObject jsonObject) {
        JSONObject m = new JSONObject();
        JSONObject c = buildBaseParams(xmExpands);
        try {
            m.put(PropertyKeys.methodKey, method);
            if (!TextUtils.isEmpty(actionId)) {
                m.put(PropertyKeys.actionIdKey, actionId);
            }
            // Use the caller's expiry if set, otherwise now plus the configured timeout
            if ((xmExpands.getExpire()) != null) {
                c.put(PropertyKeys.expireKey, xmExpands.getExpire());
            } else {
                c.put(PropertyKeys.expireKey, (System.currentTimeMillis() + getSetting().getOutTime()));
            }
            m.put(MqttConstants.expandsKey, c);

            m.put(MqttConstants.payloadKey, jsonObject);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return m;
    }

    /**
     * Publishes one message and reports exactly one status through notifySendResult, whichever
     * branch runs. An empty topic gives error_data and no connection gives disconnect. A throw
     * while building or publishing gives fail, and anything else gives succeed. Succeed only means
     * the publish call returned; it says nothing of a reply from the device.
     */
    private void sendMessage(final int msgType, final String topic, final JSONObject jsonObject, final String seq) {
        int sendStatus = XmMqttMsgType.mqtt_send_callback_succeed;
        if (TextUtils.isEmpty(topic)) {
            sendStatus = XmMqttMsgType.mqtt_send_callback_error_data;
        } else if (MqttManager.getInstance().isConnected()) {
            try {
                // The seq is written into the JSONObject that was passed in, so sending changes
                // the caller's object.
                jsonObject.put(PropertyKeys.seqKey, seq);
                MqttMessage mqttMessage = new MqttMessage();
                // getBytes() with no argument uses the platform default charset.
                mqttMessage.setPayload(jsonObject.toString().getBytes());
                MqttManager.getInstance().log("发送 cmd=" + msgType + " seq=" + seq + " :" + jsonObject.toString());
                MqttManager.getInstance().getClient().publish(topic, mqttMessage);
                // No timeout is tracked when the type or the timeout setting is zero or negative,
                // but the message is still published and reported as succeed.
                if (msgType <= 0 || MqttManager.getInstance().getSetting().getOutTime() <= 0) {
                    MqttManager.getInstance().log("该消息不添加队列  msgType：" + msgType + "  OutTime：" + MqttManager.getInstance().getSetting().getOutTime());
                } else {
                    // Reports a timeout if no response removes this task first
                    MqttTask timeoutTask = new MqttTask(seq, msgType) {
                        @Override
                        public void run() {
                            MqttManager.getInstance().log("超时 seq= " + seq);
                            // The handler is told of the timeout by a null response body. The task
                            // then cancels any still-posted callback for this seq and drops the
                            // map entry.
                            synchronized (MqttManager.getInstance().getSetting()) {
                                MqttManager.getInstance().handleResponse(msgType, topic, null);
                                MqttManager.getInstance().getHandler().removeCallbacks(MqttManager.getInstance().getPendingRequests().get(seq));
                                MqttManager.getInstance().getPendingRequests().remove(seq);
                            }
                        }
                    };
                    // The task is put in the pending map under its seq string before it is posted,
                    // and runs outTime after publishing unless it is removed first. For example,
                    // an outTime of 10,000 gives 10 seconds.
                    MqttManager.getInstance().getPendingRequests().put(seq, timeoutTask);
                    MqttManager.getInstance().getHandler().postDelayed(timeoutTask, MqttManager.getInstance().getSetting().getOutTime());
                }
            } catch (Exception e) {
                e.printStackTrace();
                sendStatus = XmMqttMsgType.mqtt_send_callback_fail;
            }
        } else {
            sendStatus = XmMqttMsgType.mqtt_send_callback_disconnect;
        }
        MqttManager.getInstance().notifySendResult(sendStatus, msgType);
    }

    /**
     * Delegates to the manager's request counter; sendRaw and formatSDCard turn the int into the
     * seq string.
     */
    private int nextSeq() {
        return MqttManager.getInstance().nextRequestId();
    }


    /**
     * AppChannel envelope, used only by sendChannelString.
     */
    private JSONObject buildChannelMessage(String actionId, XmExpands xmExpands, JSONObject jsonObject) {
        return buildMessage(actionId, ActionNames.appChannelName, xmExpands, jsonObject);
    }

    /**
     * AppControl envelope, used by most setters. A null actionId makes buildMessage omit that
     * field.
     */
    private JSONObject buildAppControlMessage(String actionId, XmExpands xmExpands, JSONObject jsonObject) {
        return buildMessage(actionId, ActionNames.appControlName, xmExpands, jsonObject);
    }


    /**
     * Copies only the product id, serial and wake key that are non-empty into a new object; when
     * all three are empty the result is {}. expands must not be null, because its getters are
     * called directly.
     */
    private JSONObject buildBaseParams(XmExpands expands) {
        JSONObject o = new JSONObject();
        try {
            if (!TextUtils.isEmpty(expands.getProductId())) {
                o.put(MqttConstants.productIdKey, expands.getProductId());
            }
            if (!TextUtils.isEmpty(expands.getSn())) {
                o.put(MqttConstants.snKey, expands.getSn());
            }
            if (!TextUtils.isEmpty(expands.getWakeKey())) {
                o.put(PropertyKeys.wakeKeyName, expands.getWakeKey());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return o;
    }

    /**
     * Common entry for commands: it takes the next seq, turns it into a decimal string and sends
     * the message.
     */
    public void sendRaw(int msgType, String topic, JSONObject jsonObject) {
        sendMessage(msgType, topic, jsonObject, "" + nextSeq());
    }

    @Override
    public void sendRestartDevice(XmExpands xmExpands) {
        JSONObject payload = new JSONObject();
        try {
            payload.put(PropertyKeys.actionKey, 1);
            sendRaw(XmMqttMsgType.mqtt_device_restart, getSetting().getPublish(), buildActionMessage(PropertyKeys.rebootAction, xmExpands, payload));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void formatSDCard(XmExpands xmExpands, int option) {
        JSONObject payload = new JSONObject();
        JSONObject body = new JSONObject();
        try {
            body.put(PropertyKeys.optionKey, option);
            // "FormatSDCard" is a literal here rather than a PropertyKeys constant, so the payload
            // is {FormatSDCard: {option: option}}.
            payload.put("FormatSDCard", body);
            JSONObject m = new JSONObject();
            m.put(PropertyKeys.methodKey, ActionNames.actionName);
            // Same shape as buildActionMessage, with the actionId and the payload wrapper key both
            // "FormatSDCard".
            m.put(PropertyKeys.actionIdKey, "FormatSDCard");
            m.put(MqttConstants.expandsKey, buildBaseParams(xmExpands));
            m.put(MqttConstants.payloadKey, payload);
            // Calls sendMessage and nextRequestId directly, which has the same effect as sendRaw.
            sendMessage(XmMqttMsgType.mqtt_setup_format_sd_card, MqttManager.getInstance().getSetting().getPublish(), m, "" + MqttManager.getInstance().nextRequestId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setRecordWorkMode(XmExpands xmExpands, int workMode, int clipLength, int reTrigger) {
        JSONObject payload = new JSONObject();
        JSONObject body = new JSONObject();
        try {
            body.put(PropertyKeys.workModeKey, workMode);
            body.put(PropertyKeys.clipLengthKey, clipLength);
            body.put(PropertyKeys.reTriggerKey, reTrigger);
            // The wrapper key is "workMode" (workModeAltKey), while the inner key is "work_mode"
            // (workModeKey). They are different keys in the message.
            payload.put(PropertyKeys.workModeAltKey, body);
            sendRaw(XmMqttMsgType.mqtt_setup_record_work_mode_proc, getSetting().getPublish(), buildAppControlMessage(null, xmExpands, payload));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setSceneMode(XmExpands xmExpands, int sceneMode, int recordState, int pushState, int cameraAlarmState, int baseAlarmState) {
        JSONObject payload = new JSONObject();
        JSONObject body = new JSONObject();
        try {
            body.put(PropertyKeys.sceneModeKey, sceneMode);
            body.put(PropertyKeys.recordStateKey, recordState);
            body.put(PropertyKeys.pushStateKey, pushState);
            body.put(PropertyKeys.cameraAlarmStateKey, cameraAlarmState);
            body.put(PropertyKeys.baseAlarmStateKey, baseAlarmState);
            // The wrapper is "ScenMode" from scenModeKey, not "scene_mode" from sceneModeKey,
            // which is used inside the body.
            payload.put(PropertyKeys.scenModeKey, body);
            sendRaw(XmMqttMsgType.mqtt_setup_scene_mode_proc, getSetting().getPublish(), buildAppControlMessage(null, xmExpands, payload));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setZoneCtrlProc(XmExpands xmExpands, int timeFormat, int zone, String timeZone) {
        JSONObject payload = new JSONObject();
        JSONObject body = new JSONObject();
        try {
            body.put(PropertyKeys.timeFormatKey, timeFormat);
            body.put(PropertyKeys.zoneKey, zone);
            // The time zone string is put as given, next to the numeric zone and format.
            body.put(PropertyKeys.timeZoneKey, timeZone);
            payload.put(PropertyKeys.zoneCtrlKey, body);
            sendRaw(XmMqttMsgType.mqtt_setup_zone_ctrl_proc, getSetting().getPublish(), buildAppControlMessage(null, xmExpands, payload));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Generic one-property AppControl command: the payload is {key: value}, sent under the
     * msgType code.
     */
    public void sendProperty(XmExpands xmExpands, int msgType, String key, Object value) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(key, value);
            // For example, setLogoOn(x, true) ends up here with the payload {"osd_logo": 2}.
            sendRaw(msgType, MqttManager.getInstance().getSetting().getPublish(), buildAppControlMessage(null, xmExpands, jsonObject));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setSenseArea(XmExpands xmExpands, JSONArray jsonArray) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The zone list is put as the given array under activity_zone_list, with no wrapper
            // object.
            jsonObject.put(PropertyKeys.activityZoneListKey, jsonArray);
            sendRaw(XmMqttMsgType.mqtt_setup_area_point, MqttManager.getInstance().getSetting().getPublish(), buildAppControlMessage(null, xmExpands, jsonObject));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void sendChannelString(XmExpands xmExpands, JSONObject jsonObject) {
        try {
            JSONObject payload = new JSONObject();
            // The object is sent as its JSON text under "data", so the device receives a string
            // value rather than a nested object; {a:1} arrives as the text of data.
            payload.put("data", jsonObject.toString());
            sendRaw(XmMqttMsgType.mqtt_expand_channel, getSetting().getPublish(), buildChannelMessage(null, xmExpands, payload));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setLogoOn(XmExpands xmExpands, boolean on) {
        // On maps to 2 and off to 0; the other boolean setters in this class send 1 for on.
        sendProperty(xmExpands, XmMqttMsgType.mqtt_setup_logo_proc, PropertyKeys.osdLogoKey, on ? 2 : 0);
    }

    @Override
    public void setMicVol(XmExpands xmExpands, boolean on, int vol) {
        JSONObject payload = new JSONObject();
        JSONObject body = new JSONObject();
        try {
            // The boolean is sent as 1 or 0, and the volume is passed through unchanged.
            body.put(PropertyKeys.micStateKey, (on ? 1 : 0));
            body.put(PropertyKeys.micVolKey, vol);
            payload.put(PropertyKeys.micType, body);
            sendRaw(XmMqttMsgType.mqtt_setup_mic_proc, getSetting().getPublish(), buildAppControlMessage(null, xmExpands, payload));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setScreenParams(XmExpands xmExpands, boolean enabled, int duration, int brightness) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject jsonItem = new JSONObject();
            // enabled is sent as 1 or 0; duration and brightness are passed through unchanged.
            jsonItem.put(PropertyKeys.enabledKey, (enabled ? 1 : 0));
            jsonItem.put(PropertyKeys.durationKey, duration);
            jsonItem.put(PropertyKeys.brightnessKey, brightness);
            jsonObject.put(PropertyKeys.screenType, jsonItem);
            sendRaw(XmMqttMsgType.mqtt_setup_screen, MqttManager.getInstance().getSetting().getPublish(), buildAppControlMessage(null, xmExpands, jsonObject));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setAutoRespond(XmExpands xmExpands, boolean on, int from, int to, int voice, int week) {
        JSONObject jsonObject = new JSONObject();
        JSONObject jsonItem = new JSONObject();
        try {
            // The switch is sent as 1 or 0; the from, to, voice and week values are passed through
            // as given.
            jsonItem.put(PropertyKeys.autoRespondSwitchKey, (on ? 1 : 0));
            jsonItem.put(PropertyKeys.autoRespondFromKey, from);
            jsonItem.put(PropertyKeys.autoRespondToKey, to);
            jsonItem.put(PropertyKeys.autoRespondVoiceKey, voice);
            jsonItem.put(PropertyKeys.autoRespondWeekKey, week);
            jsonObject.put(PropertyKeys.autoRespondKey, jsonItem);
            sendRaw(XmMqttMsgType.mqtt_setup_auto_respond, getSetting().getPublish(), buildAppControlMessage(null, xmExpands, jsonObject));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendOTAUpdate(XmExpands xmExpands) {
        JSONObject payload = new JSONObject();
        try {
            // The expire is set on the caller's XmExpands so buildMessage uses it instead of
            // outTime. For example, now = 1,000,000 gives 1,030,000. The caller's own expire is
            // put back once the message is sent.
            Long expire = xmExpands.getExpire();
            xmExpands.setExpire((System.currentTimeMillis() + 30000));
            payload.put(PropertyKeys.actionKey, 1);
            // The timestamp is in seconds while expire is in milliseconds; a clock of 5,500 ms
            // gives a timestamp of 5.
            payload.put(PropertyKeys.timestampKey, (System.currentTimeMillis() / 1000));
            payload.put(PropertyKeys.modeKey, 1);
            sendRaw(XmMqttMsgType.mqtt_request_ota_update, getSetting().getPublish(), buildAppControlMessage("CheckOTA", xmExpands, payload));
            xmExpands.setExpire(expire);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendDDLed(XmExpands xmExpands, int ledStatus) {
        sendProperty(xmExpands, XmMqttMsgType.mqtt_setup_dd_led_state, PropertyKeys.ledStatusKey, ledStatus);
    }

    @Override
    public void setCameraOn(XmExpands xmExpands, boolean on) {
        // true is sent as 1 and false as 0.
        sendProperty(xmExpands, XmMqttMsgType.mqtt_setup_camera_switch, MqttConstants.PropertyKeys.cameraOnKey, on?1:0);
    }

    @Override
    public void setPirProc(XmExpands xmExpands, boolean on, int sen) {
        JSONObject jsonObject = new JSONObject();
        JSONObject jsonItem = new JSONObject();
        try {
            // The state is sent as 1 or 0 next to the sensitivity value, under the PIR wrapper.
            jsonItem.put(PropertyKeys.pirStateKey, (on ? 1 : 0));
            jsonItem.put(PropertyKeys.pirSenKey, sen);
            jsonObject.put(PropertyKeys.pirType, jsonItem);
            sendRaw(XmMqttMsgType.mqtt_setup_pir_proc, getSetting().getPublish(), buildAppControlMessage(null, xmExpands, jsonObject));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendDeleteDevice(XmExpands xmExpands) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Same Action envelope as sendRestartDevice, with the reset actionId in place of
            // reboot.
            jsonObject.put(PropertyKeys.actionKey, 1);
            sendRaw(XmMqttMsgType.mqtt_device_delete, getSetting().getPublish(), buildActionMessage(PropertyKeys.resetAction, xmExpands, jsonObject));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setDetectionType(XmExpands xmExpands, int detectionType) {
        sendProperty(xmExpands, XmMqttMsgType.mqtt_setup_detection_type, PropertyKeys.detectionTypeKey, detectionType);
    }

    @Override
    public void setLightStatusProc(XmExpands xmExpands, boolean lightStatus) {
        // true is sent as 1 and false as 0.
        sendProperty(xmExpands, XmMqttMsgType.mqtt_setup_light_status_proc, MqttConstants.PropertyKeys.lightStatusKey, lightStatus?1:0);
    }

    @Override
    public void setMirrorModeProc(XmExpands xmExpands, int mirrorMode) {
        sendProperty(xmExpands, XmMqttMsgType.mqtt_setup_mirror_mode_proc, MqttConstants.PropertyKeys.mirrorModeKey, mirrorMode);
    }

    @Override
    public void setHDROn(XmExpands xmExpands, boolean highDynaRange) {
        sendProperty(xmExpands, XmMqttMsgType.mqtt_setup_hdr_proc, MqttConstants.PropertyKeys.highDynaRangeKey, highDynaRange?1:0);
    }

    @Override
    public void setVisionProc(XmExpands xmExpands, int visionStatus) {
        sendProperty(xmExpands, XmMqttMsgType.mqtt_setup_vision_proc, MqttConstants.PropertyKeys.visionStateKey, visionStatus);
    }

    @Override
    public void sendDDTonesType(XmExpands xmExpands, int tonesType) {
        sendProperty(xmExpands, XmMqttMsgType.mqtt_setup_dd_tones_type, PropertyKeys.tonesTypeKey, tonesType);
    }

    @Override
    public void setRecordAudioSwiProc(XmExpands xmExpands, int recordAudioSwiStatus) {
        sendProperty(xmExpands, XmMqttMsgType.mqtt_setup_record_audio_swi_pro, MqttConstants.PropertyKeys.recordAudioSwitchKey, recordAudioSwiStatus);
    }

    @Override
    public void sendDDAlertState(XmExpands xmExpands, int alertState) {
        sendProperty(xmExpands, XmMqttMsgType.mqtt_setup_dd_alert_state, PropertyKeys.chimeAlertStateKey, alertState);

    }

    @Override
    public void setRingVolProc(XmExpands xmExpands, int ringVolStatus) {
        sendProperty(xmExpands, XmMqttMsgType.mqtt_setup_ring_vol, MqttConstants.PropertyKeys.ringVolKey, ringVolStatus);
    }

    @Override
    public void setMotionDetectionSwitch(XmExpands expands, int switchValue) {
        // The switch value is passed through unchanged, unlike the boolean setters that map to 1
        // or 0.
        sendProperty(expands, XmMqttMsgType.mqtt_setup_motion_detection_switch, PropertyKeys.motionDetectionSwitchKey, switchValue);
    }

    @Override
    public void setSpeakerVolProc(XmExpands xmExpands, int speakerVolValue) {
        sendProperty(xmExpands, XmMqttMsgType.mqtt_setup_speaker_vol, MqttConstants.PropertyKeys.speakerVolKey, speakerVolValue);
    }

    @Override
    public void sendQuickReply(XmExpands xmExpands, int quickId) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Same 30-second expire as the OTA check, again set on the caller's XmExpands until
            // the message is sent.
            Long expire = xmExpands.getExpire();
            xmExpands.setExpire(System.currentTimeMillis() + 30000);
            jsonObject.put(PropertyKeys.actionKey, 1);
            jsonObject.put(PropertyKeys.quickIdKey, quickId);
            // The msgType is a literal rather than an XmMqttMsgType constant. Because it is
            // positive, a timeout task is registered whenever outTime is positive.
            sendRaw(11000, getSetting().getPublish(), buildAppControlMessage("PlayQuickReply", xmExpands, jsonObject));
            xmExpands.setExpire(expire);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendDDRingtoneVolume(XmExpands xmExpands, int ringtoneVolume) {
        // Like the other single-key setters, it goes through sendProperty as an AppControl message
        // with no actionId.
        sendProperty(xmExpands, XmMqttMsgType.mqtt_setup_dd_ringtone_volume, PropertyKeys.ringtoneVolumeKey, ringtoneVolume);
    }
}
