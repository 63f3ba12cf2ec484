/*
 * Each public method hands its key/value pairs to body, which puts them into a fresh JSONObject
 * and returns the JSON text as bytes in the platform default charset. Unlike CmdBuilder, no camera
 * serial is added, so a body holds only the method's own keys.
 */
package com.xm.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON bodies of the "cat" devices' commands: each argument under the snake_case key of its name.
 */
public class CatCommand {

    private static byte[] body(Object... keyValues) {
        JSONObject json = new JSONObject();
        try {
            // Pairs are key then value, and an odd last key is skipped: ("channel", 1, "mic") runs
            // only i = 0, so only channel is added.
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                json.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            // After a JSONException the pairs put so far are still returned.
            e.printStackTrace();
        }
        return json.toString().getBytes();
    }

    public static byte[] login(String username, String random, String auth, int video, int mic, int res) {
        return body("username", username, "random", random, "auth", auth, "video", video, "mic", mic, "res", res);
    }

    /**
     * openMic, closeMic, startTalk, stopTalk, syncInfo and newVersion give the same bytes for the
     * same channel, e.g. {"channel":1}, so the body does not tell these requests apart.
     */
    public static byte[] openMic(int channel) {
        return body("channel", channel);
    }

    public static byte[] closeMic(int channel) {
        return body("channel", channel);
    }

    public static byte[] startTalk(int channel) {
        return body("channel", channel);
    }

    public static byte[] stopTalk(int channel) {
        return body("channel", channel);
    }

    public static byte[] syncInfo(int channel) {
        return body("channel", channel);
    }

    public static byte[] newVersion(int channel) {
        return body("channel", channel);
    }

    public static byte[] bitRate(int channel, int bitRate) {
        return body("channel", channel, "bit_rate", bitRate);
    }

    public static byte[] resolution(int channel, int resolution) {
        return body("channel", channel, "resolution", resolution);
    }

    public static byte[] backgroundMode(int channel, int mode, int time) {
        return body("channel", channel, "mode", mode, "time", time);
    }
}
