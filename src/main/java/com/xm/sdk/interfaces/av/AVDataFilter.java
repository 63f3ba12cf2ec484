package com.xm.sdk.interfaces.av;

import com.xm.sdk.bean.p2p.ConnectInfo;
import com.xm.sdk.bean.p2p.ResponseInfo;

/**
 * Told the timing of each connect and of each command's reply.
 */
public interface AVDataFilter {
    void p2pRequestData(ResponseInfo info);

    void p2pConnectInfo(ConnectInfo info);
}
