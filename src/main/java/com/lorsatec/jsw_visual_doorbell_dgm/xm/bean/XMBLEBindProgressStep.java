/*
 * Ordered stage numbers 0 to 6 for Bluetooth binding: joining Wi-Fi, reading info, fetching and
 * connecting to MQTT, then fetching, saving and reporting the binding. -1 marks an unknown stage.
 */
package com.lorsatec.jsw_visual_doorbell_dgm.xm.bean;

public class XMBLEBindProgressStep {
    public static final int XMBLEBindProgressStepConnectWiFi = 0 ;
    public static final int XMBLEBindProgressStepReadInfo = 1 ;
    public static final int XMBLEBindProgressStepGetMQTT = 2 ;
    public static final int XMBLEBindProgressStepConnectMQTT = 3 ;
    public static final int XMBLEBindProgressStepGetBindInfo = 4 ;
    public static final int XMBLEBindProgressStepSaveBindInfo = 5 ;
    public static final int XMBLEBindProgressStepReportResult = 6 ;
    public static final int XMBLEBindProgressStepUnknown = -1 ;
}
