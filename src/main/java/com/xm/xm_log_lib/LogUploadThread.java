package com.xm.xm_log_lib;

import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts one statistics JSON to the log server, under the event's name; a failure is logged and
 * dropped. The server is the one P2PCameraClient posts its connect log to; the system property
 * "xm.log.host" points it elsewhere.
 */
public class LogUploadThread extends Thread {
    private final String event;
    private final String json;

    public LogUploadThread(String event, String json) {
        super("LogUpload-" + event);
        this.event = event;
        this.json = json;
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        try {
            String host = System.getProperty("xm.log.host", "https://log.example");
            conn = (HttpURLConnection) new URL(host + "/v1/log/" + event).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(json.getBytes("UTF-8"));
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.e("LogUploadThread", event + " upload failed: " + code);
            }
        } catch (Exception e) {
            Log.e("LogUploadThread", event + " upload failed: " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
