/*
 * Hands out MMKV stores: a fixed USER_INFO store, and a store whose ID is user_id followed by
 * APP_MODE, so each user gets a separate one.
 */
package com.jalvivia.linaction.utils;

import com.tencent.mmkv.MMKV;

/**
 * Tencent MMKV sp 替代方案
 */
public class MMKVUtils {
    private static String user_id;
    public static void setUser_id(String user_id) {
        MMKVUtils.user_id = user_id;
    }
    public static MMKV getUserModel(){
        return MMKV.mmkvWithID("USER_INFO");
    }
    public static MMKV getAppDevice(){
        // With user_id 42 the ID is 42APP_MODE; with no user set it is just APP_MODE.
        return MMKV.mmkvWithID((user_id!=null?user_id:"")+"APP_MODE");
    }
}
