/*
 * Command codes for Bluetooth exchanges with a device. Values 0 to 8 cover the version query,
 * Wi-Fi connect, disconnect, scan, list and status, ending the binding and the rest input. The
 * separate DEV block, 1000 to 1003, covers the device's Wi-Fi list, binding result, binding log
 * and binding progress.
 */
package com.xm.ble;

/**
 * Plain int constants rather than an enum, so an unlisted code still compiles; callers have to
 * compare against these values themselves.
 */
public class XMBleCmd {
    //版本号获取
    public static final int XM_BLE_CMD_VERSION = 0;
    //连接wifi
    public static final int XM_BLE_CMD_WIFI_CONNECT = 1;
    //断开wifi
    public static final int XM_BLE_CMD_WIFI_DISCONNECT = 2;
    //搜索wifi
    public static final int XM_BLE_CMD_WIFI_SCAN = 3;
    //wifi列表
    public static final int XM_BLE_CMD_WIFI_LIST = 4;
    //获取wifi连接状态
    public static final int XM_BLE_CMD_WIFI_STATUS = 5;
    public static final int XM_BLE_CMD_PROB_AES = 6;
    //结束绑定
    public static final int XM_BLE_CMD_END_BINDING = 7;
    //输入rest值
    public static final int XM_BLE_CMD_REST_INPUT = 8;
    /**
     * 设备wifi列表
     */
    public static final int XM_BLE_CMD_DEV_WIFI_LIST = 1000;
    /**
     * 绑定结果
     */
    public static final int XM_BLE_CMD_DEV_BIND_RESULT = 1001;
    /**
     * 绑定log
     */
    public static final int XM_BLE_CMD_DEV_BIND_LOG = 1002;
    /**
     * bind process
     */
    public static final int XM_BLE_CMD_DEV_BIND_PROCESS = 1003;
}
