/*
 * Gives the app layer one singleton entry point into the doorbell device SDK and forwards each
 * request to the singleton manager for its stage: BLE, Wi-Fi, network configuration or
 * connect-play. It also opens the live, playback and download screens, and sends callback data to
 * Flutter through the event sink held by AppGlobalManager. It keeps one list of BLE notify
 * callbacks, each identified by its name. JSWXMGlobal_startRegisterNotify attaches a single
 * listener to XMBleManager that passes every notify event to whatever is in that list when the
 * event arrives. JSWXMGlobal_releaseAll empties that list before it tears down the stage managers
 * and MQTT.
 */
package com.lorsatec.jsw_visual_doorbell_dgm.xm;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.TextureView;

import com.lorsatec.jsw_visual_doorbell_dgm.global.AppGlobalManager;
import com.lorsatec.jsw_visual_doorbell_dgm.xm.bean.JSWXMConnectPlayCallback;
import com.lorsatec.jsw_visual_doorbell_dgm.xm.bean.JSWXMFlutterCallbackType;
import com.lorsatec.jsw_visual_doorbell_dgm.xm.bean.JSWXMIJKPlayType;
import com.lorsatec.jsw_visual_doorbell_dgm.xm.bean.JSWXMRegisterNotifyCallback;
import com.xm.ble.XMBleManager;
import com.xm.ble.bean.BleData;
import com.xm.ble.callback.XMBlePackageNotifyCallback;
import com.xm.ble.data.BleDevice;
import com.xm.ble.exception.BleException;
import com.xm.xm_mqtt.XmMqttManager;
import com.xm.xm_mqtt.bean.XmMqttResponse;
import com.jalvivia.linaction.utils.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class JSWXMGlobalManager {
    // 各步骤回调给Flutter的key
    final static String ResponseCallbackKeyForBle = "ResponseCallbackKeyForBle";
    final static String ResponseCallbackKeyForBle_bleList = "ResponseCallbackKeyForBle_bleList"; // 获取BLE列表完成
    final static String ResponseCallbackKeyForBle_connectReady = "ResponseCallbackKeyForBle_connectReady"; // BLE连接完成
    final static String ResponseCallbackKeyForBle_realStatus = "ResponseCallbackKeyForBle_realStatus"; // BLE是否为连接状态
    final static String ResponseCallbackKeyForBle_connectResultState = "ResponseCallbackKeyForBle_connectResultState"; // BLE连接状态码(数字)
    final static String ResponseCallbackKeyForWifi = "ResponseCallbackKeyForWifi";
    final static String ResponseCallbackKeyForWifi_bleDisconnect = "ResponseCallbackKeyForWifi_bleDisconnect"; // WIFI连接过程中出现BLE断开
    final static String ResponseCallbackKeyForWifi_wifiList = "ResponseCallbackKeyForWifi_wifiList"; // 获取Wi-Fi列表
    final static String ResponseCallbackKeyForWifi_scanWifiListTimeout = "ResponseCallbackKeyForWifi_scanWifiListTimeout"; // 获取Wi-Fi列表超时
    final static String ResponseCallbackKeyForWifi_connectTargetWifiReady = "ResponseCallbackKeyForWifi_connectTargetWifiReady"; // 连接目标Wi-Fi完成
    final static String ResponseCallbackKeyForConfigNetwork = "ResponseCallbackKeyForConfigNetwork";
    final static String ResponseCallbackKeyForConfigNetwork_updateProgressStep = "ResponseCallbackKeyForConfigNetwork_updateProgressStep"; // 配置网络更新进度
    final static String ResponseCallbackKeyForConfigNetwork_timeoutAndCheckResultInServer = "ResponseCallbackKeyForConfigNetwork_timeoutAndCheckResultInServer"; // 配置网络超时，需在服务器检查结果
    final static String ResponseCallbackKeyForConfigNetwork_configFail = "ResponseCallbackKeyForConfigNetwork_configFail"; // 配置网络完成-失败
    final static String ResponseCallbackKeyForConfigNetwork_configSuccess = "ResponseCallbackKeyForConfigNetwork_configSuccess"; // 配置网络完成-成功
    final static String ResponseCallbackKeyForConnectPlay = "ResponseCallbackKeyForConnectPlay";
    final static String ResponseCallbackKeyForConnectPlay_videoReady = "ResponseCallbackKeyForConnectPlay_videoReady"; // 视频是否可以播放
    final static String ResponseCallbackKeyForConnectPlay_videoPlayerCreateStandby = "ResponseCallbackKeyForConnectPlay_videoPlayerCreateStandby"; // 视频播放器创建就绪
    final static String ResponseCallbackKeyForConnectPlay_videoStatus = "ResponseCallbackKeyForConnectPlay_videoStatus"; // 视频流状态
    final static String ResponseCallbackKeyForConnectPlay_sendCmdResult = "ResponseCallbackKeyForConnectPlay_sendCmdResult"; // 发送命令的结果
    /**
     * These four, and the download and wake values below, are short result words rather than full
     * keys. "timeout" appears both here and as the wake timeout value, so a receiver can only tell
     * the two apart by the key sent with it.
     */
    final static String ResponseCallbackKeyForConnectPlay_sendCmdResult_correct = "correct"; // 操作成功
    final static String ResponseCallbackKeyForConnectPlay_sendCmdResult_timeout = "timeout"; // 操作超时
    final static String ResponseCallbackKeyForConnectPlay_sendCmdResult_cmdError = "cmdError"; // 设备操作失败
    final static String ResponseCallbackKeyForConnectPlay_sendCmdResult_parametersError = "parametersError"; // 参数错误
    final static String ResponseCallbackKeyForConnectPlay_downloadLocalRecord = "ResponseCallbackKeyForConnectPlay_downloadLocalRecord"; // 下载本地录像
    /**
     * Download progress is reported under the single key above, and one of these five words gives
     * the stage of the download.
     */
    final static String ResponseCallbackKeyForConnectPlay_downloadLocalRecordStart = "start"; // 开始下载
    final static String ResponseCallbackKeyForConnectPlay_downloadLocalRecordProgress = "progress"; // 下载进度
    final static String ResponseCallbackKeyForConnectPlay_downloadLocalRecordFail = "fail"; // 下载失败
    final static String ResponseCallbackKeyForConnectPlay_downloadLocalRecordSuccess = "success"; // 下载成功
    final static String ResponseCallbackKeyForConnectPlay_downloadLocalRecordInterrupt = "interrupt"; // 下载中断
    final static String ResponseCallbackKeyForConnectPlay_wakeResult = "ResponseCallbackKeyForConnectPlay_wakeResult"; // 唤醒设备结果
    final static String ResponseCallbackKeyForConnectPlay_wakeResult_ok = "ok"; // 唤醒设备结果成功
    final static String ResponseCallbackKeyForConnectPlay_wakeResult_timeout = "timeout"; // 唤醒设备结果超时
    final static String ResponseCallbackKeyForConnectPlay_resultForRecord = "ResponseCallbackKeyForConnectPlay_resultForRecord"; // record
    final static String ResponseCallbackKeyForConnectPlay_resultForTalk = "ResponseCallbackKeyForConnectPlay_resultForTalk"; // talk
    final static String ResponseCallbackKeyForConnectPlay_resultForMute = "ResponseCallbackKeyForConnectPlay_resultForMute"; // mute
    final static String ResponseCallbackKeyForConnectPlay_resultForScreenshot = "ResponseCallbackKeyForConnectPlay_resultForScreenshot"; // screenshot

    /**
     * This is public and mutable, and it starts as null. This class never reads it or assigns it
     * after construction.
     */
    public BleDevice currentTargetBleDevice = null;
    private static volatile JSWXMGlobalManager instance; // 访问具有锁的方法。而且多线程访问时，不同线程对instance的修改，当前线程立即可见。这样保证在多线程并发的情况下，instance不会重复初始化。
    private JSWXMGlobalManager(){ }// 限制产生多个对象
    /**
     * This is double-checked locking. The outer null test skips the lock once the instance exists.
     * The inner test, run while holding the class lock, stops two threads that both saw null from
     * each creating an instance.
     */
    public static JSWXMGlobalManager getInstance(){ // 单例模式
        if(instance == null){
            synchronized (JSWXMGlobalManager.class){
                if(instance == null){
                    instance = new JSWXMGlobalManager();
                }
            }
        }
        return instance;
    }

    /**
     * This method and the three below it keep no state of their own. They pass the flag unchanged
     * to the stage singleton, which is created on first use through its getInstance.
     */
    public void JSWXMGlobal_setViewActivatedBle(boolean flag){
        JSWXMBleManager.getInstance().JSWXMBle_setViewActivated(flag);
    }

    public void JSWXMGlobal_setViewActivatedWifi(boolean flag){
        JSWXMWifiManager.getInstance().JSWXMWifi_setViewActivated(flag);
    }

    public void JSWXMGlobal_setViewActivatedConfigNetWork(boolean flag){
        JSWXMConfigNetworkManager.getInstance().JSWXMConfigNetwork_setViewActivated(flag);
    }

    public void JSWXMGlobal_setViewActivatedConnectPlay(boolean flag){
        JSWXMConnectPlayManager.getInstance().JSWXMConnectPlay_setViewActivated(flag);
    }


    /**
     * The activity, the device identifier and the BLE timeout are passed to the BLE manager
     * without being checked. Any result comes back through that manager and not through a return
     * value here.
     */
    public void JSWXMGlobal_connectTargetBle(Activity mainAppActivity, String identifier, int deviceBleOverTime) {
        JSWXMBleManager.getInstance().JSWXMBle_connectTargetBle(
                mainAppActivity, identifier, deviceBleOverTime);
    }

    public void JSWXMGlobal_initWifiAndGetWifiList(int deviceBleOverTime) {
        JSWXMWifiManager.getInstance().JSWXMWifi_initWifiAndGetWifiList(
                deviceBleOverTime);
    }

    /**
     * The SSID, password, binding token and timeout all go to the Wi-Fi manager unchanged. This
     * class does not validate any of them.
     */
    public void JSWXMGlobal_connectTargetWifi(String wifiSsid, String wifiPassword, String bindingToken, int deviceBleOverTime) {
        JSWXMWifiManager.getInstance().JSWXMWifi_connectTargetWifi(
                wifiSsid, wifiPassword, bindingToken, deviceBleOverTime);
    }

    /**
     * Order matters here. Clearing the notify list first means a BLE notify that arrives during
     * teardown reaches no callback. Connect-play is always released with the fixed argument 1,
     * unlike JSWXMGlobal_release, which passes the caller's play type. MQTT listeners are removed
     * before the MQTT client itself is released.
     */
    public void JSWXMGlobal_releaseAll() {
        JSWXMGlobal_removeAllRegisterNotify();
        JSWXMBleManager.getInstance().JSWXMBle_release();
        JSWXMWifiManager.getInstance().JSWXMWifi_release();
        JSWXMConfigNetworkManager.getInstance().JSWXMConfigNetwork_release();
        JSWXMConnectPlayManager.getInstance().JSWXMConnectPlay_release(1);

        XmMqttManager.get().removeAllXmMqttListener();
        XmMqttManager.get().releaseMqtt();
    }

    /**
     * Only the one stage that matches callbackTypeWithInt is released. An unmatched value releases
     * nothing. playTypeWithInt is used only for the ConnectPlay branch. This path leaves the
     * notify callback list and MQTT untouched.
     */
    public void JSWXMGlobal_release(int callbackTypeWithInt, int playTypeWithInt) {
        if (callbackTypeWithInt == JSWXMFlutterCallbackType.JSWXMFlutterCallbackType_Ble) {
            JSWXMBleManager.getInstance().JSWXMBle_release();
        } else if (callbackTypeWithInt == JSWXMFlutterCallbackType.JSWXMFlutterCallbackType_Wifi) {
            JSWXMWifiManager.getInstance().JSWXMWifi_release();
        } else if (callbackTypeWithInt == JSWXMFlutterCallbackType.JSWXMFlutterCallbackType_ConfigNetwork) {
            JSWXMConfigNetworkManager.getInstance().JSWXMConfigNetwork_release();
        } else if (callbackTypeWithInt == JSWXMFlutterCallbackType.JSWXMFlutterCallbackType_ConnectPlay) {
            JSWXMConnectPlayManager.getInstance().JSWXMConnectPlay_release(playTypeWithInt);
        }
    }

    public void JSWXMGlobal_sendOTAUpdate(HashMap dataSource) {
        JSWXMConnectPlayManager.getInstance().JSWXMConnectPlay_sendOTAUpdate(dataSource);
    }

    public void JSWXMGlobal_connectPlaySetCurrentPlayer(TextureView currentPlayer) {
        JSWXMConnectPlayManager.getInstance().JSWXMConnectPlay_setCurrentPlayer(currentPlayer);
    }

    public boolean JSWXMGlobal_connectPlayIsReadyToStartVideo() {
        return JSWXMConnectPlayManager.getInstance().JSWXMConnectPlay_isReadyToStartVideo();
    }

    /**
     * The early return happens only when all three hold: onlyConnectForNow is true, the
     * pre-connect flag is Boolean true, and playType equals JSWXMIJKPlayTypeLive. For example,
     * (true, true, Live) returns without connecting and without invoking callback, while (true,
     * true, some other play type) connects. When onlyConnectForNow is true, dataSource must be
     * non-null, because get is called on it directly.
     */
    public void JSWXMGlobal_connectPlayConnectTargetDevice(HashMap dataSource, int timeoutDuration, boolean onlyConnectForNow, JSWXMConnectPlayCallback callback){
        // 仅预连接且支持SDK预连接时，直播类型(playType == 1)不在此处连接
        if (onlyConnectForNow) {
            // A missing key gives null, which counts as false, so the method falls through and
            // connects. A value stored as anything other than Boolean makes the cast throw
            // ClassCastException. The same applies to the Integer cast of playType below.
            Boolean isSupportXMSdkPreConnectAndroid = (Boolean)dataSource.get("isSupportXMSdkPreConnectAndroid");
            if (isSupportXMSdkPreConnectAndroid != null && isSupportXMSdkPreConnectAndroid) {
                Integer playTypeNumber = (Integer)dataSource.get("playType");
                if (playTypeNumber != null && playTypeNumber.intValue() == JSWXMIJKPlayType.JSWXMIJKPlayTypeLive) {
                    return;
                }
            }
        }

        JSWXMConnectPlayManager.getInstance().JSWXMConnectPlay_connectTargetDevice(
                dataSource, timeoutDuration, callback);
    }

    public void JSWXMGlobal_connectPlayRecord() {
        JSWXMConnectPlayManager.getInstance().JSWXMConnectPlay_record();
    }

    public void JSWXMGlobal_connectPlayTalk() {
        JSWXMConnectPlayManager.getInstance().JSWXMConnectPlay_talk();
    }

    public void JSWXMGlobal_connectPlayMute() {
        JSWXMConnectPlayManager.getInstance().JSWXMConnectPlay_mute();
    }

    public void JSWXMGlobal_connectPlayScreenshot() {
        JSWXMConnectPlayManager.getInstance().JSWXMConnectPlay_screenshot();
    }

    public XmMqttResponse.PayloadDTO JSWXMGlobal_connectPlayGetCurrentVideoUrl() {
        return JSWXMConnectPlayManager.getInstance().JSWXMConnectPlay_getCurrentVideoUrl();
    }

    public int JSWXMGlobal_connectPlayGetCurrentCallbackListCount() {
        return JSWXMConnectPlayManager.getInstance().JSWXMConnectPlay_getCurrentCallbackListCount();
    }

    public void JSWXMGlobal_connectPlayUnRegisterConnectPlayCallback(JSWXMConnectPlayCallback callback) {
        JSWXMConnectPlayManager.getInstance().JSWXMConnectPlay_unRegisterConnectPlayCallback(callback);
    }

    /**
     * The command, its parameters and the timeout are passed through unchanged. Per-command
     * results reach callback through the connect-play manager.
     */
    public void JSWXMGlobal_connectPlaySendCmdToDevice(Object cmdParameters, Object cmd, int timeout, JSWXMConnectPlayCallback callback) {
        JSWXMConnectPlayManager.getInstance().JSWXMConnectPlay_sendCmdToDevice(cmdParameters, cmd, timeout, callback);
    }

    public int JSWXMGlobal_connectPlayGetCurrentPlayType() {
        return JSWXMConnectPlayManager.getInstance().JSWXMConnectPlay_getCurrentPlayType();
    }


    /**
     * A null activity or null parameters returns silently. The support flag picks the screen: true
     * opens JSWXMPlayActivityNormal and false opens JSWXMPlayActivity. A missing flag opens
     * nothing and reports nothing.
     */
    public void JSWXMGlobal_connectPlayLocalVideoRecordPlay(Activity appActivity, HashMap appParameters) {
        if (appActivity == null || appParameters == null) {
            return;
        }

        try {
            // The cast throws ClassCastException if "dataSource" holds a value that is not a
            // HashMap. The catch below logs and swallows it, so the caller sees no error.
            HashMap dataSource = (HashMap)appParameters.get("dataSource");
            if (dataSource == null) {
                return;
            }
            Boolean isSupportXMSdkPlaybackAndroid = (Boolean)dataSource.get("isSupportXMSdkPlaybackAndroid");
            if (isSupportXMSdkPlaybackAndroid != null) {
                if (isSupportXMSdkPlaybackAndroid) {
                    Intent intent = new Intent(appActivity, JSWXMPlayActivityNormal.class);
                    // The whole appParameters map goes in as one Serializable extra under
                    // "INTENT_PARAMETERS_FOR_PLAY", not just dataSource. The launched activity
                    // receives it under that key.
                    intent.putExtra("INTENT_PARAMETERS_FOR_PLAY", appParameters);
                    appActivity.startActivity(intent);
                } else {
                    Intent intent = new Intent(appActivity, JSWXMPlayActivity.class);
                    intent.putExtra("INTENT_PARAMETERS_FOR_PLAY", appParameters);
                    appActivity.startActivity(intent);
                }
            }
        } catch (Exception except) {
            except.printStackTrace();
            AppLog.log("morgan debug JSWXMGlobalManager JSWXMGlobal_connectPlayLocalVideoRecordPlay exception = " + except.toString());
        }
    }

    /**
     * This is the same selection as the playback method above, except that the choice is driven by
     * "isSupportXMSdkDownloadAndroid". The same extra key is used, and the same screens can be
     * opened.
     */
    public void JSWXMGlobal_connectPlayLocalVideoRecordDownload(Activity appActivity, HashMap appParameters) {
        if (appActivity == null || appParameters == null) {
            return;
        }

        try {
            HashMap dataSource = (HashMap)appParameters.get("dataSource");
            if (dataSource == null) {
                return;
            }
            Boolean isSupportXMSdkDownloadAndroid = (Boolean)dataSource.get("isSupportXMSdkDownloadAndroid");
            if (isSupportXMSdkDownloadAndroid != null) {
                if (isSupportXMSdkDownloadAndroid) {
                    Intent intent = new Intent(appActivity, JSWXMPlayActivityNormal.class);
                    intent.putExtra("INTENT_PARAMETERS_FOR_PLAY", appParameters);
                    appActivity.startActivity(intent);
                } else {
                    Intent intent = new Intent(appActivity, JSWXMPlayActivity.class);
                    intent.putExtra("INTENT_PARAMETERS_FOR_PLAY", appParameters);
                    appActivity.startActivity(intent);
                }
            }
        } catch (Exception except) {
            except.printStackTrace();
            AppLog.log("morgan debug JSWXMGlobalManager JSWXMGlobal_connectPlayLocalVideoRecordDownload exception = " + except.toString());
        }
    }

    /**
     * This is the same selection again, driven by "isSupportXMSdkLiveAndroid". Whatever the flag,
     * none of these three launchers starts a connection itself. They only open a screen and hand
     * it the parameters.
     */
    public void JSWXMGlobal_startLiveView(Activity appActivity, HashMap appParameters) {
        if (appActivity == null || appParameters == null) {
            return;
        }

        try {
            HashMap dataSource = (HashMap)appParameters.get("dataSource");
            if (dataSource == null) {
                return;
            }
            Boolean isSupportXMSdkLiveAndroid = (Boolean)dataSource.get("isSupportXMSdkLiveAndroid");
            if (isSupportXMSdkLiveAndroid != null) {
                if (isSupportXMSdkLiveAndroid) {
                    Intent intent = new Intent(appActivity, JSWXMPlayActivityNormal.class);
                    intent.putExtra("INTENT_PARAMETERS_FOR_PLAY", appParameters);
                    appActivity.startActivity(intent);
                } else {
                    Intent intent = new Intent(appActivity, JSWXMPlayActivity.class);
                    intent.putExtra("INTENT_PARAMETERS_FOR_PLAY", appParameters);
                    appActivity.startActivity(intent);
                }
            }
        } catch (Exception except) {
            except.printStackTrace();
            AppLog.log("morgan debug JSWXMGlobalManager JSWXMGlobal_startLiveView exception = " + except.toString());
        }
    }

    /**
     * The status map is produced entirely by the connect-play manager and returned unchanged.
     */
    public HashMap JSWXMGlobal_getDeviceConnectStatus() {
        return JSWXMConnectPlayManager.getInstance().JSWXMConnectPlay_getDeviceConnectStatus();
    }


    /**
     * The credentials and timeout go straight to the configuration manager. Progress, success,
     * failure and timeout events are keyed by the ConfigNetwork constants above.
     */
    public void JSWXMGlobal_initConfigNetwork(String ssid, String pwd, String token, int timeout) {
        JSWXMConfigNetworkManager.getInstance().JSWXMConfigNetwork_init(ssid, pwd, token, timeout);
    }

    public void JSWXMGlobal_connectPlayGetLocalVideoRecordList(int startTime, int endTime, int channelNumber, int recordDaySum) {
    }

    // 通过Flutter事件通道把回调数据发送给Flutter
    public void JSWXMGlobal_responseCallback(Object callbackData) {
        // If no Flutter listener is attached, or the data is null, the data is dropped and not
        // queued. Data sent before the sink exists is therefore never delivered later.
        if (AppGlobalManager.getInstance().getEventSink() == null || callbackData == null) {
            return;
        }
        AppGlobalManager.getInstance().getEventSink().success(callbackData);
    }

    /**
     * Every call hands XMBleManager a new anonymous listener. Each event reads
     * registerNotifyCallbackList when it is delivered, so callbacks added after this call still
     * receive later events.
     */
    public void JSWXMGlobal_startRegisterNotify() {
        XMBleManager.getInstance().notify(new XMBlePackageNotifyCallback() {
            @Override
            public void onBleSignalReception(BleData readData) {
                // The list is walked with a for-each iterator. A callback that adds or removes
                // registrations from inside responseObject would change the list during iteration
                // and cause a ConcurrentModificationException.
                if (registerNotifyCallbackList != null) {
                    for (JSWXMRegisterNotifyCallback callback : registerNotifyCallbackList) {
                        if (callback != null && !TextUtils.isEmpty(callback.callbackName) && callback.callbackInterface != null) {
                            // A new map is built for each callback, so one receiver changing its
                            // map does not affect the others. notifyType repeats the name of the
                            // listener method, and notifyData carries the raw BleData.
                            HashMap responseData = new HashMap();
                            responseData.put("notifyType", "onBleSignalReception");
                            responseData.put("notifyData", readData);
                            callback.callbackInterface.responseObject(responseData);
                        }
                    }

                }
            }

            @Override
            public void onNotifySuccess() {
                if (registerNotifyCallbackList != null) {
                    for (JSWXMRegisterNotifyCallback callback : registerNotifyCallbackList) {
                        if (callback != null && !TextUtils.isEmpty(callback.callbackName) && callback.callbackInterface != null) {
                            HashMap responseData = new HashMap();
                            responseData.put("notifyType", "onNotifySuccess");
                            // A successful subscription carries no data, so notifyData is an empty
                            // string here and not the BleData or exception used by the other two
                            // events.
                            responseData.put("notifyData", "");
                            callback.callbackInterface.responseObject(responseData);
                        }
                    }
                }
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                if (registerNotifyCallbackList != null) {
                    for (JSWXMRegisterNotifyCallback callback : registerNotifyCallbackList) {
                        if (callback != null && !TextUtils.isEmpty(callback.callbackName) && callback.callbackInterface != null) {
                            HashMap responseData = new HashMap();
                            responseData.put("notifyType", "onNotifyFailure");
                            // The BleException object itself is passed on as notifyData. Receivers
                            // must check notifyType before casting notifyData.
                            responseData.put("notifyData", exception);
                            callback.callbackInterface.responseObject(responseData);
                        }
                    }
                }
            }
        });
    }

    /**
     * This list is created lazily on the first valid add and stays null until then. That is why
     * every reader tests it for null first. Names are kept unique by
     * JSWXMGlobal_addRegisterNotify.
     */
    private List<JSWXMRegisterNotifyCallback> registerNotifyCallbackList;
    /**
     * A null callback, an empty name or a missing interface is ignored silently. Re-adding a name
     * replaces the old entry and moves it to the end. For example, [A, B] plus a new A gives [B,
     * A'], so A' now receives events after B.
     */
    public void JSWXMGlobal_addRegisterNotify(JSWXMRegisterNotifyCallback callback) {
        if (callback == null) {
            return;
        }
        String callbackName = callback.callbackName;
        if (TextUtils.isEmpty(callbackName)) {
            return;
        }
        if (callback.callbackInterface == null) {
            return;
        }
        if (registerNotifyCallbackList == null) {
            registerNotifyCallbackList = new ArrayList<JSWXMRegisterNotifyCallback>();
        }
        // 先判断是否已有同名callbackName：没有则添加；有则移除旧的后再添加。
        JSWXMRegisterNotifyCallback currentNotifyCallback = null;
        // This scan only matches entries that pass the same validity test that is used at delivery
        // time. The break stops at the first match, and there can be at most one because names are
        // kept unique.
        for (JSWXMRegisterNotifyCallback callback_i : registerNotifyCallbackList) {
            if (callback_i != null && !TextUtils.isEmpty(callback_i.callbackName) && callback_i.callbackInterface != null) {
                if (callback_i.callbackName.equals(callbackName)) {
                    currentNotifyCallback = callback_i;
                    break;
                }
            }
        }

        if (currentNotifyCallback == null) {
            registerNotifyCallbackList.add(callback);
        } else {
            // remove is given the element that was just found in the list, so that same entry is
            // removed even if equals is identity-based.
            registerNotifyCallbackList.remove(currentNotifyCallback);
            registerNotifyCallbackList.add(callback);
        }
    }

    /**
     * Only the entries are cleared. The list object stays, and so does any listener already given
     * to XMBleManager. Later notify events still arrive but reach no callback until new ones are
     * added.
     */
    public void JSWXMGlobal_removeAllRegisterNotify() {
        if (registerNotifyCallbackList != null) {
            registerNotifyCallbackList.clear();
        }
    }

    /**
     * A value that matches one of the four type constants is returned unchanged. Any other value
     * maps to Ble. For example, ConnectPlay returns ConnectPlay, but an unknown int also returns
     * Ble, so a caller cannot tell a bad input from a real Ble request. Using these constants as
     * case labels requires them to be compile-time int constants.
     */
    public static int getJSWXMFlutterCallbackTypeWithInt(int callbackTypeWithInt) {
        switch (callbackTypeWithInt) {
            case JSWXMFlutterCallbackType.JSWXMFlutterCallbackType_Ble: {
                return JSWXMFlutterCallbackType.JSWXMFlutterCallbackType_Ble;
            } case JSWXMFlutterCallbackType.JSWXMFlutterCallbackType_Wifi: {
                return JSWXMFlutterCallbackType.JSWXMFlutterCallbackType_Wifi;
            } case JSWXMFlutterCallbackType.JSWXMFlutterCallbackType_ConfigNetwork: {
                return JSWXMFlutterCallbackType.JSWXMFlutterCallbackType_ConfigNetwork;
            } case JSWXMFlutterCallbackType.JSWXMFlutterCallbackType_ConnectPlay: {
                return JSWXMFlutterCallbackType.JSWXMFlutterCallbackType_ConnectPlay;
            }
        }
        return JSWXMFlutterCallbackType.JSWXMFlutterCallbackType_Ble;
    }
}
