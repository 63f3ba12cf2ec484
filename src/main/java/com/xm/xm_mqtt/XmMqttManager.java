/*
 * Single entry point the app uses to set up, connect and send commands over MQTT. A lazily created
 * singleton owns two senders: DeviceCommandSender behind LegacyMqttApi handles calls addressed by
 * sn and pid strings, and DeviceCommandSender2 behind MqttDeviceApi handles calls addressed by an
 * XmExpands. Each command method forwards one-to-one to one of them, and only sendBleLogcatExp
 * builds a payload first. Setup, connection, listeners, settings and logging go straight to the
 * MqttManager singleton, which is handed a main-thread Handler when this class is first created.
 */
package com.xm.xm_mqtt;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.xm.xm_mqtt.bean.XmExpands;
import com.xm.xm_mqtt.bean.XmMqttSetting;
import com.xm.xm_mqtt.bean.XmWakeBean;
import com.xm.xm_mqtt.callback.XmMqttListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 *     desc   : 提供对外调用的方法，所有的设置属性等等都在这里面。
 * </pre>
 */
public class XmMqttManager {

    /**
     * Created on the first get() and kept for the life of the process; releaseMqtt resets
     * MqttManager but leaves this instance and its senders in place.
     */
    private static XmMqttManager mInstance;
    /**
     * Both senders are created once in the constructor and never replaced, so every call of one
     * kind goes through the same object.
     */
    private final LegacyMqttApi legacyApi;
    private final MqttDeviceApi deviceApi;

