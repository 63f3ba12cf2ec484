/*
 * Mutable record of one connection attempt: start and end times, how long it took, the session
 * handle, the connect type, the session's P2PInfo addresses, and the device's sn and did.
 */
package com.xm.sdk.bean.p2p;

/**
 * Timing and outcome of one connect, for AVDataFilter.p2pConnectInfo.
 */
public class ConnectInfo {
    private long startTime;
    private long endTime;
    /**
     * Stored as given, not computed from startTime and endTime. A caller that wants it consistent
     * must set it: end 1500 minus start 1200 gives 300.
     */
    private long timeConsume;
    private int session;
    private int connectType;
    private P2PInfo p2PInfo;
    private String sn;
    private String did;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getTimeConsume() {
        return timeConsume;
    }

    public void setTimeConsume(long timeConsume) {
        this.timeConsume = timeConsume;
    }

    public int getSession() {
        return session;
    }

    public void setSession(int session) {
        this.session = session;
    }

    public int getConnectType() {
        return connectType;
    }

    public void setConnectType(int connectType) {
        this.connectType = connectType;
    }

    public P2PInfo getP2PInfo() {
        return p2PInfo;
    }

    public void setP2PInfo(P2PInfo p2PInfo) {
        this.p2PInfo = p2PInfo;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setDid(String did) {
        this.did = did;
    }
}
