/*
 * Process-wide singleton that forwards each call to the AppBridgeListener given to init, so
 * utility code can reach app callbacks without holding them.
 */
package com.jalvivia.linaction.utils;

import com.jalvivia.linaction.inteface.AppBridgeListener;

import java.util.Map;

public class AppBridge {

    private static AppBridge mAppBridge;
    private AppBridgeListener mBridgeListener;

    private AppBridge(){

    }

    public static synchronized AppBridge getInstance(){
        if(mAppBridge == null){
            mAppBridge = new AppBridge();
        }
        return mAppBridge;
    }


    /**
     * Must run before any forwarding method, which otherwise dereference a null listener; a later
     * call replaces the listener.
     */
    public void init(AppBridgeListener listener){
        mBridgeListener = listener;
    }


    public void onLoginSucceed(int id, String account, String password) {
        mBridgeListener.onLoginSucceed(id, account, password);
    }

    public void onLoginOut(){
        mBridgeListener.onLoginOut();
    }

    public String getToken(){
        return mBridgeListener.getToken();
    }

    public void setHost(String md5, String version){
        mBridgeListener.setHost(md5,version);
    }

    /**
     * Forwarded under the listener's onWebViewCallback name.
     */
    public void onWebViewListener(int id, Map<String, Object> data){
        mBridgeListener.onWebViewCallback(id,data);
    }

    public void onNotificationToLive(String data){
        mBridgeListener.onNotificationToLive(data);
    }

    /**
     * The argument passes through unchanged as the listener's obj parameter.
     */
    public boolean checkHttpResult(Object useCode){
        return mBridgeListener.checkHttpResult(useCode);
    }
}
