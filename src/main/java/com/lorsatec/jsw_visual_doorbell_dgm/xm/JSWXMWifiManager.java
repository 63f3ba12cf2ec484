/*
 * Runs the Wi‑Fi provisioning exchange with one BLE device through the XM BLE SDK, turning the
 * device's notifications into JSON result maps for JSWXMGlobalManager. A caller first calls
 * JSWXMWifi_initWifiAndGetWifiList, which clears the scanned list, starts the BLE service on the
 * global manager's current target device and registers a notify listener. The Wi‑Fi scan request
 * is written only after that registration reports success. Each scanned network then arrives as
 * its own notification and is forwarded on its own. JSWXMWifi_connectTargetWifi hands the
 * credentials to the global manager, JSWXMWifi_release sends the end‑binding command, and every
 * outgoing result passes through callbackResponse, which wraps it as a type plus a JSON data
 * string.
 */
package com.lorsatec.jsw_visual_doorbell_dgm.xm;

import android.text.TextUtils;

import com.lorsatec.jsw_visual_doorbell_dgm.xm.bean.JSWXMRegisterNotifyCallback;
import com.xm.ble.XMBleManager;
import com.xm.ble.bean.BleData;
import com.xm.ble.callback.XMWriteCallback;
import com.xm.ble.exception.BleException;
import com.jalvivia.linaction.utils.AppLog;
import com.jalvivia.linaction.utils.GsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// WIFI通讯管理类

public class JSWXMWifiManager {

    /**
     * Passed as the first argument to JSWXMRegisterNotifyCallback when the notify listener is
     * registered; the log lines here use their own literal prefixes instead.
     */
    private static final String TAG = "JSWXMWifiManager";
    /**
     * volatile so that a thread reading a non-null value in getInstance's unlocked first check
     * also sees a fully constructed object.
     */
    private static volatile JSWXMWifiManager instance;
    /**
     * Holds each scanned network payload with a non-empty ssid and bssid. It is cleared at the
     * start of each scan, but a network reported twice within one scan is added twice.
     */
    private List<BleData.Payload> mBleWifis = new ArrayList<>(); //扫描的wifi列表
    /**
     * Shared write callback for the scan request. It only logs, so a failed scan write produces no
     * result map for the caller.
     */
    private XMWriteCallback mXMWriteCallback = new XMWriteCallback() {
        @Override
        public void onWriteSuccess(int current, int total) {
            AppLog.log("orin debug JSWXMWifiManger 发送数据成功 page:" + current + " " + total);
        }

        @Override
        public void onWriteFailure(BleException exception) {
            AppLog.log("orin debug JSWXMWifiManger 发送数据失败:" + exception.getDescription());
        }
    };

    /**
     * Set from outside through JSWXMWifi_setViewActivated and read back through isViewActivated;
     * no other logic here depends on it.
     */
    private boolean viewActivated = false;      // 控制页面是否激活

    private JSWXMWifiManager() {}

    public boolean isViewActivated() {
        return viewActivated;
    }

    public void JSWXMWifi_setViewActivated(boolean viewActivated) {
        this.viewActivated = viewActivated;
    }

    // 获取配网实例 单例模式
    public static JSWXMWifiManager getInstance(){
        // The unlocked check skips locking once the instance exists. The second check inside the
        // lock stops two threads that both saw null from each creating an instance.
        if (instance == null) { // 避免不必要的同步
            synchronized (JSWXMWifiManager.class){
                if (instance == null) {
                    instance = new JSWXMWifiManager();
                }
            }
        }

        return instance;
    }

    private int getWifiListTimeout;
    /**
     * Order matters here: the service is started before the notify listener is registered, and the
     * scan itself is requested later from onNotifySuccessCallback. If there is no current target
     * device, startService does nothing, but registration still runs.
     */
    public void JSWXMWifi_initWifiAndGetWifiList(int timeout) {
        // Reuses the existing list so earlier scan results do not carry over; a new list is built
        // only if the field is null.
        if(mBleWifis != null) {
            mBleWifis.clear();
        } else {
            mBleWifis = new ArrayList<>();
        }
        // Stored per scan; JSWXMWifi_release resets it to 0.
        getWifiListTimeout = timeout;
        startService();
        registerNotify();
    }

