/*
 * Mutable holder of three address and port pairs for a session (local, remote and WAN), plus the
 * connection mode, each with a getter and setter.
 */
package com.xm.sdk.bean.p2p;

/**
 * A session's addresses and mode (0 = direct P2P, otherwise relayed).
 */
public class P2PInfo {
    private String localAddress;
    /**
     * Ports are plain ints with no range check, so any value is kept as is, including 0 when never
     * set.
     */
    private int localAddressPort;
    private String remoteAddress;
    private int remoteAddressPort;
    private String wanAddress;
    private int wanAddressPort;
    /**
     * Defaults to 0, which the class doc reads as direct P2P, so an instance whose mode was never
     * set reports direct.
     */
    private int mode;

    public String getLocalAddress() {
        return localAddress;
    }

    public void setLocalAddress(String localAddress) {
        this.localAddress = localAddress;
    }

    public int getLocalAddressPort() {
        return localAddressPort;
    }

    public void setLocalAddressPort(int localAddressPort) {
        this.localAddressPort = localAddressPort;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public int getRemoteAddressPort() {
        return remoteAddressPort;
    }

    public void setRemoteAddressPort(int remoteAddressPort) {
        this.remoteAddressPort = remoteAddressPort;
    }

    public String getWanAddress() {
        return wanAddress;
    }

    public void setWanAddress(String wanAddress) {
        this.wanAddress = wanAddress;
    }

    public int getWanAddressPort() {
        return wanAddressPort;
    }

    public void setWanAddressPort(int wanAddressPort) {
        this.wanAddressPort = wanAddressPort;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
