/*
 * Keeps one process-wide MQTT connection over TLS and passes connection, status and message events
 * to registered listeners on the Handler given to setHandler. fetchConfig fills the shared setting
 * with broker host, port, credentials and topics. connect then runs connectTask on a pool thread,
 * and connectListener subscribes to the configured topic once the broker accepts. Incoming
 * messages go through handleResponse, which matches a "seq" field against pendingRequests to find
 * the request being answered. With auto-connect on, resuming an activity or a connectivity change
 * calls connect, pausing schedules a delayed disconnect, and a lost connection starts
 * reconnectTask. setHandler must be called before any connect or notify method, because they use
 * handler without a null check.
 */
package com.xm.xm_mqtt;

import android.app.Activity;
import android.app.Application;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.xm.xm_log_lib.LogFileManager;
import com.xm.xm_mqtt.bean.XmMqttInfo;
import com.xm.xm_mqtt.bean.XmMqttMsgType;
import com.xm.xm_mqtt.bean.XmMqttSetting;
import com.xm.xm_mqtt.bean.XmMqttStatus;
import com.xm.xm_mqtt.callback.XmMqttListener;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

public class MqttManager {
    /**
     * Created lazily and only inside the synchronized getInstance, so every caller shares one
     * manager.
     */
    private static MqttManager instance;
    /**
     * Final, so the same object is mutated by fetchConfig and clearSetting and read by every task;
     * handleResponse also locks on it while it touches pendingRequests.
     */
    private final XmMqttSetting setting = new XmMqttSetting();

    private MqttManager() {

    }

    private boolean debug = false;
    /**
     * Set to true when the app key or secret is empty; nothing here sets it back to false.
     */
    protected boolean configMissing = false;

    /**
     * A copy-on-write list lets the posted loops iterate while listeners are added or removed on
     * other threads; the synchronized blocks make the contains-then-add check a single step.
     */
    protected List<XmMqttListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Topics subscribed on the current client. connect clears the list before each new client, so
     * the configured topic is subscribed again after a reconnect.
     */
    protected List<String> subscribedTopics = new ArrayList<>();
    /**
     * Outstanding requests keyed by their seq string; handleResponse removes an entry and cancels
     * its Handler callback when the matching reply arrives.
     */
    protected Map<String, MqttTask> pendingRequests = new HashMap<>();

    private Handler handler;
    private String appKey;
    private String appSecret;
    private Application application;
    private NetworkReceiver networkReceiver;

    protected MqttAsyncClient client;

    public static synchronized MqttManager getInstance() {
        if (instance == null) {
            instance = new MqttManager();
        }
        return instance;
    }

    /**
     * Returns 1 when the listener is added and 0 for null or for a listener that is already
     * registered.
     */
    public int addListener(XmMqttListener listener) {

        synchronized (listeners) {
            if (listener == null||listeners.contains(listener)) {
                return 0;
            }
            listeners.add(listener);
            log("mqtt 消息监听数量：" + listeners.size());
        }

        return 1;

    }

