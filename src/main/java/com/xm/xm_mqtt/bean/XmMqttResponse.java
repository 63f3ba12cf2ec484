/*
 * Bean for one parsed MQTT response or notification: top-level code, method, msg, notifyId, result
 * and seq, plus a nested ExpandsDTO (cmd, sn, timestamp) and a PayloadDTO holding status, online
 * state, OTA progress and P2P fields. The is… helpers classify a message by comparing fixed
 * strings. method is checked against DeviceNotify, EventNotify or LogcatNotify. notifyId is
 * checked against DeviceProperty, OnlineStatus, P2PStatus or UpgradeStatus. Fields that are never
 * set keep Java defaults: 0, false or null.
 */
package com.xm.xm_mqtt.bean;

public class XmMqttResponse {
    /**
     * 0 when never set, just as result is false.
     */
    private int code;
    private ExpandsDTO expands;
    private String method;
    private String msg;
    private String notifyId;
    private PayloadDTO payload;
    private boolean result;
    private String seq;

    public int getCode() {
        return code;
    }

    public ExpandsDTO getExpands() {
        return expands;
    }

    public String getMethod() {
        return method;
    }

    public String getMsg() {
        return msg;
    }

    public String getNotifyId() {
        return notifyId;
    }

    public PayloadDTO getPayload() {
        return payload;
    }

    public String getSeq() {
        return seq;
    }

    public boolean isDeviceNotify() {
        // The comparison starts from the literal, so a null method gives false and not an
        // exception; every is… check here does the same, and each is case-sensitive.
        return "DeviceNotify".equals(getMethod());
    }

    public boolean isDeviceProperty() {
        // Reads notifyId, not method, so one message can satisfy isDeviceNotify and
        // isDeviceProperty at the same time.
        return "DeviceProperty".equals(getNotifyId());
    }

    public boolean isEventNotify() {
        return "EventNotify".equals(getMethod());
    }

    public boolean isLogcatNotify() {
        return "LogcatNotify".equals(getMethod());
    }

    public boolean isOnlineStatus() {
        return "OnlineStatus".equals(getNotifyId());
    }

    public boolean isP2PStatus() {
        return "P2PStatus".equals(getNotifyId());
    }

    public boolean isResult() {
        return result;
    }

    public boolean isUpgradeStatus() {
        return "UpgradeStatus".equals(getNotifyId());
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setExpands(ExpandsDTO expands) {
        this.expands = expands;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setNotifyId(String notifyId) {
        this.notifyId = notifyId;
    }

    public void setPayload(PayloadDTO payload) {
        this.payload = payload;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    /**
     * Static nested, so it can be created without an outer XmMqttResponse instance.
     */
    public static class ExpandsDTO {

        private int cmd;
        private String sn;
        private long timestamp;

        public int getCmd() {
            return cmd;
        }

        public String getSn() {
            return sn;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setCmd(int cmd) {
            this.cmd = cmd;
        }

        public void setSn(String sn) {
            this.sn = sn;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }
    }

    /**
     * One class for every notification kind: fields a message does not carry keep 0 or null, so
     * the reader must know which fields its message type fills.
     */
    public static class PayloadDTO {

        /**
         * Separate from the response's own code and msg, which may differ.
         */
        private int code;
        private String cur_ota_type;
        private int cur_position;
        private String master_name;
        private String master_product;
        private String msg;
        private int online_status;
        private String p2p_name;
        private String p2p_product;
        private int status;
        private int update_state;
        private int update_total;
        private String xp2p_info;

        public int getCode() {
            return code;
        }

        public String getCur_ota_type() {
            return cur_ota_type;
        }

        public int getCur_position() {
            return cur_position;
        }

        public String getMaster_name() {
            return master_name;
        }

        public String getMaster_product() {
            return master_product;
        }

        public String getMsg() {
            return msg;
        }

        public int getOnline_status() {
            return online_status;
        }

        public String getP2p_name() {
            return p2p_name;
        }

        public String getP2p_product() {
            return p2p_product;
        }

        public int getStatus() {
            return status;
        }

        public int getUpdate_state() {
            return update_state;
        }

        public int getUpdate_total() {
            return update_total;
        }

        public String getXp2p_info() {
            return xp2p_info;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public void setCur_ota_type(String cur_ota_type) {
            this.cur_ota_type = cur_ota_type;
        }

        public void setCur_position(int cur_position) {
            this.cur_position = cur_position;
        }

        public void setMaster_name(String master_name) {
            this.master_name = master_name;
        }

        public void setMaster_product(String master_product) {
            this.master_product = master_product;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public void setOnline_status(int online_status) {
            this.online_status = online_status;
        }

        public void setP2p_name(String p2p_name) {
            this.p2p_name = p2p_name;
        }

        public void setP2p_product(String p2p_product) {
            this.p2p_product = p2p_product;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setUpdate_state(int update_state) {
            this.update_state = update_state;
        }

        public void setUpdate_total(int update_total) {
            this.update_total = update_total;
        }

        public void setXp2p_info(String xp2p_info) {
            this.xp2p_info = xp2p_info;
        }
    }
}
