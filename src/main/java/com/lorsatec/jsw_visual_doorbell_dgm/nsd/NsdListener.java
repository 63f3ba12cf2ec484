/*
 * Callback contract for network service discovery: registration, each found, resolved or lost
 * NsdService, the end of discovery, and errors reported with a tag, code and message.
 */
package com.lorsatec.jsw_visual_doorbell_dgm.nsd;

public interface NsdListener
{
    /**
     * 服务注册成功
     */
    void onNsdRegistered(NsdService nsdService);

    /**
     * 发现服务
     */
    void onNsdServiceFound(NsdService service);

    /**
     * 解析服务成功
     */
    void onNsdServiceResolved(NsdService service);

    /**
     * 丢失服务
     */
    void onNsdServiceLost(NsdService service);

    /**
     * 搜索服务结束
     */
    void onNsdDiscoveryFinished();

    /**
     * 错误
     */
    void onNsdError(String tag, int errorCode, String errorMessage);
}
