/*
 * Reads the current thread's stack, takes the frame at index 4, and derives that frame's class
 * name without its package and an HH:mm:ss time of the call.
 */
package com.jalvivia.xm_iot_sdk;

import android.annotation.SuppressLint;
import android.util.Log;

import java.text.SimpleDateFormat;

public final class CallerLogger {

    public static void logCaller() {
        logCallerInfo();
    }

    public static void logCallerInfo() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

        // With fewer than five frames, index 4 would be out of bounds, so an error is logged and
        // nothing else happens.
        if (stackTrace.length < 5) {
            Log.e("MyLogger", "Stack is too shallow!!!");
            return;
        }
        StackTraceElement caller = stackTrace[4];
        // Keeps the text after the last dot, so "a.b.Foo" gives "Foo"; a name with no dot gives
        // lastIndexOf -1 and the whole name.
        String className = caller.getClassName().substring(caller.getClassName().lastIndexOf(".") + 1);
        long timestamp = System.currentTimeMillis();

        @SuppressLint("SimpleDateFormat") String formattedTimestamp = new SimpleDateFormat("HH:mm:ss").format(timestamp);

        caller.getClassName();
        caller.getMethodName();
        caller.getLineNumber();
    }
}
