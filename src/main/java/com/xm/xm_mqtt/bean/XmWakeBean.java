package com.xm.xm_mqtt.bean;

/**
 * What a WatchDevice wake request carries. mode 1 is the app waking the device, 2 the device
 * calling the app. A P2P_flag of 1 leaves the p2p product and name out of the expands.
 */
public class XmWakeBean {
    private int mode;
    private String productId;
    private String sn;
    private String wakeKey;
    private String p2p_name;
    private String p2p_product;
    private int P2P_flag;

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getWakeKey() {
        return wakeKey;
    }

    public void setWakeKey(String wakeKey) {
        this.wakeKey = wakeKey;
    }

    public String getP2p_name() {
        return p2p_name;
    }

    public void setP2p_name(String p2p_name) {
        this.p2p_name = p2p_name;
    }

    public String getP2p_product() {
        return p2p_product;
    }

    public void setP2p_product(String p2p_product) {
        this.p2p_product = p2p_product;
    }

    public int getP2P_flag() {
        return P2P_flag;
    }

    public void setP2P_flag(int P2P_flag) {
        this.P2P_flag = P2P_flag;
    }
}
