package com.xm.sdk;

import com.p2p.pppp_api.PPCS_APIs;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the camera (a device) at its end of a PPCS session: holds a DID on the in-process PPCS stand-in,
 * takes the app's session, answers commands on ch0 and sends video (ch1) and audio (ch2) frames in
 * packets with the 24-byte header (sign @0, encryption @4, frame model @5, frame number @6, packet
 * count @8, packet number @10, payload size @12, command or frame type/rate @14, time @16), all
 * numbers little-endian.
 */
public class FakeP2PCamera implements AutoCloseable {
    public static final int SIGN_REPLY = 0x55AA55AA;
    public static final int SIGN_EVENT = 0x55BB55BB;
    public static final int MODEL_VIDEO = 1;
    /** Frame type that ends a recording's playback. */
    public static final int FRAME_END = 4;

    private final String did;
    private int handle = -1;
    /** Codes of every packet read on ch0, heartbeats (2001) included. */
    public final List<Integer> seenCommands = new ArrayList<>();

    /** A packet the app sent: its header fields, payload, and the payload as JSON when it is JSON. */
    public static class Packet {
        public int sign;
        public int model;
        public int frameNum;
        public int cmd;
        public byte[] payload;
        public JSONObject json;
    }

    /** Holds did on this machine: connects to it now succeed. */
    public FakeP2PCamera(String did) {
        this.did = did;
        PPCS_APIs.PPCS_Listen(did, 0);
    }

    /** Waits for the app's session; false on time-out. */
    public boolean accept(int timeoutMs) {
        handle = PPCS_APIs.PPCS_Listen(did, timeoutMs);
        return handle >= 0;
    }

    /** accept, then reads the login (cmd 1) and replies to it with {"result":0}; the login packet. */
    public Packet acceptAndLogin(int timeoutMs) throws Exception {
        if (!accept(timeoutMs)) {
            throw new AssertionError("no session for " + did);
        }
        Packet login = readCommand(1, timeoutMs);
        reply(1, new JSONObject().put("result", 0));
        return login;
    }

