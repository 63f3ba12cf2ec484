/*
 * post opens one HttpURLConnection per call, sends the body as UTF-8 JSON with 10-second connect
 * and read timeouts, and returns the whole response decoded as UTF-8. The finally block
 * disconnects on every path, including the throw for an error status. wake is post with the
 * request's URL and JSON and no extra headers.
 */
package com.xm.sdk;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

/**
 * JSON posts of the SDK: the camera wake and the connect-stats upload.
 */
public class HttpUtil {

    public static String wake(WakeRequest request) throws Exception {
        return post(request.getUrl(), request.toJson(), Collections.<String, String>emptyMap());
    }

    /** Posts body as JSON and answers the response text; a status of 400 or above throws. */
    public static String post(String url, String body, Map<String, String> headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // These are applied after Content-Type, so a caller's own Content-Type header replaces
            // the JSON one.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("utf-8"));
            }
            // Asking for the code sends the request. A 404, for example, throws IOException "HTTP
            // 404 from " plus the URL before the input stream, which would itself throw for an
            // error status, is opened.
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new java.io.IOException("HTTP " + code + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    text.write(buf, 0, n);
                }
                return text.toString("utf-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
