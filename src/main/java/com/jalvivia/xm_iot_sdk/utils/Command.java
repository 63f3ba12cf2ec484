/*
 * Builds query strings for live streaming, device status, playback and channel selection requests.
 */
package com.jalvivia.xm_iot_sdk.utils;

public class Command {

    public static String getLiveUrl() {
        // The channel is always 0 here, whatever channel a caller uses elsewhere.
        return String.format("ipc.flv?action=live&channel=%d&quality=standard", 0);
    }

    public static String getDeviceStatusCommand(int channel) {
        String action = "inner_define";
        String type = "live";
        return String.format("action=%s&channel=%d&cmd=get_device_st&type=%s&quality=standard", action, channel, type);
    }

    public static String getPlaybackUrl(String startTime, String endTime) {
        // The times are inserted as given, with no URL encoding, on channel 0.
        return "ipc.flv?action=playback&channel=0&start_time=" + startTime + "&end_time=" + endTime;
    }

    public static String getChannelParam(int channel) {
        return String.format("channel=%d", channel);
    }
}
