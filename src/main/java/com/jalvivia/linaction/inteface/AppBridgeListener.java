/*
 * Callbacks the app supplies to the bridge: login and logout events, token and host lookups, web
 * view data, notifications and HTTP result checks.
 */
package com.jalvivia.linaction.inteface;

import java.util.Map;

public interface AppBridgeListener {
    void onLoginSucceed(int id, String account, String password);
    void onLoginOut();

    String getToken();

    void setHost(String codeMd5, String version);

    void  onWebViewCallback(int id, Map<String, Object> data);

    void onNotificationToLive(String data);

    boolean checkHttpResult(Object obj);
}
