/*
 * Mutable holder for the fields of one stream packet header, filled in by callers through its
 * public fields. isLastPack tells when the final packet of a frame has arrived, and setResolution
 * turns a resolution code into a width and height.
 */
package com.xm.sdk.struct.stream;

import java.util.Arrays;

public class AVStreamHeader {
    public AVStreamHeader() {

    }

    public int m_Sign;
    public int m_Ver;
    public int m_EnType;
    public int m_FrameType;
    public int m_FrameNum;

    public int m_PacketCnt;
    public int m_CurPacketNum;
    public int m_PacketDataSize;

    //视频数据头
    public int m_VideoFrameModel;

    /**
     * Width at index 0 and height at index 1; stays {0, 0} until setResolution gets a known code.
     */
    public int[] m_VideoResolution = new int[2];
    public int m_AVFrameRate;

    public long m_TimeStamp;
    public int m_VideoType;
    public int m_Cmd;
    public int m_stream_type;
    public byte[] bs;

    public String test;

    /**
     * Tests plain equality, so packet 3 of a frame counted as 3 packets is the last one.
     */
    public boolean isLastPack() {
        return m_PacketCnt == m_CurPacketNum;
    }

    /**
     * Maps codes 0 to 7 to fixed sizes, for example 2 gives 1280 by 720; any other code leaves the
     * previous values untouched.
     */
    public void setResolution(int type) {
        switch (type) {
            case 0:
                m_VideoResolution[0] = 1920;
                m_VideoResolution[1] = 1080;
                break;
            case 1:
                m_VideoResolution[0] = 1280;
                m_VideoResolution[1] = 960;
                break;
            case 2:
                m_VideoResolution[0] = 1280;
                m_VideoResolution[1] = 720;
                break;
            case 3:
                m_VideoResolution[0] = 720;
                m_VideoResolution[1] = 576;
                break;
            case 4:
                m_VideoResolution[0] = 720;
                m_VideoResolution[1] = 480;
                break;
            case 5:
                m_VideoResolution[0] = 640;
                m_VideoResolution[1] = 360;
                break;
            case 6:
                m_VideoResolution[0] = 352;
                m_VideoResolution[1] = 288;
                break;
            case 7:
                m_VideoResolution[0] = 360;
                m_VideoResolution[1] = 240;
                break;
            default:
                break;
        }
    }

    /**
     * Leaves out m_stream_type, bs and test.
     */
    @Override
    public String toString() {
        return "AVStreamHeader{" +
                "m_Sign=" + m_Sign +
                ", m_Ver=" + m_Ver +
                ", m_EnType=" + m_EnType +
                ", m_FrameType=" + m_FrameType +
                ", m_FrameNum=" + m_FrameNum +
                ", m_PacketCnt=" + m_PacketCnt +
                ", m_CurPacketNum=" + m_CurPacketNum +
                ", m_PacketDataSize=" + m_PacketDataSize +
                ", m_VideoFrameModel=" + m_VideoFrameModel +
                ", m_VideoResolution=" + Arrays.toString(m_VideoResolution) +
                ", m_AVFrameRate=" + m_AVFrameRate +
                ", m_TimeStamp=" + m_TimeStamp +
                ", m_VideoType=" + m_VideoType +
                ", m_Cmd=" + m_Cmd +
                '}';
    }
}
