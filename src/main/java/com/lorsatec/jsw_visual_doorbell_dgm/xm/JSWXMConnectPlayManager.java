/*
 * Runs one connect-and-play session with a device over XmMqttManager, and sends that device
 * commands on the same connection. connectTargetDevice stores the caller's device map, sends a
 * wake (at once, or from the listener once the connection comes up) and starts a one-second
 * countdown. When a matching p2p status event arrives, updateInfo and startVideo report readiness
 * to callbacks and stop the countdown; if the countdown runs out first, the session is released or
 * the wake is re-sent. Command replies and OTA replies come back through the same listener and are
 * reshaped into small JSON results. Session state lives in the singleton's fields, and
 * resetParameters clears it on release. Callback-bound results pass through callbackResponse,
 * which fans them out to the registered callbacks and to JSWXMGlobalManager.
 */
package com.lorsatec.jsw_visual_doorbell_dgm.xm;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.TextureView;

import com.lorsatec.jsw_visual_doorbell_dgm.application.App;
import com.lorsatec.jsw_visual_doorbell_dgm.global.AppGlobalManager;
import com.lorsatec.jsw_visual_doorbell_dgm.util.JSWJsonUtil;
import com.lorsatec.jsw_visual_doorbell_dgm.xm.bean.JSWXMConnectPlayCallback;
import com.lorsatec.jsw_visual_doorbell_dgm.xm.bean.JSWXMIJKPlayType;
import com.xm.xm_mqtt.XmMqttManager;
import com.xm.xm_mqtt.bean.XmExpands;
import com.xm.xm_mqtt.bean.XmMqttResponse;
import com.xm.xm_mqtt.bean.XmWakeBean;
import com.xm.xm_mqtt.callback.XmMqttListener;
import com.mylhyl.acp.AcpListener;
import com.jalvivia.linaction.utils.AppFileUtil;
import com.jalvivia.linaction.utils.AppLog;
import com.jalvivia.linaction.utils.DateUtlis;
import com.jalvivia.linaction.utils.GsonUtils;
import com.jalvivia.linaction.utils.PermissionsUtils;
import com.jalvivia.xm_iot_sdk.IotManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Lazily created singleton. Its fields are written from the MQTT listener, the wake Timer's thread
 * and the main-thread Handler, with no locking beyond the one in getInstance.
 */
public class JSWXMConnectPlayManager {

    private static final String TAG = "JSWXMConnectPlayManager";

    /**
     * volatile is what makes the double-checked locking in getInstance work: another thread never
     * sees a non-null reference to a half-built object.
     */
    private static volatile JSWXMConnectPlayManager instance = null;

    private boolean isOpenLogs;

    /**
     * Created anew by each startWakeTimer, since a cancelled java.util.Timer cannot schedule
     * again; null while no countdown runs.
     */
    private Timer wakeTimer;
    /**
     * Seconds left before the wake is treated as timed out. It is set from connectTargetDevice's
     * timeoutDuration, counted down once a second by the timer task, and zeroed by
     * resetParameters.
     */
    private int wakeTimeout;
    /**
     * Read from the "isRetryWake" key of dataDictionary in deviceWake. When true, a timed-out
     * countdown re-sends the wake instead of reporting "timeout" and releasing.
     */
    private boolean isRetryWake;

    /**
     * View whose bitmap the screenshot uses, and whose Activity context withPermissions needs;
     * resetParameters does not clear it.
     */
    private TextureView player;

    //targetDevice info
    private String deviceName;
    /**
     * Map passed to connectTargetDevice. deviceWake reads the device ids, playType and isRetryWake
     * from it, and status events for non-live play are matched against its "p2p_name". Release
     * does not clear it.
     */
    private HashMap dataDictionary;
    /**
     * Last p2p info accepted from a status event. updateInfo compares new info against it to skip
     * repeats, and isReadyToStartVideo needs it non-empty.
     */
    private String xp2p_info;
    /**
     * Set true by connection state 1000 and by accepted p2p status events; set false by state 1001
     * and by resetParameters.
     */
    private boolean isDetectReady;

    private boolean viewActivated;
    private boolean isPlaying;
    private boolean isMute;
    private boolean isRecording;
    /**
     * One of the JSWXMIJKPlayType values, chosen by deviceWake from the map's "playType". It picks
     * the wake mode and which status-event branch applies; resetParameters leaves it unchanged.
     */
    private int playType;

    /**
     * Sent as "videoUrl" in the videoPlayerCreateStandby result. prepare sets it, and
     * resetParameters clears it, so on the already-connected path of connectTargetDevice it stays
     * null.
     */
    private String videoUrl;
    /**
     * Kept between the start and the stop of a recording, so the stop can hand the same file to
     * refreshMedia and report it.
     */
    private String filePath;
    /**
     * Payload of the status event that last started the video; getCurrentVideoUrl returns it, and
     * resetParameters clears it.
     */
    private XmMqttResponse.PayloadDTO currentVideoUrlDict;

    /**
     * The one listener this manager keeps on XmMqttManager; installNotificationObservers swaps it
     * for a new one.
     */
    private XmMqttListener xmMqttListener;

    /**
     * Main-looper handler that runs delayed command sends. resetParameters clears all its pending
     * posts, so a release within the delay cancels a queued send.
     */
    public Handler managerHandler = new Handler(Looper.getMainLooper());

    //callback
    private List<JSWXMConnectPlayCallback> connectPlayCallbackList;

