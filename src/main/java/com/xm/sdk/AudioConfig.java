package com.xm.sdk;

/**
 * Talkback audio codec; with type 8 each packet carries a 4-byte sequence after its data.
 */
public class AudioConfig {
    public static int codecType = 0;
}
