package com.xm.xm_mqtt.bean;

/**
 * The configuration server's answer, read with Gson. result is false on a refusal, and code then
 * tells why (100401: the app key was refused). payload holds the broker connection.
 */
public class XmMqttInfo {
    private boolean result;
    private int code;
    private PayloadDTO payload;

    public boolean isResult() {
        return result;
    }

    public int getCode() {
        return code;
    }

    public PayloadDTO getPayload() {
        return payload;
    }

    public static class PayloadDTO {
        private String host;
        private int port;
        private String client_id;
        private String username;
        private String password;
        private String publish;
        private String subscribe;

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        public String getClient_id() {
            return client_id;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        public String getPublish() {
            return publish;
        }

        public String getSubscribe() {
            return subscribe;
        }
    }
}
