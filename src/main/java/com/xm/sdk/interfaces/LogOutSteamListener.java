package com.xm.sdk.interfaces;

/**
 * Receives the SDK's log lines (XMLog).
 */
public interface LogOutSteamListener {
    void onCustomSteam(String tag, String msg);
}
