/*
 * Robolectric tests that drive XmMovieViewController, StreamPlayer, RecordManager and H264Encoder
 * from outside. A feeder thread sends video frames from a test H.264 resource through
 * inputVideoFrame, decode results come back on the AVFilterListener, and a video encoder shadow
 * notes its input size so recordings can be checked. Audio is checked by counting the samples
 * written to a shadowed AudioTrack. The events and usedFrames queues carry results from worker
 * threads to the test thread, which polls them with timeouts. tearDown stops the feeder, talkback,
 * recording and playback in that order, then sleeps so the worker loops end before the next test.
 */
package com.jalvivia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.TextureView;
import android.widget.LinearLayout;

import com.jalvivia.sdk.frame.AudioFrame;
import com.jalvivia.sdk.frame.FrameAV;
import com.jalvivia.sdk.frame.H264Frame;
import com.jalvivia.sdk.frame.VideoBasic;
import com.jalvivia.sdk.frame.VideoFrame;
import com.jalvivia.sdk.interfaces.AVFilterListener;
import com.jalvivia.sdk.interfaces.VideoPackagedListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The media jobs through XmMovieViewController as the live screen's presenter drives it, with a
 * 64x48 H.264 stream and G.711a audio made for the tests (once, with ffmpeg: testsrc, 25 frames,
 * x264 baseline; a 440 Hz sine, 0.2 s A-law at 8000 Hz). The host's codecs, microphone and
 * speaker are Robolectric's, set up here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = XmMovieViewControllerTest.CountingAudioTrack.class)
public class XmMovieViewControllerTest {

