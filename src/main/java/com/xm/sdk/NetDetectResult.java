/*
 * Filled through setters that store each value unchanged, with no range or null checks;
 * NetworkDetectListener.onResult receives the whole object.
 */
package com.xm.sdk;

/**
 * Result of a network detection (PPCS_NetworkDetectByServer).
 */
public class NetDetectResult {
    private int result;
    private int hostResolved;
    private int internet;
    /**
     * Kept as the raw int given.
     */
    private int natType;
    private int serverHello;
    /**
     * lanIp and wanIp are kept as the strings given; null is accepted.
     */
    private String lanIp;
    private String wanIp;

    public void setResult(int result) {
        this.result = result;
    }

    public void setHostResolved(int hostResolved) {
        this.hostResolved = hostResolved;
    }

    public void setInternet(int internet) {
        this.internet = internet;
    }

    public void setNatType(int natType) {
        this.natType = natType;
    }

    public void setServerHello(int serverHello) {
        this.serverHello = serverHello;
    }

    public void setLanIp(String lanIp) {
        this.lanIp = lanIp;
    }

    public void setWanIp(String wanIp) {
        this.wanIp = wanIp;
    }
}
