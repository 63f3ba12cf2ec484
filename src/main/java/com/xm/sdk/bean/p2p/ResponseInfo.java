/*
 * Mutable record of one command round trip: when it was sent and answered, the reply text, the
 * command number, the session and the elapsed time.
 */
package com.xm.sdk.bean.p2p;

/**
 * Timing of one command and its reply, for AVDataFilter.p2pRequestData.
 */
public class ResponseInfo {
    private long requestTime;
    private long responseTime;
    private String responseBody;
    private int cmd;
    private int session;
    /**
     * Set independently of requestTime and responseTime, and nothing here checks that it equals
     * their difference; for example, 800 minus 650 gives 150.
     */
    private long timeConsume;

    public long getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }

    public long getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public void setSession(int session) {
        this.session = session;
    }

    public void setTimeConsume(long timeConsume) {
        this.timeConsume = timeConsume;
    }
}
