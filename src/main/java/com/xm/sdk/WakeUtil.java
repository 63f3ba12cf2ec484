package com.xm.sdk;

import org.json.JSONObject;

/**
 * Reads a service string. The plain PPCS init string names no wake server; a JSON service string
 * may name one under "WakeUrl" and ask to skip the UDP relay with "SkipUDPRelay": 1.
 */
public class WakeUtil {

    public static boolean isSkipUdp(String serviceString, String user) {
        JSONObject json = parse(serviceString);
        return json != null && json.optInt("SkipUDPRelay") == 1;
    }

    /** The wake of the camera, or null when the service string names no wake server. */
    public static WakeRequest getWakeInfo(String serviceString, String user) {
        JSONObject json = parse(serviceString);
        String url = json == null ? "" : json.optString("WakeUrl");
        return url.isEmpty() ? null : new WakeRequest(url, user);
    }

    private static JSONObject parse(String serviceString) {
        if (serviceString == null || !serviceString.trim().startsWith("{")) {
            return null;
        }
        try {
            return new JSONObject(serviceString);
        } catch (Exception e) {
            return null;
        }
    }
}
