/*
 * Provisions a BLE device onto Wi-Fi through XMBleManager and reports each stage to the global
 * manager as JSON messages of type ResponseCallbackKeyForConfigNetwork. An init call stores the
 * Wi-Fi credentials and token, subscribes to device notifications, writes the credentials to the
 * device and starts a one-second countdown; release clears that state and tells the device to
 * leave binding mode. Notifications update the stored serial and the current step, and a Wi-Fi
 * disconnect or a bind-result command ends the session as a success or a failure report. If the
 * countdown reaches zero first, the stored serial is reported so the outcome can be checked on the
 * server. All state lives in the fields of one shared instance, read and written from the caller,
 * the timer thread and the SDK callbacks.
 */
package com.lorsatec.jsw_visual_doorbell_dgm.xm;

import android.app.Activity;
import android.text.TextUtils;

import com.lorsatec.jsw_visual_doorbell_dgm.xm.bean.JSWXMRegisterNotifyCallback;
import com.lorsatec.jsw_visual_doorbell_dgm.xm.bean.XMBLEBindErrorCode;
import com.lorsatec.jsw_visual_doorbell_dgm.xm.bean.XMBLEBindProgressStep;
import com.xm.ble.XMBleManager;
import com.xm.ble.bean.BleData;
import com.xm.ble.callback.XMWriteCallback;
import com.xm.ble.exception.BleException;
import com.jalvivia.linaction.utils.AppLog;
import com.jalvivia.linaction.utils.GsonUtils;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton: every field below belongs to the single provisioning session in progress, so calling
 * init again overwrites the running session's credentials, timeout and timer.
 */
public class JSWXMConfigNetworkManager {

    private final static String TAG = "JSWXMConfigNetworkManager";
    private Activity activity;

    /**
     * Device serial, saved from any notification payload with a non-empty sn and from any result
     * that carries one; null until then and after release. The timeout path reports nothing while
     * it is empty.
     */
    private String xmSn;
    private String ssid;
    private String pwd;
    private String token;
    /**
     * Set only by a bind-process notification whose process value matches one of the seven known
     * steps; an unmatched value leaves the previous step in place, and release resets it to
     * unknown.
     */
    private int currentStep; //设备当前的配网步骤
    /**
     * Once true, the non-forced cancel does nothing; the forced cancel in release sets it too, and
     * release then clears it back to false for the next session.
     */
    private boolean isCancelCheckToken;
    private boolean viewActivated;

    /**
     * Remaining seconds, decremented once per timer tick. Example: init with 60 gives 59 on the
     * first tick, which runs at once, and reaches 0 on the sixtieth tick, about 59 seconds after
     * the start.
     */
    private int configNetworkTimeout;
    /**
     * Replaced on every start, because a cancelled Timer cannot be scheduled again.
     */
    private Timer connectTimer;
    /**
     * Counts credential re-sends triggered by a failed bind result; capped so that at most two
     * re-sends happen per session started from outside.
     */
    private int resetBindServerCount = 0;
    /**
     * Copy of the timeout given to init, kept because the countdown field is decremented to zero;
     * a re-send restarts the countdown from this value.
     */
    private int tempBackupConfigNetworkTimeout = 0;

    /**
     * volatile so that the double-checked locking below never hands out a reference to a
     * half-constructed instance.
     */
    private static volatile JSWXMConfigNetworkManager instance;

