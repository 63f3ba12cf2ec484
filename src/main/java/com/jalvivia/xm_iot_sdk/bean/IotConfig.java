/*
 * Serializable connection settings for one device channel, with empty-string defaults so that no
 * string field starts out null.
 */
package com.jalvivia.xm_iot_sdk.bean;

import java.io.Serializable;

public class IotConfig implements Serializable {

    public String id = "";
    public String product_id = "";
    public String device_name = "";
    public String xp2p_info = "";
    public String token = "";
    public int channel;

    /**
     * Copies each field into a new object; the strings can be shared because Java strings are
     * immutable, so changing the copy leaves the original unchanged.
     */
    public IotConfig copy() {
        IotConfig config = new IotConfig();
        config.device_name = device_name;
        config.id = id;
        config.product_id = product_id;
        config.token = token;
        config.xp2p_info = xp2p_info;
        config.channel = channel;
        return config;
    }

    @Override
    public String toString() {
        return "IotConfig{" +
                "id='" + id + '\'' +
                ", product_id='" + product_id + '\'' +
                ", device_name='" + device_name + '\'' +
                ", xp2p_info='" + xp2p_info + '\'' +
                ", token='" + token + '\'' +
                ", channel=" + channel +
                '}';
    }
}
