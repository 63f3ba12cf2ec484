package com.xm.sdk;

import com.xm.sdk.apis.P2PCameraClient;
import com.xm.sdk.struct.stream.AVStreamHeader;

/**
 * Builds and parses the packet headers: the 24-byte one (see P2PCameraClient.getAVStreamHeader)
 * and the 16-byte ch0 header of the "cat" devices (sign @0, command @4, payload size @12).
 */
public class PacketCodec {
    public static final int SIGN_APP = 1437226410;
    public static final int SIGN_DEV = 1438340539;
    /** Frame model of a command or signal packet. */
    public static final int MODEL_CONTROL = 0xE0;
    private static String did;

    public static void setDid(String value) {
        did = value;
    }

    /** The header, or null when it is too short or has no known sign. The stream flag (bit 7 of
     * byte 15) tells the main stream (0) from the second one and goes into m_stream_type. */
    public static AVStreamHeader parseHeader(byte[] buffer) {
        if (buffer == null || buffer.length < 24) {
            return null;
        }
        AVStreamHeader header = P2PCameraClient.getAVStreamHeader(buffer);
        if (header == null) {
            return null;
        }
        if (header.m_VideoFrameModel == 2) {
            header.m_FrameType = ByteUtil.byteToInt(buffer[14]);
            header.setResolution(ByteUtil.resolutionOf(buffer[14]));
        }
        header.m_stream_type = header.m_VideoType;
        return header;
    }

    /** Cat audio: sign @0, payload size @4 (short), time stamp @8 (int); the payload follows at 12. */
    public static AVStreamHeader parseCatAudioHeader(byte[] buffer) {
        if (buffer == null || buffer.length < 12 || !isSign(ByteUtil.bytesToInt(buffer))) {
            return null;
        }
        AVStreamHeader header = new AVStreamHeader();
        header.m_Sign = ByteUtil.bytesToInt(buffer);
        header.m_PacketDataSize = ByteUtil.bytesToShort(new byte[]{buffer[4], buffer[5]}) & 0xFFFF;
        header.m_TimeStamp = ByteUtil.bytesToInt(new byte[]{buffer[8], buffer[9], buffer[10], buffer[11]}) & 0xFFFFFFFFL;
        header.m_PacketCnt = 1;
        header.m_CurPacketNum = 1;
        return header;
    }

    public static AVStreamHeader parseCatVideoHeader(byte[] buffer) {
        return parseHeader(buffer);
    }

    public static byte[] packCommand(short cmd, byte[] body) {
        byte[] packet = header(SIGN_APP, 0, MODEL_CONTROL, 0, body.length, System.currentTimeMillis(), body.length);
        System.arraycopy(ByteUtil.shortToBytes(cmd), 0, packet, 14, 2);
        System.arraycopy(body, 0, packet, 24, body.length);
        return packet;
    }

    public static byte[] packSignal(short cmd) {
        return packCommand(cmd, new byte[0]);
    }

    public static byte[] packCatCommand(short cmd, byte[] body) {
        byte[] packet = new byte[16 + body.length];
        System.arraycopy(ByteUtil.intToBytes(SIGN_APP), 0, packet, 0, 4);
        System.arraycopy(ByteUtil.shortToBytes(cmd), 0, packet, 4, 2);
        System.arraycopy(ByteUtil.intToBytes(body.length), 0, packet, 12, 4);
        System.arraycopy(body, 0, packet, 16, body.length);
        return packet;
    }

    public static byte[] packCatSignal(short cmd) {
        return packCatCommand(cmd, new byte[0]);
    }

    /**
     * One talkback packet: the audio type goes in the frame-model byte and seq in the frame number.
     * With AudioConfig.codecType 8 the caller puts a 4-byte sequence after the data, which the
     * packet leaves room for and counts in its size.
     */
    public static byte[] packAudio(byte[] data, int type, int seq, boolean encrypt) {
        int size = data.length + (AudioConfig.codecType == 8 ? 4 : 0);
        byte[] packet = header(SIGN_APP, encrypt ? 1 : 0, type, seq, size, System.currentTimeMillis(), size);
        System.arraycopy(data, 0, packet, 24, data.length);
        return packet;
    }

    public static byte[] packCatAudio(byte[] data) {
        byte[] packet = new byte[12 + data.length];
        System.arraycopy(ByteUtil.intToBytes(SIGN_APP), 0, packet, 0, 4);
        System.arraycopy(ByteUtil.shortToBytes((short) data.length), 0, packet, 4, 2);
        System.arraycopy(ByteUtil.intToBytes((int) System.currentTimeMillis()), 0, packet, 8, 4);
        System.arraycopy(data, 0, packet, 12, data.length);
        return packet;
    }

    /** A 24-byte header of a single packet (count 1, number 1), followed by room for payloadRoom bytes. */
    private static byte[] header(int sign, int enType, int model, int frameNum, int size, long time, int payloadRoom) {
        byte[] packet = new byte[24 + payloadRoom];
        System.arraycopy(ByteUtil.intToBytes(sign), 0, packet, 0, 4);
        packet[4] = (byte) enType;
        packet[5] = (byte) model;
        System.arraycopy(ByteUtil.shortToBytes((short) frameNum), 0, packet, 6, 2);
        System.arraycopy(ByteUtil.shortToBytes((short) 1), 0, packet, 8, 2);
        System.arraycopy(ByteUtil.shortToBytes((short) 1), 0, packet, 10, 2);
        System.arraycopy(ByteUtil.shortToBytes((short) size), 0, packet, 12, 2);
        System.arraycopy(ByteUtil.longToBytes(time), 0, packet, 16, 8);
        return packet;
    }

    private static boolean isSign(int sign) {
        return sign == SIGN_APP || sign == SIGN_DEV;
    }
}
