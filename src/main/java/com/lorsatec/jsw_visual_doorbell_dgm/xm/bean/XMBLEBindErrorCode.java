/*
 * Result codes for Bluetooth-assisted device binding. 0 means success, and each non-zero constant
 * names the step that failed, such as an SPI call, reading DSP info or the password, MQTT or P2P
 * requests timing out, an empty or failed configuration check, saving the binding, or a device
 * already bound by someone else.
 */
package com.lorsatec.jsw_visual_doorbell_dgm.xm.bean;

public class XMBLEBindErrorCode {
    public static final int XMBLEBindErrorCodeSuccess = 0;
    public static final int XMBLEBindErrorCodeSPI = 100001;    // spi接口调用失败
    public static final int XMBLEBindErrorCodeDSP = 100002;    //get dsp info异常、无dsp  info
    public static final int XMBLEBindErrorCodePassword = 100003;    //取password失败， 无password
    public static final int XMBLEBindErrorCodeTimeout = 100004;     //get pass word 超时没回包
    public static final int XMBLEBindErrorCodeParameter = 100005;   //配网传递的参数为空
    public static final int XMBLEBindErrorCodeHTTP = 100006;
    public static final int XMBLEBindErrorCodeCheck = 100007;   //配网时校验失败
    public static final int XMBLEBindErrorCodeMqttTimeout = 100008; //取mqtt信息请求超时的处理
    public static final int XMBLEBindErrorCodeP2PTimeout = 100009; //取p2p信息请求超时的处理
    /**
     * From here on the values have seven digits (1000010 to 1000014) and do not continue the
     * 100001–100009 run, so match codes against these constants rather than by numeric range.
     */
    public static final int XMBLEBindErrorCodeP2PInfo = 1000010;
    public static final int XMBLEBindErrorCodeSaveTimeout = 1000011; //绑定设备请求超时的处理
    public static final int XMBLEBindErrorCodeWiFiParameter = 1000012;
    public static final int XMBLEBindErrorCodeSync = 1000013;
    public static final int XMBLEBindErrorCodeAlreadyBound = 1000014; //设备已被其他人绑定
}