    //XmMqttListener start
    private void installNotificationObservers() {
        // Every connect, command send and OTA request calls this method, so it must replace the
        // old listener rather than add a second one.
        AppLog.log("devuser debug JSWXMConnectPlayManager installNotificationObservers");
        // Removing the previous listener first keeps repeated calls from stacking listeners, which
        // would deliver each message and callback more than once.
        if (xmMqttListener != null) {
            XmMqttManager.get().removeXmMqttListener(xmMqttListener);
            xmMqttListener = null;
        }
        xmMqttListener = new XmMqttListener() {
            /**
             * 连接结果
             */
            @Override
            public void onConnect(boolean result) {
                super.onConnect(result);
                AppLog.log("devuser debug JSWXMConnectPlayManager XmMqttListener onConnect 连接结果：" + result);
            }

            /**
             * 链接状态
             */
            @Override
            public void onStatusChange(int state) {
                super.onStatusChange(state);
                AppLog.log("devuser debug JSWXMConnectPlayManager XmMqttListener onStatusChange state $state");
                // Each handled state takes a different action. 1000 marks the session ready and
                // sends the wake. 1001 also clears readiness and p2p info. 1001, 1002, 1200 and
                // 1100 pass the raw code to callbacks under the videoStatus key. 1100 also
                // requests configuration again, 1101 starts the connection, and any other state is
                // ignored.
                switch (state) {
                    case 1000:
                        isDetectReady = true;
                        AppLog.log("devuser debug JSWXMConnectPlayManager 连接成功");
                        // Waking here is what completes prepare and retryConnect: when they had to
                        // connect first, the wake waits for this state instead of being sent by
                        // the caller.
                        deviceWake();
                        AppLog.log("devuser debug JSWXMConnectPlayManager 连接成功");
                        break;
                    case 1001:
                        isDetectReady = false;
                        // Clearing xp2p_info makes isReadyToStartVideo false, and it lets
                        // updateInfo accept the next p2p info even if it is the same string as
                        // before.
                        xp2p_info = null;
                        HashMap dict = new HashMap();
                        dict.put("ResponseCallbackKeyForConnectPlay_videoStatus", state);
                        callbackResponse(dict);
                        // Read only for the log line below; it does not change what this branch
                        // does.
                        boolean isAutoConnect = XmMqttManager.get().getMqttConfigSetting().isAutoConnect();
                        AppLog.log("devuser debug JSWXMConnectPlayManager 连接断开，自动连接 = " + isAutoConnect);
                        break;
                    case 1002:
                        HashMap dictFail = new HashMap();
                        dictFail.put("ResponseCallbackKeyForConnectPlay_videoStatus", state);
                        callbackResponse(dictFail);
                        AppLog.log("devuser debug JSWXMConnectPlayManager 连接断开");
                        break;
                    case 1200:
                        HashMap dictId = new HashMap();
                        dictId.put("ResponseCallbackKeyForConnectPlay_videoStatus", state);
                        callbackResponse(dictId);
                        AppLog.log("devuser debug JSWXMConnectPlayManager  appKey, appSecret校验失败");
                        break;
                    case 1100:
                        try {
                            // Re-enables auto connect and asks for the MQTT parameters again, so
                            // the manager retries its configuration. The callback is still sent,
                            // and the try keeps a throw here from escaping the listener.
                            XmMqttManager.get().setAutoConnect(true);
                            XmMqttManager.get().getMqttParams();
                            AppLog.log("devuser debug JSWXMConnectPlayManager 重试唤醒");
                            HashMap dictSetupFail = new HashMap();
                            dictSetupFail.put("ResponseCallbackKeyForConnectPlay_videoStatus", state);
                            callbackResponse(dictSetupFail);
                            AppLog.log("devuser debug JSWXMConnectPlayManager 配置失败");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1101:
                        AppLog.log("devuser debug JSWXMConnectPlayManager 配置成功  开始连接MQTT");
                        // Configuration succeeded, so the connection is started. Its outcome comes
                        // back through onStatusChange, where state 1000 triggers the wake.
                        XmMqttManager.get().startConnect();
                        break;
                    default:
                        break;
                }
            }

            /**
             * 接受到客户端消息
             */
            @Override
            public void onMessageArrived(int type, boolean ok, String message, JSONObject jsonObject) {
                super.onMessageArrived(type, ok, message, jsonObject);
                // Every branch below reads jsonObject, so a message without one is dropped before
                // it is even logged.
                if (jsonObject == null) return;
                AppLog.log("devuser debug JSWXMConnectPlayManager XmMqttListener onMessageArrived 收到消息 type:" + type + " ok:" + ok + "  jsonObject:" + jsonObject);
                // The message type picks the handler. The named types are replies to wakes,
                // channel sends, work mode, SD card format, screen and OTA; anything else is tried
                // as a p2p status event in default.
                switch (type) {
                    case 9989:
                        AppLog.log("devuser debug JSWXMConnectPlayManager 主动唤醒");
                        if (ok) {
                            XmMqttResponse response = null;
                            try {
                                // A parse failure leaves response null, so the block below does
                                // nothing for this message.
                                response = GsonUtils.fromJson(jsonObject.toString(), XmMqttResponse.class);
                            } catch (Exception e) {
                                AppLog.log("devuser debug JSWXMConnectPlayManager GsonUtils.fromJson error = " + e.toString());
                            }
                            try {
                                if (response != null) {
                                    int cmd = response.getExpands().getCmd();
                                    int status = response.getPayload().getStatus();
                                    AppLog.log("devuser debug JSWXMConnectPlayManager cmd:" + cmd + " status:" + status);
                                    // Only this cmd and status pair goes on to checkLiveState; any
                                    // other pair of a wake reply is only logged.
                                    if (cmd == 1003100 && status == -6) {
                                        checkLiveState();
                                    }
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                                AppLog.log("devuser debug JSWXMConnectPlayManager mqtt_wake_up exception = " + exception.toString());
                            }
                        } else {
                            AppLog.log("devuser debug JSWXMConnectPlayManager 唤醒超时");
                        }
                        break;

                    case 9988:

                        AppLog.log("devuser debug JSWXMConnectPlayManager 设备被唤醒（非APP主动）");

                        break;

                    case 990000:
                        AppLog.log("devuser debug JSWXMConnectPlayManager XmMqttMsgType.mqtt_expand_channel 透传消息回调了");
                        try {
                            // getString throws JSONException when "payload" or its "data" field is
                            // missing. The catch below logs it, so no callback is sent for such a
                            // message.
                            String payloadDataString = jsonObject.getJSONObject("payload").getString("data");
                            AppLog.log("devuser debug JSWXMConnectPlayManager 透传消息内容：" + payloadDataString);
                            // The fields are read from the parsed map with casts. A code that is
                            // not an Integer, or a result that is not a Boolean, throws
                            // ClassCastException into the same catch.
                            Map map = JSWJsonUtil.parseJSONObject(jsonObject);
                            if (map != null) {
                                Integer codeInteger = (Integer) map.get("code");
                                // A missing code is reported as -1 and a missing result as
                                // isSuccess false, so the caller still gets a well-formed reply.
                                int codeInt = -1;
                                if (codeInteger != null) {
                                    codeInt = codeInteger.intValue();
                                }
                                Boolean resultBoolean = (Boolean) map.get("result");
                                boolean isSuccess = false;
                                if (resultBoolean != null) {
                                    isSuccess = resultBoolean.booleanValue();
                                }
                                String msgString = (String) map.get("msg");
                                // The reply is forwarded only when "payload" parsed into a map;
                                // the forwarded payload is the raw "data" string, not that map.
                                HashMap payloadHashMap = (HashMap) map.get("payload");
                                if (payloadHashMap != null) {
                                    AppLog.log("devuser debug JSWXMConnectPlayManager send callback sendChannelData isSuccess:" + isSuccess + ", code:" + codeInt + ", msg:" + msgString + ", response string:" + payloadDataString);
                                    if (TextUtils.isEmpty(msgString)) {
                                        msgString = "";
                                    }
                                    if (TextUtils.isEmpty(payloadDataString)) {
                                        payloadDataString = "";
                                    }
                                    // The reply is serialized here and then serialized again
                                    // inside callbackResponse, so the caller must decode twice.
                                    // For example,
                                    // {"isSuccess":true,"code":0,"msg":"","payload":"…","result":"correct"}
                                    // arrives as an escaped string under the sendCmdResult key
                                    // within the envelope's "data".
                                    HashMap callbackHashMap = new HashMap();
                                    callbackHashMap.put("isSuccess", isSuccess);
                                    callbackHashMap.put("code", codeInt);
                                    callbackHashMap.put("msg", msgString);
                                    callbackHashMap.put("payload", payloadDataString);
                                    // "result" is "correct" for any reply that got this far,
                                    // whether or not it succeeded; success is carried by isSuccess
                                    // alone.
                                    callbackHashMap.put("result", "correct");
                                    String jsonString = "";
                                    try {
                                        jsonString = GsonUtils.toJson(callbackHashMap);
                                    } catch (Exception e) {
                                        AppLog.log("devuser debug JSWXMConnectPlayManager GsonUtils.toJson error = " + e.toString());
                                    }
                                    if (!TextUtils.isEmpty(jsonString)) {
                                        HashMap callbackResponseHashMap = new HashMap();
                                        callbackResponseHashMap.put("ResponseCallbackKeyForConnectPlay_sendCmdResult", jsonString);
                                        callbackResponse(callbackResponseHashMap);
                                        AppLog.log("devuser debug JSWXMConnectPlayManager send response jsonString = " + payloadDataString);
                                    }
                                }
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            AppLog.log("devuser debug JSWXMConnectPlayManager mqtt_expand_channel exception = " + exception.toString());
                        }
                        break;

                    case 10005:
                        AppLog.log("devuser debug JSWXMConnectPlayManager XmMqttMsgType.mqtt_setup_record_work_mode_proc 透传消息回调了");
                        try {
                            // getString turns a nested object into its JSON text, so the contains
                            // check below tests that text for the "work_mode" key.
                            String payloadDataString = jsonObject.getJSONObject("payload").getString("workMode");
                            Map map = JSWJsonUtil.parseJSONObject(jsonObject);
                            if (map != null) {
                                Integer codeInteger = (Integer) map.get("code");
                                int codeInt = -1;
                                if (codeInteger != null) {
                                    codeInt = codeInteger.intValue();
                                }
                                Boolean resultBoolean = (Boolean) map.get("result");
                                boolean isSuccess = false;
                                if (resultBoolean != null) {
                                    isSuccess = resultBoolean.booleanValue();
                                }
                                String msgString = (String) map.get("msg");
                                HashMap payloadHashMap = (HashMap) map.get("payload");
                                if (payloadHashMap != null) {

                                    if (!TextUtils.isEmpty(payloadDataString)) {
                                        // Only replies whose workMode text names "work_mode"
                                        // produce a callback; any other reply of this type is
                                        // dropped silently.
                                        if (payloadDataString.contains("work_mode")) {
                                            // Unlike the channel reply, the payload here is a
                                            // status summary built from isSuccess, not the device
                                            // data. For example, result true gives payload
                                            // "{\"code\":200}" and result false gives
                                            // "{\"code\":403}".
                                            HashMap callbackResponseHashMap = new HashMap();
                                            if (isSuccess) {
                                                callbackResponseHashMap.put("code", 200);
                                            } else {
                                                callbackResponseHashMap.put("code", 403);
                                            }
                                            String responseString = "";
                                            try {
                                                responseString = GsonUtils.toJson(callbackResponseHashMap);
                                            } catch (Exception e) {
                                                AppLog.log("devuser debug JSWXMConnectPlayManager GsonUtils.toJson error = " + e.toString());
                                            }
                                            AppLog.log("devuser debug JSWXMConnectPlayManager send callback workMode isSuccess:" + isSuccess + ", code:" + codeInt + ", msg:" + msgString + ", response string:" + responseString);
                                            if (TextUtils.isEmpty(msgString)) {
                                                msgString = "";
                                            }
                                            if (TextUtils.isEmpty(responseString)) {
                                                responseString = "";
                                            }
                                            HashMap callbackHashMap = new HashMap();
                                            callbackHashMap.put("isSuccess", isSuccess);
                                            callbackHashMap.put("code", codeInt);
                                            callbackHashMap.put("msg", msgString);
                                            callbackHashMap.put("payload", responseString);
                                            callbackHashMap.put("result", "correct");
                                            String jsonString = "";
                                            try {
                                                jsonString = GsonUtils.toJson(callbackHashMap);
                                            } catch (Exception e) {
                                                AppLog.log("devuser debug JSWXMConnectPlayManager GsonUtils.toJson error = " + e.toString());
                                            }
                                            if (!TextUtils.isEmpty(jsonString)) {
                                                HashMap callbackSendCmdResponseHashMap = new HashMap();
                                                callbackSendCmdResponseHashMap.put("ResponseCallbackKeyForConnectPlay_sendCmdResult", jsonString);
                                                callbackResponse(callbackSendCmdResponseHashMap);
                                                AppLog.log("devuser debug JSWXMConnectPlayManager send response mqtt_setup_record_work_mode_proc jsonString = " + responseString);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            AppLog.log("devuser debug JSWXMConnectPlayManager mqtt_setup_record_work_mode_proc exception = " + exception.toString());
                        }
                        break;

                    case 10019:
                        AppLog.log("devuser debug JSWXMConnectPlayManager XmMqttMsgType.mqtt_setup_format_sd_card 透传消息回调了");
                        try {
                            Map map = JSWJsonUtil.parseJSONObject(jsonObject);
                            if (map != null) {
                                Integer codeInteger = (Integer) map.get("code");
                                int codeInt = -1;
                                if (codeInteger != null) {
                                    codeInt = codeInteger.intValue();
                                }
                                Boolean resultBoolean = (Boolean) map.get("result");
                                boolean isSuccess = false;
                                if (resultBoolean != null) {
                                    isSuccess = resultBoolean.booleanValue();
                                }
                                // SD card replies are recognised by an actionId containing
                                // "FormatSDCard" rather than by a payload field; without such an
                                // actionId, nothing is sent.
                                String actionIdString = (String) map.get("actionId");
                                String msgString =  (String) map.get("msg");
                                HashMap payloadHashMap = (HashMap) map.get("payload");
                                if (payloadHashMap != null) {
                                    if (!TextUtils.isEmpty(actionIdString)) {
                                        if (actionIdString.contains("FormatSDCard")) {
                                            HashMap callbackResponseHashMap = new HashMap();
                                            if (isSuccess) {
                                                callbackResponseHashMap.put("code", 200);
                                            } else {
                                                callbackResponseHashMap.put("code", 403);
                                            }
                                            String responseString = "";
                                            try {
                                                responseString = GsonUtils.toJson(callbackResponseHashMap);
                                            } catch (Exception e) {
                                                AppLog.log("devuser debug JSWXMConnectPlayManager GsonUtils.toJson error = " + e.toString());
                                            }
                                            AppLog.log("devuser debug JSWXMConnectPlayManager send callback formatSDCard isSuccess:" + isSuccess + ", code:" + codeInt + ", msg:" + msgString + ", response string:" + responseString);
                                            if (TextUtils.isEmpty(msgString)) {
                                                msgString = "";
                                            }
                                            if (TextUtils.isEmpty(responseString)) {
                                                responseString = "";
                                            }
                                            HashMap callbackHashMap = new HashMap();
                                            callbackHashMap.put("isSuccess", isSuccess);
                                            callbackHashMap.put("code", codeInt);
                                            callbackHashMap.put("msg", msgString);
                                            callbackHashMap.put("payload", responseString);
                                            callbackHashMap.put("result", "correct");
                                            String jsonString = "";
                                            try {
                                                jsonString = GsonUtils.toJson(callbackHashMap);
                                            } catch (Exception e) {
                                                AppLog.log("devuser debug JSWXMConnectPlayManager GsonUtils.toJson error = " + e.toString());
                                            }
                                            if (!TextUtils.isEmpty(jsonString)) {
                                                HashMap callbackSendCmdResponseHashMap = new HashMap();
                                                callbackSendCmdResponseHashMap.put("ResponseCallbackKeyForConnectPlay_sendCmdResult", jsonString);
                                                callbackResponse(callbackSendCmdResponseHashMap);
                                                AppLog.log("devuser debug JSWXMConnectPlayManager send response mqtt_setup_format_sd_card jsonString = " + responseString);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            AppLog.log("devuser debug JSWXMConnectPlayManager mqtt_setup_format_sd_card exception = " + exception.toString());
                        }
                        break;

                    case 10200:
                        AppLog.log("devuser debug JSWXMConnectPlayManager XmMqttMsgType.mqtt_setup_screen 透传消息回调了");
                        try {
                            // Fails with JSONException, caught below, when the payload has no
                            // "SCREEN" field.
                            String payloadDataString = jsonObject.getJSONObject("payload").getString("SCREEN");
                            Map map = JSWJsonUtil.parseJSONObject(jsonObject);
                            if (map != null) {
                                Integer codeInteger = (Integer) map.get("code");
                                int codeInt = -1;
                                if (codeInteger != null) {
                                    codeInt = codeInteger.intValue();
                                }
                                Boolean resultBoolean = (Boolean) map.get("result");
                                boolean isSuccess = false;
                                if (resultBoolean != null) {
                                    isSuccess = resultBoolean.booleanValue();
                                }
                                String msgString = (String) map.get("msg");
                                HashMap payloadHashMap = (HashMap) map.get("payload");
                                if (payloadHashMap != null) {
                                    if (!TextUtils.isEmpty(payloadDataString)) {
                                        // The reply is forwarded only when the screen text names
                                        // all three fields that sendScreenParams sets: enabled,
                                        // duration and brightness.
                                        if (payloadDataString.contains("enabled") && payloadDataString.contains("duration") && payloadDataString.contains("brightness")) {
                                            HashMap callbackResponseHashMap = new HashMap();
                                            if (isSuccess) {
                                                callbackResponseHashMap.put("code", 200);
                                            } else {
                                                callbackResponseHashMap.put("code", 403);
                                            }
                                            String responseString = "";
                                            try {
                                                responseString = GsonUtils.toJson(callbackResponseHashMap);
                                            } catch (Exception e) {
                                                AppLog.log("devuser debug JSWXMConnectPlayManager GsonUtils.toJson error = " + e.toString());
                                            }
                                            AppLog.log("devuser debug JSWXMConnectPlayManager send callback screen isSuccess:" + isSuccess + ", code:" + codeInt + ", msg:" + msgString + ", response string:" + responseString);
                                            if (TextUtils.isEmpty(msgString)) {
                                                msgString = "";
                                            }
                                            if (TextUtils.isEmpty(responseString)) {
                                                responseString = "";
                                            }
                                            HashMap callbackHashMap = new HashMap();
                                            callbackHashMap.put("isSuccess", isSuccess);
                                            callbackHashMap.put("code", codeInt);
                                            callbackHashMap.put("msg", msgString);
                                            callbackHashMap.put("payload", responseString);
                                            callbackHashMap.put("result", "correct");
                                            String jsonString = "";
                                            try {
                                                jsonString = GsonUtils.toJson(callbackHashMap);
                                            } catch (Exception e) {
                                                AppLog.log("devuser debug JSWXMConnectPlayManager GsonUtils.toJson error = " + e.toString());
                                            }
                                            if (!TextUtils.isEmpty(jsonString)) {
                                                HashMap callbackSendCmdResponseHashMap = new HashMap();
                                                callbackSendCmdResponseHashMap.put("ResponseCallbackKeyForConnectPlay_sendCmdResult", jsonString);
                                                callbackResponse(callbackSendCmdResponseHashMap);
                                                AppLog.log("devuser debug JSWXMConnectPlayManager send response mqtt_setup_screen jsonString = " + responseString);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            AppLog.log("devuser debug JSWXMConnectPlayManager mqtt_setup_screen exception = " + exception.toString());
                        }
                        break;

                    case 11000:
                        AppLog.log("devuser debug JSWXMConnectPlayManager XmMqttMsgType.mqtt_request_ota_update 透传消息回调了");
                        try {
                            // These getters throw when any of the four top-level fields is missing
                            // or has the wrong type. That jumps to the catch below, which reports
                            // result false, message "response null" and code -99.
                            boolean result = jsonObject.getBoolean("result");
                            int code = jsonObject.getInt("code");
                            String msg = jsonObject.getString("msg");
                            String actionId = jsonObject.getString("actionId");
                            if (!TextUtils.isEmpty(actionId)) {
                                // The match is exact, so replies with any other actionId are
                                // dropped without a response.
                                if (actionId.equals("CheckOTA")) {
                                    // The message is filled in before success is checked, so a
                                    // success always reads "success". Result false with msg ""
                                    // becomes "unknow error"; result true with any msg becomes
                                    // "success".
                                    if (TextUtils.isEmpty(msg)) {
                                        msg = "unknow error";
                                    }
                                    if (result) {
                                        msg = "success";
                                    }
                                    AppLog.log("devuser debug JSWXMConnectPlayManager sendOTAUpdate result = " + result + ", code = " + code + ", msg = " + msg);
                                    HashMap dict = new HashMap();
                                    dict.put("result", result);
                                    dict.put("message", msg);
                                    dict.put("code", code);
                                    String jsonString = "";
                                    try {
                                        jsonString = GsonUtils.toJson(dict);
                                        if (TextUtils.isEmpty(jsonString)) {
                                            jsonString = "";
                                        }
                                        // OTA results go to AppGlobalManager instead of
                                        // callbackResponse, so registered connect-play callbacks
                                        // never see them.
                                        AppGlobalManager.getInstance().sendOTACmdResponseToFlutter(jsonString);
                                    } catch (Exception e) {
                                        AppLog.log("devuser debug JSWXMConnectPlayManager GsonUtils.toJson error = " + e.toString());
                                    }
                                }
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            AppLog.log("devuser debug JSWXMConnectPlayManager mqtt_request_ota_update exception = " + exception.toString());
                            HashMap dict = new HashMap();
                            dict.put("result", false);
                            dict.put("message", "response null");
                            dict.put("code", -99);
                            String jsonString = "";
                            try {
                                jsonString = GsonUtils.toJson(dict);
                                if (TextUtils.isEmpty(jsonString)) {
                                    jsonString = "";
                                }
                                AppGlobalManager.getInstance().sendOTACmdResponseToFlutter(jsonString);
                            } catch (Exception e) {
                                AppLog.log("devuser debug JSWXMConnectPlayManager GsonUtils.toJson error = " + e.toString());
                            }
                        }
                        break;

                    default:
                        // Unlisted types are only acted on when ok is true and the parsed response
                        // is both an event notify and a P2P status; everything else falls through
                        // without effect.
                        if (ok) {
                            XmMqttResponse response = null;
                            try {
                                response = GsonUtils.fromJson(jsonObject.toString(), XmMqttResponse.class);
                            } catch (Exception e) {
                                AppLog.log("devuser debug JSWXMConnectPlayManager GsonUtils.fromJson error = " + e.toString());
                            }
                            try {
                                if (response != null && response.isEventNotify() && response.isP2PStatus()) {
                                    int cmd = response.getExpands().getCmd();
                                    int online_status = response.getPayload().getOnline_status();
                                    // Status events are told apart by cmd. 1003100 is only logged
                                    // and checked for -6, while 1003101 and 1003102 can start the
                                    // video through updateInfo.
                                    if (cmd == 1003100) {
                                        AppLog.log("devuser debug JSWXMConnectPlayManager 设备8710状态:" + online_status);
                                        if (online_status == -6) {
                                            checkLiveState();
                                        }
                                    } else if (cmd == 1003101) {
                                        // The early return leaves the whole listener call, so a
                                        // new p2p event cannot restart a live stream that
                                        // IotManager already reports as running.
                                        if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypeLive) {
                                            if (IotManager.getInstance().isLiving()) {
                                                AppLog.log("devuser debug JSWXMConnectPlayManager 已经在直播中了，拦截");
                                                return;
                                            }
                                            // Online status 0 does nothing and 1 starts the video;
                                            // any other value is ignored.
                                            if (online_status == 0) {
                                            } else if (online_status == 1) {
                                                try {
                                                    isDetectReady = true;
                                                    // This local shadows the field. updateInfo decides
                                                    // whether to overwrite the field, and comparing
                                                    // against the old value is how a repeat is detected.
                                                    String xp2p_info = response.getPayload().getXp2p_info();
                                                    updateInfo(xp2p_info, response.getPayload(), cmd);
                                                    AppLog.log("devuser debug JSWXMConnectPlayManager success when cmd == 1003101 xp2p_info = " + xp2p_info);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    AppLog.log("devuser debug JSWXMConnectPlayManager exception when cmd == 1003101 exception = " + e.toString());
                                                }
                                            }
                                        } else {
                                            // Outside live play, the event only counts when its
                                            // p2p_name equals the one in dataDictionary and it
                                            // reports online status 1. Events for other devices on
                                            // the same connection are therefore ignored.
                                            try {
                                                isDetectReady = true;
                                                if (dataDictionary != null) {
                                                    String p2p_name = (String) dataDictionary.get("p2p_name");
                                                    if (!TextUtils.isEmpty(p2p_name)) {
                                                        String serverEventP2PName = response.getPayload().getP2p_name();
                                                        if (!TextUtils.isEmpty(serverEventP2PName)) {
                                                            if (serverEventP2PName.equals(p2p_name)) {
                                                                if (response.getPayload().getOnline_status() == 1) {
                                                                    String xp2p_info = response.getPayload().getXp2p_info();
                                                                    updateInfo(xp2p_info, response.getPayload(), cmd);
                                                                    AppLog.log("devuser debug JSWXMConnectPlayManager success when cmd == 1003101 xp2p_info = " + xp2p_info);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                AppLog.log("devuser debug JSWXMConnectPlayManager exception when cmd == 1003101 exception = " + e.toString());
                                            }
                                        }
                                    } else if (cmd == 1003102) {
                                        // Unlike 1003101, live play here takes no online_status
                                        // check; an empty p2p info is still filtered out by
                                        // updateInfo.
                                        if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypeLive) {
                                            if (IotManager.getInstance().isLiving()) {
                                                AppLog.log("devuser debug JSWXMConnectPlayManager 已经在直播中了，拦截");
                                                return;
                                            }
                                            try {
                                                isDetectReady = true;
                                                String xp2p_info = response.getPayload().getXp2p_info();
                                                updateInfo(xp2p_info, response.getPayload(), cmd);
                                                AppLog.log("devuser debug JSWXMConnectPlayManager success when cmd == 1003102 xp2p_info = " + xp2p_info);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                AppLog.log("devuser debug JSWXMConnectPlayManager exception when cmd == 1003102 exception = " + e.toString());
                                            }
                                        } else {
                                            // Non-live 1003102 events need the same p2p_name match
                                            // as 1003101 but no online status; the empty-info
                                            // check below repeats the one in updateInfo.
                                            try {
                                                isDetectReady = true;
                                                if (dataDictionary != null) {
                                                    String p2p_name = (String) dataDictionary.get("p2p_name");
                                                    if (!TextUtils.isEmpty(p2p_name)) {
                                                        String serverEventP2PName = response.getPayload().getP2p_name();
                                                        if (!TextUtils.isEmpty(serverEventP2PName)) {
                                                            if (serverEventP2PName.equals(p2p_name)) {
                                                                String xp2p_info = response.getPayload().getXp2p_info();
                                                                if (!TextUtils.isEmpty(xp2p_info)) {
                                                                    updateInfo(xp2p_info, response.getPayload(), cmd);
                                                                    AppLog.log("devuser debug JSWXMConnectPlayManager success when cmd == 1003102 xp2p_info = " + xp2p_info);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                AppLog.log("devuser debug JSWXMConnectPlayManager exception when cmd == 1003102 exception = " + e.toString());
                                            }
                                        }
                                    }
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                                AppLog.log("devuser debug JSWXMConnectPlayManager default exception = " + exception.toString());
                            }
                        }
                        break;
                }
            }

            @Override
            public void onMessageSendResult(int type, int result) {
                // Send results and completions are only logged; command outcomes reach callers
                // through onMessageArrived.
                super.onMessageSendResult(type, result);
                AppLog.log("devuser debug JSWXMConnectPlayManager XmMqttListener onMessageSendResult 消息发送结果 type:" + type + " result:" + result);
            }

            @Override
            public void onMessageSendComplete() {
                super.onMessageSendComplete();
                AppLog.log("devuser debug JSWXMConnectPlayManager XmMqttListener onMessageSendComplete");
            }

        };
        // Registered only after the whole anonymous listener is built, so no message can reach a
        // partly set-up handler.
        XmMqttManager.get().addXmMqttListener(xmMqttListener);
    }

    /**
     * The field keeps its reference after removal, so the next installNotificationObservers
     * removes this same listener again before adding its new one.
     */
    private void removeMovieNotificationObservers() {
        AppLog.log("devuser debug JSWXMConnectPlayManager removeMovieNotificationObservers");
        if (xmMqttListener != null) {
            XmMqttManager.get().removeXmMqttListener(xmMqttListener);
        }
    }
    //XmMqttListener end

    public static JSWXMConnectPlayManager getInstance() {
        // Double-checked locking: the unsynchronized test skips the lock once the instance exists,
        // and the second test inside the lock stops two threads from both creating one.
        if (instance == null) {
            synchronized (JSWXMConnectPlayManager.class) {
                if (instance == null) {
                    instance = new JSWXMConnectPlayManager();
                }
            }
        }
        return instance;
    }

    private JSWXMConnectPlayManager() {
    }

    public boolean isViewActivated() {
        return viewActivated;
    }

    public void JSWXMConnectPlay_setViewActivated(boolean viewActivated) {
        this.viewActivated = viewActivated;
    }

    /**
     * Must be set before screenshot, record or talk are used. With no view, the screenshot reports
     * failure, and record and talk do nothing because withPermissions has no Activity to ask
     * through.
     */
    public void JSWXMConnectPlay_setCurrentPlayer(TextureView player) {
        this.player = player;
    }

    /**
     * Needs both a readiness signal from the listener and a non-empty p2p info; startVideo checks
     * this before reporting the video ready.
     */
    public boolean JSWXMConnectPlay_isReadyToStartVideo() {
        return isDetectReady && !TextUtils.isEmpty(xp2p_info);
    }

    /**
     * 声音开关: toggles the stream's sound between 0 and 1, as the player screens do, and reports
     * whether it is muted now.
     */
    public void JSWXMConnectPlay_mute() {
        // isOpenVoice is read before the change to pick the new level, and read again afterwards,
        // so isMute mirrors IotManager's real state. For example, open voice is set to 0.0,
        // isOpenVoice turns false and isMute becomes true.
        IotManager.getInstance().setVoiceValue(App.getInstance(), IotManager.getInstance().isOpenVoice() ? 0.0f : 1.0f);
        isMute = !IotManager.getInstance().isOpenVoice();
        HashMap dict = new HashMap();
        dict.put("ResponseCallbackKeyForConnectPlay_resultForMute", isMute);
        callbackResponse(dict);
    }

    /**
     * 录像开关: while live, stops a running recording (and adds it to the media store) or starts one
     * in the app's video folder, after the same permissions as the player screens ask. Reports
     * {"isRecording","filePath"}.
     */
    public void JSWXMConnectPlay_record() {
        withPermissions(() -> {
            // A running recording is checked first, so a second call while recording always stops
            // it. When neither recording nor live, nothing changes and the current state is still
            // reported.
            if (IotManager.getInstance().isVideo()) {
                IotManager.getInstance().stopVideo();
                AppFileUtil.refreshMedia(App.getInstance(), filePath);
            } else if (IotManager.getInstance().isLiving()) {
                // The file name comes from DateUtlis.getCurrentTimeYMD with an .mp4 suffix, inside
                // the folder that AppFileUtil.getSdVideoPath returns.
                filePath = AppFileUtil.getSdVideoPath() + File.separator + DateUtlis.getCurrentTimeYMD() + ".mp4";
                IotManager.getInstance().startVideo(filePath);
            }
            // Read back from IotManager rather than flipped locally, so a start that did not take
            // reports false.
            isRecording = IotManager.getInstance().isVideo();
            HashMap result = new HashMap();
            result.put("isRecording", isRecording);
            // After a stop, filePath still holds the file just finished, so the caller learns
            // where it was saved; before any recording, "" is sent.
            result.put("filePath", filePath == null ? "" : filePath);
            HashMap dict = new HashMap();
            dict.put("ResponseCallbackKeyForConnectPlay_resultForRecord", GsonUtils.toJson(result));
            callbackResponse(dict);
        }, "android.permission.READ_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO", "android.permission.ACCESS_FINE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /**
     * 截图: while live, saves the player view's picture as <seconds>.jpg in the app's picture folder.
     * Reports {"result","filePath"}.
     */
    public void JSWXMConnectPlay_screenshot() {
        String path = "";
        // The bitmap is only taken while live and with a view set; otherwise it stays null and the
        // reported result is false with an empty path.
        Bitmap bitmap = player != null && IotManager.getInstance().isLiving() ? player.getBitmap() : null;
        if (bitmap != null) {
            // Named by whole seconds since the epoch; for example, 1700000000123 ms gives
            // "1700000000.jpg".
            path = AppFileUtil.getPicturePath(true) + File.separator + System.currentTimeMillis() / 1000 + ".jpg";
            // A failed save clears the path, so "result" (true only for a non-empty path) reports
            // the failure.
            if (!AppFileUtil.saveBitmap(bitmap, path)) {
                path = "";
            }
        }
        HashMap result = new HashMap();
        result.put("result", !TextUtils.isEmpty(path));
        result.put("filePath", path);
        HashMap dict = new HashMap();
        dict.put("ResponseCallbackKeyForConnectPlay_resultForScreenshot", GsonUtils.toJson(result));
        callbackResponse(dict);
    }

    /**
     * 对讲开关: starts or stops talking once the microphone is granted, and reports whether it talks.
     */
    public void JSWXMConnectPlay_talk() {
        // Toggles by asking IotManager whether it is talking; the reported value is read again
        // after the call, so it reflects the real state.
        withPermissions(() -> {
            if (IotManager.getInstance().isTalking()) {
                IotManager.getInstance().stopTalk();
            } else {
                IotManager.getInstance().startTalk();
            }
            HashMap dict = new HashMap();
            dict.put("ResponseCallbackKeyForConnectPlay_resultForTalk", IotManager.getInstance().isTalking());
            callbackResponse(dict);
        }, "android.permission.RECORD_AUDIO");
    }

    /**
     * Asks for the permissions through the player screen that holds the view; with no screen, or
     * when refused, the action does not run.
     */
    private void withPermissions(Runnable action, String... permissions) {
        // A view whose context is not an Activity, or no view at all, drops the action without any
        // callback or log.
        if (player == null || !(player.getContext() instanceof Activity)) {
            return;
        }
        PermissionsUtils.setPermission((Activity) player.getContext(), new AcpListener() {
            @Override
            public void onGranted() {
                action.run();
            }

            @Override
            public void onDenied(List<String> permissions) {
                AppLog.log("devuser debug JSWXMConnectPlayManager permission denied " + permissions);
            }
        }, permissions);
    }

    //tool start
    private void disconnect(boolean isRelease) {
        // The countdown is stopped first so a timeout cannot fire in the middle of teardown.
        // isRelease picks between IotManager.release and stopService; every play type, including
        // unknown, takes the same call.
        stopWakeTimer();
        if (isRelease) {
            if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypeLive) {
                IotManager.getInstance().release();
            } else if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypePlayback) {
                IotManager.getInstance().release();
            } else if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypeDownload) {
                IotManager.getInstance().release();
            } else {
                IotManager.getInstance().release();
            }
        } else {
            if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypeLive) {
                IotManager.getInstance().stopService();
            } else if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypePlayback) {
                IotManager.getInstance().stopService();
            } else if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypeDownload) {
                IotManager.getInstance().stopService();
            } else {
                IotManager.getInstance().stopService();
            }
        }
    }

    /**
     * The task first runs at once and then every 1000 ms on the Timer's own thread, not the main
     * thread. Starting at 3, the ticks leave 2, 1 and 0, so the timeout fires on the third tick,
     * about two seconds in; at 1 or 0, it fires on the first tick.
     */
    private void startWakeTimer() {
        // Cancelling any earlier timer keeps a single countdown running per session.
        stopWakeTimer();
        wakeTimer = new Timer();
        wakeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (wakeTimeout > 0) {
                    wakeTimeout--;
                }
                AppLog.log("devuser debug JSWXMConnectPlayManager current wakeTimeout = " + wakeTimeout);
                if (wakeTimeout <= 0) {
                    wakeTimeout = 0;
                    timeoutWakeTimer();
                }
            }
        }, 0, 1000);
    }

    /**
     * cancel stops future ticks. Nulling the field makes later calls no-ops and makes the next
     * start build a fresh Timer.
     */
    private void stopWakeTimer() {
        if (wakeTimer != null) {
            wakeTimer.cancel();
        }
        wakeTimer = null;
    }

    /**
     * With isRetryWake, wakeTimeout stays at 0, so every later tick, once per second, calls
     * deviceWake again until startVideo or a release stops the timer.
     */
    private void timeoutWakeTimer() {
        if (isRetryWake) {
            deviceWake();
        } else {
            stopWakeTimer();
            HashMap dict = new HashMap();
            dict.put("ResponseCallbackKeyForConnectPlay_wakeResult", "timeout");
            callbackResponse(dict);
            AppLog.log("devuser debug JSWXMConnectPlayManager startVideo wakeResult timeout");
            // The timeout result is sent before this release, because release type 1 clears the
            // callback list and resets the session.
            JSWXMConnectPlay_release(1);
            AppLog.log("devuser debug JSWXMConnectPlayManager 唤醒超时");
        }
    }

    /*
    唤醒
     */
    public void deviceWake() {
        //唤醒
        if (dataDictionary != null) {
            try {
                // Each value is cast as it is read, so a key holding the wrong type throws
                // ClassCastException into the catch below and no wake is sent.
                String p2p_name = (String) dataDictionary.get("p2p_name");
                String p2p_product = (String) dataDictionary.get("p2p_product");
                String product_id = (String) dataDictionary.get("product_id");
                String sn = (String) dataDictionary.get("sn");
                String wakeKey = (String) dataDictionary.get("wakeKey");
                Integer playTypeObject = (Integer) dataDictionary.get("playType");
                Integer wakeTimeoutDurationObject = (Integer) dataDictionary.get("startTime");
                Integer timeoutDurationObject = (Integer) dataDictionary.get("endTime");
                Integer channelObject = (Integer) dataDictionary.get("channel");
                Boolean isRetryWakeObject = (Boolean) dataDictionary.get("isRetryWake");
                String downloadPath = (String) dataDictionary.get("downloadPath");
                // A missing "playType" keeps the previous play type, and an unrecognised one
                // becomes Unknow, for which no wake is sent below.
                if (playTypeObject != null) {
                    int value = playTypeObject.intValue();
                    if (value == JSWXMIJKPlayType.JSWXMIJKPlayTypeLive) {
                        playType = JSWXMIJKPlayType.JSWXMIJKPlayTypeLive;
                    } else if (value == JSWXMIJKPlayType.JSWXMIJKPlayTypePlayback) {
                        playType = JSWXMIJKPlayType.JSWXMIJKPlayTypePlayback;
                    } else if (value == JSWXMIJKPlayType.JSWXMIJKPlayTypeDownload) {
                        playType = JSWXMIJKPlayType.JSWXMIJKPlayTypeDownload;
                    } else {
                        playType = JSWXMIJKPlayType.JSWXMIJKPlayTypeUnknow;
                    }
                }
                // A missing "isRetryWake" keeps the current value, which resetParameters sets to
                // false.
                if (isRetryWakeObject != null) {
                    isRetryWake = isRetryWakeObject.booleanValue();
                }
                // All four ids are required. If any is empty, no wake is sent and nothing is
                // reported, so the countdown simply runs to its timeout.
                if (p2p_name != null && !TextUtils.isEmpty(p2p_name)) {
                    if (p2p_product != null && !TextUtils.isEmpty(p2p_product)) {
                        if (product_id != null && !TextUtils.isEmpty(product_id)) {
                            if (sn != null && !TextUtils.isEmpty(sn)) {
                                AppLog.log("devuser debug JSWXMConnectPlayManager startDeviceWake p2p_name =  " + p2p_name + ", p2p_product =" + p2p_product + ", product_id = " + product_id + ", sn = " + sn);
                                isPlaying = true;
                                // Live and download use wake mode 1 and playback uses mode 2;
                                // wakeKey is passed as read, even when null.
                                if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypeLive) {
                                    XmWakeBean xmWakeBean = new XmWakeBean();
                                    xmWakeBean.setMode(1);
                                    xmWakeBean.setSn(sn);
                                    xmWakeBean.setProductId(product_id);
                                    xmWakeBean.setP2p_name(p2p_name);
                                    xmWakeBean.setP2p_product(p2p_product);
                                    xmWakeBean.setWakeKey(wakeKey);
                                    XmMqttManager.get().wakeupMode(xmWakeBean);
                                } else if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypePlayback) {
                                    XmWakeBean xmWakeBean = new XmWakeBean();
                                    xmWakeBean.setMode(2);
                                    xmWakeBean.setSn(sn);
                                    xmWakeBean.setProductId(product_id);
                                    xmWakeBean.setP2p_name(p2p_name);
                                    xmWakeBean.setP2p_product(p2p_product);
                                    xmWakeBean.setWakeKey(wakeKey);
                                    XmMqttManager.get().wakeupMode(xmWakeBean);
                                } else if (playType == JSWXMIJKPlayType.JSWXMIJKPlayTypeDownload) {
                                    XmWakeBean xmWakeBean = new XmWakeBean();
                                    xmWakeBean.setMode(1);
                                    xmWakeBean.setSn(sn);
                                    xmWakeBean.setProductId(product_id);
                                    xmWakeBean.setP2p_name(p2p_name);
                                    xmWakeBean.setP2p_product(p2p_product);
                                    xmWakeBean.setWakeKey(wakeKey);
                                    XmMqttManager.get().wakeupMode(xmWakeBean);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.log("devuser debug JSWXMConnectPlayManager deviceWake exception = " + e.toString());
            }
        }
    }

    /*
    OTA升级
     */
    public void JSWXMConnectPlay_sendOTAUpdate(HashMap dataDictionary) {
        // A null map, or an empty sn or productId, sends nothing and reports nothing. Only an
        // exception while building or sending leads to the -99 response below.
        if (dataDictionary != null) {
            try {
                String xmSn = (String) dataDictionary.get("sn");
                String product_id = (String) dataDictionary.get("productId");
                String wakeKey = (String) dataDictionary.get("wakeKey");
                if (!TextUtils.isEmpty(xmSn) && !TextUtils.isEmpty(product_id)) {
                    // The request expires 3 seconds after sending; for example, sending at
                    // 1,000,000 ms sets expire to 1,003,000 ms.
                    long duration = 3 * 1000;
                    XmExpands expands = new XmExpands();
                    expands.setProductId(product_id);
                    expands.setSn(xmSn);
                    expands.setWakeKey(wakeKey);
                    expands.setExpire(System.currentTimeMillis() + duration);
                    // The listener is installed just before the send, so the reply is handled by
                    // case 11000 in onMessageArrived.
                    installNotificationObservers();
                    XmMqttManager.get().sendOTAUpdate(expands);
                }
            } catch (Exception e) {
                e.printStackTrace();
                HashMap dict = new HashMap();
                dict.put("result", false);
                dict.put("message", "response null");
                dict.put("code", -99);
                String jsonString = "";
                try {
                    jsonString = GsonUtils.toJson(dict);
                    if (TextUtils.isEmpty(jsonString)) {
                        jsonString = "";
                    }
                    AppGlobalManager.getInstance().sendOTACmdResponseToFlutter(jsonString);
                } catch (Exception exception) {
                    AppLog.log("devuser debug JSWXMConnectPlayManager GsonUtils.toJson error = " + exception.toString());
                }
            }
        }
    }

    /*
    发送指令
     */
    public void JSWXMConnectPlay_sendCmdToDevice(Object jsonParameters, Object jsonCmd, int timeout, JSWXMConnectPlayCallback callback) {
        //先连接MQTT，再发送指令
        boolean needExecuteSendCmd = false;
        // Not connected gives a 2-second delay and a send timeout of timeout - 2; connected sends
        // at once with timeout - 1. For example, timeout 10 sends 8 after 2 s or 9 at once, while
        // timeout 4 unconnected gives 2, which is below 3, so the full 4 is used.
        int connectTimeout = 1;
        int sendCmdTimeout = 0;
        int delay = 1;
        if (!XmMqttManager.get().isConnected()) {
            needExecuteSendCmd = false;
            // callbackIsExist compares by callbackResponseName only, so a new callback object with
            // an already registered name is not added here.
            boolean flag = callbackIsExist(callback);
            if (!flag) {
                JSWXMConnectPlay_registerConnectPlayCallback(callback);
            }
            // Even the connected path asks for the MQTT parameters and reinstalls the listener, so
            // the command's reply is caught by a fresh listener.
            XmMqttManager.get().setAutoConnect(true);
            XmMqttManager.get().getMqttParams();
            installNotificationObservers();
            connectTimeout = 2;
            AppLog.log("devuser debug JSWXMConnectPlayManager sendCmdToDevice connect for retry");
        } else {
            needExecuteSendCmd = true;
            boolean flag = callbackIsExist(callback);
            if (!flag) {
                JSWXMConnectPlay_registerConnectPlayCallback(callback);
            }
            XmMqttManager.get().setAutoConnect(true);
            XmMqttManager.get().getMqttParams();
            installNotificationObservers();
            AppLog.log("devuser debug JSWXMConnectPlayManager sendCmdToDevice connect for connected");
        }
        delay = connectTimeout;
        sendCmdTimeout = timeout - connectTimeout;
        if (sendCmdTimeout < 3) {
            sendCmdTimeout = timeout;
        }
        if (needExecuteSendCmd) {
            // The connected path sends at once; delay only matters for the not-connected path
            // below.
            JSWXMConnectPlay_sendCmdToDeviceExecute(jsonParameters, jsonCmd, sendCmdTimeout, callback);
        } else {
            if (managerHandler != null) {
                int finalSendCmdTimeout = sendCmdTimeout;
                // The delayed send runs on the main looper after the connection has had time to
                // start. A release in between cancels it through removeCallbacksAndMessages in
                // resetParameters.
                managerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        JSWXMConnectPlay_sendCmdToDeviceExecute(jsonParameters, jsonCmd, finalSendCmdTimeout, callback);
                    }
                }, delay * 1000);
            }
        }
    }

    /*
    当前直播地址
     */
    public XmMqttResponse.PayloadDTO JSWXMConnectPlay_getCurrentVideoUrl() {
        return currentVideoUrlDict;
    }

    /*
    获取直播通道状态
     */
    public int JSWXMConnectPlay_getCurrentPlayType() {
        return playType;
    }

    /*
    监听数量
     */
    public int JSWXMConnectPlay_getCurrentCallbackListCount() {
        // Zero also when the list was never created.
        if (connectPlayCallbackList != null) {
            return connectPlayCallbackList.size();
        } else {
            return 0;
        }
    }

    /*
    设备连接状态
     */
    public HashMap JSWXMConnectPlay_getDeviceConnectStatus() {
        // "isOnline" reflects the MQTT connection, not the device itself; if isConnected throws,
        // the returned map is empty.
        HashMap dict = new HashMap();
        boolean isConnected = false;
        try {
            isConnected = XmMqttManager.get().isConnected();
            dict.put("isOnline", isConnected);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.log("devuser debug JSWXMConnectPlayManager getDeviceConnectStatus exception = " + e.toString());
        }
        return dict;
    }
    //tool end

    //target device start
    private void mqttConnect() {
        // Only starts configuration. The connection follows through the listener's states 1101 and
        // 1000, which then sends the wake.
        XmMqttManager.get().setAutoConnect(true);
        XmMqttManager.get().getMqttParams();
    }
    //target device end

    //sendCmdToDevice start
    private void JSWXMConnectPlay_sendCmdToDeviceExecute(Object jsonParametersObject, Object jsonCmdObject, int timeout, JSWXMConnectPlayCallback callback) {
        if (jsonParametersObject != null) {
            if (jsonParametersObject instanceof HashMap) {
                HashMap jsonParameters = (HashMap) jsonParametersObject;
                // Only "productId" and "xmSn" are required; wakeKey and specialCommand may be
                // absent.
                String productId = (String) jsonParameters.get("productId");
                String xmSn = (String) jsonParameters.get("xmSn");
                String wakeKey = (String) jsonParameters.get("wakeKey");
                String specialCommand = (String) jsonParameters.get("specialCommand");
                if (!TextUtils.isEmpty(productId) && !TextUtils.isEmpty(xmSn)) {
                    // The command expires timeout seconds from now; for example, timeout 9 sets
                    // expire to the current time plus 9000 ms.
                    long duration = timeout * 1000;
                    XmExpands expands = new XmExpands();
                    expands.setProductId(productId);
                    expands.setSn(xmSn);
                    expands.setWakeKey(wakeKey);
                    expands.setExpire(System.currentTimeMillis() + duration);
                    // A named specialCommand uses its own manager call with a map body; without
                    // one, jsonCmd must be a JSON string sent over the channel.
                    if (!TextUtils.isEmpty(specialCommand)) {
                        AppLog.log("devuser debug native send cmd to xm sn = " + xmSn + ", wakeKey = " + wakeKey + "， product_id = " + productId + "， specialCommand = " + specialCommand);
                        if (specialCommand.equals("workMode")) {
                            if (jsonCmdObject != null) {
                                if (jsonCmdObject instanceof Map) {
                                    try {
                                        Map cmdDictionary = (Map) jsonCmdObject;
                                        // If any of mode, length or trigger is missing, nothing is
                                        // sent, and the return below still runs, so no cmdError is
                                        // reported either.
                                        Integer modeObject = (Integer) cmdDictionary.get("mode");
                                        Integer lengthObject = (Integer) cmdDictionary.get("length");
                                        Integer triggerObject = (Integer) cmdDictionary.get("trigger");
                                        if (modeObject != null && lengthObject != null && triggerObject != null) {
                                            int mode = modeObject.intValue();
                                            int length = lengthObject.intValue();
                                            int trigger = triggerObject.intValue();
                                            AppLog.log("devuser debug send timeout = " + timeout + ", specialCommand = " + specialCommand + ", cmdDictionary = " + cmdDictionary);
                                            XmMqttManager.get().setRecordWorkModeProc(expands, mode, length, trigger);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        AppLog.log("devuser debug native send cmd exception = " + e.toString());
                                    }
                                    return;
                                }
                            }
                        } else if (specialCommand.equals("screen")) {
                            if (jsonCmdObject != null) {
                                if (jsonCmdObject instanceof Map) {
                                    try {
                                        Map cmdDictionary = (Map) jsonCmdObject;
                                        Integer enabledObject = (Integer) cmdDictionary.get("enabled");
                                        Integer durationObject = (Integer) cmdDictionary.get("duration");
                                        Integer brightnessObject = (Integer) cmdDictionary.get("brightness");
                                        if (enabledObject != null && durationObject != null && brightnessObject != null) {
                                            int enabled = enabledObject.intValue();
                                            int duration_screen = durationObject.intValue();
                                            int brightness = brightnessObject.intValue();
                                            boolean isEnabled = false;
                                            // Only 1 turns the screen setting on; 0, 2 or any
                                            // other value sends false.
                                            if (enabled == 1) {
                                                isEnabled = true;
                                            }
                                            AppLog.log("devuser debug send timeout = " + timeout + ", specialCommand = " + specialCommand + ", cmdDictionary = " + cmdDictionary);
                                            XmMqttManager.get().sendScreenParams(expands, isEnabled, duration_screen, brightness);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        AppLog.log("devuser debug native send cmd exception = " + e.toString());
                                    }
                                    return;
                                }
                            }
                        } else if (specialCommand.equals("formatSDCard")) {
                            if (jsonCmdObject != null) {
                                if (jsonCmdObject instanceof Map) {
                                    try {
                                        Map cmdDictionary = (Map) jsonCmdObject;
                                        // The option value is passed to sendFormatSDCard
                                        // unchanged; a missing option sends nothing and reports
                                        // nothing.
                                        Integer optionObject = (Integer) cmdDictionary.get("option");
                                        if (optionObject != null) {
                                            int option = optionObject.intValue();
                                            AppLog.log("devuser debug send timeout = " + timeout + ", specialCommand = " + specialCommand + ", cmdDictionary = " + cmdDictionary);
                                            XmMqttManager.get().sendFormatSDCard(expands, option);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        AppLog.log("devuser debug native send cmd exception = " + e.toString());
                                    }
                                    return;
                                }
                            }
                        }
                    } else {
                        AppLog.log("devuser debug send timeout = " + timeout + ", sendChannelString sn = " + xmSn + ", wakeKey = " + wakeKey + "， product_id = " + productId + ", cmd = " + jsonCmdObject);
                        if (jsonCmdObject != null) {
                            if (jsonCmdObject instanceof String) {
                                try {
                                    String cmd = (String) jsonCmdObject;
                                    // Text that is not valid JSON throws JSONException, which is
                                    // logged; the return still follows, so no callback is sent.
                                    JSONObject jsonObject = new JSONObject(cmd);
                                    XmMqttManager.get().sendChannelString(expands, jsonObject);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    AppLog.log("devuser debug native send cmd exception = " + e.toString());
                                }
                                return;
                            }
                        }
                    }
                    // unknown command or command body of the wrong type
                    HashMap dict = new HashMap();
                    dict.put("ResponseCallbackKeyForConnectPlay_sendCmdResult", "cmdError");
                    callbackResponse(dict);
                } else {
                    // Parameters without a productId or xmSn are answered with parametersError,
                    // like a null or non-HashMap parameter object below.
                    HashMap dict = new HashMap();
                    dict.put("ResponseCallbackKeyForConnectPlay_sendCmdResult", "parametersError");
                    callbackResponse(dict);
                }
            } else {
                HashMap dict = new HashMap();
                dict.put("ResponseCallbackKeyForConnectPlay_sendCmdResult", "parametersError");
                callbackResponse(dict);
            }
        } else {
            HashMap dict = new HashMap();
            dict.put("ResponseCallbackKeyForConnectPlay_sendCmdResult", "parametersError");
            callbackResponse(dict);
        }
    }
    //sendCmdToDevice end

    //common start
    private boolean callbackIsExist(JSWXMConnectPlayCallback callback) {
        // Uses the same validity checks as register, so an invalid callback returns false here and
        // is then rejected by register as well. It also creates the list when needed.
        if (callback == null) {
            return false;
        }
        String callbackResponseName = callback.callbackResponseName;
        if (callbackResponseName == null || TextUtils.isEmpty(callbackResponseName)) {
            return false;
        }
        if (callback.callbackResponseNativeInterface == null) {
            return false;
        }
        if (connectPlayCallbackList == null) {
            connectPlayCallbackList = new ArrayList<>();
        }
        JSWXMConnectPlayCallback targetCallback = null;
        boolean flag = false;
        for (JSWXMConnectPlayCallback registedCallback : connectPlayCallbackList) {
            if (registedCallback == null) {
                continue;
            }
            String registedCallbackResponseName = registedCallback.callbackResponseName;
            if (!TextUtils.isEmpty(registedCallbackResponseName)) {
                if (registedCallbackResponseName.equals(callbackResponseName)) {
                    flag = true;
                    targetCallback = registedCallback;
                    break;
                }
            }
        }
        return flag;
    }

    private void checkLiveState() {
    }

    private void setOpenLogs(boolean openLogs) {
        isOpenLogs = openLogs;
        IotManager.getInstance().setLog(true);
    }

    /*
     * 释放资源
     */
    private void releaseSource(boolean isRelease) {
        // Resetting first stops the timer and clears pending handler posts before the IotManager
        // is stopped; the listener is removed last.
        resetParameters();
        disconnect(isRelease);
        removeMovieNotificationObservers();
    }

    private void releaseWithTargetCallback(JSWXMConnectPlayCallback targetCallback, boolean isRelease) {
        // The callback list is left as it is, so callbacks registered earlier keep getting results
        // for the new session started after this release.
        if (connectPlayCallbackList != null) {
            AppLog.log("devuser debug JSWXMConnectPlayManager connectPlayCallbackList count = " + connectPlayCallbackList.size());
        } else {
            AppLog.log("devuser debug JSWXMConnectPlayManager connectPlayCallbackList count = " + 0);
        }
        releaseSource(isRelease);
    }

    private void resetParameters() {
        // dataDictionary, playType, player and the callback list survive the reset; only
        // per-session flags, paths, p2p info and pending handler posts are cleared.
        stopWakeTimer();
        if (currentVideoUrlDict != null) {
            currentVideoUrlDict = null;
        }
        wakeTimeout = 0;
        isMute = false;
        isPlaying = false;
        isRecording = false;
        viewActivated = false;
        isDetectReady = false;
        videoUrl = null;
        isOpenLogs = false;
        filePath = null;
        xp2p_info = null;
        deviceName = null;
        if (managerHandler != null) {
            // Passing null removes every pending post, including delayed command sends queued by
            // sendCmdToDevice.
            managerHandler.removeCallbacksAndMessages(null);
        }
        isRetryWake = false;
    }

    private void prepare() {
        // The video URL sent in videoPlayerCreateStandby is set only on this path, which
        // connectTargetDevice takes when MQTT is not yet connected.
        videoUrl = "http://127.0.0.1";
        XmMqttManager.get().setAutoConnect(true);
        XmMqttManager.get().getMqttParams();
        installNotificationObservers();
        // If the connection is already up, retryConnect wakes at once; otherwise the wake waits
        // for state 1000 in the listener.
        retryConnect();
    }

    private void updateInfo(String xp2pInfo, XmMqttResponse.PayloadDTO currentPayload, int cmd) {
        // Empty info or a null payload is ignored. A field of "A" with new info "A" does nothing,
        // while new info "B" stores "B" and starts the video, so repeated events for one session
        // start it once.
        if (currentPayload != null && !TextUtils.isEmpty(xp2pInfo)) {
            if (!TextUtils.isEmpty(xp2p_info) && xp2p_info.equals(xp2pInfo)) {

            } else {
                xp2p_info = xp2pInfo;
                startVideo(xp2p_info, currentPayload, cmd);
            }
        }
    }

    private void startVideo(String xp2pInfo, XmMqttResponse.PayloadDTO currentVideoUrlDict, int cmd) {
        // Checks the field just written by updateInfo, not the parameter. Callers set
        // isDetectReady first, so the not-ready branch only runs if that flag was cleared in
        // between.
        boolean isReady = JSWXMConnectPlay_isReadyToStartVideo();
        if (!isReady) {
            HashMap dict = new HashMap();
            dict.put("ResponseCallbackKeyForConnectPlay_videoReady", false);
            callbackResponse(dict);
            AppLog.log("devuser debug JSWXMConnectPlayManager startVideo videoReady false");
            return;
        }
        // Callbacks get three results in order: videoReady true, then videoPlayerCreateStandby
        // with isReady, isPlayNow, videoUrl and cmdCode, then wakeResult ok.
        HashMap dict = new HashMap();
        dict.put("ResponseCallbackKeyForConnectPlay_videoReady", true);
        callbackResponse(dict);
        AppLog.log("devuser debug JSWXMConnectPlayManager startVideo videoReady true");
        HashMap infoDict = new HashMap();
        infoDict.put("isReady", true);
        infoDict.put("isPlayNow", true);
        infoDict.put("videoUrl", videoUrl);
        infoDict.put("cmdCode", cmd);
        String jsonString = "";
        try {
            jsonString = GsonUtils.toJson(infoDict);
        } catch (Exception exception) {
            AppLog.log("devuser debug JSWXMConnectPlayManager GsonUtils.toJson error = " + exception.toString());
            jsonString = "";
        }

        if (!TextUtils.isEmpty(jsonString)) {
            HashMap infoDictObj = new HashMap();
            infoDictObj.put("ResponseCallbackKeyForConnectPlay_videoPlayerCreateStandby", jsonString);
            // The payload is stored only when the standby JSON was built, so getCurrentVideoUrl
            // keeps returning null if serialization failed.
            this.currentVideoUrlDict = currentVideoUrlDict;
            callbackResponse(infoDictObj);
            AppLog.log("devuser debug JSWXMConnectPlayManager startVideo videoPlayerCreateStandby isReady = true, isPlayNow = true");
        }
        // Stopping the countdown here is what marks the wake as successful; without it, the timer
        // would later report a timeout and release the session.
        stopWakeTimer();
        HashMap dictResult = new HashMap();
        dictResult.put("ResponseCallbackKeyForConnectPlay_wakeResult", "ok");
        callbackResponse(dictResult);
        AppLog.log("devuser debug JSWXMConnectPlayManager startVideo wakeResult ok");
    }
    //common end

    //release起始
    public void JSWXMConnectPlay_release(int type) {
        // Type 2 releases the IotManager and type 3 only stops its service; both remove the
        // listener and leave session fields untouched. Every other type ends in
        // releaseSource(true), which resets state and releases the IotManager.
        if (type == 2) {
            // The callback list is cleared first in every branch, and the teardown itself sends no
            // callbacks. The wake timeout calls this with type 1, after it has sent its own
            // timeout result.
            unRegisterAllConnectPlayCallback();
            removeMovieNotificationObservers();
            disconnect(true);
        } else if (type == 3) {
            unRegisterAllConnectPlayCallback();
            removeMovieNotificationObservers();
            disconnect(false);
        } else {
            unRegisterAllConnectPlayCallback();
            releaseSource(true);
        }
    }
    //release结束

    //callback起始

    private void callbackResponse(HashMap dataDictionary) {
        // A null map is ignored. The map is wrapped as
        // {"type":"ResponseCallbackKeyForConnectPlay","data":"<map as JSON>"}; for example,
        // {"ResponseCallbackKeyForConnectPlay_resultForMute":true} arrives as that escaped JSON
        // string in "data".
        if (dataDictionary != null) {
            try {
                HashMap dict = new HashMap();
                dict.put("type", "ResponseCallbackKeyForConnectPlay");
                String jsonString = "";
                try {
                    jsonString = GsonUtils.toJson(dataDictionary);
                } catch (Exception exception) {
                    AppLog.log("devuser debug JSWXMConnectPlayManager GsonUtils.toJson error = " + exception.toString());
                }
                // If serialization failed, nothing is delivered to anyone, including the global
                // manager.
                if (!TextUtils.isEmpty(jsonString)) {
                    dict.put("data", jsonString);
                    if (connectPlayCallbackList == null) {
                        connectPlayCallbackList = new ArrayList<>();
                    }
                    for (JSWXMConnectPlayCallback callback : connectPlayCallbackList) {
                        if (callback != null) {
                            // Callbacks of type 1 and type 2 get the same call; any other
                            // callbackResponseType is skipped.
                            if (callback.callbackResponseType == 1) {
                                if (callback.callbackResponseNativeInterface != null) {
                                    callback.callbackResponseNativeInterface.responseConnectPlayOperation(dict);
                                }
                            } else if (callback.callbackResponseType == 2) {
                                if (callback.callbackResponseNativeInterface != null) {
                                    callback.callbackResponseNativeInterface.responseConnectPlayOperation(dict);
                                }
                            }
                        }
                    }
                    // The global manager gets every envelope, even when no callback is registered.
                    JSWXMGlobalManager.getInstance().JSWXMGlobal_responseCallback(dict);
                }
            } catch (Exception e) {  // 处理异常
                e.printStackTrace();
                AppLog.log("devuser debug JSWXMConnectPlayManager callbackResponse exception = " + e);
            }
        }
    }

    /*
    注册回调
     */
    public void JSWXMConnectPlay_registerConnectPlayCallback(JSWXMConnectPlayCallback callback) {
        // A null callback, an empty name or a missing native interface is rejected without notice.
        // A callback with an already registered name replaces the old entry and moves to the end:
        // [A1, B] plus A2 gives [B, A2].
        if (callback == null) {
            return;
        }
        String callbackResponseName = callback.callbackResponseName;
        if (callbackResponseName == null || TextUtils.isEmpty(callbackResponseName)) {
            return;
        }
        if (callback.callbackResponseNativeInterface == null) {
            return;
        }
        if (connectPlayCallbackList == null) {
            connectPlayCallbackList = new ArrayList<>();
        }
        JSWXMConnectPlayCallback targetCallback = null;
        boolean flag = false;
        for (JSWXMConnectPlayCallback registedCallback : connectPlayCallbackList) {
            if (registedCallback == null) {
                continue;
            }
            String registedCallbackResponseName = registedCallback.callbackResponseName;
            if (!TextUtils.isEmpty(registedCallbackResponseName)) {
                if (registedCallbackResponseName.equals(callbackResponseName)) {
                    flag = true;
                    targetCallback = registedCallback;
                    break;
                }
            }
        }
        if (flag) {
            if (targetCallback != null) {
                connectPlayCallbackList.remove(targetCallback);
                connectPlayCallbackList.add(callback);
            }
        } else {
            connectPlayCallbackList.add(callback);
        }
    }

    /*
   卸载回调
    */
    public void JSWXMConnectPlay_unRegisterConnectPlayCallback(JSWXMConnectPlayCallback callback) {
        // Removal matches by callbackResponseName, so any callback object with the same name
        // removes the registered one; an invalid argument does nothing.
        if (callback == null) {
            return;
        }
        String callbackResponseName = callback.callbackResponseName;
        if (callbackResponseName == null || TextUtils.isEmpty(callbackResponseName)) {
            return;
        }
        if (callback.callbackResponseNativeInterface == null) {
            return;
        }
        if (connectPlayCallbackList == null) {
            connectPlayCallbackList = new ArrayList<>();
        }
        JSWXMConnectPlayCallback targetCallback = null;
        for (JSWXMConnectPlayCallback registedCallback : connectPlayCallbackList) {
            if (registedCallback == null) {
                continue;
            }
            String registedCallbackResponseName = registedCallback.callbackResponseName;
            if (!TextUtils.isEmpty(registedCallbackResponseName)) {
                if (registedCallbackResponseName.equals(callbackResponseName)) {
                    targetCallback = registedCallback;
                    break;
                }
            }
        }
        if (targetCallback != null) {
            connectPlayCallbackList.remove(targetCallback);
        }
    }

    /*
    卸载所有回调
     */
    private void unRegisterAllConnectPlayCallback() {
        // Clears the list but keeps it, so later registrations reuse it.
        if (connectPlayCallbackList != null) {
            connectPlayCallbackList.clear();
        }
    }
    //callback结束

    //连接
    public void retryConnect() {
        // Not connected starts configuration, and the wake follows from the listener's state 1000;
        // already connected sends the wake directly.
        if (XmMqttManager.get().isConnected() == false) {
            mqttConnect();
        } else {
            deviceWake();
        }
    }

    public void JSWXMConnectPlay_connectTargetDevice(HashMap dataDictionary, int timeoutDuration, JSWXMConnectPlayCallback callback) {
        // The release must come before the fields are set, because resetParameters would otherwise
        // clear the new wakeTimeout and viewActivated. The release also clears xp2p_info, so the
        // next p2p event starts the video even if its info repeats the last session's.
        if (!XmMqttManager.get().isConnected()) {
            //断连接
            releaseWithTargetCallback(callback, true);
            this.dataDictionary = dataDictionary;
            viewActivated = true;
            wakeTimeout = timeoutDuration;
            JSWXMConnectPlay_registerConnectPlayCallback(callback);
            setOpenLogs(true);
            //连接
            prepare();
        } else {
            //断连接
            releaseWithTargetCallback(callback, false);
            // With MQTT already connected, the IotManager service is only stopped rather than
            // released, the listener is renewed and the wake is sent straight away.
            this.dataDictionary = dataDictionary;
            viewActivated = true;
            wakeTimeout = timeoutDuration;
            JSWXMConnectPlay_registerConnectPlayCallback(callback);
            XmMqttManager.get().setAutoConnect(true);
            XmMqttManager.get().getMqttParams();
            installNotificationObservers();
            setOpenLogs(true);
            //唤醒
            deviceWake();
        }
        // The countdown starts after the wake was sent or queued. A timeoutDuration of 1 or less
        // times out on the first tick, which runs at once.
        startWakeTimer();
    }
}
