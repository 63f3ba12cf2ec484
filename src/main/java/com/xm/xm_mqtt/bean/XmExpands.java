/*
 * Bean with an expiry value, product id, sn and wake key, each with a getter and a setter; the
 * string fields start as empty strings, while the boxed expire stays null until it is set.
 */
package com.xm.xm_mqtt.bean;

public class XmExpands {
    private Long expire;
    private String productId = "";
    private String sn = "";
    private String wakeKey = "";

    public Long getExpire() {
        return expire;
    }

    public String getProductId() {
        return productId;
    }

    public String getSn() {
        return sn;
    }

    public String getWakeKey() {
        return wakeKey;
    }

    public void setExpire(Long expire) {
        this.expire = expire;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setWakeKey(String wakeKey) {
        this.wakeKey = wakeKey;
    }
}
