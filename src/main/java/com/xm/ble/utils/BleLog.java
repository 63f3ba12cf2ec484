/*
 * Writes error-level log lines under one tag, skipped when isPrint is false or the message is
 * null.
 */
package com.xm.ble.utils;

import android.util.Log;

/**
 * BLE 库的日志开关
 */
public class BleLog {
    public static boolean isPrint = true;
    private static final String TAG = "XM-Ble";

    public static void e(String msg) {
        if (isPrint && msg != null) Log.e(TAG, msg);
    }
}
