/*
 * Runs one audio and video session on Android: incoming H264 frames, FrameAV audio frames and
 * decoded VideoFrames arrive through the on*Frame methods. They are routed to static queues, to
 * DeputyStreamUtils renderers for a main and a deputy TextureView, and to Mp4Recorder and
 * RecordManager for recording. On the playback side, AudioPcmThread takes frames from avBuffer,
 * holds back those too far ahead of the main stream, and turns them into PCM on audioByteQueue;
 * AudioPlaybackThread writes that PCM to an AudioTrack, passing it through apm's render path when
 * echo cancelling is on; VideoPlaybackThread feeds H264 to a VideoCodec. Capture runs the other
 * way: AudioCaptureThread or recordCallback reads recorder PCM, processes it with apm and passes
 * it to onCapturedPcm, which in mode 1 encodes it for the filter listener. startPlayback,
 * setPlaying and startCapture start the threads, while stop, resetStreams, stopCapture and release
 * clear the flags or recorder state those threads loop on.
 */
package com.jalvivia.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.PlaybackParams;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.NoiseSuppressor;
import android.media.audiofx.PresetReverb;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import com.amoment.audio.AudioRecordUtil;
import com.jalvivia.media.sdk.Apm;
import com.jalvivia.sdk.frame.AudioFrame;
import com.jalvivia.sdk.frame.FrameAV;
import com.jalvivia.sdk.frame.H264Frame;
import com.jalvivia.sdk.frame.VideoFrame;
import com.jalvivia.sdk.interfaces.AVFilterListener;
import com.jalvivia.sdk.interfaces.OnDecodeCallback;
import com.jalvivia.sdk.interfaces.TextureListener;
import com.jalvivia.sdk.interfaces.VideoPackagedListener;
import com.jalvivia.sdk.log.LogCodec;
import com.jalvivia.sdk.utlis.DeputyStreamUtils;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Flags such as videoRunning, pcmRunning and audioPlaying are plain booleans written by the public
 * methods and polled by the worker threads. The five static SafeList queues are shared by every
 * StreamPlayer instance.
 */
public class StreamPlayer {
    private final String logPrefix = "avsdk:";
    /**
     * Static, so the context given to initContext is shared by every instance.
     */
    private static Context appContext;
    private SurfaceHolder surfaceHolder;
    private Surface surface;
    private SurfaceHolder.Callback surfaceCallback;
    private SurfaceView surfaceView;
    private TextureView textureView;
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Decoder bound to the current TextureView by bindTextureView; binding another view stops it
     * first, and setFilterListener also reaches it.
     */
    private VideoDecoder textureRendererRef;
    /**
     * Set only by setDualViews. It is handed to each new DeputyStreamUtils and VideoDecoder, and
     * in AudioPlaybackThread it chooses fixed 40 ms pacing over playback speed changes.
     */
    private boolean hardwareDecode;


    /**
     * Renders stream type 0 and every video frame whose stream type is not 1; when linked, its
     * decode callback drives the deputy stream's frame number.
     */
    private DeputyStreamUtils mainStream;
    /**
     * Renders stream type 1; setDeputyView and setDualViews create it only when it is null, and
     * stop drops it.
     */
    DeputyStreamUtils deputyStream;
    TextureListener textureListener;
    AVFilterListener avFilterListener;
    public AudioRecord audioRecord;
    private boolean agcEnabled = true;
    private int audioSource;
    /**
     * Default 8000 Hz; initAudioRecord and onAudioFrameInfo overwrite it, and initApm derives
     * frameSamples from it.
     */
    private int sampleRate = 8000;
    private int frameSize;
    private int audioPeriod = 10;
    /**
     * frameSamples is channelCount * sampleRate / frameDivisor, so 100 gives 10 ms of samples:
     * 8000 Hz mono gives 80, matching the initial frameSamples, and 16000 Hz gives 160.
     */
    private int frameDivisor = 100;
    private int bufferMs = audioPeriod;
    /**
     * Number of apm calls per frame; call i gets offset length * i / subframeCount, so with the
     * value 1 the only offset is 0.
     */
    private int subframeCount = 1;
    private int frameSamples = 80;
    /**
     * Set by onH264Frame as 1000 / frame rate with integer division, e.g. 25 fps gives 40 ms and
     * 30 fps gives 33 ms.
     */
    private long frameIntervalMs = 48L;
    private long bufferLimit = 80;
    private int channelCount = 1;
    int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
    private int bitsPerSample = 16;

    private String streamId;
    private String codecName = "H264";
    private int frameRateValue;
    private int cachedFrameRate;
    /**
     * Decoders keyed by the TextureView they draw into; bindTextureView reuses an entry and the
     * destroyed callback removes it.
     */
    private Map<TextureView, VideoDecoder> rendererMap = new HashMap<>();
    boolean started = false;
    private boolean audioProcessingEnabled = true;
    private boolean aecmEnabled = false;
    private boolean aecEnabled = true;
    private boolean nsEnabled = true;
    private boolean vadEnabled = false;
    /**
     * Passed to apm.SetStreamDelay before each capture frame is processed; in AudioCaptureThread a
     * value of 0 or less skips apm processing of captured audio.
     */
    private int streamDelay = 50;
    Apm.VAD_Likelihood vadLikelihood = Apm.VAD_Likelihood.ModerateLikelihood;
    int sampleType = 18;

    boolean videoStarted;
    private boolean loopbackEnabled;
    boolean renderPcmEnabled;
    int renderWidth;
    int renderHeight;
    int playbackVolume = 0;
    private Apm apm;
    /**
     * Handed to every VideoDecoder that bindTextureView starts.
     */
    private VideoFrameQueue videoFrameQueue = new VideoFrameQueue();
    private SafeList<JSONObject> jsonQueue = new SafeList<>();
    /**
     * AGC analog level carried between capture frames: recordCallback sets it into apm before
     * processing and reads it back after, inside the 0 to 255 limits initApm sets.
     */
    int analogLevel = 100;
    AacEncoder audioEncoder;
    AacEncoder secondaryEncoder = null;
    public byte[] audioBuffer;
    private AudioTrack audioTrack;
    AudioPlaybackThread playbackThread;
    AudioCaptureThread captureThread;
    VideoPlaybackThread videoThread;
    AudioPcmThread pcmThread;
    // made by the video thread at its first key frame
    private VideoCodec videoCodec;
    BassBoost bassBoost;
    NoiseSuppressor noiseSuppressor;
    AcousticEchoCanceler echoCanceler;
    Equalizer equalizer;
    PresetReverb presetReverb;
    /**
     * audioByteQueue carries PCM from the AAC decoder listener and AudioPcmThread to
     * AudioPlaybackThread; videoH264Queue carries frames from onH264Frame to VideoPlaybackThread.
     */
    static SafeList<FrameAV> avFrameQueue = new SafeList<>();
    static SafeList<byte[]> audioByteQueue = new SafeList<>();
    static SafeList<H264Frame> videoH264Queue = new SafeList<>();
    static SafeList<H264Frame> h264PendingQueue = new SafeList<>();
    static SafeList<FrameAV> pendingAvQueue = new SafeList<>();
    /**
     * Set by sendH264 and sendVideoFrame and cleared by resetStreams; while set, pushH264Frame
     * also writes received frames to the MP4 recording.
     */
    boolean videoPending;
    /**
     * Loop condition of AudioPcmThread and, together with audioPlaying, of AudioPlaybackThread, so
     * clearing it stops both.
     */
    boolean pcmRunning;
    /**
     * Set by startAudioTrack and cleared by stopAudioTrack, stop, and AudioPlaybackThread on exit;
     * decoded audio is queued for playback only while it is set.
     */
    boolean audioPlaying;
    /**
     * Loop condition of VideoPlaybackThread; onH264Frame queues frames only while it is set.
     */
    boolean videoRunning;
    boolean dbEnabled;

