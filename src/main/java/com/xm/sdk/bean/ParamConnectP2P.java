/*
 * Mutable settings for opening a P2P session: connect mode as a byte, the UDP port, the service
 * string and a skip-UDP flag.
 */
package com.xm.sdk.bean;

/**
 * How to connect: the PPCS connect mode, UDP port and service (init) string.
 */
public class ParamConnectP2P {
    private byte connectMode;
    /**
     * Read through getSkipUDP; with no setter in this class, it stays 0 on a new instance.
     */
    private int skipUDP;
    private String serviceString;
    private int udpPort;

    public byte getConnectMode() {
        return connectMode;
    }

    public void setConnectMode(byte connectMode) {
        this.connectMode = connectMode;
    }

    public int getSkipUDP() {
        return skipUDP;
    }

    public String getServiceString() {
        return serviceString;
    }

    public void setServiceString(String serviceString) {
        this.serviceString = serviceString;
    }

    public int getUdpPort() {
        return udpPort;
    }

    public void setUdpPort(int udpPort) {
        this.udpPort = udpPort;
    }
}
