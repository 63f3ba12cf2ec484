/*
 * Static helpers that read the app's label, package name and version from the Context's
 * PackageManager, and the phone's model, OS release and brand from android.os.Build.
 */
package com.xm.sdk.bean;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

/**
 * Phone and app names for the user agent.
 */
public class SystemUtil {

    public static String getAppName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        // getApplicationLabel returns a CharSequence, so String.valueOf converts it.
        return String.valueOf(context.getPackageManager().getApplicationLabel(info));
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }
}