    private XmMqttManager() {
        Handler mHandler;
        legacyApi = new DeviceCommandSender();
        deviceApi = new DeviceCommandSender2();

        // Either branch yields a Handler on the main looper. On the main thread the no-argument
        // constructor binds to the current looper, which is the main one; on any other thread the
        // main looper is passed explicitly.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mHandler = new Handler();
        } else {
            mHandler = new Handler(Looper.getMainLooper());
        }
        // Done during construction, so MqttManager holds this Handler before any other call made
        // through the facade reaches it.
        MqttManager.getInstance().setHandler(mHandler);
    }


    /**
     * 获取 XmMqttManager的实例
     * @return XmMqttManager
     */
    public synchronized static XmMqttManager get() {
        // get() is synchronized on the class, so two threads calling it at once cannot both see
        // null and build two instances.
        if (mInstance == null) {
            mInstance = new XmMqttManager();
        }
        return mInstance;
    }


    /**
     * 初始化，在 Application中完成。
     * @param application Application
     */
    public void init(Application application) {
        MqttManager.getInstance().setApplication(application);
    }


    /**
     * 直接获取Mqtt 连接参数
     */
    public void getMqttParams() {
        // Only asks MqttManager to fetch the configuration; nothing is returned here.
        MqttManager.getInstance().fetchConfig();
    }


    /**
     * 发送自定义mqtt消息.
     *
     * @param sn        sn码
     * @param jsonParam 具体的属性字段和值
     */
    public void sendMqttMessage(String sn, JSONObject jsonParam) {
        // sn goes in as the did parameter; the same mapping holds for every sn/pid overload below.
        legacyApi.sendMqttMessage(sn, jsonParam);
    }


    /**
     * 发送data channel, jsonParam按照具体协议定义
     */
    @Deprecated
    public void sendChannelString(String sn, String pid, JSONObject jsonParam) {
        legacyApi.sendChannelString(sn, pid, jsonParam);
    }


    /**
     * 发送ble配网日志
     */
    public void sendBleLogcatDev(String appLog, String bleName) {
        legacyApi.sendBleLogcatDev(appLog, bleName);
    }


    /**
     * Wraps the text before sending: for appLog "scan ok" the sender gets "ble_bind", the sn,
     * {"msg": "scan ok"} and {"type": "app_operate"}.
     */
    public void sendBleLogcatExp(String sn, String appLog) {
        try {
            JSONObject expand = new JSONObject();
            expand.put("type", "app_operate");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("msg", appLog);

            legacyApi.sendBleOperateLog("ble_bind", sn, jsonObject, expand);

        } catch (JSONException e) {
            // A JSONException is only printed, and in that case nothing is sent.
            e.printStackTrace();
        }

    }

    @Deprecated
    public void sendScreenParams(String sn, String pid, boolean wifiRssiSwi, int light, int flip){
        // Forwards to the legacy setScreenParams; the public name differs from the interface's.
        legacyApi.setScreenParams(sn, pid, wifiRssiSwi, light, flip);
    }


    /**
     * Forwards to LegacyMqttApi.setAutoRespond with the arguments in the same order.
     */
    public void setAutoRespond(String sn,
                               String pid,
                               boolean aisoAck,
                               int onLineVol,
                               int offLineVol,
                               int onLineTime,
                               int offLineTime){
        legacyApi.setAutoRespond(sn, pid, aisoAck, onLineVol, offLineVol, onLineTime, offLineTime);
    }

    @Deprecated
    public void sendOTAUpdate(String sn, String pid){
        legacyApi.sendOTAUpdate(sn, pid);
    }

    public void sendArbitrarilyMessage(String sn, JSONObject jsonObj){
        legacyApi.sendArbitrarilyMessage(sn, jsonObj);
    }

    @Deprecated
    public void setCameraOn(String sn, String pid, boolean cameraOn){
        legacyApi.setCameraOn(sn, pid, cameraOn);
    }

    @Deprecated
    public void setLogoOn(String sn, String pid, boolean logoState){
        legacyApi.setLogoOn(sn, pid, logoState);
    }


    @Deprecated
    public void setPirProc(String sn, String pid, boolean pirState, int pirTime){
        // Forwards to LegacyMqttApi.setPir; pirState becomes isPirOn.
        legacyApi.setPir(sn, pid, pirState, pirTime);
    }


    @Deprecated
    public void sendDDLed(String sn, String pid, int ledTime){
        // ledTime is passed unchanged as the interface's isLedOn argument.
        legacyApi.sendDDLed(sn, pid, ledTime);
    }


    @Deprecated
    public void sendDeleteDevice(String sn, String pid){
        legacyApi.sendDeleteDevice(sn, pid);
    }


    @Deprecated
    public void setLightStatusProc(String sn, String pid, boolean lightState){
        legacyApi.setLightStatus(sn, pid, lightState);
    }


    @Deprecated
    public void setDetectionType(String sn, String pid, int type){
        legacyApi.setDetectionType(sn, pid, type);
    }


    @Deprecated
    public void setHDROn(String sn, String pid, boolean hdrState){
        legacyApi.setHDROn(sn, pid, hdrState);
    }


    @Deprecated
    public void setMirrorModeProc(String sn, String pid, int mirrorMode){
        // mirrorMode is passed as the interface's miorror argument.
        legacyApi.setMirrorMode(sn, pid, mirrorMode);
    }


    @Deprecated
    public void setVisionProc(String sn, String pid, int vision){
        legacyApi.setVision(sn, pid, vision);
    }

    /**
     * Legacy overload; formatSDCard is passed through as sdcardStatus. The XmExpands overload
     * below shares this name and is chosen by argument types.
     */
    @Deprecated
    public void sendFormatSDCard(String sn, String pid, int formatSDCard){
        legacyApi.sendFormatSDCard(sn, pid, formatSDCard);
    }


    @Deprecated
    public void setRecordAudioSwiProc(String sn, String pid, int audioSwi){
        legacyApi.setRecordAudioSwi(sn, pid, audioSwi);
    }


    @Deprecated
    public void setRecordWorkModeProc(String sn, String pid, int workMode, int ptIntervalD, int ptIntervalN){
        // workMode, ptIntervalD and ptIntervalN land in workMold, jWorkD and jWorkN, in that
        // order.
        legacyApi.setRecordWorkMode(sn, pid, workMode, ptIntervalD, ptIntervalN);
    }


    @Deprecated
    public void setRing_volProc(String sn, String pid, int ringVol){
        // Forwards to setRingVol; the underscore form exists only in this public name.
        legacyApi.setRingVol(sn, pid, ringVol);
    }


    @Deprecated
    public void setSceneModeProc(String sn, String pid, int scene, int beginH1, int endH1, int beginH2, int endH2){
        // scene fills detectSenseMode, and beginH1, endH1, beginH2, endH2 fill startTime1,
        // endTime1, startTime2, endTime2, in order.
        legacyApi.setSceneMode(sn, pid, scene, beginH1, endH1, beginH2, endH2);
    }


    @Deprecated
    public void setSenseArea(String sn, String pid, JSONArray areaArray){
        legacyApi.setSenseArea(sn, pid, areaArray);
    }


    @Deprecated
    public void setSpeaker_volProc(String sn, String pid, int speaker_vol){
        legacyApi.setSpeakerVol(sn, pid, speaker_vol);
    }


    @Deprecated
    public void setZoneCtrlProc(String sn, String pid, int zoneId, int zoneState, String zoneName){
        // zoneId, zoneState and zoneName become areaId, areaOn and areaName.
        legacyApi.setZoneCtrl(sn, pid, zoneId, zoneState, zoneName);
    }

    @Deprecated
    public void setMotionDetectionSwitch(String sn, String pid, int state){
        legacyApi.setMotionDetectionSwitch(sn, pid, state);
    }

    @Deprecated
    public void sendDDAlertState(String sn, String pid, int state){
        legacyApi.sendDDAlertState(sn, pid, state);
    }

    @Deprecated
    public void sendDDTonesType(String sn, String pid, int type){
        legacyApi.sendDDTonesType(sn, pid, type);
    }

    @Deprecated
    public void sendDDRingtoneVolume(String sn, String pid, int volume){
        legacyApi.sendDDRingtoneVolume(sn, pid, volume);
    }

    @Deprecated
    public void sendQuickReply(String sn, String pid, int reply){
        legacyApi.sendQuickReply(sn, pid, reply);
    }

    @Deprecated
    public void setMicVol(String sn, String pid, boolean micSwi, int micVol){
        legacyApi.setMicVol(sn, pid, micSwi, micVol);
    }

    @Deprecated
    public void sendRestartDevice(String sn, String pid){
        legacyApi.sendRestartDevice(sn, pid);
    }

    /*****************************************************************/
    /*********************以下是高版本**********************************/
    /*****************************************************************/

    public void sendFormatSDCard(XmExpands expands, int sdcardStatus){
        // Forwards to MqttDeviceApi.formatSDCard; calls with (String, String, int) still reach the
        // legacy overload above.
        deviceApi.formatSDCard(expands, sdcardStatus);
    }

    public void logMqttListenerFlag(){
        // Delegates to MqttManager.logListeners; nothing is sent to a device.
        MqttManager.getInstance().logListeners();
    }

    public void wakeupMode(XmWakeBean wakeBean){
        // Although placed among the XmExpands methods, wake-up calls use the legacy sender, since
        // MqttDeviceApi declares no wake methods.
        legacyApi.setWakeupMode(wakeBean);
    }

    public void sendWakeUp(XmWakeBean wakeBean, int wakeupTmsp){
        // wakeupTmsp is forwarded unchanged.
        legacyApi.sendWakeUp(wakeBean, wakeupTmsp);
    }

    public void sendChannelString(XmExpands expands, JSONObject jsonParam){
        // The overloads in this section differ from the sn/pid ones only by parameter types, so
        // Java picks the sender at compile time from the arguments given.
        deviceApi.sendChannelString(expands, jsonParam);
    }


    public void sendScreenParams(XmExpands expands, boolean wifiRssiSwi, int light, int flip){
        deviceApi.setScreenParams(expands, wifiRssiSwi, light, flip);
    }

    public void setAutoRespond(XmExpands expands,
                               boolean aisoAck,
                               int onLineVol,
                               int offLineVol,
                               int onLineTime,
                               int offLineTime){
        // The argument order matches the legacy setAutoRespond, minus sn and pid.
        deviceApi.setAutoRespond(expands, aisoAck, onLineVol, offLineVol, onLineTime, offLineTime);
    }

    public void sendOTAUpdate(XmExpands expands){
        deviceApi.sendOTAUpdate(expands);
    }


    public void setCameraOn(XmExpands expands, boolean cameraOn){
        deviceApi.setCameraOn(expands, cameraOn);
    }

    public void setLogoOn(XmExpands expands, boolean logoState){
        deviceApi.setLogoOn(expands, logoState);
    }


    public void setPirProc(XmExpands expands, boolean pirState, int pirTime){
        deviceApi.setPirProc(expands, pirState, pirTime);
    }


    public void sendDDLed(XmExpands expands, int ledTime){
        deviceApi.sendDDLed(expands, ledTime);
    }


    public void sendDeleteDevice(XmExpands expands){
        deviceApi.sendDeleteDevice(expands);
    }


    public void setLightStatusProc(XmExpands expands, boolean lightState){
        deviceApi.setLightStatusProc(expands, lightState);
    }


    public void setDetectionType(XmExpands expands, int type){
        deviceApi.setDetectionType(expands, type);
    }


    public void setHDROn(XmExpands expands, boolean hdrState){
        deviceApi.setHDROn(expands, hdrState);
    }


    public void setMirrorModeProc(XmExpands expands, int mirrorMode){
        deviceApi.setMirrorModeProc(expands, mirrorMode);
    }


    public void setVisionProc(XmExpands expands, int vision){
        deviceApi.setVisionProc(expands, vision);
    }


    public void setRecordAudioSwiProc(XmExpands expands, int audioSwi){
        deviceApi.setRecordAudioSwiProc(expands, audioSwi);
    }


    public void setRecordWorkModeProc(XmExpands expands, int workMode, int ptIntervalD, int ptIntervalN){
        // Same field mapping as the legacy overload: workMode, ptIntervalD and ptIntervalN go to
        // workMold, jWorkD and jWorkN.
        deviceApi.setRecordWorkMode(expands, workMode, ptIntervalD, ptIntervalN);
    }


    public void setRing_volProc(XmExpands expands, int ringVol){
        // Maps to setRingVolProc; the speaker volume call below maps the same way to
        // setSpeakerVolProc.
        deviceApi.setRingVolProc(expands, ringVol);
    }


    public void setSceneModeProc(XmExpands expands, int scene, int beginH1, int endH1, int beginH2, int endH2){
        // scene and the four hour values fill detectSenseMode and startTime1, endTime1,
        // startTime2, endTime2, in order.
        deviceApi.setSceneMode(expands, scene, beginH1, endH1, beginH2, endH2);
    }


    public void setSenseArea(XmExpands expands, JSONArray areaArray){
        deviceApi.setSenseArea(expands, areaArray);
    }


    public void setSpeaker_volProc(XmExpands expands, int speaker_vol){
        deviceApi.setSpeakerVolProc(expands, speaker_vol);
    }


    public void setZoneCtrlProc(XmExpands expands, int zoneId, int zoneState, String zoneName){
        // The zone arguments become areaId, areaOn and areaName, in that order.
        deviceApi.setZoneCtrlProc(expands, zoneId, zoneState, zoneName);
    }

    public void setMotionDetectionSwitch(XmExpands expands, int state){
        deviceApi.setMotionDetectionSwitch(expands, state);
    }

    public void sendDDAlertState(XmExpands expands, int state){
        deviceApi.sendDDAlertState(expands, state);
    }

    public void sendDDTonesType(XmExpands expands, int type){
        deviceApi.sendDDTonesType(expands, type);
    }

    public void sendDDRingtoneVolume(XmExpands expands, int volume){
        deviceApi.sendDDRingtoneVolume(expands, volume);
    }

    public void sendQuickReply(XmExpands expands, int reply){
        deviceApi.sendQuickReply(expands, reply);
    }

    public void setMicVol(XmExpands expands, boolean micSwi, int micVol){
        deviceApi.setMicVol(expands, micSwi, micVol);
    }

    public void sendRestartDevice(XmExpands expands){
        deviceApi.sendRestartDevice(expands);
    }


    /*****************************************************************/
    /******************以下是上面的公共的调用方法*************************/
    /*****************************************************************/


    /**
     * 释放MqttManager对象
     */
    public void releaseMqtt() {
        // Resets MqttManager only; get() keeps returning this same facade with its senders.
        MqttManager.getInstance().reset();
    }

    /**
     * 开始连接 MQTT
     */
    public void startConnect() {
        // Delegates the connection to MqttManager.connect; the argument is fixed here and callers
        // cannot change it.
        MqttManager.getInstance().connect(3);
    }

    /**
     * 设置MQTT 是否自动重连
     *
     * @param isAutoConnect 是否自动重连
     */
    public int setAutoConnect(boolean isAutoConnect) {
        // Returns MqttManager's int result unchanged; its meaning is decided there.
        return MqttManager.getInstance().enableAutoConnect(isAutoConnect);
    }


    /**
     * 配置AppKey，Step1，in Application
     *
     * @param appId       APPID
     * @param appSecret   AppSecret
     */
    public void configAppKey(String appId, String appSecret) {
        // Stores the pair in MqttManager; WakeConfigFetcher builds its SecretId and Signature
        // headers from MqttManager's getAppKey and getAppSecret.
        MqttManager.getInstance().configAppKey(appId, appSecret);

    }


    /**
     * 添加Mqtt消息回调
     * @param listener XmMqttListener
     */
    public void addXmMqttListener(XmMqttListener listener) {
        // The registration is held by MqttManager, not by this class.
        MqttManager.getInstance().addListener(listener);
    }


    /**
     * 移除对应的Mqtt消息回调
     * @param listener XmMqttListener
     */
    public void removeXmMqttListener(XmMqttListener listener) {
        MqttManager.getInstance().removeListener(listener);
    }


    /**
     * 移除所有的消息回调
     */
    public void removeAllXmMqttListener() {
        MqttManager.getInstance().clearListeners();
    }

    /**
     * 获取Mqtt连接参数
     */
    public XmMqttSetting getMqttConfigSetting() {
        return MqttManager.getInstance().getSetting();
    }

    /**
     * 获取Mqtt连接状态
     */
    public boolean isConnected() {
        // Reports MqttManager's view of the connection; this class keeps no connection state of
        // its own.
        return MqttManager.getInstance().isConnected();
    }

    /**
     * 开启调试
     */
    public void setLog(boolean isOpenLog) {
        MqttManager.getInstance().setDebug(isOpenLog);
    }
}
