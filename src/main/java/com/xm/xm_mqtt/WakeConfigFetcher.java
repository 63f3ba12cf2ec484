/*
 * Makes one blocking HTTPS POST that asks a fixed endpoint for the MQTT wake SDK configuration,
 * and returns the raw response body as a string. The body is an empty JSON object. The request is
 * authenticated by headers built from MqttManager's app key and app secret, with SignUtil.sign
 * combining both with the millisecond timestamp that is also sent as the Timestamp header. Any
 * failure, including a response code of 300 or above, reaches the caller as an exception.
 */
package com.xm.xm_mqtt;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

/**
 * desc: requests the MQTT wake SDK configuration over HTTPS
 */
public class WakeConfigFetcher
{
    /**
     * The endpoint URL is stored as ASCII byte values and turned into a String only when a request
     * is built.
     */
    private static final byte[] serverUrl = new byte[] {104, 116, 116, 112, 115, 58, 47, 47, 105, 111, 116, 46, 97, 112, 105, 46, 120, 109, 105, 116, 101, 99, 104, 46, 99, 110};

    public static String requestWakeConfig()
        throws Exception
    {
        String cont = new JSONObject().toString();
        SSLContext sc = SSLContext.getInstance("SSL");
        // Null key and trust managers make the context use the platform defaults, so the server
        // certificate is checked against the default trust store.
        sc.init(null, null, new SecureRandom());
        SSLSocketFactory factory = sc.getSocketFactory();
        URL mURL = new URL(new String(serverUrl));
        HttpsURLConnection mHttpsURLConnection = (HttpsURLConnection) mURL.openConnection();
        mHttpsURLConnection.setSSLSocketFactory(factory);
        mHttpsURLConnection.setDoOutput(true);
        mHttpsURLConnection.setDoInput(true);
        mHttpsURLConnection.setUseCaches(false);
        mHttpsURLConnection.setRequestMethod("POST");
        mHttpsURLConnection.setRequestProperty("Action", "GetMQTTWakeSDK");
        mHttpsURLConnection.setRequestProperty("Accept-Charset", "utf-8");
        // The length in chars equals the UTF-8 byte count here because the empty-object body is
        // plain ASCII.
        mHttpsURLConnection.setRequestProperty("Content-Length", String.valueOf(cont.length()));
        mHttpsURLConnection.setRequestProperty("Content-Type", "application/json");
        // One timestamp feeds both the Timestamp header and the signature, so the two always
        // agree.
        long now = System.currentTimeMillis();
        mHttpsURLConnection.setRequestProperty("Timestamp", now + "");
        mHttpsURLConnection.setRequestProperty("Version", "1.0");
        mHttpsURLConnection.setRequestProperty("SecretId", MqttManager.getInstance().getAppKey());
        mHttpsURLConnection.setRequestProperty("Signature", SignUtil.sign(MqttManager.getInstance().getAppSecret(), MqttManager.getInstance().getAppKey(), now));
        mHttpsURLConnection.connect();
        OutputStream outputStream = null;
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        try {
            outputStream = mHttpsURLConnection.getOutputStream();
            outputStream.write(cont.getBytes("utf-8"));
            outputStream.close();
            // Redirect codes count as failures too, so the body is read only when the code is
            // below 300.
            if (mHttpsURLConnection.getResponseCode() >= 300) {
                throw new Exception("https post failed, response code " + mHttpsURLConnection.getResponseCode());
            }
            inputStream = mHttpsURLConnection.getInputStream();
            inputStreamReader = new InputStreamReader(inputStream, "utf-8");
            reader = new BufferedReader(inputStreamReader);
            String tempLine = null;
            StringBuffer resultBuffer = new StringBuffer();
            // readLine drops line terminators, so a multi-line body comes back joined without
            // newlines.
            while ((tempLine = reader.readLine()) != null)
            {
                resultBuffer.append(tempLine);
            }
            return resultBuffer.toString();
        } catch (Exception e) {
            throw e;
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            if (inputStreamReader != null) {
                inputStreamReader.close();
            }
            if (reader != null) {
                reader.close();
            }
        }
    }
}
