/*
 * Holds one decoded device message, a command number, result code, text and nested payload of
 * device details, which XMBlePackageNotifyCallback fills from received JSON with Gson.
 */
package com.xm.ble.bean;

public class BleData {
    private int cmd;
    private int code;
    /**
     * After parsing, the callback overwrites this with the whole raw JSON text, so any msg value
     * sent inside the JSON is replaced.
     */
    private String msg;
    private Payload payload;

    public int getCmd() {
        return cmd;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Payload getPayload() {
        return payload;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setPayload(Payload payload) {
        this.payload = payload;
    }

    /**
     * Keys absent from the JSON leave these String fields null and int fields zero.
     */
    public static class Payload{
        private String version;
        private String sn;
        private String desc;
        private int auth;
        /**
         * Gson matches JSON keys to field names by default, so this capitalised field reads a key
         * named Process, not process.
         */
        private int Process;
        private String ssid;
        private String bssid;
        private int rssi;
        /**
         * Read by the callback only when cmd is XM_BLE_CMD_PROB_AES, where it becomes the last
         * part of the AES key string.
         */
        private String random;

        public int getAuth() {
            return auth;
        }

        public String getBssid() {
            return bssid;
        }

        public String getDesc() {
            return desc;
        }

        public int getProcess() {
            return Process;
        }

        public String getRandom() {
            return random;
        }

        public int getRssi() {
            return rssi;
        }

        public String getSn() {
            return sn;
        }

        public String getSsid() {
            return ssid;
        }

        public String getVersion() {
            return version;
        }

        public void setAuth(int auth) {
            this.auth = auth;
        }

        public void setBssid(String bssid) {
            this.bssid = bssid;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public void setProcess(int process) {
            Process = process;
        }

        public void setRandom(String random) {
            this.random = random;
        }

        public void setRssi(int rssi) {
            this.rssi = rssi;
        }

        public void setSn(String sn) {
            this.sn = sn;
        }

        public void setSsid(String ssid) {
            this.ssid = ssid;
        }

        public void setVersion(String version) {
            this.version = version;
        }


    }

}
