/*
 * Groups fixed service type strings as constants, each ending in a dot.
 */
package com.lorsatec.jsw_visual_doorbell_dgm.nsd;

/**
 * 服务的类型
 */
public class NsdType
{
    public static final String PRINTER = "_ipp._tcp.";
    public static final String HTTP = "_http._tcp.";

}
