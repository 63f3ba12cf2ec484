package com.tencent.xnet;

/**
 * Stand-in for the callback interface of the Tencent IoT Video P2P SDK (outside code that can't be
 * had): the events, data and errors of a P2P link, as the app's screens implement them.
 */
public interface XP2PCallback {
    void fail(String msg, int errorCode);

    void commandRequest(String id, String msg);

    void xp2pEventNotify(String id, String msg, int event);

    void avDataRecvHandle(String id, byte[] data, int len);

    void avDataCloseHandle(String id, String msg, int errorCode);

    String onDeviceMsgArrived(String id, byte[] data, int len);
}
