// Stand-in for the network-detection struct of the native PPCS P2P library (com.p2p.pppp_api):
// PPCS_APIs.PPCS_NetworkDetectByServer fills it from this machine's own network state.
package com.p2p.pppp_api;

public class st_PPCS_NetInfo {
    int bFlagInternet;
    int bFlagHostResolved;
    int bFlagServerHello;
    int natType;
    String myLanIP = "";
    String myWanIP = "";

    public int getbFlagInternet() {
        return bFlagInternet;
    }

    public int getbFlagHostResolved() {
        return bFlagHostResolved;
    }

    public int getbFlagServerHello() {
        return bFlagServerHello;
    }

    public int getNAT_Type() {
        return natType;
    }

    public String getMyLanIP() {
        return myLanIP;
    }

    public String getMyWanIP() {
        return myWanIP;
    }
}
