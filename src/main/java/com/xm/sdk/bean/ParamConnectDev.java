/*
 * Plain mutable holder of the identity and login data for one device connection: serial numbers,
 * the DID, user name, password, user id, product and channel, each set and read through its own
 * accessor.
 */
package com.xm.sdk.bean;

/**
 * Who to connect to and as whom.
 */
public class ParamConnectDev {
    private String sn;
    private String did;
    private String userName;
    /**
     * transient keeps the password out of Java serialization and out of Gson's JSON output, since
     * Gson skips transient fields by default.
     */
    private transient String password;
    private String userId;
    private String product;
    private String cameraSn;
    /**
     * Defaults to 0 when never set.
     */
    private int channel;

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getCameraSn() {
        return cameraSn;
    }

    public void setCameraSn(String cameraSn) {
        this.cameraSn = cameraSn;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }
}
