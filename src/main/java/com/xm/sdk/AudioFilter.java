package com.xm.sdk;

import com.xm.sdk.interfaces.av.AVDataFilter;
import com.xm.sdk.interfaces.av.StreamListener;
import com.xm.sdk.struct.stream.AVStreamHeader;

/**
 * Puts audio frames back together from their packets and hands each whole frame to
 * StreamListener.onAudioDataAVStreamHeader. The payload cipher keyed by setKey is not known here:
 * frames pass as they are and talkback goes out unencrypted.
 */
public class AudioFilter {
    private static String key;
    private final StreamListener listener;
    private final MessageFilter joiner = new MessageFilter();
    private AVDataFilter dataFilter;

    public AudioFilter(StreamListener listener) {
        this.listener = listener;
    }

    public static void setKey(String value) {
        key = value;
    }

    public static boolean isEncrypt() {
        return false;
    }

    public static byte[] encrypt(byte[] data) {
        return data;
    }

    public void setStatus(int status) {
        joiner.setStatus(status);
    }

    public void setDataFilter(AVDataFilter dataFilter) {
        this.dataFilter = dataFilter;
    }

    public void push(byte[] data, int offset, int packetCnt, int curPacket, long timeStamp, int size,
                     AVStreamHeader header) {
        byte[] frame = joiner.push(data, offset, packetCnt, curPacket, timeStamp, size);
        if (frame != null && listener != null) {
            listener.onAudioDataAVStreamHeader(frame, frame.length, header);
        }
    }
}