    /** The host's speaker: counts the 16-bit samples the player writes. */
    @Implements(AudioTrack.class)
    public static class CountingAudioTrack extends ShadowAudioTrack {
        /**
         * Static because Robolectric creates the shadow instances itself; setUp resets it for each
         * test.
         */
        static final AtomicInteger samples = new AtomicInteger();

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // size counts 16-bit shorts, that is samples; returning size reports them all as
            // written.
            samples.addAndGet(size);
            return size;
        }
    }

    private final XmMovieViewController controller = new XmMovieViewController();
    /**
     * Receives the size reports sent with code 101 and the microphone AudioFrames.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    /**
     * Each video frame the controller reports as used, whether decoded or not.
     */
    private final BlockingQueue<VideoFrame> usedFrames = new LinkedBlockingQueue<>();
    /**
     * The size of the last input the video encoder shadow saw.
     */
    private final AtomicInteger encoderInputSize = new AtomicInteger();
    /**
     * How many inputs in a row have had that size.
     */
    private final AtomicInteger encoderInputs = new AtomicInteger();
    private TextureView mainView;
    private TextureView subView;
    /**
     * Volatile so the feeder thread sees the false that tearDown writes.
     */
    private volatile boolean feeding;
    private Thread feeder;

    private final AVFilterListener listener = new AVFilterListener() {
        public void onAudioFrameUsed(AudioFrame audioFrame) {
        }

        public void onAudioRecordData(AudioFrame audioFrame) {
            events.add(audioFrame);
        }

        public void onCodecNotify(int code, Object obj) {
            // Only code 101 is queued; the tests expect its object to be a VideoBasic.
            if (code == 101) events.add(obj);
        }

        public void onLastFrameRgbData(int[] rgb, int width, int height, boolean isPair) {
        }

        public void onResetDecode(int i) {
        }

        public void onVideoFrameUsed(VideoFrame videoFrame) {
            usedFrames.add(videoFrame);
        }
    };

    @Before
    public void setUp() {
        // Host codecs: the encoders pass on a few bytes of each input and note its size.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1920 * 2160 * 3 / 2, 64, (in, out) -> {
            // A new input size resets the count, so encoderInputs counts only inputs of the
            // current size; switching from a single to a dual recording starts again from 0. The
            // input buffer, 1920*2160*3/2 bytes, fits two 1920x1080 pictures in 4:2:0 layout.
            if (encoderInputSize.getAndSet(in.remaining()) != in.remaining()) encoderInputs.set(0);
            encoderInputs.incrementAndGet();
            // Only 64 bytes are passed on, to fit the 64-byte output buffer.
            in.limit(in.position() + 64);
            out.put(in);
        }));
        // The AAC encoder shadow passes 32 bytes of each input on as output.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
            in.limit(in.position() + 32);
            out.put(in);
        }));
        // The two TextureViews sit in an activity's layout so they are attached to a window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        mainView = new TextureView(activity);
        subView = new TextureView(activity);
        layout.addView(mainView);
        layout.addView(subView);
        activity.setContentView(layout);
        CountingAudioTrack.samples.set(0);
    }

    @After
    public void tearDown() throws Exception {
        // Stops the feeder loop and waits for it, so no frame arrives after the controller stops.
        feeding = false;
        if (feeder != null) feeder.join();
        controller.talkback(false);
        // As P2PManager ends a session; the pool's endless loops must be gone before the next test.
        if (controller.isRecord()) controller.stopRecordToMP4(false);
        controller.stop();
        controller.releaseAudio();
        // Gives the worker threads time to leave their loops.
        Thread.sleep(1000);
    }

    /** As the presenter's initCodec does, then the system hands both views their surface. */
    private void startLive(int audioMode, int audioFrameType) {
        AudioFrame audioFrame = new AudioFrame();
        audioFrame.setSampRate(8000);
        audioFrame.setFrameType(audioFrameType);
        controller.initAudioRecordAndTrack(audioMode, 8000);
        controller.setTextureView(mainView, subView, "H264", false);
        controller.setAudioFrame(audioFrame);
        controller.setFilterListener(listener);
        // play is called only once, so connecting again doesn't start a second playback.
        if (!controller.isPlay()) controller.play();
        // Robolectric creates no surfaces, so both views are handed one by hand at the stream's
        // 64x48.
        mainView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(1), 64, 48);
        subView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(2), 64, 48);
        // Runs the main-thread work that setTextureView and the surface callbacks posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Feeds the camera stream to both views, again and again, as the P2P stream would. */
    private void startFeeding() throws Exception {
        List<byte[]> units = accessUnits(read("camera.h264"));
        feeding = true;
        feeder = new Thread(() -> {
            for (int number = 0; feeding; number++) {
                for (int stream = 0; stream < 2; stream++) {
                    VideoFrame frame = new VideoFrame();
                    frame.setBuff(units.get(number % units.size()));
                    // The first unit of each pass through the stream is marked model 1 and the
                    // rest 0.
                    frame.setFrameModel(number % units.size() == 0 ? 1 : 0);
                    frame.setFrameRate(25);
                    frame.setFrameNumber(number);
                    // 40 ms per frame at 25 fps, so frame 50 is stamped 2000.
                    frame.setFrameTimeStamp(number * 40L);
                    // Each unit goes in twice: stream 0 for the main view and stream 1 for the sub
                    // view.
                    frame.setStreamType(stream);
                    controller.inputVideoFrame(frame);
                }
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    // An interrupt ends the feeder.
                    return;
                }
            }
        });
        feeder.start();
    }

    @Test
    public void videoIsDecodedForBothViewsAndItsSizeReported() throws Exception {
        startLive(0, 1);
        startFeeding();
        // The first event is expected to be the size report for the decoded stream.
        VideoBasic basic = (VideoBasic) events.poll(30, TimeUnit.SECONDS);
        assertNotNull(basic);
        assertEquals("{\"width\":64,\"height\":48}", new com.google.gson.Gson().toJson(basic));
        Bitmap sub = null;
        // Polls up to 600 times 50 ms, about 30 s, for the sub view's screenshot.
        for (int i = 0; i < 600 && sub == null; i++) {
            Thread.sleep(50);
            sub = controller.getCurrentDeputyScreenshot();
        }
        assertNotNull(sub);
    }

    @Test
    public void videoIsDecodedWhenTheSurfacesCameAfterTheFirstSetUp() throws Exception {
        // The screen connects before its panes have their surface, and connects again later.
        controller.setTextureView(mainView, subView, "H264", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertDecodedWhenSetUpAgain();
    }

    @Test
    public void videoIsDecodedAgainWhenSetUpAfterItsSurfaceWasDestroyed() throws Exception {
        // The system takes the main pane's surface, and the screen connects again later.
        startLive(0, 1);
        Thread.sleep(500);
        // Tells the main view that its surface is gone, as the system would.
        mainView.getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(3));
        assertDecodedWhenSetUpAgain();
    }

    /** Once the decode threads have ended their pass. */
    private void assertDecodedWhenSetUpAgain() throws Exception {
        // Gives the decode threads time to finish before connecting again.
        Thread.sleep(500);
        startLive(0, 1);
        startFeeding();
        assertNotNull(events.poll(30, TimeUnit.SECONDS));
    }

    @Test
    public void aFrameNotToBeDecodedKeepsTheFramesAfterIt() throws Exception {
        startLive(0, 1);
        List<byte[]> units = accessUnits(read("camera.h264"));
        // One group of pictures with a frame of model 10 after its third picture.
        for (int number = 0; number <= units.size(); number++) {
            VideoFrame frame = new VideoFrame();
            // Numbers 0 to units.size() give one frame more than there are units: number 3 repeats
            // unit 2 as a model-10 frame and later numbers shift back by one.
            frame.setBuff(units.get(number < 3 ? number : number - 1));
            frame.setFrameModel(number == 0 ? 1 : number == 3 ? 10 : 0);
            frame.setFrameRate(25);
            frame.setFrameNumber(number);
            controller.inputVideoFrame(frame);
        }
        for (int i = 0; i < 400 && usedFrames.size() < units.size(); i++) Thread.sleep(50);
        // Expects units.size() of the units.size() + 1 frames put in to be reported as used.
        assertEquals(units.size(), usedFrames.size());
    }

    @Test
    public void screenshotHasTheDecodedPicture() throws Exception {
        startLive(0, 1);
        // Before any frame is decoded there is no screenshot.
        assertEquals(null, controller.getCurrentMainScreenshot());
        startFeeding();
        assertNotNull(events.poll(30, TimeUnit.SECONDS));
        Bitmap shot = controller.getCurrentMainScreenshot();
        assertEquals(64, shot.getWidth());
        assertEquals(48, shot.getHeight());
        // The test picture has bright colour bars, not only black.
        int brightest = 0;
        // Masks the red channel along the middle row, y = 24; a value above 0x800000 means red
        // above 128 in some pixel.
        for (int x = 0; x < 64; x++) brightest = Math.max(brightest, shot.getPixel(x, 24) & 0xff0000);
        assertTrue(brightest > 0x800000);
    }

    @Test
    public void recordingsOfOneAndOfTwoPicturesAreWritten() throws Exception {
        BlockingQueue<MP4Info> stopped = new LinkedBlockingQueue<>();
        controller.setVideoPackagedListener(new VideoPackagedListener() {
            public void onStartedPackaged() {
            }

            public void onStopPackaged(MP4Info info) {
                stopped.add(info);
            }
        });
        startLive(0, 1);
        startFeeding();
        assertNotNull(events.poll(30, TimeUnit.SECONDS));
        // The recordings go to the JVM temp directory and are deleted after each check.
        File dir = new File(System.getProperty("java.io.tmpdir"));

        String one = new File(dir, "xm_main.mp4").getPath();
        controller.startMainRecordToMP4(one, 64, 48);
        assertTrue(controller.isRecord());
        // The 64x48 main picture is expected at the encoder as 1920x1080 in 4:2:0 layout, 3110400
        // bytes.
        awaitEncoderInput(1920 * 1080 * 3 / 2);
        controller.stopRecordToMP4(true);
        assertRecorded(one, stopped.poll(30, TimeUnit.SECONDS));
        // Gives the first recording's threads time to end before the next starts.
        Thread.sleep(1000);

        String two = new File(dir, "xm_dual.mp4").getPath();
        controller.startRecordToMP4(two, 64, 48, 64, 48, true);
        // The two pictures, each scaled to 1920x1080, are joined into one.
        awaitEncoderInput(1920 * 2160 * 3 / 2);
        controller.stopRecordToMP4(true);
        assertRecorded(two, stopped.poll(30, TimeUnit.SECONDS));
        Thread.sleep(1000);

        String sub = new File(dir, "xm_sub.mp4").getPath();
        // The sub picture alone, at its own size.
        RecordManager.getInstance().configureSecondaryCapture(sub, 64, 48, false);
        RecordManager.getInstance().startRecord(true);
        awaitEncoderInput(64 * 48 * 3 / 2);
        controller.stopRecordToMP4(true);
        assertRecorded(sub, stopped.poll(30, TimeUnit.SECONDS));
    }

    @Test
    public void encodedPicturesAreTimedInMicroseconds() {
        List<Long> times = new ArrayList<>();
        H264Encoder encoder = new H264Encoder();
        // Collects each output's presentation time in microseconds.
        encoder.configure(64, 48, (buffer, data, flags, ptsUs) -> times.add(ptsUs));
        EncodeBuffer buffer = new EncodeBuffer();
        buffer.nv12Data = new byte[64 * 48 * 3 / 2];
        // System.nanoTime divided by 1000 gives microseconds on the same clock.
        long before = System.nanoTime() / 1000;
        // The first call's output comes with the second.
        encoder.encodeFrame(buffer);
        encoder.encodeFrame(buffer);
        long after = System.nanoTime() / 1000;
        encoder.release();
        // The first time must fall between before and after, so it comes from System.nanoTime in
        // microseconds.
        assertTrue(times.get(0) >= before && times.get(0) <= after);
    }

    /**
     * Waits up to 600 times 50 ms for inputs of the expected size, at least three in a row.
     */
    private void awaitEncoderInput(int size) throws InterruptedException {
        // A few pictures, so that packets have come out and been written.
        for (int i = 0; i < 600 && (encoderInputSize.get() != size || encoderInputs.get() < 3); i++) Thread.sleep(50);
        assertEquals(size, encoderInputSize.get());
    }

    private static void assertRecorded(String path, MP4Info info) {
        // Checks the path in the report, a true result and a non-empty file, then deletes the
        // file.
        assertEquals(path, info.getFilePath());
        assertTrue(info.isResult());
        assertTrue(new File(path).length() > 0);
        new File(path).delete();
    }

    @Test
    public void cameraAudioReachesTheSpeakerOnlyWhenEnabled() throws Exception {
        startLive(0, 1);
        byte[] alaw = read("camera.g711a");
        // With audio off, fed frames must write no samples to the speaker.
        controller.enableAudio(false);
        feedAudio(alaw);
        Thread.sleep(500);
        assertEquals(0, CountingAudioTrack.samples.get());

        controller.enableAudio(true);
        assertTrue(controller.isEnableAudio());
        // Enabling a second time must not start a second playback thread.
        long players = playbackThreads();
        controller.enableAudio(true);
        assertEquals(players, playbackThreads());
        feedAudio(alaw);
        // Waits up to 30 s for the samples to reach the speaker.
        for (int i = 0; i < 600 && CountingAudioTrack.samples.get() < 1200; i++) Thread.sleep(50);
        // 1600 A-law samples in 320-sample blocks; the last 80-sample frame waits for more.
        assertTrue("" + CountingAudioTrack.samples.get(), CountingAudioTrack.samples.get() >= 1200);
    }

    @Test
    public void cameraAudioPlaysWithOnlyTheSubPicture() throws Exception {
        AudioFrame audioFrame = new AudioFrame();
        audioFrame.setSampRate(8000);
        controller.initAudioRecordAndTrack(0, 8000);
        // Only the sub picture has a view.
        controller.resetDecode(1, null, subView);
        controller.setAudioFrame(audioFrame);
        controller.play();
        controller.enableAudio(true);
        feedAudio(read("camera.g711a"));
        for (int i = 0; i < 600 && CountingAudioTrack.samples.get() < 1200; i++) Thread.sleep(50);
        assertTrue("" + CountingAudioTrack.samples.get(), CountingAudioTrack.samples.get() >= 1200);
    }

    @Test
    public void cameraAudioArrivingAfterStopIsAccepted() throws Exception {
        startLive(0, 1);
        // Audio that arrives after stop is fed in; the test passes if nothing throws.
        controller.stop();
        byte[] alaw = read("camera.g711a");
        for (int i = 0; i < 20; i++) {
            // Only the first 320 bytes each time, 20 times, 50 ms apart.
            feedAudio(java.util.Arrays.copyOf(alaw, 320));
            Thread.sleep(50);
        }
    }

    @Test
    public void h264FramesAfterAKeyFrameAreStillPlayed() throws Exception {
        // A decoder that outputs nothing, so only the player's frame handling is exercised.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(65536, 64, (in, out) -> {
        }));
        StreamPlayer player = new StreamPlayer();
        player.setFilterListener(listener);
        player.startPlayback();
        // Gives the playback threads time to start.
        Thread.sleep(500);
        H264Frame key = new H264Frame();
        key.frameModel = 1;
        key.frameRate = 25;
        key.h264 = accessUnits(read("camera.h264")).get(0);
        player.onH264Frame(key);
        H264Frame skipped = new H264Frame();
        // A model-10 frame with no H.264 data.
        skipped.frameModel = 10;
        skipped.frameRate = 25;
        player.onH264Frame(skipped);
        VideoFrame used = usedFrames.poll(10, TimeUnit.SECONDS);
        player.stop();
        // The first frame reported as used is expected to be the model-10 one.
        assertEquals(10, used.getFrameModel());
    }

    @Test
    public void talkReleasesTheRecorderItReplaces() throws Exception {
        StreamPlayer player = new StreamPlayer();
        player.initAudioRecord(1, 8000);
        AudioRecord first = player.audioRecord;
        player.setCapturing(true);
        // Waits up to 10 s for capturing to replace the recorder.
        for (int i = 0; i < 200 && player.audioRecord == first; i++) Thread.sleep(50);
        player.setCapturing(false);
        player.release();
        // The replaced recorder must have been released, which leaves it uninitialised.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, first.getState());
    }

    private static long playbackThreads() {
        // Counts live playback threads, so a second start would show up as a higher count.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof StreamPlayer.AudioPlaybackThread && t.isAlive()).count();
    }

    private void feedAudio(byte[] alaw) {
        // Each 320-byte A-law block is 320 samples, 40 ms at 8000 Hz; the timestamp i / 8 is in
        // milliseconds, so the block at 320 is stamped 40.
        for (int i = 0; i < alaw.length; i += 320) {
            FrameAV frame = new FrameAV();
            frame.setFrameType(0);
            frame.setFrameData(java.util.Arrays.copyOfRange(alaw, i, i + 320));
            frame.setFrameTimeStamp(i / 8);
            controller.InputMediaAudio(frame);
        }
    }

    @Test
    public void talkSendsMicrophoneAudioAsAacFrames() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // A sine wave for the microphone, with a 10 ms pause per read to pace it like real
                // capture.
                for (int i = 0; i < size; i++) buffer[offset + i] = (short) (8000 * Math.sin(i / 3.0));
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ignored) {
                }
                return size;
            }
        });
        // Audio mode 1 with frame type 3, which the test expects to be carried on the talk frames.
        startLive(1, 3);
        // Turns on level metering, so AudioDB is filled in.
        controller.enableMicDB(true);
        controller.talkback(true);
        AudioFrame frame = (AudioFrame) events.poll(30, TimeUnit.SECONDS);
        assertNotNull(frame);
        assertEquals(3, frame.frameType);
        assertTrue(frame.AudioDB > 0);
        // An ADTS header: sync word, AAC-LC at 8000 Hz.
        assertEquals(0xFF, frame.AudioBuff[0] & 0xff);
        assertEquals(0xF1, frame.AudioBuff[1] & 0xff);
        // Profile bits 01 for AAC-LC and sampling index 11 for 8000 Hz give 0x40 | 0x2C = 0x6C.
        assertEquals(0x40 | (11 << 2), frame.AudioBuff[2] & 0xff);
    }

    private static byte[] read(String name) throws Exception {
        // Loads a resource next to this class in its package.
        try (InputStream in = XmMovieViewControllerTest.class.getResourceAsStream(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** Splits an Annex B stream into frames: parameter sets and SEI go with the next slice. */
    public static List<byte[]> accessUnits(byte[] stream) {
        // start marks the first byte not yet in a unit. At each slice NAL the unit ends at the
        // next start code, so parameter sets and SEI before a slice fall into that slice's unit:
        // SPS, PPS, IDR, slice gives [SPS+PPS+IDR] and [slice].
        List<byte[]> units = new ArrayList<>();
        int start = 0;
        // Stopping three bytes short keeps the type byte at i + 3 in range.
        for (int i = 0; i + 3 < stream.length; i++) {
            if (stream[i] == 0 && stream[i + 1] == 0 && stream[i + 2] == 1) {
                // The low five bits are the H.264 NAL unit type; 1 is a non-IDR slice and 5 an IDR
                // slice.
                int type = stream[i + 3] & 0x1f;
                if (type == 1 || type == 5) {
                    int end = nextStartCode(stream, i + 3);
                    units.add(java.util.Arrays.copyOfRange(stream, start, end));
                    // NAL units after the last slice end up in no unit.
                    start = end;
                }
            }
        }
        return units;
    }

    private static int nextStartCode(byte[] stream, int from) {
        for (int i = from; i + 3 < stream.length; i++) {
            // Matches a three-byte 00 00 01 or a four-byte 00 00 00 01 start code and returns its
            // first zero, so a four-byte code goes wholly with the next unit.
            if (stream[i] == 0 && stream[i + 1] == 0 && (stream[i + 2] == 1 || (stream[i + 2] == 0 && stream[i + 3] == 1))) {
                return i;
            }
        }
        // With no further start code the unit runs to the end of the stream.
        return stream.length;
    }
}
