/*
 * Holds one packet's payload bytes and its parsed AVStreamHeader; both start null and are set
 * separately, with no check that they match.
 */
package com.xm.sdk;

import com.xm.sdk.struct.stream.AVStreamHeader;

/**
 * One packet's payload with its header.
 */
public class FrameData {
    private byte[] data;
    private AVStreamHeader header;

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setHeader(AVStreamHeader header) {
        this.header = header;
    }
}
