/*
 * Singleton list of live Activities with the newest at index 0, so getTopActivity returns the most
 * recently added one, or null when the list is empty. finishActivity calls finish and then drops
 * the entry, and both bulk methods go through it.
 */
package com.jalvivia.linaction.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class XMActivityManager {
    private static XMActivityManager mActivityManager;
    private List<Activity> mActivityList = new ArrayList<>();

    public static synchronized XMActivityManager getInstance() {
        if (mActivityManager == null) {
            mActivityManager = new XMActivityManager();
        }
        return mActivityManager;
    }

    private XMActivityManager() {
    }

    /**
     * Null and duplicates are ignored, so adding an Activity twice keeps its first position.
     */
    public void addActivity(Activity activity) {
        if (activity != null && !mActivityList.contains(activity)) {
            mActivityList.add(0, activity);
        }
    }

    public void removeActivity(Activity activity) {
        if (activity != null && mActivityList.contains(activity)) {
            mActivityList.remove(activity);
        }
    }

    public Activity getTopActivity() {
        if (mActivityList.size() > 0) {
            return mActivityList.get(0);
        } else {
            return null;
        }
    }

    /**
     * 结束指定的Activity
     */
    public void finishActivity(Activity activity) {
        if (activity != null) {
            activity.finish();
            removeActivity(activity);
        }
    }

    public void finishActivityAll() {
        // Walks from the end so each removal only shifts entries already visited, and none is
        // skipped.
        for (int i = mActivityList.size() - 1; i >= 0; i--) {
            finishActivity(mActivityList.get(i));
        }
    }

    /**
     * 结束指定类名的Activity
     */
    public <T extends Activity> void finishActivity(Class<T> cls) {
        if (cls != null) {
            final String name = cls.getName();
            // 遍历副本，finishActivity 会从列表中移除
            for (Activity activity : new ArrayList<>(mActivityList)) {
                // Compares exact class names, so instances of subclasses of cls are not finished.
                if (activity.getClass().getName().equals(name)) {
                    finishActivity(activity);
                }
            }
        }
    }
}
