/*
 * Base for MQTT event callbacks: every callback has an empty body, so a subclass overrides only
 * the ones it needs. Each listener carries a flag string.
 */
package com.xm.xm_mqtt.callback;

import org.json.JSONObject;

public abstract class XmMqttListener {

    /**
     * "XmMqttListener" from the no-argument constructor; a null passed to the other constructor is
     * stored as an empty string.
     */
    private String flag;

    public XmMqttListener() {
        this.flag = "XmMqttListener";
    }

    public XmMqttListener(String flag) {
        this.flag = flag;
        if (flag == null) this.flag = "";
    }

    public String getFlag() {
        return flag;
    }

    /**
     * 接收信息
     */
    public void onMessageArrived(int msgType, boolean online, String msg, JSONObject obj) {
    }

    /**
     * 链接状态
     */
    public void onConnect(boolean isConnect) {
    }

    /**
     * 消息发送成功
     */
    public void onMessageSendComplete() {
    }

    /**
     * 消息发送结果
     */
    public void onMessageSendResult(int state, int type) {
    }

    /**
     * 状态改变
     */
    public void onStatusChange(int status) {
    }

}
