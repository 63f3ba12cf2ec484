package com.xm.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An HTTP wake of a sleeping camera: the wake server's address and the body it is posted.
 */
public class WakeRequest {
    private final String url;
    private final String user;
    private String did;

    public WakeRequest(String url, String user) {
        this.url = url;
        this.user = user;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getUrl() {
        return url;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("did", did);
            json.put("user", user);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
