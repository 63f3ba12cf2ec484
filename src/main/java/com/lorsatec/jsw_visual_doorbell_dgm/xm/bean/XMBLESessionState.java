/*
 * Bluetooth adapter states 0 to 5, from unknown and resetting through unsupported and unauthorized
 * to powered off and powered on.
 */
package com.lorsatec.jsw_visual_doorbell_dgm.xm.bean;

public class XMBLESessionState {
    public static final int XMBLESessionStateUnknown = 0;
    public static final int XMBLESessionStateResetting = 1;
    public static final int XMBLESessionStateUnsupported = 2;
    public static final int XMBLESessionStateUnauthorized = 3;
    public static final int XMBLESessionStatePoweredOff = 4;
    public static final int XMBLESessionStatePoweredOn = 5;
}
