/*
 * Drives P2PLiveActivity through live, screenshot, recording, talk, mute, playback, decoder reset
 * and back. Each test opens the screen through open, which gives both panes a SurfaceTexture and
 * has the camera accept the login on another thread. The broker starts once per class, and its
 * app-publish queue is cleared before each test. setUp installs AVC and AAC encoders that pass
 * through a slice of each input, plus a tone microphone and storage permissions. goLive answers
 * command 2 and starts a feeder thread that sends both streams every 40 ms until tearDown clears
 * feeding. All waits go through await and pass, which advance the main looper's clock together
 * with real time.
 */
package com.jalvivia.xm_p2p_live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvivia.linaction.utils.AppFileUtil;
import com.jalvivia.linaction.utils.AppLog;
import com.jalvivia.sdk.XmMovieViewController;
import com.jalvivia.sdk.XmMovieViewControllerTest;
import com.jalvivia.xm_p2p_live.actiivty.P2PLiveActivity;
import com.jalvivia.xm_p2p_live.manager.P2PManager;
import com.xm.sdk.FakeP2PCamera;
import com.xm.xm_mqtt.MqttConstants;
import com.xm.xm_mqtt.MqttManager;
import com.xm.xm_mqtt.TestBroker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/**
 * The live screen's jobs, the screen started by an Intent. The test plays the camera's end of the
 * PPCS link (FakeP2PCamera on the DID of the screen's testDevice()), the MQTT broker (TestBroker)
 * and the host: storage permissions, the panes' surfaces, codecs and microphone. The camera sends
 * the sizes the screen records at: a 2560x1440 main and an 800x600 second H.264 stream (made once
 * with ffmpeg: one colour each, 10 frames, x264 baseline).
 */
@RunWith(RobolectricTestRunner.class)
public class P2PLiveActivityTest {
    /**
     * The camera is made to answer on this DID, which must match the screen's test device.
     */
    private static final String DID = "YOUR_DEVICE_DID";
    /**
     * Expected as the login username, in the wake message and at the start of screenshot file
     * names.
     */
    private static final String SN = "PHXF910023100001";
    /**
     * The topic where the screen's messages to the device arrive; toDevice queues them.
     */
    private static final String APP_PUBLISH = "test/app/publish";
    /**
     * Shared by all tests: started once in startBroker and stopped in stopBroker.
     */
    private static TestBroker broker;
    private static BlockingQueue<String> toDevice;
    private FakeP2PCamera camera;
    private ActivityController<P2PLiveActivity> controller;
    private P2PLiveActivity activity;
    /**
     * Read by the feeder thread and cleared in tearDown, hence volatile.
     */
    private volatile boolean feeding;
    private Thread feeder;

    @BeforeClass
    public static void startBroker() throws Exception {
        broker = TestBroker.start();
        // The subscription is made before any test, so wake messages are already queued when a
        // test reads them.
        toDevice = broker.subscribe(APP_PUBLISH);
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        // The app's MQTT client stops before the broker, so it is not left connected to a stopped
        // broker.
        MqttManager.getInstance().stopClient();
        broker.stop();
    }

