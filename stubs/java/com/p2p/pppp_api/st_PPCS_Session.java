// Stand-in for the session-info struct of the native PPCS P2P library (com.p2p.pppp_api):
// PPCS_APIs.PPCS_Check fills it for a session of the in-process link.
package com.p2p.pppp_api;

public class st_PPCS_Session {
    String myLocalIP = "";
    int myLocalPort;
    String remoteIP = "";
    int remotePort;
    String myWanIP = "";
    int myWanPort;
    int mode;

    public String getMyLocalIP() {
        return myLocalIP;
    }

    public int getMyLocalPort() {
        return myLocalPort;
    }

    public String getRemoteIP() {
        return remoteIP;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public String getMyWanIP() {
        return myWanIP;
    }

    public int getMyWanPort() {
        return myWanPort;
    }

    /** 0 = direct P2P, otherwise relayed. */
    public int getMode() {
        return mode;
    }
}
