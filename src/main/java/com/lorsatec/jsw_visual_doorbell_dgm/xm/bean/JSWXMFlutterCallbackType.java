/*
 * Integer tags 0 to 3 marking a callback as coming from Bluetooth, Wi-Fi, network configuration or
 * connect-and-play.
 */
package com.lorsatec.jsw_visual_doorbell_dgm.xm.bean;

public class JSWXMFlutterCallbackType {
    public static final int JSWXMFlutterCallbackType_Ble = 0;
    public static final int JSWXMFlutterCallbackType_Wifi = 1;
    public static final int JSWXMFlutterCallbackType_ConfigNetwork = 2;
    public static final int JSWXMFlutterCallbackType_ConnectPlay = 3;
}
