/*
 * Lazily created singleton that keeps an ActivityManager obtained in init and logs the Java heap's
 * limit, reserved size and free space in megabytes through AppLog.
 */
package com.jalvivia.linaction.utils;

import android.app.ActivityManager;
import android.content.Context;

/**
 * 内存管理类
 */

public class MemoryManager {
    private static MemoryManager mManager;
    ActivityManager activityManager;

    private MemoryManager(){
    }

    /**
     * synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized MemoryManager getInstance(){
        if(mManager == null){
            mManager = new MemoryManager();
        }
        return mManager;
    }

    public void init(Context context){
        // A null context leaves activityManager unset instead of throwing.
        if (null == context){
            return;
        }
        activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    }




    public void logMemoryInfo() {
        // Byte counts are divided by 1024*1024 to give MB, e.g. 268435456 bytes logs 256.0; total
        // is the heap currently reserved and free is the unused part of it.
        float max = (float)(Runtime.getRuntime().maxMemory() * 1.0 / (1024 * 1024));
        float total = (float)(Runtime.getRuntime().totalMemory() * 1.0 / (1024 * 1024));
        float free = (float)(Runtime.getRuntime().freeMemory() * 1.0 / (1024 * 1024));
        AppLog.log("--->>>maxMemory= "+max);
        AppLog.log("--->>>totalMemory= "+total);
        AppLog.log("--->>>freeMemory= "+free);

    }
}
