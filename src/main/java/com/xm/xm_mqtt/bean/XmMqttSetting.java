/*
 * Holds the MQTT connection settings: host and port, client id and credentials, subscribe and
 * publish strings, timing values, an app id and an auto-connect flag. isConfig reports whether
 * every connection field is present. clearSetting wipes those fields, so isConfig returns false
 * afterwards until they are set again.
 */
package com.xm.xm_mqtt.bean;

import android.text.TextUtils;

public class XmMqttSetting {

    private String host;
    private int port;
    private String clientId;
    private String userName;
    private String password;
    private String subscribe;
    private String publish;
    /**
     * Defaults: 20 * 1000 = 20000 for outTime and 5 * 1000 = 5000 for each auto timer; the setters
     * replace them without checks.
     */
    private int outTime = 20 * 1000;
    private int auto_disconnect_time = 5 * 1000;
    private int auto_connect_time = 5 * 1000;
    private String appId;
    private boolean isAutoConnect;

    /**
     * Resets only the connection fields; appId, the timings and isAutoConnect keep their values
     * for a later setup.
     */
    public void clearSetting() {
        host = null;
        port = 0;
        clientId = null;
        userName = null;
        password = null;
        subscribe = null;
        publish = null;
    }

    public String getAppId() {
        return appId;
    }

    public int getAuto_connect_time() {
        return auto_connect_time;
    }

    public int getAuto_disconnect_time() {
        return auto_disconnect_time;
    }

    public String getClientId() {
        return clientId;
    }

    public String getHost() {
        return host;
    }

    public int getOutTime() {
        return outTime;
    }

    public String getPassword() {
        return password;
    }

    public int getPort() {
        return port;
    }

    public String getPublish() {
        return publish;
    }

    public String getSubscribe() {
        return subscribe;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isAutoConnect() {
        return isAutoConnect;
    }

    public boolean isConfig() {
        // Needs host, clientId, userName and password non-empty and port non-zero; subscribe,
        // publish and appId are not checked. Example: host and credentials set but port left at 0
        // gives false.
        return !TextUtils.isEmpty(host) && !TextUtils.isEmpty(clientId) && port != 0 && !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password);
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAutoConnect(boolean autoConnect) {
        isAutoConnect = autoConnect;
    }

    public void setAuto_connect_time(int auto_connect_time) {
        this.auto_connect_time = auto_connect_time;
    }

    public void setAuto_disconnect_time(int auto_disconnect_time) {
        this.auto_disconnect_time = auto_disconnect_time;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setOutTime(int out_time) {
        this.outTime = out_time;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setPublish(String publish) {
        this.publish = publish;
    }

    public void setSubscribe(String subscribe) {
        this.subscribe = subscribe;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String toString() {
        // Leaves out host, port, clientId, userName and password, so logging this object does not
        // print the credentials.
        return "XmMqttSetting{" +
                "outTime=" + outTime +
                ", auto_disconnect_time=" + auto_disconnect_time +
                ", auto_connect_time=" + auto_connect_time +
                ", appId='" + appId + '\'' +
                ", subscribe='" + subscribe + '\'' +
                ", publish='" + publish + '\'' +
                ", isAutoConnect=" + isAutoConnect +
                '}';
    }
}
