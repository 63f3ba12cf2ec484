/*
 * Status codes as interface constants: 1000–1002 for connection state, 1100 and 1101 for
 * configuration results, and 1200 for a connection error.
 */
package com.xm.xm_mqtt.bean;

public interface XmMqttStatus {

    /**
     * 已连接
     */
    int Status_Connected = 1000;
    /**
     * 断开连接
     */
    int Status_Disconnect = 1001;
    /**
     * 停止 MQTT，必须重新配置
     */
    int Status_Stop_MQTT = 1002;
    /**
     * 配置错误
     */
    int Status_Config_Fail = 1100;
    /**
     * 配置
     */
    int Status_Config_Succeed = 1101;
    /**
     * 连接错误异常
     */
    int Status_Illegal_Error = 1200;
}
