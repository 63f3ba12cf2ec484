/*
 * Declares the older command set, in which each call names its target device by a did string and,
 * for most commands, a pid string. XmMqttManager builds a DeviceCommandSender as the
 * implementation and forwards its sn/pid overloads here, passing sn as did. Every method marked
 * @Deprecated has a counterpart in MqttDeviceApi that takes an XmExpands instead of did and pid.
 * The unmarked ones, covering wake-up, free-form messages and BLE logs, exist only here.
 */
package com.xm.xm_mqtt;

import com.xm.xm_mqtt.bean.XmWakeBean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <pre>
 *     desc   : send mqtt msg
 * </pre>
 */
public interface LegacyMqttApi {

    /**
     * Reached through XmMqttManager.wakeupMode; the XmWakeBean is the only argument, with no
     * separate did.
     */
    void setWakeupMode(XmWakeBean wakeBean);

    /**
     * wakeupTmsp arrives unchanged from XmMqttManager.sendWakeUp.
     */
    void sendWakeUp(XmWakeBean wakeBean, int wakeupTmsp);

    void sendMqttMessage(String did, JSONObject msg);

    @Deprecated
    void sendChannelString(String did, String pid, JSONObject data);

    /**
     * XmMqttManager.sendBleLogcatExp fills this with appLog "ble_bind", the sn as did, {"msg": log
     * text} as discLogCt and {"type": "app_operate"} as discLog.
     */
    void sendBleOperateLog(String appLog, String did, JSONObject discLogCt, JSONObject discLog);

    void sendBleLogcatDev(String did, String appLog);

    @Deprecated
    void setScreenParams(String did, String pid, boolean wifiRssiSwi, int light, int flip);

    @Deprecated
    void setAutoRespond(String did,
                               String pid,
                               boolean aisoAck,
                               int onLineVol,
                               int offLineVol,
                               int onLineTime,
                               int offLineTime);
    @Deprecated
    void sendOTAUpdate(String did, String pid);

    void sendArbitrarilyMessage(String did, JSONObject msg);

    @Deprecated
    void setCameraOn(String did, String pid, boolean isCameraOn);

    @Deprecated
    void setLogoOn(String did, String pid, boolean isLogoOn);

    /**
     * The counterpart in MqttDeviceApi is setPirProc; several methods below likewise gain a Proc
     * suffix there.
     */
    @Deprecated
    void setPir(String did, String pid, boolean isPirOn, int pirTime);

    @Deprecated
    void sendDDLed(String did, String pid, int isLedOn);

    @Deprecated
    void sendDeleteDevice(String did, String pid);

    @Deprecated
    void setLightStatus(String did, String pid, boolean isLightOn);

    @Deprecated
    void setDetectionType(String did, String pid, int detection);

    @Deprecated
    void setHDROn(String did, String pid, boolean isHDROn);

    @Deprecated
    void setMirrorMode(String did, String pid, int miorror);

    @Deprecated
    void setVision(String did, String pid, int isVision);

    @Deprecated
    void setRecordAudioSwi(String did, String pid, int isAudioOn);

    @Deprecated
    void setRecordWorkMode(String did, String pid, int workMold, int jWorkD, int jWorkN);

    @Deprecated
    void setRingVol(String did, String pid, int ringVol);

    @Deprecated
    void setSceneMode(String did,
                             String pid,
                             int detectSenseMode,
                             int startTime1,
                             int endTime1,
                             int startTime2,
                             int endTime2);

    @Deprecated
    void setSenseArea(String did, String pid, JSONArray area);

    @Deprecated
    void setSpeakerVol(String did, String pid, int speakerVol);

    @Deprecated
    void setZoneCtrl(String did, String pid, int areaId, int areaOn, String areaName);

    @Deprecated
    void setMotionDetectionSwitch(String did, String pid, int state);

    @Deprecated
    void sendDDAlertState(String did, String pid, int state);

    @Deprecated
    void sendDDTonesType(String did, String pid, int type);

    @Deprecated
    void sendDDRingtoneVolume(String did, String pid, int volume);

    @Deprecated
    void sendQuickReply(String did, String pid, int reply);

    @Deprecated
    void setMicVol(String did, String pid, boolean isMicOn, int micVol);

    @Deprecated
    void sendRestartDevice(String did, String pid);

    /**
     * The counterpart in MqttDeviceApi is formatSDCard, which takes the same int under the name
     * status.
     */
    @Deprecated
    void sendFormatSDCard(String did, String pid, int sdcardStatus);
}
