/*
 * Tracks in-flight OkHttp calls by key so they can be cancelled singly or together. Every map
 * access runs under the instance lock.
 */
package com.jalvivia.base_mvp.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import okhttp3.Call;

public class BaseModel {

    protected Map<String, Call> mCallMap;

    public BaseModel() {
        mCallMap = new HashMap<>();
    }

    /**
     * A null key or call is ignored. Adding under an existing key first cancels and removes the
     * old call, so each key holds at most one call.
     */
    protected void addCall(String key, Call call) {
        synchronized (this) {
            if (null == key || null == call) {
                return;
            }
            synchronized (this) {
                if (mCallMap.containsKey(key)) {
                    cancelCall(key);
                }
                mCallMap.put(key, call);
            }
        }
    }

    public void cancelAllCall() {
        synchronized (this) {
            Iterator<Entry<String, Call>> iterator = mCallMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<String, Call> entry = iterator.next();
                // A failure while cancelling one call is printed and does not stop the loop, so
                // the remaining calls are still cancelled and the map is cleared.
                try {
                    Call call = mCallMap.get(entry.getKey());
                    call.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mCallMap.clear();
        }

    }

    /**
     * 未发送的call ,发送中的call 一定是mCallMap中的一个
     */
    private void cancelCall(String key) {
        synchronized (this) {
            if (mCallMap.get(key) != null) {
                try {
                    Call call = mCallMap.get(key);
                    call.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The key is removed even when its value was null.
            mCallMap.remove(key);
        }
    }
}
