/*
 * Holds a callback name together with the listener that receives notification responses as plain
 * objects; the constructor sets both public fields.
 */
package com.lorsatec.jsw_visual_doorbell_dgm.xm.bean;

public class JSWXMRegisterNotifyCallback {
    public String callbackName;
    public ResponseRegisterNotifyInterface callbackInterface;

    public JSWXMRegisterNotifyCallback(String callbackName, ResponseRegisterNotifyInterface callbackInterface) {
        this.callbackName = callbackName;
        this.callbackInterface = callbackInterface;
    }

    public interface ResponseRegisterNotifyInterface {
        void responseObject(Object response);
    }
}
