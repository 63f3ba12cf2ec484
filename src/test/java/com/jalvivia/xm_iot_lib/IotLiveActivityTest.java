/*
 * Drives the IoT live screen under Robolectric by clicking its buttons and checking what reaches
 * the IotManager singleton, the XP2P delegate, the file system and a local MQTT broker. Before
 * each test the screen is started with an IotConfig extra for product PID and device door1, and a
 * fresh camera folder is made in a temporary directory; both are torn down after the test. The
 * helpers build on each other: connect clicks connect and waits until XP2P has an address for the
 * device, and live adds the stream click and waits for the manager to report living. Most tests
 * start from one of these helpers before clicking the button under test. All waiting goes through
 * IotScreens.await, which advances the main looper along with real time.
 */
package com.jalvivia.xm_iot_lib;

import static com.jalvivia.xm_iot_lib.IotScreens.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.view.TextureView;

import com.jalvivia.linaction.utils.AppFileUtil;
import com.jalvivia.xm_iot_lib.activity.IotLiveActivity;
import com.jalvivia.xm_iot_sdk.CameraFolder;
import com.jalvivia.xm_iot_sdk.IotManager;
import com.jalvivia.xm_iot_sdk.bean.IotConfig;
import com.tencent.xnet.XP2P;
import com.xm.xm_mqtt.MqttConstants;
import com.xm.xm_mqtt.MqttManager;
import com.xm.xm_mqtt.TestBroker;
import com.xm.xm_mqtt.XmMqttManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;

/** B3: the IoT test screen with its IotConfig extra, against the camera folder. */
@RunWith(RobolectricTestRunner.class)
public class IotLiveActivityTest {
    /**
     * The product id and device name from start, joined by a slash; if either config field
     * changes, this must change too.
     */
    private static final String ID = "PID/door1";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The manager is a process-wide singleton, so anything a test leaves in it is still there for
     * the next test.
     */
    private final IotManager iot = IotManager.getInstance();
    private CameraFolder camera;
    private ActivityController<IotLiveActivity> controller;
    private IotLiveActivity activity;

    @Before
    public void start() throws Exception {
        // Each test gets its own camera folder; the talk, live and recording checks read back from
        // it.
        camera = new CameraFolder(tmp.newFolder("camera"));
        IotConfig config = new IotConfig();
        config.product_id = "PID";
        config.device_name = "door1";
        config.xp2p_info = "info";
        // The config travels under the extra key "intent", and setup takes the screen through
        // create, start and resume before any click.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IotLiveActivity.class).putExtra("intent", config);
        controller = Robolectric.buildActivity(IotLiveActivity.class, intent).setup();
        activity = controller.get();
    }

    @After
    public void end() {
        // The screen is destroyed first and the camera folder detached after, so the next test
        // starts with neither.
        controller.destroy();
        CameraFolder.unplug();
    }

    private void click(int id) {
        // Fires the view's click listener synchronously on the test thread; an unknown id gives a
        // null view and so a NullPointerException.
        activity.findViewById(id).performClick();
    }

    private void connect() throws Exception {
        click(R.id.tv_connect);
        // The connect is asynchronous, so the test waits until XP2P gives a non-null delegate
        // address for ID before going on.
        await(() -> XP2P.delegateHttpFlv(ID) != null);
    }

    private void live() throws Exception {
        connect();
        click(R.id.tv_stream);
        await(iot::isLiving);
    }

    @Test
    public void connectAndStreamPlayTheLive() throws Exception {
        live();
        // Live play is recognised by the player's data source carrying action=live.
        assertTrue(iot.mediaPlayer.getDataSource().contains("action=live"));
    }

    @Test
    public void playbackPlaysTheRecordedStream() throws Exception {
        connect();
        click(R.id.tv_playback);
        await(iot::isLiving);
        // Playback must request channel 0 from this exact start time; the fragment must match the
        // query the screen builds.
        assertTrue(iot.mediaPlayer.getDataSource().contains("action=playback&channel=0&start_time=1669691239"));
    }

    @Test
    public void talkSendsTheMicrophoneUntilClickedAgain() throws Exception {
        // Microphone input and the record-audio permission are both set up before going live and
        // clicking talk.
        CameraFolder.microphone();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        live();
        click(R.id.tv_talk);
        assertTrue(iot.isTalking());
        // Waits until the camera folder has received more than 300 bytes of talk audio, so the
        // second click stops a talk that was really sending.
        await(() -> sentTalk() > 300);
        click(R.id.tv_talk);
        assertFalse(iot.isTalking());
    }