    /**
     * resultCode starts as the caller's code and is replaced by the matching request's priority
     * when the payload's seq is pending. For a "WatchDevice" reply, a request with priority
     * mqtt_wake_up is completed and removed; any other priority is reported as mqtt_wake_up_cs and
     * stays pending with its callback still scheduled.
     */
    public synchronized void handleResponse(int code, String topic, String payload) {

        // These shared fields are reset on every call, and the method is synchronized so two
        // replies cannot interleave their updates.
        resultCode = code;
        result = false;
        String seq = null;
        lastResponse = null;
        lastRequest = null;

        if (payload != null) {
            try {
                lastResponse = new JSONObject(payload);

                // Without a seq no pending request can match. Without a result field, result stays
                // false.
                if (lastResponse.has("seq")) {
                    seq = lastResponse.getString("seq");
                }

                if (lastResponse.has("result")) {
                    result = lastResponse.getBoolean("result");
                }

                boolean isWatch = false;

                if (lastResponse.has("actionId")) {
                    String action = lastResponse.getString("actionId");
                    if ("WatchDevice".equals(action)) {
                        isWatch = true;
                    }
                }

                if (seq != null && pendingRequests.containsKey(seq)) {
                    synchronized (setting) {
                        lastRequest = pendingRequests.get(seq);
                        resultCode = lastRequest.getPriority();
                        if (isWatch) {
                            if (resultCode == XmMqttMsgType.mqtt_wake_up) {
                                handler.removeCallbacks(lastRequest);
                                pendingRequests.remove(seq);
                            } else {
                                resultCode = XmMqttMsgType.mqtt_wake_up_cs;
                            }
                        } else {
                            handler.removeCallbacks(lastRequest);
                            pendingRequests.remove(seq);
                        }
                    }
                    log("seq响应：" + seq + "  cmd:" + resultCode);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The code, result and response are copied now because the post runs later and a newer
        // response can overwrite them before then.
        final int handle_code = resultCode;
        final boolean handle_result = result;
        final JSONObject handle_response = lastResponse;
        handler.post(() -> {
            for (XmMqttListener listener : listeners) {
                try {
                    listener.onMessageArrived(handle_code, handle_result, topic, handle_response);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Android logging only happens in debug mode. The file logger is found once by reflection:
     * logFileState is -1 until the first call, then 1 if the class exists and 0 if not.
     */
    public void log(String msg) {
        if (debug) {
            Log.e("xm_mqtt", msg);
        }
        if (logFileState == -1) {
            try {
                Class.forName("com.xm.xm_log_lib.LogFileManager");
                logFileState = 1;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                logFileState = 0;
            }
        }

        if (logFileState == 1) {
            LogFileManager.get().putMqttLog(msg);
        }

    }

    /**
     * Only stores the values; fetchConfig reads them later. An empty key or secret marks the
     * config as missing and posts Status_Illegal_Error.
     */
    public void configAppKey(String appKey, String appSecret){

        this.appKey = appKey;
        this.appSecret = appSecret;
        if(TextUtils.isEmpty(this.appKey)||TextUtils.isEmpty(this.appSecret)){
            configMissing = true;
            notifyStatus(XmMqttStatus.Status_Illegal_Error);
        }
    }

    /**
     * Returns 1 only when a registered listener was removed.
     */
    public int removeListener(XmMqttListener listener) {
        synchronized (listeners) {
            if (listener == null) {
                return 0;
            }
            if (listeners.contains(listener)) {
                listeners.remove(listener);
                log("mqtt 消息监听数量：" + listeners.size());
                return 1;
            }
        }
        return 0;
    }

    //可以被子类重写
    public void onCleared() {

    }

    /**
     * Listeners are called 500 ms later, and each gets the arguments in the order (result, cmd).
     */
    public void notifySendResult(final int cmd, final int result) {

        handler.postDelayed(() -> {
            for (XmMqttListener listener : listeners) {
                try {
                    listener.onMessageSendResult(result, cmd);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }, 500);

    }

    /**
     * The caller must ensure client is non-null. The QoS passed is the list size after adding, so
     * the first topic after a reconnect is subscribed with QoS 1. The topic is recorded before the
     * call, so after a MqttException it stays listed and is skipped until the next connect clears
     * the list.
     */
    protected void subscribe(String topic) {

        if (client.isConnected() && topic != null && !subscribedTopics.contains(topic)) {
            try {
                log("开始订阅:" + topic);
                subscribedTopics.add(topic);
                client.subscribe(topic,subscribedTopics.size());
            } catch (MqttException e) {
                e.printStackTrace();
            }
        } else {
            log("忽略订阅");
        }
    }

    protected void notifyConnect(final boolean result) {
        handler.post(() -> {
            for (XmMqttListener listener : listeners) {
                listener.onConnect(result);
            }
        });
    }

    /**
     * Set when connectTask starts and used by connectListener to log how long the connect took.
     */
    private long connectStartTime;

    /**
     * Returns -1 if no application is set, otherwise 0. Disabling unregisters both callbacks and
     * sets application to null, so connect and this method return early until setApplication is
     * called again. Unregister errors, such as a receiver that was never registered, are ignored.
     */
    protected int enableAutoConnect(boolean isAuto) {
        //保证application不为空
        if (application == null) {
            log("请先初始化 init()");
            return -1;
        }
        setting.setAutoConnect(isAuto);

        if (!isAuto) {
            if (application != null) {
                try {
                    application.unregisterActivityLifecycleCallbacks(lifecycleCallback);
                    application.unregisterReceiver(networkReceiver);
                } catch (Exception e) {
                }
                application = null;
                networkReceiver = null;
            }

        } else {
            application.registerActivityLifecycleCallbacks(lifecycleCallback);
            networkReceiver = new NetworkReceiver();
            networkReceiver.setNetworkListener(networkCallback);
            IntentFilter networkFilter = new IntentFilter();
            networkFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            application.registerReceiver(networkReceiver, networkFilter);
        }

        return 0;
    }
    protected void notifyStatus(int status) {
        handler.post(() -> {
            for (XmMqttListener listener : listeners) {
                listener.onStatusChange(status);
            }
        });
    }

    /**
     * Guards against parallel connect attempts; reconnectTask also reads it to wait for an attempt
     * in progress.
     */
    private boolean connecting;

    /**
     * Updated by the resume and pause callbacks. networkCallback and disconnectTask read it.
     */
    private boolean isForeground;

    public String getAppKey() {
        return appKey;
    }

    /**
     * isAutoConnect is only logged; the callers here pass 1 for a network change, 2 for a resume
     * and 4 for a reconnect. Removing disconnectTask first keeps a connection alive when the app
     * returns before the delay ends. An invalid config starts fetchConfig and returns, so a later
     * trigger has to call connect again once the fetch succeeds.
     */
    protected void connect(int isAutoConnect) {
        //保证application不为空
        handler.removeCallbacks(disconnectTask);
        if (application == null) {
            log("请先初始化 init()");
            return;
        }

        if (fetchingConfig) {
            log("获取配置中");
            return;
        }

        // 1. 配置有效性检查
        if (!setting.isConfig()) {
            log("配置无效");
            fetchConfig();
            return;
        }

        // 2. 正在连接则跳过
        if (connecting) {
            return;
        }
        // 3. 已连接检查
        if (!isConnected()) {

            log("\n\nMQTT参数:" + setting.toString());

            // Closes any leftover client that is no longer connected before a new one is built.
            stopClient();

            log("开始连接:" + isAutoConnect);
            subscribedTopics.clear();

            // The flag is set before the task is queued and cleared only by connectListener,
            // connectionLost or a connectTask that throws, so repeated triggers do not start
            // parallel connects.
            connecting = true;
            ThreadPoolHelper.execute(connectTask);
        }

    }

    private IMqttActionListener connectListener = new IMqttActionListener() {

        // A success less than 1000 ms after the previous one only clears connecting, so a repeated
        // callback does not subscribe or notify twice.
        private long lastSuccessTime;

        @Override
        public void onSuccess(IMqttToken iMqttToken) {

            log("onSuccess:" + iMqttToken.getClient().getClientId());
            connecting = false;
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastSuccessTime < 1000) {
                return;
            }
            lastSuccessTime = currentTime;
            log("连接成功  time:" + (System.currentTimeMillis() - connectStartTime));
            subscribe(setting.getSubscribe());
            notifyConnect(true);
            notifyStatus(XmMqttStatus.Status_Connected);
        }

        @Override
        public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
            connecting = false;
            log("连接失败：" + throwable.getMessage());
            // The client id is cleared from setting and the failed client is closed before
            // listeners hear of the failure.
            setting.setClientId(null);
            stopClient();
            throwable.printStackTrace();
            notifyConnect(false);

        }
    };

    /**
     * The connectivity value is ignored; any change reconnects, but only in the foreground with
     * auto-connect on.
     */
    private NetworkReceiver.NetworkListener networkCallback = connectivity -> {
        if (isForeground&&setting.isAutoConnect()) {
            connect(1);
        }
    };
    private Application.ActivityLifecycleCallbacks lifecycleCallback = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Each resume marks the app as foreground and, with auto-connect on, starts a connect;
            // connect returns early if already connected or connecting.
            isForeground = true;
            if (setting.isAutoConnect())
                connect(2);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Pausing starts the delayed disconnect instead of closing at once, so switching
            // between activities keeps the connection.
            isForeground = false;
            if (setting.isAutoConnect()) {
                scheduleDisconnect();
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };


    /**
     * Checks isForeground again at run time, since a resume may have come in after this task was
     * posted.
     */
    private Runnable disconnectTask = () -> {
        if (!isForeground) { // 双重检查前后台状态
            if (client != null) {
                stopClient();
            }
        }
    };


    /**
     * Removes a connectTask still waiting in the pool so no connect starts after the app has gone
     * to the background.
     */
    private void scheduleDisconnect() {
        ThreadPoolHelper.remove(connectTask);
        handler.postDelayed(disconnectTask, setting.getAuto_disconnect_time());
    }

    private MqttCallback mqttCallback = new MqttCallback() {
        // Clears connecting, closes the dead client and posts reconnectTask after
        // auto_connect_time; any exception is swallowed so it does not reach the client's callback
        // thread.
        @Override
        public void connectionLost(Throwable throwable) {

            log("connectionLost");
            try {
                connecting = false;
                notifyStatus(XmMqttStatus.Status_Disconnect);
                stopClient();
                handler.postDelayed(reconnectTask, setting.getAuto_connect_time());
                if (throwable != null)
                    throwable.printStackTrace();
            } catch (Exception e) {

            }

        }

        @Override
        public void messageArrived(String s, MqttMessage mqttMessage) {
            log("messageArrived:  " + mqttMessage.toString());
            // Broker messages always enter handleResponse with code 0.
            handleResponse(0, s, mqttMessage.toString());
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

            log("发送完成");
            notifySendComplete();
        }
    };

    private Runnable connectTask = () -> {
        try {
            connectStartTime = System.currentTimeMillis();
            String broker = "ssl://";
            broker += setting.getHost();
            broker += ":" + setting.getPort();
            String clientId = setting.getClientId();
            MemoryPersistence persistence = new MemoryPersistence();
            client = new MqttAsyncClient(broker, clientId, persistence);
            client.setCallback(mqttCallback);
            MqttConnectOptions connOpts = new MqttConnectOptions();
            connOpts.setSocketFactory(createSslSocketFactory());
            connOpts.setAutomaticReconnect(setting.isAutoConnect());
            connOpts.setCleanSession(true);
            connOpts.setConnectionTimeout(10);
            connOpts.setKeepAliveInterval(60);
            connOpts.setUserName(setting.getUserName());
            connOpts.setPassword(setting.getPassword().toCharArray());
            // The client id is passed as the user context of the connect token.
            client.connect(connOpts, setting.getClientId(), connectListener);
            log("连接中：" + setting.toString());

        } catch (Exception e) {
            e.printStackTrace();
            log("连接异常：" + e.getLocalizedMessage());
            // No connect was started, so no listener will clear the flag.
            connecting = false;
        }

    };

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public String getAppSecret() {
        return appSecret;
    }


    /**
     * While a connect is in progress the task reposts itself. With a valid config and auto-connect
     * on, it calls connect and reposts every auto_connect_time until isConnected is true. It stops
     * reposting when the config is invalid or auto-connect is off.
     */
    private Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {

            // 1. 状态检查：已连接则不再调度
            if (!isConnected()) {
                if (connecting) {
                    handler.postDelayed(reconnectTask, setting.getAuto_connect_time());
                    return;
                }
                if(setting.isConfig()){

                    if (setting.isAutoConnect()) {
                        connect(4);
                        // 2. 自调度机制（通过重新投递实现持续调度）
                        handler.postDelayed(reconnectTask, setting.getAuto_connect_time());
                    }
                }
            }
        }
    };


    public MqttAsyncClient getClient() {
        return client;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Source for nextRequestId.
     */
    Random random = new Random();
    JSONObject lastResponse = null;

    public Map<String, MqttTask> getPendingRequests() {
        return pendingRequests;
    }

    public XmMqttSetting getSetting() {
        return setting;
    }

    private boolean fetchingConfig;

    /**
     * Starts a new thread on every call. fetchingConfig is set only after the key check, which
     * makes connect return early while the request is in progress. On success the setting is
     * filled in, with a 20000 timeout, a 10000 reconnect interval and auto-connect on, but no
     * connect starts from here.
     */
    public void fetchConfig() {

        if (this.isConnected()) {
            log("已连接，忽略连接");
            return;
        }
        Thread thread = new Thread() {

            @Override
            public void run() {
                try {
                    if (TextUtils.isEmpty(MqttManager.this.appKey) || TextUtils.isEmpty(MqttManager.this.appSecret)) {
                        configMissing = true;
                        notifyStatus(XmMqttStatus.Status_Illegal_Error);
                        return;
                    }
                    fetchingConfig = true;
                    String json = WakeConfigFetcher.requestWakeConfig();
                    Gson gson = new Gson();
                    XmMqttInfo xmMqttInfo = gson.fromJson(json, XmMqttInfo.class);
                    fetchingConfig = false;
                    // A null or unparsable body leads to an exception, which the catch below
                    // reports as Status_Config_Fail.
                    if (xmMqttInfo.isResult()) {
                        notifyStatus(XmMqttStatus.Status_Config_Succeed);
                        setting.setOutTime(20000);
                        setting.setHost(xmMqttInfo.getPayload().getHost());
                        setting.setPort(xmMqttInfo.getPayload().getPort());
                        setting.setClientId(xmMqttInfo.getPayload().getClient_id());
                        setting.setUserName(xmMqttInfo.getPayload().getUsername());
                        setting.setPublish(xmMqttInfo.getPayload().getPublish());
                        setting.setSubscribe(xmMqttInfo.getPayload().getSubscribe());
                        setting.setPassword(xmMqttInfo.getPayload().getPassword());
                        setting.setAuto_connect_time(10000);
                        setting.setAutoConnect(true);
                    } else {

                        // Code 100401 posts Status_Illegal_Error before the general failure
                        // status.
                        if (xmMqttInfo.getCode() == 100401) {
                            notifyStatus(XmMqttStatus.Status_Illegal_Error);
                        }
                        notifyStatus(XmMqttStatus.Status_Config_Fail);
                    }

                } catch (Exception e) {
                    fetchingConfig = false;
                    log(e.getMessage());
                    try {
                        // The inner try covers exceptions with a null message, so
                        // Status_Config_Fail is still posted.
                        if (e.getMessage().contains("401")) {
                            notifyStatus(XmMqttStatus.Status_Illegal_Error);
                        }
                    } catch (Exception e2) {
                    }
                    notifyStatus(XmMqttStatus.Status_Config_Fail);
                }

            }

        };
        thread.start();

    }

    /**
     * Returns null if the TLS context cannot be created.
     */
    protected SSLSocketFactory createSslSocketFactory() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // default trust managers: server certificates are verified
            sc.init(null, null, new SecureRandom());
            return sc.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    MqttTask lastRequest = null;

    /**
     * Draws from 0 to 999,999,999 and draws again when the value equals the previous id, so two
     * ids in a row always differ; an id can still come back later.
     */
    public int nextRequestId() {
        int cmd = random.nextInt(1000000000);
        if (lastRequestId == cmd) {
            cmd = nextRequestId();
        }
        lastRequestId = cmd;
        return cmd;
    }

    public boolean isConnected() {
        return client != null && client.isConnected();
    }

    int lastRequestId;

    /**
     * These hold the code and result from the latest handleResponse call.
     */
    int resultCode;
    boolean result;
    /**
     * -1 means the file logger has not been looked for yet; 1 means it was found and 0 means it
     * was not.
     */
    int logFileState = -1;

    public void logListeners() {

        if (listeners.isEmpty()) {
            return;
        }
        for (XmMqttListener listener : listeners) {
            log("XmMqttListener flag:" + listener.getFlag());
        }

    }

    //可以被子类重写
    protected void notifySendComplete() {
        // Called from deliveryComplete once the client reports that a publish was delivered.
        handler.post(()-> {
            for (XmMqttListener listener : listeners) {
                listener.onMessageSendComplete();
            }
        });

    }

    /**
     * Clears the setting, closes the client and removes every listener; the lifecycle and network
     * callbacks stay registered.
     */
    protected void reset() {

        setting.clearSetting();
        stopClient();
        clearListeners();
    }


    public void clearListeners() {

        listeners.clear();
    }


    /**
     * Status_Stop_MQTT is posted only when a client exists. The callback is detached first so this
     * deliberate disconnect does not trigger connectionLost and schedule a reconnect. Each
     * teardown step has its own catch, so client is always set to null and onCleared always runs.
     */
    public void stopClient() {
        log("stopMqtt: client==null " + (client == null));

        if (MqttManager.this.client != null) {

            notifyStatus(XmMqttStatus.Status_Stop_MQTT);
            try {
                MqttManager.this.client.setCallback(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (isConnected()) {
                try {
                    MqttManager.this.client.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                log("disconnect");
            }

            try {
                MqttManager.this.client.close();
                log("close close");
            } catch (Exception e) {
                e.printStackTrace();
            }
            MqttManager.this.client = null;
            onCleared();
        }
    }


}
