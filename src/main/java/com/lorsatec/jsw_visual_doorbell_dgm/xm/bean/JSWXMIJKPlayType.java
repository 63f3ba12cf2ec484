/*
 * Play mode codes: -1 when unknown, then 1, 2 and 3 for live, playback and download.
 */
package com.lorsatec.jsw_visual_doorbell_dgm.xm.bean;

public class JSWXMIJKPlayType {
    public static final int JSWXMIJKPlayTypeUnknow = -1;
    public static final int JSWXMIJKPlayTypeLive = 1;
    public static final int JSWXMIJKPlayTypePlayback = 2;
    public static final int JSWXMIJKPlayTypeDownload = 3;
}