    /**
     * Private so that getInstance is the only way to obtain the manager.
     */
    private JSWXMConfigNetworkManager()
    {

    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check, made under the lock, stops two threads that both saw null from creating two
     * instances.
     */
    public static JSWXMConfigNetworkManager getInstance()
    {
        if(instance == null)
        {
            synchronized (JSWXMConfigNetworkManager.class)
            {
                if(instance == null)
                {
                    instance = new JSWXMConfigNetworkManager();
                }
            }
        }
        return instance;
    }

    /**
     * Each call with true registers another notify listener under the same TAG; whether a repeated
     * registration replaces the earlier one is up to the global manager. A call with false only
     * records the flag and does not unregister anything.
     */
    public void JSWXMConfigNetwork_setViewActivated(boolean viewActivated)
    {
        this.viewActivated = viewActivated;

        if(viewActivated)
        {
            registerNotify();
        }
    }

    /**
     * The listener is registered before the credentials are written so that replies to that write
     * reach the handlers, and the countdown starts after the write has been issued. The retry
     * counter is reset last; the re-send path saves and restores the count around its own call to
     * this method for that reason.
     */
    public void JSWXMConfigNetwork_init(String ssid, String pwd, String token, int configNetworkTimeout) {

        this.ssid = ssid;
        this.pwd = pwd;
        this.token = token;
        this.configNetworkTimeout = configNetworkTimeout;
        this.tempBackupConfigNetworkTimeout = configNetworkTimeout;

        //1. 激活页面并注册通知
        JSWXMConfigNetwork_setViewActivated(true);
        //2. 开始输入WiFi
        configWiFi();
        //3. 开启定时
        startConnectTimer();

        resetBindServerCount = 0;
    }

    /**
     * Stops the countdown first so the timer cannot call checkToken on cleared state, then wipes
     * the session fields and finally asks the device to end binding; both callbacks of that last
     * write ignore the result.
     */
    public void JSWXMConfigNetwork_release()
    {

        //1. 取消延时
        cancelCheckToken(true);

        //2. 参数初始化
        currentStep = XMBLEBindProgressStep.XMBLEBindProgressStepUnknown;
        // Clearing the serial keeps a later timeout or failure report from carrying the previous
        // device's sn.
        this.xmSn = null;
        // Reset after the forced cancel above set it, so that the first non-forced cancel of the
        // next session still stops its timer.
        this.isCancelCheckToken = false;

        this.ssid = null;
        this.pwd = null;
        this.token = null;

        this.viewActivated = false;
        this.configNetworkTimeout = 0;

        //3. 退出配网模式
        XMBleManager.getInstance().sendEndBinding(new XMWriteCallback() {
            @Override
            public void onWriteSuccess(int i, int i1) {

            }
            @Override
            public void onWriteFailure(BleException e) {

            }
        });
    }

    /**************************************Timer********************************************/

    private void startConnectTimer()
    {
        // Cancelling any earlier timer first means a restart, such as the re-init after a re-send,
        // never leaves two countdowns running.
        stopConnectTimer();

        connectTimer = new Timer();
        // The first tick runs with no delay and later ones about every second, all on the Timer's
        // own background thread, so the countdown field is changed off the calling thread.
        connectTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                // The guard keeps the value from going negative; a session started with a timeout
                // of zero or less times out on the very first tick.
                if(configNetworkTimeout > 0)
                {
                    configNetworkTimeout--;
                }

                AppLog.log("alex debug " + TAG + " current configNetworkTimeout = " + configNetworkTimeout);

                // Runs once per countdown: the task cancels its own timer right after calling
                // checkToken, so no later tick reaches this branch.
                if(configNetworkTimeout <= 0)
                {
                    // timed out: report the sn so the result can be checked on the server
                    configNetworkTimeout = 0;
                    checkToken();
                    stopConnectTimer();
                }

            }
        }, 0, 1000);
    }

    /**
     * Cancels but keeps the reference; calling cancel again on an already-cancelled Timer has no
     * further effect, so repeated stops do nothing extra.
     */
    private void stopConnectTimer()
    {
        if(connectTimer != null)
        {
            connectTimer.cancel();
        }
    }

    /*****************************ReceiveRequest*********************************/

    // 输入WiFi
    private void configWiFi()
    {
        // 先通知页面进度步骤为99
        HashMap updateProgressStepCallback = new HashMap();
        // This progress report goes out before the credentials are written, so the page receives a
        // step even if the device never answers.
        updateProgressStepCallback.put("ResponseCallbackKeyForConfigNetwork_updateProgressStep",99);
        callbackResponse(updateProgressStepCallback);

        // The null argument and the 86 are passed unchanged to the SDK; the write outcome reaches
        // mXMWriteCallback, whose failure branch ends the session with a failure report.
        XMBleManager.getInstance().configWiFi(token,ssid,null,pwd,86, mXMWriteCallback);
    }

    /**************************************Notify callback********************************************/

    private void registerNotify()
    {
        // Each notification arrives as a map whose notifyType picks the handler and whose
        // notifyData holds the BleData or BleException; a null map, an empty type or any other
        // type is ignored.
        JSWXMGlobalManager.getInstance().JSWXMGlobal_addRegisterNotify(new JSWXMRegisterNotifyCallback(TAG, new JSWXMRegisterNotifyCallback.ResponseRegisterNotifyInterface() {
            @Override
            public void responseObject(Object object) {
                if(object != null) {
                    // The casts rely on that map layout; a value of another type under these keys
                    // throws ClassCastException inside this listener.
                    HashMap hashMap = (HashMap) object;

                    String notifyType = (String) hashMap.get("notifyType");
                    if(!TextUtils.isEmpty(notifyType)) {
                        if (notifyType.equals("onBleSignalReception")) {
                            BleData bleData = (BleData) hashMap.get("notifyData");

                            onBleSignalReceptionCallback(bleData);

                        } else if (notifyType.equals("onNotifySuccess")) {

                            onNotifySuccessCallback();

                        } else if (notifyType.equals("onNotifyFailure")) {
                            BleException exception = (BleException) hashMap.get("notifyData");

                            onNotifyFailureCallback(exception);
                        }
                    }
                }
            }
        }));
    }

    //注册通知成功
    private void onNotifySuccessCallback()
    {
        // Only logs; init sends the credentials without waiting for this success.
        AppLog.log("alex debug " + TAG + " 注册通知成功 可以发送消息了");
    }

    //注册通知失败
    private void onNotifyFailureCallback(BleException exception)
    {
        // Only logs; the session is not ended here, so it then runs until the countdown or another
        // path finishes it.
        AppLog.log("alex debug " + TAG + " 注册通知失败:" + exception.getDescription());
    }

    //连接蓝牙成功之后返回信号
    private void onBleSignalReceptionCallback(BleData bleData)
    {
        // Null data is dropped without logging.
        if(bleData == null)
        {
            return;
        }

        // One catch guards the whole dispatch: any runtime error, for example a missing payload in
        // the two commands that read it without a null check, is logged and the notification is
        // dropped without ending the session.
        try {

            int bleDataCmd = bleData.getCmd();
            int bleDataCode = bleData.getCode();
            BleData.Payload payload = bleData.getPayload();

            // The payload fields are read here only for the log, where empty strings show as
            // error; a non-empty sn is also saved as the session serial.
            if(payload != null)
            {
                String payloadVersion = payload.getVersion();
                String payloadDesc = payload.getDesc();
                String payloadSsid = payload.getSsid();
                String payloadBssid = payload.getBssid();
                int payloadRssi = payload.getRssi();
                int payloadAuth = payload.getAuth();
                int payloadProcess = payload.getProcess();
                String payloadRandom = payload.getRandom();
                String payloadSn = payload.getSn();

                if(TextUtils.isEmpty(payloadVersion))
                {
                    payloadVersion = "error";
                }
                if(TextUtils.isEmpty(payloadDesc))
                {
                    payloadDesc = "error";
                }
                if(TextUtils.isEmpty(payloadSsid))
                {
                    payloadSsid = "error";
                }
                if(TextUtils.isEmpty(payloadBssid))
                {
                    payloadBssid = "error";
                }
                if(TextUtils.isEmpty(payloadRandom))
                {
                    payloadRandom = "error";
                }
                if(TextUtils.isEmpty(payloadSn))
                {
                    payloadSn = "error";
                } else {
                    // Saved whatever the command, so a serial seen in any earlier notification is
                    // available to the timeout and failure reports.
                    this.xmSn = payloadSn;
                }

                AppLog.log("alex debug " + TAG + " notify callback onBleSignalReception BleData: {"+"bleDataCmd = " + bleDataCmd + ", bleDataCode = " + bleDataCode + "}。 \n"
                        + "Payload: {"+"version = " + payloadVersion + ", " +
                        "desc = " + payloadDesc + ", " +
                        "ssid = " + payloadSsid + ", " +
                        "bssid = " + payloadBssid + ", " +
                        "rssi = " + payloadRssi + ", " +
                        "auth = " + payloadAuth + ", " +
                        "process = " + payloadProcess + ", "
                        + "random = " + payloadRandom + ", "
                        + "sn = " + payloadSn + "}。");

            }

            // Only commands 2, 1003 and 1001 change state or report a result; all other values
            // just log their payload as JSON or fall to the empty default.
            switch (bleData.getCmd()) {
                case 0://XM_BLE_CMD_VERSION

                    try {
                        if(payload != null)
                        {
                            AppLog.log("alex debug " + TAG + " XM_BLE_CMD_VERSION, payload = " + GsonUtils.toJson(payload));
                        }
                        else
                        {
                            AppLog.log("alex debug " + TAG + " XM_BLE_CMD_VERSION");
                        }
                    }catch (Exception e)
                    {
                        AppLog.log("alex debug " + TAG + " GsonUtils.toJson error = " + e.toString());
                    }

                    break;
                case 1://XM_BLE_CMD_WIFI_CONNECT

                    try {
                        if(payload != null)
                        {
                            AppLog.log("alex debug " + TAG + " XM_BLE_CMD_WIFI_CONNECT, payload = " + GsonUtils.toJson(payload));
                        }
                        else
                        {
                            AppLog.log("alex debug " + TAG + " XM_BLE_CMD_WIFI_CONNECT");
                        }
                    }catch (Exception e)
                    {
                        AppLog.log("alex debug " + TAG + " GsonUtils.toJson error = " + e.toString());
                    }

                    break;
                case 2://XM_BLE_CMD_WIFI_DISCONNECT

                    try {
                        if(payload != null)
                        {
                            AppLog.log("alex debug " + TAG + " XM_BLE_CMD_WIFI_DISCONNECT, payload = " + GsonUtils.toJson(payload));
                        }
                        else
                        {
                            AppLog.log("alex debug " + TAG + " XM_BLE_CMD_WIFI_DISCONNECT");
                        }
                    }catch (Exception e)
                    {
                        AppLog.log("alex debug " + TAG + " GsonUtils.toJson error = " + e.toString());
                    }

                    // A Wi-Fi disconnect reported by the device ends the session as a failure with
                    // code 2 and the last known serial, which may still be null.
                    configNetworkResult(false,xmSn,"XM_BLE_CMD_WIFI_DISCONNECT", 2);
                    break;
                case 3://XM_BLE_CMD_WIFI_SCAN

                    try {
                        if(payload != null)
                        {
                            AppLog.log("alex debug " + TAG + " XM_BLE_CMD_WIFI_SCAN 设备收到了并扫描WiFi请求, payload = " + GsonUtils.toJson(payload));
                        }
                        else
                        {
                            AppLog.log("alex debug " + TAG + " XM_BLE_CMD_WIFI_SCAN 设备收到了并扫描WiFi请求");
                        }
                    }catch (Exception e)
                    {
                        AppLog.log("alex debug " + TAG + " GsonUtils.toJson error = " + e.toString());
                    }

                    break;
                case 4://XM_BLE_CMD_WIFI_LIST
                    try {
                        if(payload != null)
                        {
                            AppLog.log("alex debug " + TAG + " XM_BLE_CMD_WIFI_LIST, payload = " + GsonUtils.toJson(payload));
                        }
                        else
                        {
                            AppLog.log("alex debug " + TAG + " XM_BLE_CMD_WIFI_LIST");
                        }
                    }catch (Exception e)
                    {
                        AppLog.log("alex debug " + TAG + " GsonUtils.toJson error = " + e.toString());
                    }

                    break;
                case 5://XM_BLE_CMD_WIFI_STATUS
                {
                    try {
                        if(payload != null)
                        {
                            AppLog.log("alex debug " + TAG + " XM_BLE_CMD_WIFI_STATUS, payload = " + GsonUtils.toJson(payload));
                        }
                        else
                        {
                            AppLog.log("alex debug " + TAG + " XM_BLE_CMD_WIFI_STATUS");
                        }
                    }catch (Exception e)
                    {
                        AppLog.log("alex debug " + TAG + " GsonUtils.toJson error = " + e.toString());
                    }
                }
                break;
                case 6://XM_BLE_CMD_PROB_AES//交互密钥回来

                    try {
                        if(payload != null)
                        {
                            AppLog.log("alex debug " + TAG + " XM_BLE_CMD_PROB_AES 交互秘钥回来 SDK已处理, payload = " + GsonUtils.toJson(payload));
                        }
                        else
                        {
                            AppLog.log("alex debug " + TAG + " XM_BLE_CMD_PROB_AES 交互秘钥回来 SDK已处理");
                        }
                    }catch (Exception e)
                    {
                        AppLog.log("alex debug " + TAG + " GsonUtils.toJson error = " + e.toString());
                    }

                    break;
                case 1003://XM_BLE_CMD_DEV_BIND_PROCESS//设备的当前步骤

                    try {
                        if(payload != null)
                        {
                            AppLog.log("alex debug " + TAG + " XM_BLE_CMD_DEV_BIND_PROCESS 设备的当前步骤, payload = " + GsonUtils.toJson(payload));
                        }
                        else
                        {
                            AppLog.log("alex debug " + TAG + " XM_BLE_CMD_DEV_BIND_PROCESS 设备的当前步骤");
                        }
                    }catch (Exception e)
                    {
                        AppLog.log("alex debug " + TAG + " GsonUtils.toJson error = " + e.toString());
                    }

                    // The raw process value is forwarded to the page even when it matches none of
                    // the known steps; only currentStep ignores unknown values.
                    int currPs = bleData.getPayload().getProcess();
                    if(currPs == XMBLEBindProgressStep.XMBLEBindProgressStepConnectWiFi)
                    {
                        currentStep = XMBLEBindProgressStep.XMBLEBindProgressStepConnectWiFi;
                    }
                    else if(currPs == XMBLEBindProgressStep.XMBLEBindProgressStepReadInfo)
                    {
                        currentStep = XMBLEBindProgressStep.XMBLEBindProgressStepReadInfo;
                    }
                    else if(currPs == XMBLEBindProgressStep.XMBLEBindProgressStepGetMQTT)
                    {
                        currentStep = XMBLEBindProgressStep.XMBLEBindProgressStepGetMQTT;
                    }
                    else if(currPs == XMBLEBindProgressStep.XMBLEBindProgressStepConnectMQTT)
                    {
                        currentStep = XMBLEBindProgressStep.XMBLEBindProgressStepConnectMQTT;
                    }
                    else if(currPs == XMBLEBindProgressStep.XMBLEBindProgressStepGetBindInfo)
                    {
                        currentStep = XMBLEBindProgressStep.XMBLEBindProgressStepGetBindInfo;
                    }
                    else if(currPs == XMBLEBindProgressStep.XMBLEBindProgressStepSaveBindInfo)
                    {
                        currentStep = XMBLEBindProgressStep.XMBLEBindProgressStepSaveBindInfo;
                    }
                    else if(currPs == XMBLEBindProgressStep.XMBLEBindProgressStepReportResult)
                    {
                        currentStep = XMBLEBindProgressStep.XMBLEBindProgressStepReportResult;
                    }

                    HashMap updateProgressStepCallback = new HashMap();
                    updateProgressStepCallback.put("ResponseCallbackKeyForConfigNetwork_updateProgressStep",currPs);
                    callbackResponse(updateProgressStepCallback);

                    AppLog.log("alex debug " + TAG + " XM_BLE_CMD_DEV_BIND_PROCESS process = " + currPs);

                    break;
                case 1002://XM_BLE_CMD_DEV_BIND_LOG//设备的日志

                    try {
                        if(payload != null)
                        {
                            AppLog.log("alex debug " + TAG + " XM_BLE_CMD_DEV_BIND_LOG 设备的日志, payload = " + GsonUtils.toJson(payload));
                        }
                        else
                        {
                            AppLog.log("alex debug " + TAG + " XM_BLE_CMD_DEV_BIND_LOG 设备的日志");
                        }
                    }catch (Exception e)
                    {
                        AppLog.log("alex debug " + TAG + " GsonUtils.toJson error = " + e.toString());
                    }

                    break;
                case 1001://XM_BLE_CMD_DEV_BIND_RESULT//设备回复的绑定结果
                {
                    try {
                        if(payload != null)
                        {
                            AppLog.log("alex debug " + TAG + " XM_BLE_CMD_DEV_BIND_RESULT 设备回复的绑定结果, payload = " + GsonUtils.toJson(payload));
                        }
                        else
                        {
                            AppLog.log("alex debug " + TAG + " XM_BLE_CMD_DEV_BIND_RESULT 设备回复的绑定结果");
                        }
                    }catch (Exception e)
                    {
                        AppLog.log("alex debug " + TAG + " GsonUtils.toJson error = " + e.toString());
                    }

                    // Three outcomes: success with a serial reports success and returns; code -1
                    // falls straight through to the failure report; any other code first tries a
                    // credential re-send while retries remain and the device is still connected.
                    // Success with an empty serial also ends in the failure report.
                    int bindResultCode = bleData.getCode();
                    String bindResultSn = bleData.getPayload().getSn();
                    String bindResultMsg = bleData.getPayload().getDesc();

                    if (bindResultCode == XMBLEBindErrorCode.XMBLEBindErrorCodeSuccess) {
                        //success
                        if (!TextUtils.isEmpty(bindResultSn))
                        {
                            if(TextUtils.isEmpty(bindResultMsg)) {
                                bindResultMsg = "";
                            }
                            configNetworkResult(true,bindResultSn,bindResultMsg,bindResultCode);
                            AppLog.log("alex debug " + TAG + " XM_BLE_CMD_DEV_BIND_RESULT success bindResultSn = " + bindResultSn +", bindResultMsg = "+ bindResultMsg+", bindResultCode = "+ bindResultCode);
                            return;
                        }

                    } else if (bindResultCode == -1) {
                        //failed
                        AppLog.log("alex debug " + TAG + " XM_BLE_CMD_DEV_BIND_RESULT fail , bindResultCode = "+ bindResultCode);
                    } else {
                        // Example: the first result with such a code raises the count from 0 to 1
                        // and re-sends, the second raises it to 2 and re-sends, the third sees 2
                        // and reports failure. When no device is connected the count is still used
                        // up and failure is reported at once.
                        if(resetBindServerCount<2){
                            resetBindServerCount = resetBindServerCount + 1;
                            if(XMBleManager.getInstance().getCurrentDevice() != null && XMBleManager.getInstance().isConnected(XMBleManager.getInstance().getCurrentDevice())) {
                                // If this reset write succeeds, init runs again; if it fails
                                // nothing happens here and the countdown keeps running, so the
                                // session ends by timeout or by a later notification.
                                XMBleManager.getInstance().sendRestInputWiFi(new XMWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int i, int i1) {
                                        // Re-init runs on the BLE write callback thread. It sends
                                        // the same credentials again and restarts the countdown
                                        // from the original timeout; the retry count survives it.
                                        int retries = resetBindServerCount;
                                        JSWXMConfigNetwork_init(ssid,pwd,token,tempBackupConfigNetworkTimeout);
                                        resetBindServerCount = retries;
                                    }

                                    @Override
                                    public void onWriteFailure(BleException e) {

                                    }
                                });
                                // Returns without a report: the outcome is left to the re-sent
                                // attempt.
                                return;
                            }
                        }
                    }

                    // Falls back to the stored serial so the failure report names the device
                    // whenever any earlier notification carried its sn.
                    if(TextUtils.isEmpty(bindResultSn)){
                        bindResultSn = xmSn;
                    }

                    if(TextUtils.isEmpty(bindResultMsg)) {
                        bindResultMsg = "";
                    }
                    // Marks failures that came from a bind-result command; for example a desc of X
                    // becomes "bind server fail: X", and an empty desc gives "bind server fail: ".
                    bindResultMsg = "bind server fail: "+bindResultMsg;
                    configNetworkResult(false,bindResultSn,bindResultMsg,bindResultCode);

                    AppLog.log("alex debug " + TAG + " XM_BLE_CMD_DEV_BIND_RESULT fail bindResultSn = " + bindResultSn +", bindResultMsg = "+ bindResultMsg +", bindResultCode = "+ bindResultCode);

                }
                break;
                default:
                    break;
            }
        }catch (Exception e)
        {
            e.printStackTrace();
            AppLog.log("alex debug " + TAG + " onBleSignalReceptionCallback exception = " + e.toString());
        }

    }


    /**************************************Write callback********************************************/

    private XMWriteCallback mXMWriteCallback = new XMWriteCallback() {

        // Only logs the two counters; the session moves forward through device notifications, not
        // through this callback.
        @Override
        public void onWriteSuccess(int current, int total) {

            AppLog.log("alex debug " + TAG + " 发送数据成功 page:" + current + " " + total);
        }

        // Any failed credential write ends the session as a failure carrying the exception's code,
        // with an empty sn when no serial is known yet.
        @Override
        public void onWriteFailure(BleException exception) {

            AppLog.log("alex debug " + TAG + " 发送数据失败:" + exception.getDescription());

            configNetworkResult(false,TextUtils.isEmpty(xmSn)?"":xmSn,"response callback fail: Error timeout",exception.getCode());
        }
    };

    /**************************************Timer count down********************************************/

    private void checkToken()
    {
        // Runs on the timer thread when the countdown ends. Devices are disconnected first, even
        // when no serial is known; in that case nothing is sent and the page gets no timeout
        // message from here.
        AppLog.log("alex debug " + TAG + " checkToken");

        XMBleManager.getInstance().disconnectAllDevice();

        // Copied to a local so that the check and the use below see the same value even if another
        // thread changes the field in between.
        String tempSn = this.xmSn;
        if(TextUtils.isEmpty(tempSn))
        {
            return;
        }

        // The report is nested: the outer map has a single key whose value holds isSuccess false,
        // the serial, a fixed msg and code -1, and callbackResponse turns the outer map into JSON.
        HashMap timeoutAndCheckResult = new HashMap();
        HashMap timeoutAndCheckResultInServer = new HashMap();
        timeoutAndCheckResultInServer.put("isSuccess",false);
        timeoutAndCheckResultInServer.put("sn",tempSn);
        timeoutAndCheckResultInServer.put("msg","timeoutAndCheckResultInServer");
        timeoutAndCheckResultInServer.put("code",-1);
        timeoutAndCheckResult.put("ResponseCallbackKeyForConfigNetwork_timeoutAndCheckResultInServer",timeoutAndCheckResultInServer);
        callbackResponse(timeoutAndCheckResult);
    }

    /**
     * A non-forced call stops the timer only the first time in a session; a forced call always
     * does. Example: a success report cancels and sets the flag, so a later failure report's
     * cancel is skipped, while release forces it regardless.
     */
    private void cancelCheckToken(boolean isForce)
    {
        if(isForce || !this.isCancelCheckToken)
        {
            this.isCancelCheckToken = true;

            stopConnectTimer();
        }
    }



    /*****************************Result*********************************/

    private void configNetworkResult(boolean isSuccess, String sn, String msg,int code)
    {
        // An empty sn keeps the stored serial instead of erasing it.
        if(!TextUtils.isEmpty(sn))
        {
            this.xmSn = sn;
        }
        // Both paths cancel the countdown and end by disconnecting every BLE device.
        if(isSuccess)
        {
            configNetworkSuccess(isSuccess,sn, msg, code);
        } else
        {
            configNetworkFailed(isSuccess,sn, msg, code);
        }

        // 断开所有蓝牙设备
        XMBleManager.getInstance().disconnectAllDevice();
    }

    /**
     * Builds a map with one success key holding the result fields; isSuccess is always true here
     * because only the success branch of configNetworkResult calls this method.
     */
    private void configNetworkSuccess(boolean isSuccess, String sn, String msg,int code)
    {
        cancelCheckToken(false);
        HashMap configSuccess = new HashMap();
        HashMap configSuccessData = new HashMap();
        configSuccessData.put("isSuccess",isSuccess);
        configSuccessData.put("sn",sn);
        configSuccessData.put("msg",msg);
        configSuccessData.put("code",code);
        configSuccess.put("ResponseCallbackKeyForConfigNetwork_configSuccess",configSuccessData);

        callbackResponse(configSuccess);

    }

    /**
     * Same shape as the success message but under the configFail key; its non-forced cancel stops
     * the timer only if nothing earlier in this session already cancelled it.
     */
    private void configNetworkFailed(boolean isSuccess,String sn, String msg,int code)
    {
        cancelCheckToken(false);

        HashMap configFailed = new HashMap();
        HashMap configFailedData = new HashMap();
        configFailedData.put("isSuccess",isSuccess);
        configFailedData.put("sn",sn);
        configFailedData.put("msg",msg);
        configFailedData.put("code",code);
        configFailed.put("ResponseCallbackKeyForConfigNetwork_configFail",configFailedData);

        callbackResponse(configFailed);
    }



    /**********************************Response Callback***********************************/

    //callback响应
    private void callbackResponse(HashMap dataMap)
    {
        // Wraps the given map as a JSON string under data next to a fixed type key, so the
        // receiver gets type and an already serialised data; a null map, or serialisation that
        // throws or yields an empty string, sends nothing.
        if(dataMap != null) {

            try {
                HashMap sendDataMap = new HashMap();
                sendDataMap.put("type", "ResponseCallbackKeyForConfigNetwork");

                String jsonStr = "";
                try {
                    jsonStr = GsonUtils.toJson(dataMap);
                } catch (Exception e) {
                    AppLog.log("alex debug " + TAG + " GsonUtils.toJson error = " + e.toString());
                }
                if (TextUtils.isEmpty(jsonStr)) {
                    return;
                }
                sendDataMap.put("data", jsonStr);

                // Handed over on whatever thread called this: the timer thread for timeouts, the
                // thread that delivered a notification or write callback, or the caller's thread
                // for the first progress step.
                JSWXMGlobalManager.getInstance().JSWXMGlobal_responseCallback(sendDataMap);

            } catch (Exception e) {
                e.printStackTrace();
                AppLog.log("alex debug " + TAG + " callbackResponse exception = " + e);
            }
        }
    }

}
