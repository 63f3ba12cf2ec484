/*
 * Tests IotManager against a camera folder that setUp makes afresh for each test, with the
 * manager's player bound to a new TextureView and the listener below. tearDown releases the
 * manager and then clears the folder property. The Camera callback records error codes and event
 * codes. While a download helper is set, it hands that helper each received chunk and closes it on
 * event 1009. The player listener records isLiving each time the player reports status 3, and
 * counts onReady calls. Most tests first call connect, which waits for event 1004, and only then
 * start live, playback, recording, talk or download.
 */
package com.jalvivia.xm_iot_sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.view.TextureView;

import com.jalvivia.xm_iot_lib.utils.EventDownLoadHelper;
import com.jalvivia.xm_iot_sdk.bean.IotConfig;
import com.jalvivia.xm_iot_sdk.playper.IJKPlayerListener;
import com.tencent.xnet.XP2P;
import com.tencent.xnet.XP2PCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class IotManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every test releases this manager in tearDown, so each test starts from the state that
     * release leaves.
     */
    private final IotManager iot = IotManager.getInstance();
    private final Camera callback = new Camera();
    /**
     * One entry per status-3 report, holding isLiving at that moment. It is a concurrent list
     * because the test thread polls it while player callbacks add to it.
     */
    private final List<Boolean> livingOnFirstFrame = new CopyOnWriteArrayList<>();
    /**
     * aNewSurfaceReadiesTheListenerOnce expects exactly 1 here after one surface.
     */
    private final AtomicInteger readies = new AtomicInteger();
    private CameraFolder camera;
    private TextureView textureView;

    /** Does with the events and data what the screens do. */
    private static final class Camera implements XP2PCallback {
        /**
         * Every event code in arrival order; connect waits until 1004 shows up here.
         */
        final List<Integer> events = new CopyOnWriteArrayList<>();
        /**
         * One error code per failed attempt; the unreachable-camera test expects exactly three.
         */
        final List<Integer> fails = new CopyOnWriteArrayList<>();
        /**
         * Set by the test before startDownload; while it is null, received data is dropped.
         */
        volatile EventDownLoadHelper download;
        /**
         * The helper that event 1009 closed; the download test polls this for non-null.
         */
        volatile EventDownLoadHelper finished;

        public void fail(String msg, int errorCode) {
            fails.add(errorCode);
        }

        public void commandRequest(String id, String msg) {
        }

        public void xp2pEventNotify(String id, String msg, int event) {
            // The helper is ended and moved to finished before the event is recorded, so any code
            // that sees 1009 in events also sees finished set, and later chunks no longer reach
            // it.
            if (event == 1009 && download != null) {
                download.end();
                finished = download;
                download = null;
            }
            events.add(event);
        }

        public void avDataRecvHandle(String id, byte[] data, int len) {
            // Data that arrives with no helper set, such as the live stream, is ignored here.
            if (download != null) {
                download.putStream(data, len);
            }
        }

        public void avDataCloseHandle(String id, String msg, int errorCode) {
        }

        public String onDeviceMsgArrived(String id, byte[] data, int len) {
            return null;
        }
    }

    private final IJKPlayerListener playerListener = new IJKPlayerListener() {
        public void onDestroy() {
        }

        public void onStatusChange(int status, Object extra) {
            // awaitFirstFrame expects a single true here, so the manager must report living before
            // the player reaches status 3.
            if (status == 3) {
                livingOnFirstFrame.add(iot.isLiving());
            }
        }

        public void onReady() {
            readies.incrementAndGet();
        }
    };

    @Before
    public void setUp() throws Exception {
        // Making the folder points the system property at it, so the manager's connections reach
        // this test's camera.
        camera = new CameraFolder(tmp.newFolder("camera"));
        textureView = new TextureView(context);
        iot.initPlayer(textureView, playerListener);
    }

    @After
    public void tearDown() {
        // Release comes before unplug so that nothing started by the test is still running when
        // the camera folder goes away.
        iot.release();
        CameraFolder.unplug();
    }

    /**
     * connectReachesTheReadyEvent expects deviceId "PID/door1", which is product_id, a slash and
     * device_name.
     */
    private static IotConfig door1() {
        IotConfig config = new IotConfig();
        config.product_id = "PID";
        config.device_name = "door1";
        config.xp2p_info = "info";
        return config;
    }

    private void connect() throws Exception {
        // startConnect returning 1 only accepts the request; the connection finishes on other
        // threads, so the test waits for event 1004.
        assertEquals(1, iot.startConnect(door1(), callback));
        CameraFolder.await(() -> callback.events.contains(1004));
    }

    private void awaitFirstFrame() throws Exception {
        CameraFolder.await(() -> !livingOnFirstFrame.isEmpty());
        // Exactly one report, and living was already true when it came.
        assertEquals(List.of(true), livingOnFirstFrame);
    }

    @Test
    public void connectReachesTheReadyEvent() throws Exception {
        connect();
        assertEquals("PID/door1", iot.deviceId);
        assertEquals(0, iot.liveCode);
        assertTrue(callback.fails.isEmpty());
    }

    @Test
    public void releaseWhileTheConnectWaitsLeavesNoServiceRunning() throws Exception {
        // Releasing and binding again puts the next connect inside the 500 ms after a release.
        iot.release();
        iot.initPlayer(textureView, playerListener);
        // Within 500 ms of a release the connect task waits before it starts the service.
        assertEquals(1, iot.startConnect(door1(), callback));
        Thread.sleep(200);
        // This release lands while the connect task is still waiting (200 ms in). Then 1000 ms is
        // allowed for it to act.
        iot.release();
        Thread.sleep(1000);
        assertNull(iot.deviceId);
        // A null flv address for the device shows that the service was never started.
        assertNull(XP2P.delegateHttpFlv("PID/door1"));
    }

    @Test
    public void aNewSurfaceReadiesTheListenerOnce() {
        // Fires the surface callback as a window would; the listener is the one that initPlayer
        // set on the view.
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 1, 1);
        assertEquals(1, readies.get());
    }

    @Test
    public void unreachableCameraReportsErrorsAndGivesUpAfterThreeAttempts() throws Exception {
        // With the property cleared, every start fails, and an empty config is enough to try.
        CameraFolder.unplug();
        IotConfig config = new IotConfig();
        assertEquals(1, iot.startConnect(config, callback));
        CameraFolder.await(() -> callback.fails.size() == 3);
        // The extra 1200 ms shows that no fourth attempt follows the third failure.
        Thread.sleep(1200);
        assertEquals(3, callback.fails.size());
        assertFalse(callback.events.contains(1004));
        assertEquals("no handshake, no live", 0, iot.startLive());
    }

    @Test
    public void liveTurnsLivingOnTheFirstFrameUntilStopped() throws Exception {
        connect();
        assertEquals(1, iot.startLive());
        // A second startLive while the first is playing is refused with -2.
        assertEquals(-2, iot.startLive());
        awaitFirstFrame();
        assertEquals(1, iot.stopStream());
        assertFalse(iot.isLiving());
        assertEquals(1, iot.stopService());
        // After stopService, startLive returns 0 again, as it does before any connect.
        assertEquals(0, iot.startLive());
    }

    @Test
    public void liveAgainAfterStopStreamPlaysAndTheOldTalkEnds() throws Exception {
        // Installs the microphone and the AAC encoder so that startTalk can record.
        CameraFolder.microphone();
        connect();
        assertEquals(1, iot.startLive());
        awaitFirstFrame();
        assertEquals(1, iot.startTalk());
        // Keeps the recorder in use before the restart, so it can be checked after startLive.
        TalkRecorder talker = iot.talker;
        assertEquals(1, iot.stopStream());
        assertEquals(1, iot.startLive());
        assertFalse("the old recorder stops", talker.isTalking());
        CameraFolder.await(() -> livingOnFirstFrame.size() == 2);
        // The restarted stream reaches status 3 again with living already true.
        assertEquals(List.of(true, true), livingOnFirstFrame);
    }

    @Test
    public void playbackNeedsAnIdlePlayer() throws Exception {
        connect();
        assertEquals(1, iot.startPlayBack("1669691239", "0"));
        awaitFirstFrame();
        // While playback is running, a second start returns -1; after release the manager refuses
        // with 0.
        assertEquals(-1, iot.startPlayBack("1669691239", "0"));
        iot.release();
        assertFalse(iot.isLiving());
        assertEquals(0, iot.startPlayBack("1669691239", "0"));
    }

    @Test
    public void recordLeavesAFileWithTheStream() throws Exception {
        connect();
        iot.startLive();
        awaitFirstFrame();
        File video = new File(tmp.getRoot(), "video.flv");
        iot.startVideo(video.getPath());
        assertTrue(iot.isVideo());
        // live.flv is 13 + 11 + 200 + 4 = 228 bytes, so this waits for at least 456 bytes, enough
        // to hold one whole copy of the stream whatever the offset.
        CameraFolder.await(() -> video.length() >= 2 * camera.live.length);
        iot.stopVideo();
        assertFalse(iot.isVideo());
        // ISO-8859-1 maps each byte to one char, so contains below is a search for the exact byte
        // sequence.
        String recorded = new String(Files.readAllBytes(video.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(recorded.contains(new String(camera.live, StandardCharsets.ISO_8859_1)));
    }

    @Test
    public void talkSendsTheMicrophoneAsAacInFlv() throws Exception {
        CameraFolder.microphone();
        connect();
        iot.startLive();
        assertEquals(1, iot.startTalk());
        assertTrue(iot.isTalking());
        // More than 300 bytes means the FLV header and several 100-byte AAC frames have been sent.
        CameraFolder.await(() -> sentTalk().length > 300);
        assertEquals(1, iot.stopTalk());
        assertFalse(iot.isTalking());
        byte[] talk = sentTalk();
        assertEquals("FLV", new String(talk, 0, 3, StandardCharsets.ISO_8859_1));
        // Offset 13 follows the 9-byte FLV header and the 4-byte previous-tag size; tag type 8 is
        // audio.
        assertEquals(8, talk[13]);
        // Offset 24 is the first data byte after the 11-byte tag header, and 0xAF is the FLV audio
        // byte for AAC.
        assertEquals((byte) 0xAF, talk[24]);
        // Offset 26 comes after the AAC packet-type byte; the encoder copies microphone bytes,
        // which are all 'm'.
        assertEquals('m', talk[26]);
    }

    /**
     * Wraps IOException in AssertionError so it can be used inside a BooleanSupplier lambda.
     */
    private byte[] sentTalk() {
        try {
            return camera.talk();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void volumeFollowsTheStreamAndTheSwitch() {
        AudioManager audioManager = context.getSystemService(AudioManager.class);
        // The stream volume is 0 before initPlayer, so the voice starts closed.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        iot.initPlayer(textureView, playerListener);
        assertFalse(iot.isOpenVoice());
        float[] gain = new float[1];
        // A player that only records the left gain, so the test can read what setVoiceValue
        // passed.
        iot.mediaPlayer = new IjkMediaPlayer() {
            @Override
            public void setVolume(float left, float right) {
                gain[0] = left;
            }
        };
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // With stream volume 5 and value 1f, the player's gain is 1.
        assertEquals(1, iot.setVoiceValue(context, 1f));
        assertTrue(iot.isOpenVoice());
        assertEquals("the player's gain is the ratio", 1f, gain[0], 0f);
        assertEquals(1, iot.setVoiceValue(context, 0f));
        assertFalse(iot.isOpenVoice());
        assertEquals(0f, gain[0], 0f);
        iot.release();
        // After release there is no player, and setVoiceValue returns 0.
        assertEquals(0, iot.setVoiceValue(context, 1f));
    }

    @Test
    public void downloadLeavesTheRecordingFromTheOffset() throws Exception {
        // From offset 100, a 5000-byte recording should give bytes 100 to 4999, that is 4900
        // bytes.
        byte[] recording = camera.addRecording("1675214868", 5000);
        connect();
        File file = new File(tmp.getRoot(), "1675214868.mp4");
        callback.download = new EventDownLoadHelper(file.getPath());
        assertEquals(1, iot.startDownload("1675214868", 100));
        CameraFolder.await(() -> callback.finished != null);
        // Ends the helper again from the test thread before its size and file are read.
        callback.finished.end();
        assertEquals(4900, callback.finished.getSize());
        assertArrayEquals(Arrays.copyOfRange(recording, 100, 5000), Files.readAllBytes(file.toPath()));
    }
}
