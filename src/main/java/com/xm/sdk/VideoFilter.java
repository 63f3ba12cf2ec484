package com.xm.sdk;

import com.xm.sdk.interfaces.av.AVDataFilter;
import com.xm.sdk.interfaces.av.StreamListener;
import com.xm.sdk.struct.stream.AVStreamHeader;

/**
 * Puts video frames back together from their packets and hands each whole frame to
 * StreamListener.onVideoDataAVStreamHeader with the header of its last packet. The payload cipher
 * keyed by setKey is not known here: frames pass as they are.
 */
public class VideoFilter {
    private static String key;
    private final StreamListener listener;
    private final MessageFilter joiner = new MessageFilter();
    private AVDataFilter dataFilter;

    public VideoFilter(StreamListener listener) {
        this.listener = listener;
    }

    public static void setKey(String value) {
        key = value;
    }

    public void setStatus(int status) {
        joiner.setStatus(status);
    }

    public void setDataFilter(AVDataFilter dataFilter) {
        this.dataFilter = dataFilter;
    }

    public void push(byte[] data, int offset, int unused1, int unused2, int frameType, int frameRate, int width,
                     int height, int packetCnt, int curPacket, long timeStamp, int size, AVStreamHeader header) {
        byte[] frame = joiner.push(data, offset, packetCnt, curPacket, timeStamp, size);
        if (frame != null && listener != null) {
            listener.onVideoDataAVStreamHeader(frame, frame.length, header);
        }
    }
}
