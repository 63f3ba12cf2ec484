/*
 * Declares the newer command set, in which the target device is described by one XmExpands object
 * instead of separate did and pid strings. XmMqttManager builds a DeviceCommandSender2 as the
 * implementation and forwards each of its XmExpands overloads to the matching method here, keeping
 * the remaining arguments in the same order. Each method mirrors a deprecated method of
 * LegacyMqttApi. Some names add a Proc suffix, and the SD card command is named formatSDCard.
 */
package com.xm.xm_mqtt;

import com.xm.xm_mqtt.bean.XmExpands;

import org.json.JSONArray;
import org.json.JSONObject;

public interface MqttDeviceApi {

    /**
     * jsonParam arrives unchanged from XmMqttManager.sendChannelString; this is the only method in
     * this set that takes a JSONObject payload.
     */
    void sendChannelString(XmExpands expands, JSONObject jsonParam);

    void setScreenParams(XmExpands expands, boolean wifiRssiSwi, int light, int flip);

    void setAutoRespond(XmExpands expands,
                        boolean aisoAck,
                        int onLineVol,
                        int offLineVol,
                        int onLineTime,
                        int offLineTime);

    void sendOTAUpdate(XmExpands expands);

    void setCameraOn(XmExpands expands, boolean isCameraOn);

    void setLogoOn(XmExpands expands, boolean isLogoOn);

    void setPirProc(XmExpands expands, boolean isPirOn, int pirTime);

    void sendDDLed(XmExpands expands, int isLedOn);

    void sendDeleteDevice(XmExpands expands);

    void setLightStatusProc(XmExpands expands, boolean isLightOn);

    void setDetectionType(XmExpands expands, int detection);

    void setHDROn(XmExpands expands, boolean isHDROn);

    void setMirrorModeProc(XmExpands expands, int miorror);

    void setVisionProc(XmExpands expands, int isVision);

    void setRecordAudioSwiProc(XmExpands expands, int isAudioOn);

    void setRecordWorkMode(XmExpands expands, int workMold, int jWorkD, int jWorkN);

    void setRingVolProc(XmExpands expands, int ringVol);

    void setSceneMode(XmExpands expands,
                      int detectSenseMode,
                      int startTime1,
                      int endTime1,
                      int startTime2,
                      int endTime2);

    void setSenseArea(XmExpands expands, JSONArray area);

    void setSpeakerVolProc(XmExpands expands, int speakerVol);

    void setZoneCtrlProc(XmExpands expands, int areaId, int areaOn, String areaName);

    void setMotionDetectionSwitch(XmExpands expands, int state);

    void sendDDAlertState(XmExpands expands, int state);

    void sendDDTonesType(XmExpands expands, int type);

    void sendDDRingtoneVolume(XmExpands expands, int volume);

    void sendQuickReply(XmExpands expands, int reply);

    void setMicVol(XmExpands expands, boolean isMicOn, int micVol);

    void sendRestartDevice(XmExpands expands);

    /**
     * status is the value that XmMqttManager.sendFormatSDCard receives as sdcardStatus.
     */
    void formatSDCard(XmExpands expands, int status);

}
