package com.jalvivia.xm_iot_sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Holds the state of one FLV audio stream: the header is sent once, and tag timestamps count from
 * the first tag.
 */
public final class FlvEncoder {
    public long firstTimestamp = 0;
    public volatile boolean headerSend = false;

    /**
     * int按大端序转为4字节
     */
    public static byte[] intToBytes(int i) {
        return new byte[]{(byte) (i >>> 24 & 255), (byte) (i >>> 16 & 255), (byte) (i >>> 8 & 255),
                (byte) (i & 255)};
    }

    /**
     * 13 bytes in all: "FLV", version 1, flags 0x04 (audio only), header length 9, then
     * PreviousTagSize0 = 0.
     */
    public final byte[] writeHeader() {
        headerSend = true;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            //FLV
            baos.write(0x46);
            baos.write(0x4c);
            baos.write(0x56);
            baos.write(0x01);
            baos.write(0x04);
            //FLV头size
            baos.write(0x00);
            baos.write(0x00);
            baos.write(0x00);
            baos.write(0x09);

            //PreviousTagSize0
            baos.write(0x00);
            baos.write(0x00);
            baos.write(0x00);
            baos.write(0x00);

            baos.flush();
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return baos.toByteArray();
    }

    /**
     * Synchronized together with packPacket so that headerSend and firstTimestamp change as one
     * step per chunk.
     */
    public final synchronized byte[] encode(byte[] chunk) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {

            if (!headerSend) {
                baos.write(writeHeader());
            }

            byte[] tag = packPacket(chunk);
            baos.write(tag);

            baos.flush();
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return baos.toByteArray();
    }

    /**
     * 打包一个FLV音频Tag, 末尾附带PreviousTagSize
     *
     * @param buff 带ADTS头的AAC帧
     */
    public final synchronized byte[] packPacket(byte[] buff) {
        byte[] data = Arrays.copyOfRange(buff, 7, buff.length);//剔除adts头
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            //TagType = 0x08音频，0x09视频.
            baos.write(0x08);

            //DataSize, 3字节
            byte[] size = new byte[3];
            // DataSize counts the payload plus 2 bytes (0xAF and the packet type). For example, a
            // 100-byte payload gives 102.
            size[0] = (byte) ((data.length + 2 >>> 16) & 255);
            size[1] = (byte) ((data.length + 2 >>> 8) & 255);
            size[2] = (byte) ((data.length + 2) & 255);
            baos.write(size);

            //Timestamp: 低24位在前, 高8位作为扩展字节放在最后; 首帧为0, 之后为相对首帧的毫秒数
            byte[] timestamp;
            if (firstTimestamp == 0) {
                baos.write(0x00);
                baos.write(0x00);
                baos.write(0x00);
                baos.write(0x00);
                // firstTimestamp is set only here, so later deltas measure from the first tag, not
                // the previous one.
                firstTimestamp = System.currentTimeMillis();
            } else {
                // Example: a 70000 ms delta is 0x00011170, written as 01 11 70 with extension byte
                // 00.
                int delta = (int) (System.currentTimeMillis() - firstTimestamp);
                timestamp = intToBytes(delta);
                baos.write(timestamp[1]);
                baos.write(timestamp[2]);//total timestamp
                baos.write(timestamp[3]);
                baos.write(timestamp[0]);
            }

            //StreamID为000.
            baos.write(0x00);
            baos.write(0x00);
            baos.write(0x00);

            //SoundFormat值为10：AAC (0xAF)
            baos.write(0xAF);

            //AACPacketType: 0=AAC参数集, 1=AAC数据
            // The parameter set of this AAC-LC stream (AudioSpecificConfig) is 2 bytes; an encoded
            // frame, even of silence, is longer.
            if (data.length == 2) {
                baos.write(0x00);
            } else {
                baos.write(0x01);
            }

            baos.write(data);

            // Tag header 11 + DataSize. For example, a 100-byte payload gives 113.
            byte[] total = intToBytes(data.length + 11 + 2);
            baos.write(total[0]);
            baos.write(total[1]);
            baos.write(total[2]);
            baos.write(total[3]);

            baos.flush();
            baos.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return baos.toByteArray();
    }
}