    AudioEncoder streamBuffer;
    /**
     * Capture callback for AudioRecordUtil; it does the same apm processing and 640-byte grouping
     * as AudioCaptureThread, and also carries the AGC level between frames.
     */
    private AudioRecordUtil.RecordCallback recordCallback = new AudioRecordUtil.RecordCallback() {
        @Override
        public void onCallbackSoundTouch(short[] buffer, int size) {
            // size is a count of 16-bit samples, so the byte copy needs twice as many bytes.
            byte[] result = new byte[size * 2];
            if (audioProcessingEnabled) {
                for (int i = 0; i < subframeCount; i++) {
                    int offset = buffer.length * i / subframeCount;
                    if (apm != null && apm.getInit()) {
                        // AGC round trip: the level read back after this frame is the one set
                        // before the next, so analogLevel follows apm across calls.
                        apm.SetStreamDelay(streamDelay);
                        if (agcEnabled)
                            apm.AGCSetStreamAnalogLevel(analogLevel);
                        apm.ProcessCaptureStream(buffer, offset);
                        if (agcEnabled)
                            analogLevel = apm.AGCStreamAnalogLevel();
                    }
                    if (vadEnabled) {
                        apm.VADHasVoice();
                    }
                }
                ByteBuffer.wrap(result).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(buffer);
                // Mode 1 sends each callback's PCM straight on; other modes gather it in
                // recordFifo and forward one 640-byte block, 320 samples, once enough has built
                // up. With 80-sample callbacks (160 bytes) the fourth callback releases the first
                // block, and at most one block leaves per callback.
                if (audioFormatMode == 1) {
                    onCapturedPcm(result, 0);
                } else {
                    recordFifo.append(result);
                    if (recordFifo.size() >= 320 * 2) {
                        byte[] block = recordFifo.read(320 * 2);
                        onCapturedPcm(block, 0);
                    }
                }
            } else {
                byte[] bytes = new byte[frameSamples * 2];
                ByteBuffer.wrap(result).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(buffer);
                onCapturedPcm(bytes, 0);
            }
        }

        @Override
        public void onCallbackOriginal(short[] buffer, int size) {
            // Both callbacks take the same path, so it makes no difference which one the recorder
            // uses.
            onCallbackSoundTouch(buffer, size);
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onStop() {
        }
    };
    /**
     * Set true when VideoPlaybackThread starts; the first key frame after that creates videoCodec
     * and clears it.
     */
    private boolean firstFrame = false;
    /**
     * Frames from onAvFrame waiting for AudioPcmThread; it is also the monitor both sides lock.
     */
    SafeList<FrameAV> avBuffer = new SafeList<>();
    AacDecoder aacDecoder = AacDecoder.getInstance();
    /**
     * When false, AudioPcmThread still takes frames off avBuffer but decodes none of them, so
     * received audio is dropped.
     */
    boolean pcmProcessEnabled = false;
    FileOutputStream fos;
    /**
     * 0 selects decodeG711a in AudioPcmThread and 640-byte capture blocks; 1 sends capture frames
     * straight to the encoder. onAvFrame sets it from the frame type, onAudioFrameInfo from frame
     * type 3, and queueRenderPcm forces 0.
     */
    private int audioFormatMode = 0;
    int[] statsBuffer = new int[2];
    byte[] tempBuffer = new byte[2048];
    int tempLength = 0;
    int playState = 0;

    private void resizeVideo(int width, int height, boolean fullScreen) {
    }

    /**
     * audioProcessingEnabled starts true, so a new player closes any apm (none exists yet) and
     * builds one for the default 8000 Hz, which also sets frameSamples to 80.
     */
    public StreamPlayer() {
        if (streamBuffer == null) {
            streamBuffer = new AudioEncoder();
        }
        if (audioProcessingEnabled) {
            releaseApm(1);
            initApm(sampleRate);
        }
    }

    private long lastFrameTime = 0;
    private long lastAudioTime = 0;
    private long lastVideoTime = 0;
    private long lastSyncTime = 0;
    private long lastRenderTime = 0;
    private long lastCaptureTime = 0;
    private long maxDelay = 100;
    private double frameRateTarget = 60.0;

    /**
     * Only surfaceChanged is handled: it records the size and the Surface that VideoPlaybackThread
     * later passes to VideoCodec at the first key frame.
     */
    private void bindSurfaceView(SurfaceView view) {
        surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                surfaceWidth = width;
                surfaceHeight = height;
                // Reads the surfaceHolder field, which is assigned below before the callback is
                // registered, so it is set whenever this runs.
                surface = surfaceHolder.getSurface();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        };
        surfaceHolder = view.getHolder();
        surfaceHolder.addCallback(surfaceCallback);
    }

