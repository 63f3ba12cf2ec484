/*
 * Drives an XMStreamComCtrl against a FakeP2PCamera, with the test playing the camera side of each
 * exchange. A test connects, lets the camera accept and answer the login, then issues a call,
 * reads the resulting command off the camera and writes back a reply, frames or pages. Replies and
 * frames reach the Recorder through the Robolectric main looper, so every listener check goes
 * through await, which idles that looper until the condition holds or about 5 s pass. After each
 * test, tearDown stops the client before it closes the camera.
 */
package com.xm.sdk.apis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalvivia.sdk.frame.AudioFrame;
import com.xm.sdk.FakeP2PCamera;
import com.xm.sdk.bean.ParamConnectDev;
import com.xm.sdk.bean.ParamConnectP2P;
import com.xm.sdk.bean.p2p.P2PInfo;
import com.xm.sdk.interfaces.av.StreamListener;
import com.xm.sdk.struct.stream.AVStreamHeader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class XMStreamComCtrlTest {
    /**
     * The camera is built with this same DID that the client connects to. Connecting to a DID with
     * no camera behind it returns -6 instead.
     */
    private static final String DID = "TEST-000001-ABCDE";
    private final XMStreamComCtrl ctrl = new XMStreamComCtrl();
    private final Recorder listener = new Recorder();
    /**
     * Stays null in offlineCameraFailsWithMinus6, which is why tearDown checks it.
     */
    private FakeP2PCamera camera;

    /** Everything the client hands to its StreamListener. */
    static class Recorder extends StreamListener {
        /**
         * Every list is copy-on-write, so the test thread can read it while callbacks add to it.
         */
        final List<JSONObject> logins = new CopyOnWriteArrayList<>();
        final List<JSONObject> videoStarts = new CopyOnWriteArrayList<>();
        final List<Integer> failures = new CopyOnWriteArrayList<>();
        final List<Object[]> video = new CopyOnWriteArrayList<>();
        /**
         * Takes entries from two callbacks, so the second element is an AVStreamHeader from
         * onAudioDataAVStreamHeader or a Long time stamp from onAudioData. The cat-camera test
         * expects the time stamp form; the other audio tests expect the header form.
         */
        final List<Object[]> audio = new CopyOnWriteArrayList<>();
        final List<Object[]> replies = new CopyOnWriteArrayList<>();
        final List<Integer> events = new CopyOnWriteArrayList<>();

        @Override
        public void onStartConnect(JSONObject msg) {
            logins.add(msg);
        }

        @Override
        public void onStartVideoStreamProcResult(JSONObject msg) {
            videoStarts.add(msg);
        }

        @Override
        public void onConnectfailed(int errorCode) {
            failures.add(errorCode);
        }

        @Override
        public void onVideoDataAVStreamHeader(byte[] buffer, int size, AVStreamHeader header) {
            // The size argument is dropped. The tests compare the whole buffer with the frame they
            // sent, so the buffer's length must equal the frame's length.
            video.add(new Object[]{buffer, header});
        }

        @Override
        public void onAudioDataAVStreamHeader(byte[] buffer, int size, AVStreamHeader header) {
            audio.add(new Object[]{buffer, header});
        }

        @Override
        public void onAudioData(byte[] buffer, int size, long timeStamp) {
            audio.add(new Object[]{buffer, timeStamp});
        }

        @Override
        public void onCommandResult(int cmd, JSONObject msg) {
            replies.add(new Object[]{cmd, msg});
        }

        @Override
        public void onDeviceEvent(int cmd, JSONObject msg) {
            // Only the command number is kept; the tests check it with contains, for example 101
            // at the end of playback.
            events.add(cmd);
        }
    }

    @After
    public void tearDown() {
        ctrl.stopConnectDevice();
        if (camera != null) {
            camera.close();
        }
    }

    /** Waits, running the main looper (replies reach the listener through it), until done holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            // The deadline is checked before each pass, so a condition that never holds fails with
            // "timed out" instead of hanging.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Without idling the looper, posted callbacks never reach the Recorder. The sleep
            // gives the client's own threads time to run.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    private int connect(String did) {
        ParamConnectDev dev = new ParamConnectDev();
        dev.setDid(did);
        dev.setSn("SN0001");
        dev.setCameraSn("SN0001");
        dev.setUserName("admin");
        dev.setPassword("secret");
        dev.setUserId("u42");
        ParamConnectP2P p2p = new ParamConnectP2P();
        p2p.setConnectMode((byte) 0x7E);
        // Must be set before startConnectDevice, because offlineCameraFailsWithMinus6 reads the
        // failure right after the call returns, without awaiting.
        ctrl.setStreamListener(listener);
        // Returns a handle of 0 or more on success, or a negative code such as -6.
        return ctrl.startConnectDevice(dev, p2p);
    }

    /** Connects to a fresh camera that answers the login. */
    private void connectAndLogin() throws Exception {
        camera = new FakeP2PCamera(DID);
        assertTrue(connect(DID) >= 0);
        // Blocks for up to 5000 ms for the client's login, answers it, and returns the login
        // packet.
        camera.acceptAndLogin(5000);
        await(() -> !listener.logins.isEmpty());
    }

    private static String md5(String text) throws Exception {
        // The leading 1 makes the BigInteger non-negative. %032x puts back the leading zeros it
        // drops: a digest starting with byte 0x0a prints as "0a…", not "a…".
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("utf-8"));
        return String.format("%032x", new BigInteger(1, digest));
    }

    @Test
    public void connectLogsInAndKeepsTheSessionAlive() throws Exception {
        camera = new FakeP2PCamera(DID);
        int handle = connect(DID);
        assertTrue(handle >= 0);
        FakeP2PCamera.Packet login = camera.acceptAndLogin(5000);
        assertEquals("admin", login.json.getString("username"));
        assertEquals("u42", login.json.getString("user_id"));
        String random = login.json.getString("random");
        // The auth value is the MD5 of "user:random:password", where random is taken from the same
        // login packet. For random "r1" the expected value is md5("admin:r1:secret").
        assertEquals(md5("admin:" + random + ":secret"), login.json.getString("auth"));
        await(() -> !listener.logins.isEmpty());
        assertEquals(0, listener.logins.get(0).getInt("result"));
        P2PInfo info = ctrl.getSessionInfo();
        assertEquals(0, info.getMode());
        assertEquals("127.0.0.1", info.getRemoteAddress());
        // After login, the client must send command 2001 unprompted within 4 s.
        assertNotNull("heartbeat on ch0", camera.readCommand(2001, 4000));
        assertTrue(listener.failures.isEmpty());
    }

    @Test
    public void offlineCameraFailsWithMinus6() {
        assertEquals(-6, connect("TEST-999999-NOONE"));
        assertEquals(-6, (int) listener.failures.get(0));
    }

    @Test
    public void liveVideoFrameArrivesWholeWithItsHeader() throws Exception {
        connectAndLogin();
        assertTrue(ctrl.startVideoStream() >= 0);
        // Command 2 carries the camera_sn given in connect. The camera's reply with result 0 is
        // what yields onStartVideoStreamProcResult.
        FakeP2PCamera.Packet start = camera.readCommand(2, 3000);
        assertEquals("SN0001", start.json.getString("camera_sn"));
        camera.reply(2, new JSONObject().put("result", 0));
        await(() -> !listener.videoStarts.isEmpty());

        byte[] frame = new byte[2500];
        for (int i = 0; i < frame.length; i++) {
            // The index times 7, cut to a byte, makes a pattern in which a shifted or dropped
            // chunk fails the comparison. For example, i = 37 gives 259, stored as 3.
            frame[i] = (byte) (i * 7);
        }
        // The frame number 77, type 1, rate 15 and time stamp come back in the header checked
        // below.
        camera.sendVideoFrame(frame, 77, 1, 2, 15, 123456789L, 1000);
        await(() -> !listener.video.isEmpty());
        assertArrayEquals(frame, (byte[]) listener.video.get(0)[0]);
        AVStreamHeader header = (AVStreamHeader) listener.video.get(0)[1];
        assertEquals(1, header.m_FrameType);
        assertEquals(77, header.m_FrameNum);
        assertEquals(15, header.m_AVFrameRate);
        assertEquals(1280, header.m_VideoResolution[0]);
        assertEquals(720, header.m_VideoResolution[1]);
        assertEquals(123456789L, header.m_TimeStamp);
        assertEquals(0, header.m_stream_type);
    }

    @Test
    public void cameraAudioArrivesAndTalkbackReachesTheCamera() throws Exception {
        connectAndLogin();
        assertTrue(ctrl.startAudioStream() >= 0);
        assertNotNull(camera.readCommand(8, 3000));
        byte[] sound = new byte[700];
        // A nonzero last byte makes a truncated payload fail the comparison.
        sound[699] = 9;
        camera.sendAudioFrame(sound, 18, 5, 1000L, 512);
        await(() -> !listener.audio.isEmpty());
        assertArrayEquals(sound, (byte[]) listener.audio.get(0)[0]);
        // The 18 passed as the audio frame's first number arrives in the header's
        // m_VideoFrameModel field.
        assertEquals(18, ((AVStreamHeader) listener.audio.get(0)[1]).m_VideoFrameModel);

        assertTrue(ctrl.startTalkback() >= 0);
        // startTalkback sends command 10, and stopTalkback below sends command 11.
        assertNotNull(camera.readCommand(10, 3000));
        AudioFrame talk = new AudioFrame();
        talk.AudioBuff = new byte[]{1, 2, 3, 4, 5};
        talk.setFrameType(3);
        assertTrue(ctrl.sendTalkBackAudioData(talk) >= 0);
        FakeP2PCamera.Packet packet = camera.readAudio(3000);
        assertArrayEquals(talk.AudioBuff, packet.payload);
        // The frame type set on the AudioFrame arrives as the packet's model.
        assertEquals(3, packet.model);
        assertTrue(ctrl.stopTalkback() >= 0);
        assertNotNull(camera.readCommand(11, 3000));
    }

    @Test
    public void catCameraAudioLongerThanItsHeaderArrivesWhole() throws Exception {
        camera = new FakeP2PCamera("DMS-000001-ABCDE");
        assertTrue(connect("DMS-000001-ABCDE") >= 0);
        // Only accepts the session; this test runs no login exchange before asking for audio.
        assertTrue(camera.accept(5000));
        assertTrue(ctrl.startAudioStream() >= 0);
        byte[] sound = new byte[100];
        sound[99] = 9;
        // The 12-byte header of these cameras: sign, payload size, time stamp.
        camera.write(2, ByteBuffer.allocate(112).order(ByteOrder.LITTLE_ENDIAN).putInt(FakeP2PCamera.SIGN_REPLY)
                .putShort((short) 100).putShort((short) 0).putInt(1000).put(sound).array());
        await(() -> !listener.audio.isEmpty());
        assertArrayEquals(sound, (byte[]) listener.audio.get(0)[0]);
        // This audio comes through onAudioData, so the second element is the header's time stamp,
        // not an AVStreamHeader.
        assertEquals(1000L, listener.audio.get(0)[1]);
    }

    @Test
    public void sdPlaybackSendsCmd200AndPlaysToTheEnd() throws Exception {
        connectAndLogin();
        assertTrue(ctrl.playDeviceRecordVideo("SN0001", "0930.mp4", 1, 30) >= 0);
        // Command 200 carries the file name, channel and play position in the same order as the
        // playDeviceRecordVideo arguments.
        FakeP2PCamera.Packet play = camera.readCommand(200, 3000);
        assertEquals("0930.mp4", play.json.getString("filename"));
        assertEquals(1, play.json.getInt("channel"));
        assertEquals(30, play.json.getInt("play_pos"));
        camera.sendVideoFrame(new byte[]{1, 2, 3}, 1, 1, 0, 20, 5L, 1000);
        camera.sendAudioFrame(new byte[]{4, 5}, 16, 1, 5L, 1000);
        await(() -> listener.video.size() == 1 && listener.audio.size() == 1);
        camera.sendEndOfFile(2);
        // End of file must produce both a second video callback and device event 101.
        await(() -> listener.video.size() == 2 && listener.events.contains(101));
        // The end-of-file video entry has frame type 10.
        assertEquals(10, ((AVStreamHeader) listener.video.get(1)[1]).m_FrameType);
    }

    @Test
    public void getAndSetCommandsGoOutAsJsonAndTheirRepliesComeBack() throws Exception {
        connectAndLogin();
        assertTrue(ctrl.getDeviceInformation() >= 0);
        FakeP2PCamera.Packet get = camera.readCommand(100, 3000);
        assertEquals("SN0001", get.json.getString("camera_sn"));
        assertEquals(0, get.json.getInt("channel"));
        // Replies are written in the order the commands were read, and the listener must receive
        // them in that same order.
        camera.reply(100, new JSONObject().put("version", "1.2.3"));

        assertTrue(ctrl.setVideoResolution(2, 0) >= 0);
        FakeP2PCamera.Packet set = camera.readCommand(13, 3000);
        assertEquals(2, set.json.getInt("resolution"));
        camera.reply(13, new JSONObject().put("result", 0));

        await(() -> listener.replies.size() == 2);
        assertEquals(100, listener.replies.get(0)[0]);
        assertEquals("1.2.3", ((JSONObject) listener.replies.get(0)[1]).getString("version"));
        assertEquals(13, listener.replies.get(1)[0]);
    }

    @Test
    public void commandsCarryTheirArguments() throws Exception {
        connectAndLogin();
        assertTrue(ctrl.configTinkleMusic(2, 7) >= 0);
        FakeP2PCamera.Packet music = camera.readCommand(382, 3000);
        // configTinkleMusic(2, 7) maps its first argument to position and its second to custom_id.
        assertEquals(7, music.json.getInt("custom_id"));
        assertEquals(2, music.json.getInt("position"));
        assertTrue(ctrl.setQuickVoiceIndex(3) >= 0);
        assertEquals(3, camera.readCommand(374, 3000).json.getInt("index"));
        assertTrue(ctrl.xMP2P_CMD_GET_SESSION_NUM(0) >= 0);
        assertNotNull(camera.readCommand(121, 3000));
    }

    /** count bytes 0..99 over and over, as the custom channel carries them. */
    private static byte[] customData(int count) {
        byte[] data = new byte[count];
        for (int i = 0; i < count; i++) {
            // Index 150 holds 50 and index 4072 holds 72, so a missing or repeated page shows as a
            // mismatch.
            data[i] = (byte) (i % 100);
        }
        return data;
    }

    /** Reads pages from ch3 into out, giving the go-ahead after every 10th, as the camera does after waitMs. */
    private void readPages(ByteArrayOutputStream out, int pages, int waitMs) throws Exception {
        // Pages are numbered from 1. For 13 pages, the go-ahead comes after page 10 only; for 21
        // pages, it comes after pages 10 and 20.
        for (int i = 1; i <= pages; i++) {
            FakeP2PCamera.Packet page = camera.readCustom(3000);
            assertNotNull("page " + i, page);
            out.write(page.payload);
            if (i % 10 == 0) {
                Thread.sleep(waitMs);
                // The sender stops after every 10 pages and goes on only after this call.
                ctrl.updateCustomSendState(2, 0, 0);
            }
        }
    }

    @Test
    public void customFileArrivesWhole() throws Exception {
        connectAndLogin();
        // 13 pages of 4072 bytes.
        byte[] data = customData(12 * 4072 + 10);
        File file = File.createTempFile("custom", ".bin");
        Files.write(file.toPath(), data);
        // Returns 1 when the send is accepted. A null progress callback is allowed.
        assertEquals(1, ctrl.sendCustomData(file, null));
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        readPages(got, 13, 200);
        assertArrayEquals(data, got.toByteArray());
    }

    @Test
    public void customDataArrivesWholeThoughTheCameraTakesItsTime() throws Exception {
        connectAndLogin();
        List<Integer> results = new CopyOnWriteArrayList<>();
        // That is 81450 bytes: 20 full pages plus a 21st page of 10 bytes.
        byte[] data = customData(20 * 4072 + 10);
        assertEquals(1, ctrl.sendCustomData(data, (result, total, cur) -> results.add(result)));
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // 3 s before each go-ahead: 6 s in all.
        readPages(got, 21, 3000);
        assertArrayEquals(data, got.toByteArray());
        // The callback must stay silent through both 3 s pauses, so that wait must be shorter than
        // the point at which the sender gives up.
        assertTrue(results.isEmpty());
    }

    @Test
    public void customDataWithNoGoAheadGivesUpAndTheNextSendGoesOut() throws Exception {
        connectAndLogin();
        List<Integer> results = new CopyOnWriteArrayList<>();
        // The payload is 11 pages, but nothing reads them or gives a go-ahead after page 10.
        assertEquals(1, ctrl.sendCustomData(customData(10 * 4072 + 10), (result, total, cur) -> results.add(result)));
        // Polls the callback for up to 80 × 100 ms = 8 s.
        for (int i = 0; i < 80 && results.isEmpty(); i++) {
            Thread.sleep(100);
        }
        // The give-up is reported exactly once, as -1.
        assertEquals(Arrays.asList(-1), results);
        // After giving up, the sender must accept a new send (return 1) within await's 5 s.
        await(() -> ctrl.sendCustomData(customData(10), null) == 1);
    }

    @Test
    public void stopClosesTheSessionForTheCamera() throws Exception {
        connectAndLogin();
        ctrl.stopConnectDevice();
        assertTrue(camera.waitClosed(3000));
        // A stop made by the client itself is not reported as a failure.
        assertTrue(listener.failures.isEmpty());
    }

    @Test
    public void cameraDroppingTheSessionIsReportedAsAFailure() throws Exception {
        connectAndLogin();
        camera.close();
        await(() -> !listener.failures.isEmpty());
        // When the camera drops the session, a negative code reaches onConnectfailed and the
        // session info is cleared.
        assertTrue(listener.failures.get(0) < 0);
        assertEquals(null, ctrl.getSessionInfo());
    }
}
