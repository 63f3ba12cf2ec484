/*
 * Pairs a numeric response type and a name with a listener that receives the untyped response of a
 * connect-and-play operation; the constructor only stores all three in public fields.
 */
package com.lorsatec.jsw_visual_doorbell_dgm.xm.bean;

public class JSWXMConnectPlayCallback {
    public int callbackResponseType;
    public String callbackResponseName;
    public ResponseConnectPlayOperationInterface callbackResponseNativeInterface;

    public JSWXMConnectPlayCallback(int callbackResponseType, String callbackResponseName, ResponseConnectPlayOperationInterface callbackResponseNativeInterface) {
        this.callbackResponseType = callbackResponseType;
        this.callbackResponseName = callbackResponseName;
        this.callbackResponseNativeInterface = callbackResponseNativeInterface;
    }

    /**
     * A single-method listener, so a lambda can be passed as the third constructor argument.
     */
    public interface ResponseConnectPlayOperationInterface {
        void responseConnectPlayOperation(Object response);
    }
}