    public void JSWXMWifi_release() {
        getWifiListTimeout = 0;
        // The callback bodies are empty, so neither success nor failure of the end-binding write
        // reaches the caller.
        XMBleManager.getInstance().sendEndBinding(new XMWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total) {
            }

            @Override
            public void onWriteFailure(BleException exception) {
            }
        });
    }

    public void JSWXMWifi_connectTargetWifi(String ssid, String pwd, String token, int timeout){
        // Password and token are masked so credentials never reach the log.
        AppLog.log("orin debug JSWXMWifiManger connectTargetWifi ssid = " + ssid + ", pwd = ***, token = ***");
        // Any empty argument returns silently, with no callback and no configuration started.
        if(TextUtils.isEmpty(ssid)) { return; }
        if(TextUtils.isEmpty(pwd)) { return; }
        if(TextUtils.isEmpty(token)) { return; }

        // The "ready" result is sent before JSWXMGlobal_initConfigNetwork, so the listener hears
        // it before configuration begins. It serializes to
        // {"ResponseCallbackKeyForWifi_connectTargetWifiReady":true}.
        HashMap responseDataMap= new HashMap<String, Object>();
        responseDataMap.put("ResponseCallbackKeyForWifi_connectTargetWifiReady",  true);
        callbackResponse(responseDataMap);

        JSWXMGlobalManager.getInstance().JSWXMGlobal_initConfigNetwork(ssid, pwd, token, timeout);
    }

    /**
     * 请求连接
     */
    private void startService() {
        // With no selected device this silently does nothing. Later steps in initialization still
        // run.
        if (JSWXMGlobalManager.getInstance().currentTargetBleDevice != null) {
            XMBleManager.getInstance().startService(JSWXMGlobalManager.getInstance().currentTargetBleDevice, 2);
        }
    }

    /**
     * 注册通知
     */
    private void registerNotify() {
        // Notification handling is started on the global manager before this listener is added.
        // Every notification then arrives as a map carrying a notifyType string and a notifyData
        // object.
        JSWXMGlobalManager.getInstance().JSWXMGlobal_startRegisterNotify();
        JSWXMGlobalManager.getInstance().JSWXMGlobal_addRegisterNotify(new JSWXMRegisterNotifyCallback(TAG, new JSWXMRegisterNotifyCallback.ResponseRegisterNotifyInterface() {
            @Override
            public void responseObject(Object response) {
                if(response == null) { return; }
                // Assumes the global manager always delivers a HashMap. Any other type throws
                // ClassCastException, because this listener has no try block.
                HashMap responseDataMap = (HashMap) response;
                String notifyType = (String)responseDataMap.get("notifyType");
                // A missing type, or a type other than the three handled below, is ignored.
                if(TextUtils.isEmpty(notifyType)) { return; }
                if (notifyType.equals("onBleSignalReception")) {               // 接收数据通知
                    onBleSignalReceptionCallback((BleData)responseDataMap.get("notifyData"));
                } else if (notifyType.equals("onNotifySuccess")) {           // 注册通知成功回调
                    onNotifySuccessCallback();
                } else if (notifyType.equals("onNotifyFailure")) {           // 注册通知失败回调
                    onNotifyFailureCallback((BleException)responseDataMap.get("notifyData"));
                }
            }
        }));
    }

    /**
     * 接收数据通知
     */
    private void onBleSignalReceptionCallback(BleData bleData) {
        // A null notification is dropped without a log entry.
        if(bleData == null) { return; }

        // Wraps all parsing so that a malformed payload is logged here instead of throwing into
        // the notify listener.
        try {
            // 1.数据通用解析
            int bleDataCmd = bleData.getCmd(); // 命令字
            int bleDataCode = bleData.getCode(); // 响应码

            BleData.Payload dataPayload = bleData.getPayload();
            // The common fields are only logged, with empty strings shown as "error". A missing
            // payload skips this block, and the command-specific switch below still runs.
            if(dataPayload != null) {
                String version = dataPayload.getVersion(); // 当前版本号
                String desc = dataPayload.getDesc(); // 描述
                String ssid = dataPayload.getSsid(); // wifi名称
                String bssid = dataPayload.getBssid(); // wifi的mac
                int rssi = dataPayload.getRssi(); // wifi信号强度
                int auth = dataPayload.getAuth(); // wifi加密方式
                // Stored with no label here; case 1000 forwards this same value as the channel
                // "chn".
                int process = dataPayload.getProcess();
                String random = dataPayload.getRandom(); // 随机数
                String sn = dataPayload.getSn(); // 设备sn
                AppLog.log("orin debug JSWXMWifiManger notify callback onBleSignalReception BleData: {bleDataCmd = " + bleDataCmd + ", bleDataCode = " + bleDataCode + "}。 \n" +
                        "Payload: {version = " + (TextUtils.isEmpty(version)? "error" : version)  + ", desc = " + (TextUtils.isEmpty(desc)? "error" : desc) + ", ssid = " + (TextUtils.isEmpty(ssid)? "error" : ssid)
                        + ", bssid = " + (TextUtils.isEmpty(bssid)? "error" : bssid) + ", rssi = " + rssi + ", auth = " + auth + ", process = " + process + ", random = " + (TextUtils.isEmpty(random)? "error" : random)
                        + ", sn = " + (TextUtils.isEmpty(sn)? "error" : sn) + "}。");

            }

            // 2.数据专项解析
            switch (bleDataCmd) {
                // Every case logs its payload as JSON. Only 1000 and 2 send anything to the
                // caller, and unlisted command codes do nothing.
                case 0: {                  // 获取设备版本信息 0
                    if(dataPayload == null) {
                        AppLog.log("orin debug JSWXMWifiManger XM_BLE_CMD_VERSION");
                    } else {
                        try {
                            AppLog.log("orin debug JSWXMWifiManger XM_BLE_CMD_VERSION, payload = " + GsonUtils.toJson(dataPayload));
                        } catch (Exception exception) {
                            AppLog.log("orin debug JSWXMWifiManger GsonUtils.toJson error = " + exception.toString());
                        }
                    }
                    break;
                }
                case 3: {               // 设备收到了并扫描WiFi请求 3
                    if(dataPayload == null) {
                        AppLog.log("orin debug JSWXMWifiManger XM_BLE_CMD_WIFI_SCAN 设备收到了并扫描WiFi请求");
                    } else {
                        try {
                            AppLog.log("orin debug JSWXMWifiManger XM_BLE_CMD_WIFI_SCAN 设备收到了并扫描WiFi请求, payload = " + GsonUtils.toJson(dataPayload));
                        } catch (Exception exception) {
                            AppLog.log("orin debug JSWXMWifiManger GsonUtils.toJson error = " + exception.toString());
                        }
                    }
                    break;
                }
                case 6: {                 // 交互秘钥 6
                    if(dataPayload == null) {
                        AppLog.log("orin debug JSWXMWifiManger XM_BLE_CMD_PROB_AES 交互秘钥回来 SDK已处理");
                    } else {
                        try {
                            AppLog.log("orin debug JSWXMWifiManger XM_BLE_CMD_PROB_AES 交互秘钥回来 SDK已处理, payload = " + GsonUtils.toJson(dataPayload));
                        } catch (Exception exception) {
                            AppLog.log("orin debug JSWXMWifiManger GsonUtils.toJson error = " + exception.toString());
                        }
                    }
                    break;
                }
                case 1000: {                 // 设备回复周围的wifi信号 1000
                    if(dataPayload == null) {
                        AppLog.log("orin debug JSWXMWifiManger XM_BLE_CMD_DEV_WIFI_LIST 搜索到的wifi");
                    } else {
                        try {
                            AppLog.log("orin debug JSWXMWifiManger XM_BLE_CMD_DEV_WIFI_LIST 搜索到的wifi, payload = " + GsonUtils.toJson(dataPayload));
                        } catch (Exception exception) {
                            AppLog.log("orin debug JSWXMWifiManger GsonUtils.toJson error = " + exception.toString());
                        }
                    }

                    // Returns rather than breaking; the effect is the same because nothing follows
                    // the switch.
                    if(dataPayload == null) { return; }
                    String ssid = dataPayload.getSsid();
                    String bssid = dataPayload.getBssid();
                    // A network missing either its name or its bssid is neither stored nor
                    // forwarded.
                    if(!TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(bssid)) { // 过滤掉blessid或者wifiSSid为空的
                        int auth = dataPayload.getAuth(); // wifi加密方式
                        int rssi = dataPayload.getRssi(); // wifi信号强度
                        int chn = dataPayload.getProcess(); // 信道
                        // Adds the payload object as received, not a copy of the fields read
                        // above.
                        mBleWifis.add(bleData.getPayload());
                        HashMap responseDataMap= new HashMap<String, Object>();
                        HashMap wifiMap = new HashMap<String, Object>();
                        wifiMap.put("ssid",  ssid);
                        wifiMap.put("bssid",  bssid);
                        wifiMap.put("auth",  auth);
                        wifiMap.put("rssi",  rssi);
                        wifiMap.put("chn",  chn);
                        // One network with ssid "Home", rssi -50 and channel 6 goes out as
                        // {"ResponseCallbackKeyForWifi_wifiList":{"ssid":"Home","bssid":...,"auth":...,"rssi":-50,"chn":6}}.
                        // Each network is sent on its own, so the caller builds the list itself.
                        responseDataMap.put("ResponseCallbackKeyForWifi_wifiList", wifiMap);
                        callbackResponse(responseDataMap);
                    }
                    break;
                }
                case 1001: {                  // 设备回复的绑定结果 1001
                    if(dataPayload == null) {
                        AppLog.log("orin debug JSWXMWifiManger XM_BLE_CMD_DEV_BIND_RESULT 设备回复的绑定结果");
                    } else {
                        try {
                            AppLog.log("orin debug JSWXMWifiManger XM_BLE_CMD_DEV_BIND_RESULT 设备回复的绑定结果, payload = " + GsonUtils.toJson(dataPayload));
                        } catch (Exception exception) {
                            AppLog.log("orin debug JSWXMWifiManger GsonUtils.toJson error = " + exception.toString());
                        }
                    }
                    break;
                }
                case 1002: {                 // 设备的日志 1002
                    if(dataPayload == null) {
                        AppLog.log("orin debug JSWXMWifiManger XM_BLE_CMD_DEV_BIND_LOG 设备的日志");
                    } else {
                        try {
                            AppLog.log("orin debug JSWXMWifiManger XM_BLE_CMD_DEV_BIND_LOG 设备的日志, payload = " + GsonUtils.toJson(dataPayload));
                        } catch (Exception exception) {
                            AppLog.log("orin debug JSWXMWifiManger GsonUtils.toJson error = " + exception.toString());
                        }
                    }
                    break;
                }
                case 1003: {                  // 设备的当前步骤 1003
                    if(dataPayload == null) {
                        AppLog.log("orin debug JSWXMWifiManger XM_BLE_CMD_DEV_BIND_PROCESS 设备的当前步骤");
                    } else {
                        try {
                            AppLog.log("orin debug JSWXMWifiManger XM_BLE_CMD_DEV_BIND_PROCESS 设备的当前步骤, payload = " + GsonUtils.toJson(dataPayload));
                        } catch (Exception exception) {
                            AppLog.log("orin debug JSWXMWifiManger GsonUtils.toJson error = " + exception.toString());
                        }
                    }
                    break;
                }
                case 1: {               // 设备已连接WiFi 1
                    if(dataPayload == null) {
                        AppLog.log("orin debug JSWXMWifiManger XM_BLE_CMD_WIFI_CONNECT");
                    } else {
                        try {
                            AppLog.log("orin debug JSWXMWifiManger XM_BLE_CMD_WIFI_CONNECT, payload = " + GsonUtils.toJson(dataPayload));
                        } catch (Exception exception) {
                            AppLog.log("orin debug JSWXMWifiManger GsonUtils.toJson error = " + exception.toString());
                        }
                    }
                    break;
                }
                case 2: {               // 设备已断开WiFi 2
                    if(dataPayload == null) {
                        AppLog.log("orin debug JSWXMWifiManger XM_BLE_CMD_WIFI_DISCONNECT");
                    } else {
                        try {
                            AppLog.log("orin debug JSWXMWifiManger XM_BLE_CMD_WIFI_DISCONNECT, payload = " + GsonUtils.toJson(dataPayload));
                        } catch (Exception exception) {
                            AppLog.log("orin debug JSWXMWifiManger GsonUtils.toJson error = " + exception.toString());
                        }
                    }

                    // A Wi‑Fi disconnect report is passed on as a fixed marker string, whether or
                    // not a payload came with it.
                    HashMap responseDataMap= new HashMap<String, Object>();
                    responseDataMap.put("ResponseCallbackKeyForWifi_bleDisconnect", "XM_BLE_CMD_WIFI_DISCONNECT");
                    callbackResponse(responseDataMap);

                    break;
                }
                case 4: {                 // 扫描周围设备的wifi 4
                    if(dataPayload == null) {
                        AppLog.log("orin debug JSWXMWifiManger XM_BLE_CMD_WIFI_LIST");
                    } else {
                        try {
                            AppLog.log("orin debug JSWXMWifiManger XM_BLE_CMD_WIFI_LIST, payload = " + GsonUtils.toJson(dataPayload));
                        } catch (Exception exception) {
                            AppLog.log("orin debug JSWXMWifiManger GsonUtils.toJson error = " + exception.toString());
                        }
                    }
                    break;
                }
                case 5: {                  // 配网状态信息 5
                    if(dataPayload == null) {
                        AppLog.log("orin debug JSWXMWifiManger XM_BLE_CMD_WIFI_STATUS");
                    } else {
                        try {
                            AppLog.log("orin debug JSWXMWifiManger XM_BLE_CMD_WIFI_STATUS, payload = " + GsonUtils.toJson(dataPayload));
                        } catch (Exception exception) {
                            AppLog.log("orin debug JSWXMWifiManger GsonUtils.toJson error = " + exception.toString());
                        }
                    }
                    break;
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            AppLog.log("orin debug JSWXMConfigNetworkManager onBleSignalReceptionCallback exception = " + exception.toString());
        }
    }

    /**
     * 注册通知成功回调
     */
    private void onNotifySuccessCallback() {
        AppLog.log("orin debug JSWXMWifiManger 注册通知成功 可以发送消息了");
        // The scan is requested only after notify registration succeeds, so the device's replies
        // (the 1000 entries) already have a listener to land in. Write progress goes to
        // mXMWriteCallback, which only logs.
        XMBleManager.getInstance().scanWifiList(mXMWriteCallback);
    }

    /**
     * 注册通知失败回调
     */
    private void onNotifyFailureCallback(BleException exception) {
        AppLog.log("orin debug JSWXMWifiManger 注册通知失败:" + exception.getDescription());

        HashMap responseDataMap= new HashMap<String, Object>();
        // The SDK error code is reported under the scan-timeout key. To the caller, a failed
        // registration looks like a scan timeout carrying that code.
        responseDataMap.put("ResponseCallbackKeyForWifi_scanWifiListTimeout",  exception.getCode());
        callbackResponse(responseDataMap);
    }

    /**
     * Every outgoing result is a small map with one key. Here it becomes
     * {"type":"ResponseCallbackKeyForWifi","data":"<that map as a JSON string>"}, so the data
     * arrives as a string and must be parsed a second time.
     */
    private void callbackResponse(HashMap responseDataMap) {
        // A null map returns without a log entry.
        if(responseDataMap == null) { return; }
        try {
            HashMap callbackDataMap = new HashMap();
            callbackDataMap.put("type", "ResponseCallbackKeyForWifi");
            String responseDataJsonString = "";
            try {
                // Gson errors are caught here so that a failed conversion leaves the string empty
                // instead of aborting through the outer catch.
                responseDataJsonString = GsonUtils.toJson(responseDataMap);
            } catch (Exception exception) {
                AppLog.log("orin debug JSWXMWifiManger GsonUtils.toJson error = " + exception.toString());
            }

            // If serialization failed or gave an empty string, the result is dropped and the
            // global manager hears nothing.
            if(TextUtils.isEmpty(responseDataJsonString)) { return; }
            callbackDataMap.put("data", responseDataJsonString);
            // All results from this class leave through this single call on the global manager; an
            // exception it throws is caught and logged below.
            JSWXMGlobalManager.getInstance().JSWXMGlobal_responseCallback(callbackDataMap);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.log("orin debug JSWXMWifiManager callbackResponse exception = " + e);
        }
    }
}
