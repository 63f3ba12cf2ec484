/*
 * Stores the current time in milliseconds under key_send_code_time in the USER_INFO MMKV store.
 */
package com.jalvivia.linaction.utils;

public class LibSpUtils {


    public static void saveSendCodeTime(){
        MMKVUtils.getUserModel().putLong("key_send_code_time", System.currentTimeMillis());
    }
}