    private int sentTalk() {
        try {
            // The lambda given to await cannot throw checked exceptions, so a read failure becomes
            // an AssertionError and fails the test instead of being polled again.
            return camera.talk().length;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void recordWritesTheStreamToAVideoFile() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        live();
        click(R.id.tv_video);
        assertTrue(iot.isVideo());
        // Exactly one file must appear once recording starts; if the directory is missing,
        // listFiles returns null and the length check throws.
        File[] videos = new File(AppFileUtil.getSdVideoPath()).listFiles();
        assertEquals(1, videos.length);
        // Passes only after the file has grown past twice the size of the camera's live sample.
        await(() -> videos[0].length() > 2 * camera.live.length);
        click(R.id.tv_video);
        assertFalse(iot.isVideo());
        // The extension is checked after recording stops.
        assertTrue(videos[0].getName().endsWith(".mp4"));
    }

    @Test
    public void screenshotSavesThePictureOfTheView() throws Exception {
        live();
        // The host gives the view its surface once it is drawn.
        activity.<TextureView>findViewById(R.id.texture_view).setSurfaceTexture(new SurfaceTexture(false));
        click(R.id.tv_screenshot);
        // Exactly one picture is expected, and decoding it to a positive width shows it is a
        // readable image.
        File[] pictures = new File(AppFileUtil.getPicturePath(true)).listFiles();
        assertEquals(1, pictures.length);
        assertTrue(BitmapFactory.decodeFile(pictures[0].getPath()).getWidth() > 0);
    }

    @Test
    public void voiceMutesAndUnmutes() throws Exception {
        // The music stream gets a nonzero volume first; the starting voice state is then read back
        // instead of assumed.
        activity.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        live();
        boolean open = iot.isOpenVoice();
        click(R.id.tv_voice);
        assertEquals(!open, iot.isOpenVoice());
        ColorDrawable shown = (ColorDrawable) activity.findViewById(R.id.tv_voice).getBackground();
        // The background is a plain colour: 0 when the voice was open before the click, 0xFFff00ff
        // when it was closed.
        assertEquals("the button shows the voice", open ? 0 : 0xFFff00ff, shown.getColor());
        click(R.id.tv_voice);
        assertEquals(open, iot.isOpenVoice());
    }

    @Test
    public void channelMessageGoesToTheBroker() throws Exception {
        TestBroker broker = TestBroker.start();
        try {
            // The test subscribes before the app connects, so the app's publish cannot be missed.
            BlockingQueue<String> toDevice = broker.subscribe(IotScreens.APP_PUBLISH);
            IotScreens.mqttSetting(broker);
            XmMqttManager.get().startConnect();
            await(() -> XmMqttManager.get().isConnected());
            click(R.id.tv_transmission);
            // The message's data field is itself a JSON string, so it is parsed a second time to
            // read name.
            JSONObject message = new JSONObject(TestBroker.next(toDevice));
            assertEquals("AppChannel", message.getString("method"));
            String data = message.getJSONObject(MqttConstants.payloadKey).getString("data");
            assertEquals("fafa", new JSONObject(data).getString("name"));
        } finally {
            // The client is stopped before the broker so it is not left connected to a dead
            // server; the finally block runs even when an assertion fails.
            MqttManager.getInstance().stopClient();
            broker.stop();
        }
    }

    @Test
    public void downloadStartAndEndLeaveTheRecording() throws Exception {
        // A 5000-byte recording named by that key is placed in the camera folder, and its bytes
        // are kept for the comparison.
        byte[] recording = camera.addRecording("1675214868", 5000);
        connect();
        click(R.id.tv_download_start);
        File file = new File(AppFileUtil.getAppRootPath("/event"), "1675214868.mp4");
        // Waits until the downloaded file is exactly as long as the recording, then ends the
        // download.
        await(() -> file.length() == recording.length);
        click(R.id.tv_download_end);
        // Ending the download clears the manager's device id.
        assertNull(iot.deviceId);
        assertArrayEquals(recording, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void releaseStopsTheSession() throws Exception {
        live();
        click(R.id.tv_release);
        assertFalse(iot.isLiving());
        assertNull(XP2P.delegateHttpFlv(ID));
        // After release, the delegate address is gone and startLive returns 0.
        assertEquals(0, iot.startLive());
    }
}
