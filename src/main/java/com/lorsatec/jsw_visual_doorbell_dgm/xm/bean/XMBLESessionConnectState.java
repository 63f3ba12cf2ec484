/*
 * Connection states of a Bluetooth session, 0 to 6: none, connecting, link established and ready
 * for use, followed by three end states for timeout, failure and disconnection.
 */
package com.lorsatec.jsw_visual_doorbell_dgm.xm.bean;

public class XMBLESessionConnectState {
    public static final int XMBLESessionConnectStateNone = 0;
    public static final int XMBLESessionConnectStateConnecting = 1; // 连接中
    public static final int XMBLESessionConnectStateConnected = 2; //  蓝牙连接
    public static final int XMBLESessionConnectStateReady = 3;  // 可以使用
    public static final int XMBLESessionConnectStateTimeout = 4; // 连接超时
    public static final int XMBLESessionConnectStateConnectFailed = 5; // 连接失败
    public static final int XMBLESessionConnectStateDisconnected = 6; // 蓝牙断开连接
}