    private void bindTextureView(TextureView view, String codecName) {
        LogCodec.log("init --->initRenderTextureView:" + view.hashCode());
        // The previous decoder is stopped and dropped first, so a decoder bound to an earlier view
        // does not keep running behind the new binding.
        if (textureRendererRef != null) {
            textureRendererRef.stopCodec();
            textureRendererRef = null;
        }
        // A view already in rendererMap reuses its decoder. Otherwise, 500 ms later and only if no
        // decoder has been made for the view by then, the listener installed below is called by
        // hand, since TextureView does not call onSurfaceTextureAvailable for a texture that was
        // already available when the listener was set. The delayed task is posted on the
        // textureView field, so that field must be set.
        if (rendererMap.containsKey(view)) {
            textureRendererRef = rendererMap.get(view);
        } else {
            textureView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!rendererMap.containsKey(view)) {
                        LogCodec.log("主动触发 TextureView onSurfaceTextureAvailable " + view.hashCode());
                        // If the texture is still not ready, getSurfaceTexture returns null and
                        // the listener only logs.
                        view.getSurfaceTextureListener().onSurfaceTextureAvailable(view.getSurfaceTexture(), view.getWidth(), view.getHeight());
                    }
                }
            }, 500);
        }
        view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                // Resets started and takes the codec name passed to this binding; a decoder is
                // created only when none is bound, so a reused one keeps its own settings.
                started = false;
                surfaceWidth = width;
                surfaceHeight = height;

                StreamPlayer.this.codecName = codecName;
                if (surfaceTexture != null) {
                    // This Surface also replaces the field that VideoPlaybackThread uses for its
                    // codec.
                    surface = new Surface(surfaceTexture);
                    LogCodec.log("textureView 3---------> ");
                    if (textureRendererRef == null) {
                        textureRendererRef = new VideoDecoder();
                        textureRendererRef.setDeputyStreamEnabled(hardwareDecode);
                        textureRendererRef.setDeputyStreamUtils(deputyStream);
                        rendererMap.put(textureView, textureRendererRef);
                        if (avFilterListener != null) {
                            textureRendererRef.setFilterListener(avFilterListener);
                        }
                        // startDecoder gets the size recorded just above and the shared
                        // videoFrameQueue.
                        textureRendererRef.startDecoder(surface, surfaceWidth, surfaceHeight, codecName, videoFrameQueue);
                    }
                } else {
                    LogCodec.log("Texture -->surfaceTexture null");
                }
                if (textureListener != null) {
                    textureListener.onSurfaceTextureAvailable(surfaceTexture, width, height);

                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Releases this view's decoder, forgets it and releases the SurfaceTexture here;
                // returning false tells TextureView that the listener is responsible for releasing
                // the texture, which is why release is called above.
                LogCodec.log("TextureView onSurfaceTextureDestroyed  " + surfaceTexture.hashCode());
                started = false;
                VideoDecoder decoder = rendererMap.get(view);
                if (decoder != null) {
                    decoder.releaseDecoder();

                }
                rendererMap.remove(view);
                surfaceTexture.release();
                if (textureListener != null) {
                    textureListener.onSurfaceTextureDestroyed(surfaceTexture);
                }
                return false;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
                LogCodec.log("TextureView onSurfaceTextureSizeChanged " + width + "," + height);
                // Only the stored size changes; a running decoder is not restarted with it.
                surfaceWidth = width;
                surfaceHeight = height;
                if (textureListener != null)
                    textureListener.onSurfaceTextureSizeChanged(surfaceTexture, width, height);
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
                if (textureListener != null)
                    textureListener.onSurfaceTextureUpdated(surfaceTexture);
            }
        });
    }

    private void logWithPrefix(String msg) {
        LogCodec.log(logPrefix + msg);
    }

    /**
     * Static; call it before recording, since it also gives the context to Mp4Recorder.
     */
    public static void initContext(Context context) {
        appContext = context;
        Mp4Recorder.setContext(context);
    }

    /**
     * Received frames are written to the MP4 recording only after sendH264 or sendVideoFrame set
     * videoPending. Recording starts at the first key frame (frameModel 1), so earlier frames are
     * skipped, and each later frame is written until resetStreams clears videoStarted.
     */
    private void pushH264Frame(H264Frame h264Frame) {
        if (videoPending) {
            if (h264Frame.frameModel == 1 && !videoStarted) {
                videoStarted = true;
                Mp4Recorder.getInstance().startRecording(streamId, frameRateValue, frameSize, codecName, sampleRate, channelCount);
                Mp4Recorder.getInstance().writeH264Frame(h264Frame);
            } else if (videoStarted) {
                Mp4Recorder.getInstance().writeH264Frame(h264Frame);
            }
        }
        // frameRateValue is not updated here, so this call repeats for each frame whose rate
        // differs from the one given to setStreamInfo.
        if (h264Frame.frameRate != frameRateValue) {
            Mp4Recorder.getInstance().setFrameWidth(h264Frame.frameRate);
        }
    }

    /**
     * Frames reach RecordManager only while it is running; null frames are skipped.
     */
    private void recordAv(FrameAV frameAV) {
        if (RecordManager.getInstance().isRunning()) {
            if (frameAV != null) {
                RecordManager.getInstance().addFrameAV(frameAV);
            }
        }
    }

    private void recordVideo(VideoFrame videoFrame) {
        if (RecordManager.getInstance().isRunning()) {
            if (videoFrame != null) {
                RecordManager.getInstance().addVideoFrame(videoFrame);
            }
        }
    }

    public static String getVersion() {
        return "v1.3.01-20220416T";
    }

    /**
     * The buffer is four times the platform minimum for the current rate and channel layout. When
     * a recorder exists, the track joins its audio session id. The AAC decoder is then restarted
     * at the same rate so its output matches the track.
     */
    private void initAudioTrack() {
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        if (audioRecord == null) {
            audioTrack = new AudioTrack
                    (AudioManager.STREAM_MUSIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 4, AudioTrack.MODE_STREAM);
        } else {
            audioTrack = new AudioTrack
                    (AudioManager.STREAM_MUSIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 4, AudioTrack.MODE_STREAM, audioRecord.getAudioSessionId());
        }
        aacDecoder.restart(this.sampleRate);
        LogCodec.log("initAudioTrack 采样率:" + sampleRate + " buffsize:" + minBufferSize + " null:" + (audioRecord == null));
    }


    /**
     * Each start clears queued audio, sets audioPlaying, makes sure a track exists, starts a fresh
     * AudioPlaybackThread, and then installs the decoder listener that feeds it.
     */
    private synchronized void startAudioTrack() {
        // Already playing: a second playback thread would take the same queue and track.
        if (audioPlaying && playbackThread != null && playbackThread.isAlive()) {
            return;
        }
        audioByteQueue.clear();
        audioPlaying = true;

        if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            audioTrack.play();
            playbackThread = new AudioPlaybackThread();
            playbackThread.start();
        } else if (audioTrack == null || audioTrack.getState() != AudioTrack.PLAYSTATE_PLAYING) {
            initAudioTrack();
            // Play is attempted only on a track that came up.
            if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                audioTrack.play();
            }
            // The thread starts even if the track did not initialize; its writes check the track
            // state first.
            playbackThread = new AudioPlaybackThread();
            playbackThread.start();
        }
        LogCodec.log("startAudioTrack----->" + audioPlaying);
        // Decoded AAC is queued only while audioPlaying is set, so output arriving after
        // stopAudioTrack is dropped.
        aacDecoder.setOutputListener(new AacDecoder.DecodeListener() {
            @Override
            public void onDecoded(byte[] buffer, int offset, int size) {
                if (audioProcessingEnabled) {
                    if (buffer == null || !audioPlaying) {
                        return;
                    }
                } else {
                    LogCodec.log("aac codec ----->" + buffer.length);
                    if (!audioPlaying) {
                        return;
                    }
                }
                audioByteQueue.add(buffer);
            }
        });
    }

    /**
     * Clearing audioPlaying ends AudioPlaybackThread's loop; the track is stopped but kept, so
     * startAudioTrack can play it again.
     */
    private synchronized void stopAudioTrack() {
        audioPlaying = false;
        if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            audioTrack.stop();
        }
    }

    /**
     * Snapshot of the deputy stream at its video size; null when there is no deputy stream or the
     * grab throws.
     */
    public Bitmap captureLocalFrame(Context context) {
        if (deputyStream == null)
            return null;
        try {
            return deputyStream.getDecodedBitmap(context, deputyStream.getVideoWidth(), deputyStream.getVideoHeight());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void reset() {
    }


    public void setSampleType(int sampleType) {
        this.sampleType = sampleType;
    }

    /**
     * Stores the mode and rate used by capture and playback, then builds a VOICE_COMMUNICATION
     * mono 16-bit recorder with four times the minimum buffer. audioBuffer is one minimum buffer,
     * the read size for unprocessed capture. prepareRecord replaces this recorder when capture
     * starts.
     */
    public void initAudioRecord(int formatMode, int sampleRate) {
        audioFormatMode = formatMode;
        this.sampleRate = sampleRate;
        LogCodec.log("initAudioRecordAndTrack---->" + sampleRate);
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioBuffer = new byte[minBufferSize];

        audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        audioRecord = new AudioRecord(audioSource, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 4);
        try {
            if (isNoiseSuppressorAvailable()) {
                // Failures while enabling the suppressor are caught here, so they don't skip the
                // echo canceller setup below.
                noiseSuppressor = NoiseSuppressor.create(audioRecord.getAudioSessionId());
                try {
                    noiseSuppressor.setEnabled(true);
                } catch (Exception ignored) {

                }
            }
            if (isAecAvailable()) {
                echoCanceler = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
                if (echoCanceler != null) {
                    echoCanceler.setEnabled(true);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Binds a TextureView to the main stream (type 0) or the deputy stream (any other type), then
     * gives RecordManager the current pair.
     */
    public void setDeputyView(int streamType, String codecName, TextureView textureView) {
        if (streamType == 0) {
            // Stream type 0 always rebuilds the main stream; any other type creates the
            // deputy stream once and reuses it.
            if (mainStream != null) {
                mainStream.stopDecode();
                mainStream = null;
            }
            if (mainStream == null) {
                mainStream = new DeputyStreamUtils();
                mainStream.setFixedFrameRate(hardwareDecode);
            }
            mainStream.initRenderTextureView(textureView, codecName, true);
            mainStream.setFilterListener(avFilterListener);
            // The link from main decoding to the deputy frame number is made only if the
            // deputy exists now; the other branch makes it when the deputy is created later.
            if (deputyStream != null) {
                //副流主动解码回调
                mainStream.setDecodeCallback(new OnDecodeCallback() {
                    @Override
                    public void onDecodeFrame(int frameNumber) {
                        deputyStream.setCurrentFrameNumber(frameNumber);
                    }
                });
            }
        } else {
            if (deputyStream == null) {
                deputyStream = new DeputyStreamUtils();
                deputyStream.setFixedFrameRate(hardwareDecode);
                if (mainStream != null) {
                    //副流主动解码回调
                    mainStream.setDecodeCallback(new OnDecodeCallback() {
                        @Override
                        public void onDecodeFrame(int frameNumber) {
                            deputyStream.setCurrentFrameNumber(frameNumber);
                        }
                    });
                }
            }

            if (deputyStream != null) {
                deputyStream.setFilterListener(avFilterListener);
            }
            deputyStream.initRenderTextureView(textureView, codecName);
        }
        // Either stream may still be null; RecordManager gets whatever pair exists now.
        RecordManager.getInstance().setStreams(mainStream, deputyStream);
    }

    /**
     * Unlike setDeputyView, an existing main stream is reused rather than rebuilt, and a null view
     * leaves that stream as it is. hardwareDecode is stored first so streams built here get it.
     */
    public void setDualViews(TextureView mainTextureView, TextureView deputyTextureView, String codecName, boolean hardwareDecode) {
        this.hardwareDecode = hardwareDecode;
        if (mainTextureView != null) {
            if (mainStream == null) {
                mainStream = new DeputyStreamUtils();
                mainStream.setFixedFrameRate(hardwareDecode);
            }
            mainStream.initRenderTextureView(mainTextureView, codecName, true);

            mainStream.setFilterListener(avFilterListener);

        }

        if (deputyTextureView != null) {
            if (deputyStream == null) {
                deputyStream = new DeputyStreamUtils();
                deputyStream.setFixedFrameRate(hardwareDecode);
                if (mainStream != null) {
                    //副流主动解码回调
                    mainStream.setDecodeCallback(new OnDecodeCallback() {
                        @Override
                        public void onDecodeFrame(int frameNumber) {
                            deputyStream.setCurrentFrameNumber(frameNumber);
                        }
                    });
                }
                // Only a new deputy stream gets the listener here; setFilterListener updates
                // streams that already exist.
                deputyStream.setFilterListener(avFilterListener);
            }

            deputyStream.initRenderTextureView(deputyTextureView, codecName);
        }
        RecordManager.getInstance().setStreams(mainStream, deputyStream);
    }

    /**
     * A new sample rate needs a new apm. releaseApm closes the current one because initApm returns
     * early while an instance reports itself initialized, and initApm also recomputes frameSamples
     * for the new rate. Frame type 3 selects mode 1, the encoder path for capture.
     */
    public void onAudioFrameInfo(AudioFrame audioFrame) {
        sampleRate = audioFrame.getSampRate();
        audioFormatMode = audioFrame.getFrameType() == 3 ? 1 : 0;
        if (audioProcessingEnabled) {
            releaseApm(2);
            initApm(sampleRate);
        }
    }

    /**
     * The frame type becomes the audio mode for the PCM thread and capture. Frames are queued even
     * while AudioPcmThread is not running, and each one is also offered to RecordManager.
     */
    public void onAvFrame(FrameAV frameAV) {
        if (frameAV == null) return;
        audioFormatMode = frameAV.getFrameType();
        // avBuffer is the lock shared with AudioPcmThread; it exists whether or not that thread runs.
        synchronized (avBuffer) {
            avBuffer.add(frameAV);
        }
        recordAv(frameAV);
    }

    public void onH264Frame(H264Frame h264Frame) {
        // The interval is recomputed only when the rate changes; a rate of 0 is stored, but the
        // interval keeps its old value instead of dividing by zero.
        if (h264Frame.frameRate != cachedFrameRate) {
            cachedFrameRate = h264Frame.frameRate;
            if (cachedFrameRate != 0)
                frameIntervalMs = 1000 / cachedFrameRate;

        }
        // Frames are queued for decoding only while the video thread runs, but pushH264Frame sees
        // every frame.
        if (videoRunning) {
            videoH264Queue.add(h264Frame);
        }
        pushH264Frame(h264Frame);
    }

    public void onVideoFrame(VideoFrame videoFrame) {
        if (videoFrame == null) return;
        // Stream type 1 feeds the deputy stream; every other type feeds the main stream.
        if (videoFrame.getStreamType() == 1) {
            if (deputyStream != null) {
                deputyStream.inputVideoFrame(videoFrame);
            }
        } else {
            if (mainStream != null) {
                mainStream.inputVideoFrame(videoFrame);
            }
        }


        // Only external input is recorded from here, and RecordManager receives the result of
        // videoFrame.copy() rather than the frame handed to the stream.
        if (RecordManager.instance.isExternalInput()) {
            recordVideo(videoFrame.copy());
        }
    }

    /**
     * Also pushes the listener to Mp4Recorder and to every renderer that already exists; renderers
     * made later read it from the field.
     */
    public void setFilterListener(AVFilterListener avFilterListener) {
        this.avFilterListener = avFilterListener;
        Mp4Recorder.getInstance().setFilterListener(avFilterListener);
        if (textureRendererRef != null)
            textureRendererRef.setFilterListener(avFilterListener);
        if (mainStream != null)
            mainStream.setFilterListener(this.avFilterListener);
        if (deputyStream != null)
            deputyStream.setFilterListener(this.avFilterListener);
    }

    public void setTextureListener(TextureListener textureListener) {
        this.textureListener = textureListener;
    }

    public void setPackagedListener(VideoPackagedListener packagedListener) {
        Mp4Recorder.getInstance().setPackagedListener(packagedListener);
    }


    /**
     * streamId and frameRateValue are what Mp4Recorder.startRecording receives at the first key
     * frame; sendH264 starts no recording while streamId is null.
     */
    public void setStreamInfo(String streamId, int frameRate) {
        this.streamId = streamId;
        this.frameRateValue = frameRate;
    }


    public void setStreamSize(String streamId, int frameRate, int frameSize) {
        this.streamId = streamId;
        this.frameRateValue = frameRate;
        this.frameSize = frameSize;
    }


    /**
     * Configures the main and deputy capture sizes, then starts RecordManager with the given
     * autoStop.
     */
    public void configureMedia(String path, int mainWidth, int mainHeight, int deputyWidth, int deputyHeight, boolean autoStop) {
        RecordManager.getInstance().configureMainCapture(path, mainWidth, mainHeight, deputyWidth, deputyHeight);
        RecordManager.getInstance().startRecord(autoStop);
    }


    /**
     * Configures a single capture at the given size and always passes true to startRecord.
     */
    public void configureRecord(String path, int codec, int width, int height, boolean recordMain) {
        RecordManager.getInstance().configureSecondaryCapture(path, width, height, recordMain);
        RecordManager.getInstance().startRecord(true);
    }

    public void setAgcEnabled(boolean agcEnabled) {
        this.agcEnabled = agcEnabled;
    }

    /**
     * Ignored unless AudioPcmThread is running. Forcing mode 0 makes that thread read the bytes in
     * 320-byte pieces through decodeG711a.
     */
    public void queueRenderPcm(byte[] data) {
        if (pcmRunning) {
            audioFormatMode = 0;
            decodeFifo.append(data);
        }
    }

    /**
     * Computes dB when enabled, and drops the frame when VAD is on and apm reports no voice. Only
     * in mode 1 is the frame encoded and handed to the filter listener; in other modes it goes no
     * further. The dB value rides on the AudioFrame only when that frame is delivered.
     */
    public void onCapturedPcm(byte[] buff, int processed) {
        AudioFrame audioFrame = new AudioFrame();
        if (dbEnabled) {
            audioFrame.AudioDB = computeDb(buff, buff.length);
        }
        if (vadEnabled) {
            if (apm != null) {
                if (!apm.VADHasVoice()) {
                    return;
                }
            }
        }

        byte[] encoded = null;
        if (audioFormatMode == 1) {
            if (audioEncoder != null) {
                encoded = audioEncoder.encode(buff);
                audioFrame.frameType = 3;
            }
            if (encoded != null) {
                audioFrame.AudioBuff = encoded;
                if (avFilterListener != null)
                    avFilterListener.onAudioRecordData(audioFrame);
            }
        }
    }

    /**
     * Sum of squared 16-bit samples divided by len, the byte count, then 10*log10(1 + mean).
     * Example: 160 bytes of samples all equal to 100 give 80 * 10000 = 800000; dividing by 160
     * gives 5000, and 10*log10(5001) is about 36.99, returned as 36. Silence returns 0, and an odd
     * last byte is ignored. Each square fits in an int (at most 2^30) before it is added to the
     * long.
     */
    public int computeDb(byte[] buffer, int len) {

        //对pcm数据平方和求平均值
        short[] pcm16bits = new short[len / 2];
        ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm16bits);
        long mean = 0;
        for (int i = 0; i < pcm16bits.length; ++i) {
            mean += (pcm16bits[i]) * pcm16bits[i];
        }
        int result = 0;
        if (mean != 0) {
            long value = mean / len;
            result = (int) (10 * Math.log10(1 + value));
        }
        return result;
    }

    /**
     * Same as captureLocalFrame, but for the main stream.
     */
    public Bitmap captureRemoteFrame(Context context) {
        if (mainStream == null)
            return null;
        try {
            return mainStream.getDecodedBitmap(context, mainStream.getVideoWidth(), mainStream.getVideoHeight());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    public void setVolume(int volume) {
        playbackVolume = volume;

    }

    public void setRenderSize(int width, int height) {
        renderWidth = width;
        renderHeight = height;
    }

    /**
     * A null view keeps the previous SurfaceView binding and is only logged.
     */
    public void setSurfaceView(SurfaceView view) {
        if (view != null) {
            surfaceView = view;
            bindSurfaceView(surfaceView);
        } else {
            LogCodec.log("mSurfaceView----->null");
        }
    }

    /**
     * The field is set before binding because bindTextureView posts its delayed check on it.
     */
    public void setTextureView(TextureView view, String codecName) {
        if (view != null) {
            textureView = view;
        }
        bindTextureView(view, codecName);
    }

    public void sendAv(FrameAV frameAV) {
        recordAv(frameAV);
    }

    /**
     * Marks video as pending, so pushH264Frame also records received frames. It then writes this
     * outgoing frame to the MP4 recording, which starts at the first key frame once streamId is
     * set.
     */
    public void sendH264(H264Frame h264Frame) {
        if (!videoPending) {
            videoPending = true;
        }

        if (h264Frame.frameModel == 1 && !videoStarted && streamId != null) {
            videoStarted = true;
            Mp4Recorder.getInstance().startRecording(streamId, frameRateValue, frameSize, codecName, sampleRate, channelCount);
            Mp4Recorder.getInstance().writeH264Frame(h264Frame);
        } else if (videoStarted) {
            Mp4Recorder.getInstance().writeH264Frame(h264Frame);
        }
        if (h264Frame.frameRate != frameRateValue) {
            Mp4Recorder.getInstance().setFrameWidth(h264Frame.frameRate);
        }
    }

    public void sendVideo(VideoFrame videoFrame) {
        recordVideo(videoFrame);
    }

    /**
     * Runs while both audioPlaying and pcmRunning are set, moving PCM from audioByteQueue to the
     * track.
     */
    public class AudioPlaybackThread extends Thread {
        @Override
        public void run() {
            super.run();

            LogCodec.log("mAudioTrack----->go");
            // Stale PCM from an earlier run is dropped, so playback starts with current audio.
            audioByteQueue.clear();
            playbackFifo.clear();
            try {
                audioTrack.play();
            } catch (Exception e) {
                LogCodec.log("mAudioTrack----->error");
            }
            // One frame of frameSamples as it stood when the thread started; a later rate change
            // needs a new thread.
            short[] dataShorts = new short[frameSamples];
            LogCodec.log("mAudioTrack----->go1 :" + frameSamples);

            while (audioPlaying && pcmRunning) {
                if (audioByteQueue.size() > 0) {
                    try {
                        long t1 = System.currentTimeMillis();
                        byte[] data = audioByteQueue.getItem(0);
                        audioByteQueue.removeItem(0);
                        if (data != null) {
                            if (audioProcessingEnabled) {
                                // With echo cancelling on, playback is regrouped through
                                // playbackFifo into frameSamples frames, and each is given to
                                // apm's render stream before it is written. The test is strictly
                                // greater, so with 80-sample frames a 320-byte chunk yields one
                                // 160-byte frame and the other 160 bytes wait for the next chunk.
                                if (aecmEnabled || aecEnabled) {
                                    playbackFifo.append(data);
                                    while (playbackFifo.size() > frameSamples * 2) {
                                        ByteBuffer.wrap(playbackFifo.read(frameSamples * 2)).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(dataShorts);
                                        if (apm != null && apm.getInit()) {
                                            for (int i = 0; i < subframeCount; i++) {
                                                int offset = dataShorts.length * i / subframeCount;
                                                apm.ProcessRenderStream(dataShorts, offset);
                                            }
                                        }
                                        try {
                                            if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
                                                audioTrack.write(dataShorts, 0, dataShorts.length);
                                        } catch (Exception ignored) {
                                        }
                                    }
                                } else {
                                    try {
                                        if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
                                            audioTrack.write(data, 0, data.length);
                                    } catch (Exception ignored) {
                                    }
                                }
                            } else {
                                try {
                                    if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
                                        audioTrack.write(data, 0, data.length);
                                } catch (Exception ignored) {
                                }
                            }
                        }

                        // With hardwareDecode each item takes at least 40 ms: a write that took 15
                        // ms is followed by a 25 ms sleep.
                        if (hardwareDecode) {
                            int delay = (int) (40 - (System.currentTimeMillis() - t1));
                            if (delay > 0) {
                                Thread.sleep(delay);
                            }
                        } else {
                            // Otherwise the backlog sets the speed: more than 20 queued items play
                            // at 2.0 and more than 15 at 1.6, stepping down to 1.1 for more than
                            // 3, with 3 or fewer at normal speed; e.g. 8 items give 1.2. The
                            // params are set only when the speed changes, and errors here are
                            // swallowed by the outer catch.
                            float speed = 1.0f;
                            if (audioByteQueue.size() > 20) {
                                speed = 2.0f;
                            } else if (audioByteQueue.size() > 15) {
                                speed = 1.6f;
                            } else if (audioByteQueue.size() > 12) {
                                speed = 1.4f;
                            } else if (audioByteQueue.size() > 9) {
                                speed = 1.3f;
                            } else if (audioByteQueue.size() > 6) {
                                speed = 1.2f;
                            } else if (audioByteQueue.size() > 3) {
                                speed = 1.1f;
                            }
                            PlaybackParams playbackParams = audioTrack.getPlaybackParams();
                            if (playbackParams.getSpeed() != speed) {
                                playbackParams.setSpeed(speed);
                                audioTrack.setPlaybackParams(playbackParams);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                } else {
                    // The queue was empty at the check, so this is 40 ms unless more than five
                    // items arrived in between.
                    sleepMs(audioByteQueue.size() > 5 ? 30 : 40);
                }
            }
            // Clears audioPlaying on exit even when only pcmRunning ended the loop, so isPlaying
            // then reports false.
            audioPlaying = false;
            audioByteQueue.clear();
            logWithPrefix("AudioTrackThread------>Release");
        }

    }

    /**
     * Interruption is swallowed, so an interrupt does not end the calling loop.
     */
    private void sleepMs(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception ignored) {

        }
    }

    /**
     * Drains videoH264Queue into a VideoCodec made at the first key frame, and releases that codec
     * on exit.
     */
    public class VideoPlaybackThread extends Thread {
        @Override
        public void run() {
            super.run();
            LogCodec.log("VideoThread play--> 1_创建---------->" + getName());
            // Frames left from a previous run are dropped and the first-frame flag is re-armed, so
            // each run starts decoding at a key frame.
            videoH264Queue.clear();
            firstFrame = true;
            setRenderSize(0, 0);
            while (videoRunning) {
                H264Frame h264Frame = null;
                if (videoH264Queue.size() > 0) {
                    try {
                        h264Frame = videoH264Queue.getItem(0);
                        videoH264Queue.removeItem(0);
                    } catch (Exception ignored) {
                    }

                    if (h264Frame != null) {
                        // frameModel 10 frames are not decoded; the filter listener gets a
                        // VideoFrame carrying only their timestamp, model and rate.
                        if (h264Frame.getFrameModel() == 10) {
                            if (avFilterListener != null) {
                                VideoFrame videoFrame = new VideoFrame();
                                videoFrame.setFrameTimeStamp(h264Frame.frameTimeStamp);
                                videoFrame.setFrameModel(h264Frame.frameModel);
                                videoFrame.setFrameRate(h264Frame.frameRate);
                                avFilterListener.onVideoFrameUsed(videoFrame);
                            }
                        } else {
                            // The codec takes the Surface and size current at this moment, so the
                            // view should be bound before the first key frame arrives.
                            if (h264Frame.getFrameModel() == 1) {
                                if (firstFrame) {
                                    firstFrame = false;
                                    videoCodec = new VideoCodec(surface, surfaceWidth, surfaceHeight, codecName);
                                }
                            }
                            // Frames before the first key frame can't be decoded.
                            if (videoCodec != null) {
                                videoCodec.write(h264Frame.getH264(), h264Frame.getH264().length, h264Frame.getFrameModel());
                            }
                        }
                    }
                } else {
                    if (videoH264Queue != null) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        LogCodec.log("VideoThread 3_销毁---------->Null" + getName());
                        break;
                    }
                }
            }
            LogCodec.log("VideoThread 3_销毁---------->" + getName());
            resizeVideo(renderWidth, renderHeight, true);
            // The codec lives only as long as this thread.
            if (videoCodec != null) {
                videoCodec.release();
            }
            videoCodec = null;
            videoThread = null;
            // If startPlayback set videoRunning again after the loop ended, it found this thread
            // still in videoThread and only set the flag; a replacement thread is started here
            // instead.
            if (videoRunning) {
                LogCodec.log("VideoThread rePlay---->");
                videoRunning = true;
                videoThread = new VideoPlaybackThread();
                videoThread.start();
            }
        }
    }

    public void setAudioProcessing(boolean enabled) {
        audioProcessingEnabled = enabled;
    }

    public boolean isAudioProcessing() {
        return audioProcessingEnabled;
    }

    public AudioRecord getAudioRecord() {
        return audioRecord;
    }

    /**
     * frameSamples comes from the sampleRate field, and the 16000 Hz high-pass choice from the
     * argument; every caller here passes sampleRate, so they agree. frameSamples is updated even
     * when the early return keeps the current apm.
     */
    public void initApm(int sample) {
        LogCodec.log("initAPM -->");
        boolean midHpf = sample == 16000;
        frameSamples = (channelCount * sampleRate) / frameDivisor;
        try {
            if (apm != null && apm.getInit()) {
                return;
            }
            // The apm feature setup reads nsEnabled, agcEnabled, aecEnabled, aecmEnabled,
            // vadEnabled and vadLikelihood only here, so a change reaches apm at the next build
            // after releaseApm; some of these flags are also checked per frame elsewhere.
            apm = new Apm(true, true, true, false, true, nsEnabled, agcEnabled, midHpf);
            if (aecEnabled) {
                apm.AECClockDriftCompensation(false);
                apm.AECSetSuppressionLevel(Apm.AEC_SuppressionLevel.HighSuppression);
                apm.AEC(true);
            }
            if (aecmEnabled) {
                apm.HighPassFilter(true);
                apm.AECMSetSuppressionLevel(Apm.AECM_RoutingMode.Speakerphone);
                apm.AECM(true);
            }
            LogCodec.log("agc enable -->" + agcEnabled);
            if (nsEnabled) {
                apm.NS(true);
                apm.NSSetLevel(Apm.NS_Level.VeryHigh);
            }
            LogCodec.log("AGC---------------------->" + agcEnabled);
            if (agcEnabled) {
                // These limits bound the analogLevel that recordCallback feeds back, which starts
                // at 100.
                apm.AGCSetAnalogLevelLimits(0, 255);
                apm.AGCSetMode(Apm.AGC_Mode.FixedDigital);
                apm.AGCEnableLimiter(true);
                apm.AGC(true);
            }
            LogCodec.log("vad enable -->" + vadEnabled);
            if (vadEnabled) {
                apm.VAD(true);
                apm.VADSetLikeHood(vadLikelihood);
            }
        } catch (Exception e) {
            // Any setup failure turns processing off, so capture, playback and PCM decoding take
            // their unprocessed paths.
            audioProcessingEnabled = false;
        }
    }

    public void sendAvFrame(FrameAV frameAV) {
        recordAv(frameAV);
    }

    /**
     * Same recording start rule as sendH264, but it writes decoded VideoFrames and does not wait
     * for streamId.
     */
    public void sendVideoFrame(VideoFrame videoFrame) {
        if (!videoPending) {
            videoPending = true;
        }

        if (videoFrame.getFrameModel() == 1 && !videoStarted) {
            videoStarted = true;
            Mp4Recorder.getInstance().startRecording(streamId, frameRateValue, frameSize, codecName, sampleRate, channelCount);
            Mp4Recorder.getInstance().writeVideoFrame(videoFrame);
        } else if (videoStarted) {
            Mp4Recorder.getInstance().writeVideoFrame(videoFrame);
        }
        if (videoFrame.getFrameRate() != frameRateValue) {
            Mp4Recorder.getInstance().setFrameWidth(videoFrame.getFrameRate());
        }


    }

    /**
     * Starts or stops audio playback and tells Mp4Recorder whether to record audio; exceptions
     * from either are logged and swallowed.
     */
    public void setPlaying(boolean playing) {
        try {
            if (playing) {
                startAudioTrack();
            } else {
                stopAudioTrack();
            }
            Mp4Recorder.getInstance().setRecordAudio(playing);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public AudioTrack getAudioTrack() {
        return audioTrack;
    }

    /**
     * Closes apm only while processing is enabled; the reference is kept, and from only labels the
     * log.
     */
    public void releaseApm(int from) {
        if (audioProcessingEnabled) {
            if (apm != null) {
                LogCodec.log("releaseAPM --> " + from);
                apm.close();
            }
        }

    }


    public void setDbEnabled(boolean dbEnabled) {
        this.dbEnabled = dbEnabled;
    }

    public void setChannelConfig(int channelConfig) {
        this.channelConfig = channelConfig;
    }

    public void setNsEnabled(boolean nsEnabled) {
        this.nsEnabled = nsEnabled;
    }

    public void setStreamDelay(int delay) {
        this.streamDelay = delay;
    }

    public void setVadEnabled(boolean vadEnabled) {
        this.vadEnabled = vadEnabled;
    }

    public int[] getBufferSizes() {
        return new int[2];
    }

    /**
     * Called by AudioCaptureThread at start, so each capture builds a fresh recorder and fresh
     * effects at the current sampleRate, and rebuilds apm if it reports itself uninitialized.
     */
    public void prepareRecord() {
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioBuffer = new byte[minBufferSize];

        // The recorder of initAudioRecord or of the last capture, and its effects, are done with.
        if (noiseSuppressor != null) {
            noiseSuppressor.release();
        }
        if (echoCanceler != null) {
            echoCanceler.release();
        }
        if (audioRecord != null) {
            audioRecord.release();
        }
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 4);
        try {
            LogCodec.log("APP 22---->" + isNoiseSuppressorAvailable());
            if (!apm.getInit()) {
                LogCodec.log("initAPM----> init");
                initApm(sampleRate);
            }
            if (isNoiseSuppressorAvailable()) {
                noiseSuppressor = NoiseSuppressor.create(audioRecord.getAudioSessionId());
                noiseSuppressor.setEnabled(true);
            }
            LogCodec.log("APP AEC---->" + isAecAvailable());
            if (isAecAvailable()) {
                echoCanceler = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
                if (echoCanceler != null) {
                    echoCanceler.setEnabled(true);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setAecEnabled(boolean aecEnabled) {
        this.aecEnabled = aecEnabled;
    }

    /**
     * Rotates only the TextureView bound through setTextureView, not the main or deputy stream
     * views.
     */
    public void setRotation(int rotation) {
        if (textureView != null)
            textureView.setRotation(rotation);
    }

    public void setAecmEnabled(boolean aecmEnabled) {
        this.aecmEnabled = aecmEnabled;
    }

    /**
     * 0 to 3 map to very low, low, moderate and high likelihood; any other value falls back to
     * low. The choice reaches apm at the next initApm.
     */
    public void setVadLikelihood(int likelihood) {
        switch (likelihood) {
            case 0:
                vadLikelihood = Apm.VAD_Likelihood.VeryLowLikelihood;
                break;
            case 2:
                vadLikelihood = Apm.VAD_Likelihood.ModerateLikelihood;
                break;
            case 3:
                vadLikelihood = Apm.VAD_Likelihood.HighLikelihood;
                break;
            case 1:
            default:
                vadLikelihood = Apm.VAD_Likelihood.LowLikelihood;
                break;
        }
    }

    /**
     * Pauses or resumes both streams, whichever of them exist.
     */
    public void setDeputyMute(boolean mute) {
        if (mainStream != null)
            mainStream.setPaused(mute);
        if (deputyStream != null)
            deputyStream.setPaused(mute);
    }

    public boolean isAecAvailable() {
        return AcousticEchoCanceler.isAvailable();
    }

    public void setLoopback(boolean loopbackEnabled) {
        this.loopbackEnabled = loopbackEnabled;
    }

    public boolean isPlaying() {
        return audioPlaying;
    }

    public void setPcmProcess(boolean pcmProcess) {
        this.pcmProcessEnabled = pcmProcess;
    }


    public boolean isNoiseSuppressorAvailable() {
        return NoiseSuppressor.isAvailable();
    }

    /**
     * Ends the current MP4 recording and clears pending video, so the next key frame starts a new
     * recording. Unless video is still running, it also stops the PCM thread and, through its loop
     * condition, audio playback. save is passed to RecordManager.stopRecord.
     */
    public void resetStreams(boolean save) {
        videoStarted = false;
        if (!videoRunning) {
            pcmRunning = false;
        }
        renderPcmEnabled = false;
        videoPending = false;
        RecordManager.getInstance().stopRecord(save);
    }


    public boolean isVideoRunning() {
        return videoRunning;
    }

    public void setCapturing(boolean capturing) {
        if (capturing) {
            startCapture();
        } else {
            stopCapture();
        }
    }

    public boolean isVideoPending() {
        return videoPending;
    }

    /**
     * True only while the recorder reports the recording state, which is also what keeps
     * AudioCaptureThread looping.
     */
    public boolean isRecording() {
        return audioRecord != null &&
                (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING);
    }

    /**
     * renderFifo collects decoded PCM while renderPcmEnabled is set; decodeFifo holds encoded
     * bytes for AudioPcmThread; recordFifo groups capture into 640-byte blocks; playbackFifo
     * regroups playback into frameSamples frames for apm.
     */
    ByteFifo renderFifo = new ByteFifo();
    ByteFifo captureFifo = new ByteFifo();
    ByteFifo decodeFifo = new ByteFifo(320 * 50);
    ByteFifo recordFifo = new ByteFifo(320 * 50);
    ByteFifo playbackFifo = new ByteFifo();

    /**
     * Each thread is created only when none exists and its flag is clear; otherwise only the flag
     * is set, so a running thread carries on. avFrameQueue is cleared before a new PCM thread
     * starts.
     */
    public void startPlayback() {

        if (videoThread == null && !videoRunning) {
            videoRunning = true;
            videoThread = new VideoPlaybackThread();
            videoThread.start();
        } else {
            videoRunning = true;
        }
        if (pcmThread == null && !pcmRunning) {
            avFrameQueue.clear();
            pcmRunning = true;
            pcmThread = new AudioPcmThread();
            pcmThread.start();
        } else {
            pcmRunning = true;
        }

    }

    /**
     * Takes FrameAV items from avBuffer in order, sends frame type 1 to aacDecoder or gathers
     * other data in decodeFifo, and turns decodeFifo into PCM for playback in 320-byte reads.
     */
    private class AudioPcmThread extends Thread {

        @Override
        public void run() {
            super.run();
            while (pcmRunning) {
                // Only this thread removes items and onAvFrame only appends, so an item seen by
                // the unlocked size check is still there under the lock.
                if (avBuffer.size() > 0) {
                    synchronized (avBuffer) {
                        FrameAV item = avBuffer.getItem(0);
                        if (item != null) {
                            DeputyStreamUtils main = mainStream;
                            long mainTimestamp = main == null ? item.getFrameTimeStamp() : main.getTimestamp();
                            // Frames more than 1000 ms ahead of the main stream's timestamp
                            // stay at the head of the queue, and the thread sleeps 40 ms before
                            // checking again. The sleep happens inside the lock, so onAvFrame
                            // waits during it. Without a main stream no frame waits.
                            if (item.getFrameTimeStamp() - mainTimestamp <= 1000L) {
                                avBuffer.removeItem(0);
                                if (pcmProcessEnabled) {
                                    // Frame type 1 goes to aacDecoder only while audio is playing,
                                    // and its output reaches audioByteQueue through the listener
                                    // set in startAudioTrack; any other type is appended to
                                    // decodeFifo.
                                    if (item.getFrameType() == 1) {
                                        if (audioPlaying) {
                                            aacDecoder.decode(item.getFrameData(), 0, item.getFrameData().length);
                                        }
                                    } else {
                                        decodeFifo.append(item.getFrameData());
                                    }
                                }

                            } else {
                                try {
                                    Thread.sleep(40);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                continue;
                            }
                        } else {
                            // Null entries are discarded so they don't block the queue.
                            avBuffer.removeItem(0);
                            continue;
                        }
                    }
                }

                // Only mode 0 reads decodeFifo, 320 bytes at a time, through decodeG711a.
                if (decodeFifo.size() >= 320) {
                    try {
                        byte[] pcm = null;
                        if (audioFormatMode == 0) {
                            byte[] frame = decodeFifo.read(320);
                            pcm = SharedCodecWrapper.getInstance().decodeG711a(frame, frame.length);

                            if (audioProcessingEnabled) {
                                // With processing on, decoded PCM is used only while apm is
                                // initialized; otherwise it is dropped.
                                if (apm != null && apm.getInit() && pcm != null) {
                                    if (renderPcmEnabled) renderFifo.append(pcm);
                                    if (audioPlaying) {
                                        audioByteQueue.add(pcm);
                                    }
                                }
                            } else {
                                if (pcm != null) {
                                    if (audioPlaying) {
                                        audioByteQueue.add(pcm);
                                    }
                                    if (renderPcmEnabled) renderFifo.append(pcm);
                                }
                            }
                        } else {
                            switch (audioFormatMode) {
                                case 1:
                                    break;
                                case 2:
                                case 3:
                                    break;
                            }
                        }
                    } catch (Exception ignored) {
                    }
                } else {
                    // Less than 320 bytes are buffered, so it waits 20 ms for more.
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // pcmThread is cleared so startPlayback can start a new thread, and leftover input is
            // dropped.
            pcmThread = null;
            avFrameQueue.clear();
            decodeFifo.clear();
            avBuffer.clear();
            logWithPrefix("AudioPCMThread------>Release");
        }
    }

    /**
     * Clearing pcmRunning ends AudioPcmThread and AudioPlaybackThread. It then releases the
     * recorder, the track and, only when a track exists, its effects, along with both encoders. It
     * also stops the AAC decoder and closes apm. Video threads and views are left to stop().
     */
    public void release() {
        pcmRunning = false;
        if (fos != null) {
            try {
                fos.flush();
                fos.close();
                fos = null;
            } catch (Exception ignored) {
            }
        }
        if (audioRecord != null) {
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }
            audioRecord.release();
        }
        if (audioTrack != null) {
            if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) audioTrack.stop();
            audioTrack.release();
            if (equalizer != null)
                equalizer.release();
            if (bassBoost != null)
                bassBoost.release();
            if (presetReverb != null)
                presetReverb.release();
        }
        if (audioEncoder != null) {
            audioEncoder.release();
            audioEncoder = null;
        }
        if (secondaryEncoder != null) {
            secondaryEncoder.release();
            secondaryEncoder = null;
        }
        LogCodec.log("releaseAudio -->");
        if (aacDecoder != null)
            aacDecoder.stop();
        releaseApm(3);
    }

    /**
     * Ignored while already recording. The thread builds the recorder itself through
     * prepareRecord; audioEncoder is assigned after the thread starts, and onCapturedPcm skips
     * encoding while it is still null.
     */
    public void startCapture() {
        if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            LogCodec.log("已经在录音----->");
            return;
        }


        captureThread = new AudioCaptureThread();
        captureThread.start();
        audioEncoder = new AacEncoder(sampleRate);
    }

    /**
     * Clears the flags that end the video, PCM and playback threads, stops the texture decoder and
     * drops both streams, so later video frames for them are ignored until views are bound again.
     * Audio objects are kept for release().
     */
    public void stop() {
        videoRunning = false;
        pcmRunning = false;
        audioPlaying = false;
        started = false;
        if (textureRendererRef != null) textureRendererRef.stopCodec();

        if (deputyStream != null) {
            deputyStream.stopDecode();
            deputyStream = null;
        }

        if (mainStream != null) {
            mainStream.stopDecode();
            mainStream = null;
        }

        LogCodec.log("2_ stop开始销毁Thread---------->");
    }

    /**
     * Stopping the recorder ends AudioCaptureThread, which loops on the recording state; nothing
     * happens if no capture thread was ever started.
     */
    public void stopCapture() {
        if (captureThread != null) {
            if (audioRecord != null) {
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
            }
        }
    }

    public class AudioCaptureThread extends Thread {

        @Override
        public void run() {
            super.run();

            // prepareRecord releases any earlier recorder and builds a new one for this run.
            prepareRecord();
            if (audioRecord == null) {
                return;
            }
            try {
                // A failed start leaves the recorder not recording, so the loop below never runs
                // and the thread ends.
                audioRecord.startRecording();
            } catch (Exception ignored) {

            }

            short[] dataShorts = new short[frameSamples];
            byte[] dataBytes = new byte[frameSamples * 2];
            LogCodec.log("initAudioRecordAndTrack-->" + frameSamples);
            while (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                if (audioProcessingEnabled) {
                    int read = audioRecord.read(dataShorts, 0, dataShorts.length);
                    // Short reads are dropped rather than processed.
                    if (read == dataShorts.length) {
                        ByteBuffer.wrap(dataBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(dataShorts);
                        if (streamDelay > 0) {
                            for (int i = 0; i < subframeCount; i++) {
                                int offset = dataShorts.length * i / subframeCount;
                                if (apm != null && apm.getInit()) {
                                    apm.SetStreamDelay(streamDelay);
                                    apm.ProcessCaptureStream(dataShorts, offset);
                                }
                            }
                        }
                        // Packing again after processing carries apm's changes to dataShorts into
                        // dataBytes.
                        ByteBuffer.wrap(dataBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(dataShorts);

                        if (audioFormatMode == 1) {
                            onCapturedPcm(dataBytes, 0);
                        } else {
                            recordFifo.append(dataBytes);
                            // Same 640-byte grouping as recordCallback: 80-sample reads are 160
                            // bytes, so every fourth read forwards a block.
                            if (recordFifo.size() >= 320 * 2) {
                                byte[] block = recordFifo.read(320 * 2);
                                onCapturedPcm(block, 0);
                            }
                        }
                    }
                } else {
                    // Without processing, a full minimum buffer is read and forwarded as one
                    // frame.
                    audioRecord.read(audioBuffer, 0, audioBuffer.length);
                    onCapturedPcm(audioBuffer, 0);
                }
            }
            // Partial blocks left in recordFifo are dropped when capture ends.
            recordFifo.clear();
        }
    }

}