    @Before
    public void setUp() {
        // The host's encoders pass on a few bytes of each input; its microphone hears a tone.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1920 * 2160 * 3 / 2, 64, (in, out) -> {
            in.limit(in.position() + 64);
            out.put(in);
        }));
        // Each AAC input gives a 32-byte output.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
            in.limit(in.position() + 32);
            out.put(in);
        }));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // A sine of amplitude 8000 that repeats about every 18.85 samples (6π).
                for (int i = 0; i < size; i++) buffer[offset + i] = (short) (8000 * Math.sin(i / 3.0));
                try {
                    // The 10 ms sleep paces reads as a real microphone would.
                    Thread.sleep(10);
                } catch (InterruptedException ignored) {
                }
                return size;
            }
        });
        // Screenshots, recordings and previews are written to external storage, which needs these
        // permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // As the config fetch would: the local broker.
        broker.fillSetting(APP_PUBLISH, "test/app/subscribe");
        // Drops messages left by an earlier test, so wake reads this test's message.
        toDevice.clear();
        camera = new FakeP2PCamera(DID);
    }

    @After
    public void tearDown() throws Exception {
        // The feeder stops and is joined before the camera closes, so no frame is sent on a closed
        // session.
        feeding = false;
        if (feeder != null) feeder.join();
        if (activity != null && !activity.isDestroyed()) close();
        camera.close();
        // The player's threads end before the next test.
        Thread.sleep(1000);
    }

    /** Leaves the screen as the system does; the decoders end their pass before the surfaces go. */
    private void close() throws InterruptedException {
        // The 300 ms after pause lets the decoders finish their pass before stop and destroy
        // remove the surfaces.
        controller.pause();
        Thread.sleep(300);
        controller.stop().destroy();
    }

    /** Runs the main looper in step with the clock until done holds (30 s at most). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 1500 steps of 20 ms give the 30 s limit.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            pass(20);
        }
        // Checked once more, so a timeout fails with a message instead of returning quietly.
        assertTrue("timed out", done.getAsBoolean());
    }

    private static void pass(int ms) throws InterruptedException {
        // Each step moves the looper's clock 20 ms and then sleeps 20 ms of real time; pass(30)
        // runs two steps, 40 ms.
        for (int i = 0; i < ms; i += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** A step of the camera, on its own thread while the screen runs. */
    private static <T> T onCamera(Callable<T> step) throws Exception {
        // The step runs on its own thread while await pumps the main looper, because a blocking
        // camera read can only finish when the screen's main-thread work runs.
        FutureTask<T> task = new FutureTask<>(step);
        new Thread(task).start();
        await(task::isDone);
        // A null result counts as failure.
        assertNotNull(task.get());
        return task.get();
    }

    /** Starts the screen; the system gives both panes their surface before it connects. The camera takes the login. */
    private FakeP2PCamera.Packet open(boolean playback) throws Exception {
        // The "playback" extra selects playback (true) or live (false); the wake mode is 2 or 1.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), P2PLiveActivity.class).putExtra("playback", playback);
        controller = Robolectric.buildActivity(P2PLiveActivity.class, intent).create();
        activity = controller.get();
        ((TextureView) activity.findViewById(R.id.texture_view1)).setSurfaceTexture(new SurfaceTexture(1));
        ((TextureView) activity.findViewById(R.id.texture_view2)).setSurfaceTexture(new SurfaceTexture(2));
        // The screen resumes only after both surfaces are set, so the panes have them before it
        // connects.
        controller.start().postCreate(null).resume().visible();
        return onCamera(() -> camera.acceptAndLogin(20000));
    }

    /** The screen's wake message on the broker. */
    private static JSONObject wake() throws Exception {
        await(() -> !toDevice.isEmpty());
        // Parses the oldest queued message; await has made sure one is there.
        return new JSONObject(toDevice.poll());
    }

    /** Answers the video start and sends both streams until the test ends. */
    private void goLive() throws Exception {
        // Waits up to 20 s for video-start command 2, then answers it with result 0.
        onCamera(() -> camera.readCommand(2, 20000));
        camera.reply(2, new JSONObject().put("result", 0));
        // Both resources are split into access units, one frame each.
        List<byte[]> main = XmMovieViewControllerTest.accessUnits(getClass().getResourceAsStream("main.h264").readAllBytes());
        List<byte[]> second = XmMovieViewControllerTest.accessUnits(getClass().getResourceAsStream("deputy.h264").readAllBytes());
        feeding = true;
        feeder = new Thread(() -> {
            try {
                for (int n = 0; feeding; n++) {
                    // With 10 frames, n = 12 sends frame 2 with timestamp 480 ms; the key flag 1
                    // goes only on frame 0 of each pass.
                    int i = n % main.size();
                    camera.sendVideoFrame(main.get(i), n, i == 0 ? 1 : 0, 0, 25, n * 40L, 8000);
                    // Bit 7 of the rate byte marks the second stream.
                    camera.sendVideoFrame(second.get(i), n, i == 0 ? 1 : 0, 0, 25 | 0x80, n * 40L, 8000);
                    // 40 ms between frames matches the rate of 25 sent in each frame.
                    Thread.sleep(40);
                }
            } catch (Exception sessionClosed) {
            }
        });
        feeder.start();
        // Loading is hidden once the screen has live video.
        await(() -> activity.findViewById(R.id.layout_loading).getVisibility() == View.GONE);
    }

    private int icon(int id) {
        // The resource id that the icon's drawable was created from.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // An empty string when no toast has been shown.
        return toast == null ? "" : ((TextView) toast.getView()).getText().toString();
    }

    @Test
    public void liveWakesConnectsAndDecodesIntoBothPanes() throws Exception {
        FakeP2PCamera.Packet login = open(false);
        // The screen logs in to the camera with the SN as username.
        assertEquals(SN, login.json.getString("username"));
        JSONObject wake = wake();
        assertEquals("WatchDevice", wake.getString("actionId"));
        // Mode 1 wakes the device for live; the playback test expects 2.
        assertEquals(1, wake.getJSONObject(MqttConstants.payloadKey).getInt("mode"));
        assertEquals(SN, wake.getJSONObject(MqttConstants.expandsKey).getString(MqttConstants.snKey));
        // Screenshot stays grey until video arrives.
        assertEquals(R.mipmap.icon_screenshot_gray, icon(R.id.iv_screenshot));

        goLive();
        assertEquals(R.mipmap.icon_screenshot_def, icon(R.id.iv_screenshot));
        assertEquals(R.mipmap.icon_record_def, icon(R.id.iv_record));
        XmMovieViewController player = P2PManager.get().getXmMovieViewController();
        // Each pane's screenshot keeps its stream's size, 2560x1440 and 800x600.
        await(() -> player.getCurrentMainScreenshot() != null && player.getCurrentDeputyScreenshot() != null);
        Bitmap main = player.getCurrentMainScreenshot();
        Bitmap second = player.getCurrentDeputyScreenshot();
        assertEquals(2560, main.getWidth());
        assertEquals(1440, main.getHeight());
        assertEquals(800, second.getWidth());
        assertEquals(600, second.getHeight());
    }

    @Test
    public void screenshotJoinsBothPanesIntoOneFile() throws Exception {
        open(false);
        goLive();
        activity.findViewById(R.id.iv_screenshot).performClick();
        await(() -> toast().equals(activity.getString(R.string.text_save_succeed)));
        // Only files named from this SN count, and exactly one must be written.
        File[] shots = new File(AppFileUtil.getPicturePath(true)).listFiles((dir, name) -> name.startsWith(SN));
        assertEquals(1, shots.length);
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Only the bounds are decoded, so the image size is read without loading pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(shots[0].getPath(), size);
        // The two panes one above the other, 45 rows apart.
        assertEquals(1920, size.outWidth);
        assertEquals(2 * 1080 + 45, size.outHeight);
    }

    /** Taps record, lets the seconds pass, taps again and waits until the recording has stopped. */
    private void record(int ms) throws Exception {
        activity.findViewById(R.id.iv_record).performClick();
        // The icon change is the sign that recording has really started.
        await(() -> icon(R.id.iv_record) == R.mipmap.icon_record_ing);
        pass(ms);
        activity.findViewById(R.id.iv_record).performClick();
        await(() -> icon(R.id.iv_record) == R.mipmap.icon_record_def);
    }

    @Test
    public void recordingOfFiveSecondsIsKeptAndAShorterOneDropped() throws Exception {
        open(false);
        goLive();
        File videos = new File(AppFileUtil.getVideoPath(true));
        record(1500);
        // 1.5 s is shorter than the kept length, so no file is left.
        assertEquals(0, videos.listFiles().length);
        record(5500);
        File[] kept = videos.listFiles();
        // 5.5 s is kept as one non-empty mp4.
        assertEquals(1, kept.length);
        assertTrue(kept[0].getName().endsWith(".mp4"));
        assertTrue(kept[0].length() > 0);
    }

    @Test
    public void talkSendsTheMicrophoneAndMuteStopsTheCameraSound() throws Exception {
        open(false);
        goLive();
        // Live turns the camera's sound on.
        onCamera(() -> camera.readCommand(8, 20000));
        activity.findViewById(R.id.iv_speak).performClick();
        // Tapping speak sends command 10, then audio frames.
        onCamera(() -> camera.readCommand(10, 20000));
        byte[] talk = onCamera(() -> camera.readAudio(20000)).payload;
        // An ADTS header: AAC.
        assertEquals(0xFF, talk[0] & 0xff);
        assertEquals(0xF1, talk[1] & 0xff);
        // The speaking view and icon show that talk is on.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_speaking).getVisibility());
        assertEquals(R.mipmap.icon_speak_ing, icon(R.id.iv_speak));

        // Lets talk run 600 ms before the sound is toggled.
        pass(600);
        activity.findViewById(R.id.iv_sound).performClick();
        // Mute sends command 9 and turns off the player's audio.
        onCamera(() -> camera.readCommand(9, 20000));
        assertFalse(P2PManager.get().getXmMovieViewController().isEnableAudio());
        assertEquals(R.mipmap.icon_mute_def, icon(R.id.iv_sound));
    }

    @Test
    public void playbackExtraAsksTheCameraForTheRecording() throws Exception {
        open(true);
        assertEquals(2, wake().getJSONObject(MqttConstants.payloadKey).getInt("mode"));
        // Playback asks with command 200; the sn, file, channel and position checked below are
        // what the screen sends.
        JSONObject play = onCamera(() -> camera.readCommand(200, 20000)).json;
        assertEquals("20230211", play.getString("camera_sn"));
        assertEquals("173952", play.getString("filename"));
        assertEquals(1, play.getInt("channel"));
        assertEquals(0, play.getInt("play_pos"));
    }

    @Test
    public void connectLogsNoPassword() throws Exception {
        // Debug logging is on only while connecting, and finally turns it off again even if open
        // fails.
        AppLog.DEBUG = true;
        try {
            open(false);
        } finally {
            AppLog.DEBUG = false;
        }
        // Every log message is checked, not only those from the connect code.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("YOUR_P2P_PASSWORD"));
        }
    }

    @Test
    public void eachDecoderResetSwapsThePaneForOneNewView() throws Exception {
        open(false);
        // Two resets in a row must still leave exactly one video view in the pane.
        activity.onResetDecode(0);
        activity.onResetDecode(0);
        pass(100);
        ViewGroup pane = activity.findViewById(R.id.layout_live_root_zoom1);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < pane.getChildCount(); i++) {
            if (pane.getChildAt(i) instanceof TextureView) views.add(pane.getChildAt(i));
        }
        assertEquals(1, views.size());
        // NO_ID shows that the view from the layout was replaced by one made in code.
        assertEquals(View.NO_ID, views.get(0).getId());
    }

    @Test
    public void backSavesThePreviewAndClosesTheSession() throws Exception {
        open(false);
        goLive();
        // A main screenshot must exist, so that back has a preview to save.
        await(() -> P2PManager.get().getXmMovieViewController().getCurrentMainScreenshot() != null);
        activity.findViewById(R.id.iv_back).performClick();
        assertTrue(activity.isFinishing());
        // What the system does after finish().
        close();
        // The session must be closed within 5 s of the screen ending.
        assertTrue(camera.waitClosed(5000));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(AppFileUtil.getPicturePreviewPathForSn(false, SN), size);
        // The saved preview is the main stream's frame, 2560 wide.
        assertEquals(2560, size.outWidth);
    }
}