    /** The next ch0 packet whose code is cmd (others are skipped), or null on time-out. */
    public Packet readCommand(int cmd, int timeoutMs) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            Packet packet = readPacket(0, (int) (deadline - System.currentTimeMillis()));
            if (packet == null) {
                return null;
            }
            seenCommands.add(packet.cmd);
            if (packet.cmd == cmd) {
                return packet;
            }
        }
        return null;
    }

    /** The next talkback packet the app sent on ch2, or null on time-out. */
    public Packet readAudio(int timeoutMs) throws Exception {
        return readPacket(2, timeoutMs);
    }

    /** The next custom-data packet the app sent on ch3, or null on time-out. */
    public Packet readCustom(int timeoutMs) throws Exception {
        return readPacket(3, timeoutMs);
    }

    /** Answers a command of the app. */
    public void reply(int cmd, JSONObject body) {
        sendMessage(SIGN_REPLY, cmd, body.toString().getBytes());
    }

    /** Sends a message unasked. */
    public void event(int cmd, JSONObject body) {
        sendMessage(SIGN_EVENT, cmd, body.toString().getBytes());
    }

    /**
     * Sends one video frame on ch1 in packets of at most packetSize bytes. frameType goes in the
     * low and resolution (AVStreamHeader.setResolution code) in the high four bits of byte 14,
     * frameRate in byte 15.
     */
    public void sendVideoFrame(byte[] frame, int frameNum, int frameType, int resolution, int frameRate,
                               long timeStamp, int packetSize) {
        sendFrame(1, MODEL_VIDEO, frame, frameNum, (resolution << 4) | frameType, frameRate, timeStamp, packetSize);
    }

    /** Sends one audio frame on ch2 (model e.g. 16 or 18) in packets of at most packetSize bytes. */
    public void sendAudioFrame(byte[] frame, int model, int frameNum, long timeStamp, int packetSize) {
        sendFrame(2, model, frame, frameNum, 0, 0, timeStamp, packetSize);
    }

    /** Tells the app that the played recording ended (an empty frame of type 4). */
    public void sendEndOfFile(int frameNum) {
        sendFrame(1, MODEL_VIDEO, new byte[0], frameNum, FRAME_END, 0, 0, 1);
    }

    /** Waits until the app has closed the session; false on time-out. */
    public boolean waitClosed(int timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        int[] write = new int[1];
        int[] read = new int[1];
        while (System.currentTimeMillis() < deadline) {
            if (PPCS_APIs.PPCS_Check_Buffer(handle, (byte) 0, write, read) < 0) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Closes the session (if any) and lets the DID go. */
    @Override
    public void close() {
        if (handle >= 0) {
            PPCS_APIs.PPCS_ForceClose(handle);
        }
        PPCS_APIs.PPCS_Listen_Break(did);
    }

    private void sendFrame(int channel, int model, byte[] frame, int frameNum, int byte14, int byte15,
                           long timeStamp, int packetSize) {
        int count = Math.max(1, (frame.length + packetSize - 1) / packetSize);
        for (int i = 0; i < count; i++) {
            int off = i * packetSize;
            int len = Math.min(packetSize, frame.length - off);
            byte[] packet = header(SIGN_REPLY, model, frameNum, count, i + 1, len, byte14 & 0xFF | (byte15 & 0xFF) << 8, timeStamp);
            byte[] all = new byte[24 + len];
            System.arraycopy(packet, 0, all, 0, 24);
            System.arraycopy(frame, off, all, 24, len);
            write(channel, all);
        }
    }

    private void sendMessage(int sign, int cmd, byte[] body) {
        byte[] all = new byte[24 + body.length];
        System.arraycopy(header(sign, 0xE0, 0, 1, 1, body.length, cmd, System.currentTimeMillis()), 0, all, 0, 24);
        System.arraycopy(body, 0, all, 24, body.length);
        write(0, all);
    }

    /** Writes data as it is on a channel (e.g. a packet with another header). */
    public void write(int channel, byte[] data) {
        int ret = PPCS_APIs.PPCS_Write(handle, (byte) channel, data, data.length);
        if (ret < 0) {
            throw new IllegalStateException("PPCS_Write " + ret);
        }
    }

    private Packet readPacket(int channel, int timeoutMs) throws Exception {
        byte[] head = new byte[24];
        int[] size = {24};
        if (PPCS_APIs.PPCS_Read(handle, (byte) channel, head, size, Math.max(timeoutMs, 1)) < 0) {
            return null;
        }
        ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
        Packet packet = new Packet();
        packet.sign = h.getInt(0);
        if (packet.sign != SIGN_REPLY && packet.sign != SIGN_EVENT) {
            throw new AssertionError("bad header on ch" + channel);
        }
        packet.model = head[5] & 0xFF;
        packet.frameNum = h.getShort(6) & 0xFFFF;
        packet.cmd = h.getShort(14) & 0xFFFF;
        packet.payload = new byte[h.getShort(12) & 0xFFFF];
        size[0] = packet.payload.length;
        if (size[0] > 0 && PPCS_APIs.PPCS_Read(handle, (byte) channel, packet.payload, size, 5000) < 0) {
            throw new AssertionError("payload missing on ch" + channel);
        }
        String text = new String(packet.payload, "utf-8");
        if (text.startsWith("{")) {
            packet.json = new JSONObject(text);
        }
        return packet;
    }

    /** A 24-byte header; cmdField fills bytes 14-15. */
    public static byte[] header(int sign, int model, int frameNum, int count, int number, int size, int cmdField,
                                long timeStamp) {
        return ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putInt(sign).put((byte) 0).put((byte) model)
                .putShort((short) frameNum).putShort((short) count).putShort((short) number).putShort((short) size)
                .putShort((short) cmdField).putLong(timeStamp).array();
    }
}
