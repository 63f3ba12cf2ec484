/*
 * Holds one P2P and one wake statistics record in a single shared instance; closing a record
 * serializes it to JSON with Gson and hands it to a LogUploadThread under EventP2P or EventWake. A
 * record is sent only once: closing marks it invalid, and later closes return early until it is
 * marked valid again. Everything is skipped while logging is off.
 */
package com.xm.xm_log_lib;

import com.google.gson.Gson;
import com.xm.xm_log_lib.statistics.LogP2PInfo;
import com.xm.xm_log_lib.statistics.LogWakeInfo;

public class LogStatisticsManager {
    public Gson gson = new Gson();
    public boolean enabled;
    public static LogStatisticsManager instance;
    public LogP2PInfo p2pInfo;
    public LogWakeInfo wakeInfo;

    public boolean isLog() {
        return enabled;
    }

    public void setLog(boolean enabled) {
        this.enabled = enabled;
    }

    public static LogStatisticsManager getInstance() {
        if (instance == null) {
            instance = new LogStatisticsManager();
        }
        return instance;
    }

    public String getLog_ver() {
        return "1.0";
    }

    public void closeP2PInfo(int res) {
        if (!enabled) {
            return;
        }
        LogP2PInfo info = getLogP2PInfo();
        if (!info.getTest().isValid()) {
            return;
        }
        info.getTest().setValid(false);
        String text = gson.toJson(info);
        new LogUploadThread("EventP2P", text).start();
    }

    public void closeWakeInfo(int res) {
        if (!enabled) {
            return;
        }
        LogWakeInfo info = getLogWakeInfo();
        if (!info.isValid()) {
            return;
        }
        info.setValid(false);
        String text = gson.toJson(info);
        new LogUploadThread("EventWake", text).start();
    }

    /**
     * Returns null while logging is off, so callers must check enabled or the result; otherwise
     * the record is created on first use and reused.
     */
    public LogP2PInfo getLogP2PInfo() {
        if (!enabled) {
            return null;
        }
        if (p2pInfo == null) {
            p2pInfo = new LogP2PInfo();
        }
        return p2pInfo;
    }

    public LogWakeInfo getLogWakeInfo() {
        if (!enabled) {
            return null;
        }
        if (wakeInfo == null) {
            wakeInfo = new LogWakeInfo();
        }
        return wakeInfo;
    }
}
