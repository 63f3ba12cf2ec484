/*
 * A facade over one StreamPlayer. Every method forwards to it, except setSpeaker, which calls
 * AudioManager directly, and isRecord, which asks the shared RecordManager. setTextureView must
 * come first: it stores the Context that setSpeaker and both screenshots use, and passes the
 * application context to StreamPlayer.
 */
package com.jalvivia.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.view.TextureView;

import com.jalvivia.sdk.frame.AudioFrame;
import com.jalvivia.sdk.frame.FrameAV;
import com.jalvivia.sdk.frame.VideoFrame;
import com.jalvivia.sdk.interfaces.AVFilterListener;
import com.jalvivia.sdk.interfaces.VideoPackagedListener;
import com.jalvivia.sdk.log.LogCodec;

/**
 * The player of the live and playback screens: main and sub picture, camera audio, talk,
 * screenshots and MP4 recording, all done by StreamPlayer and RecordManager.
 */
public class XmMovieViewController {
    private final StreamPlayer streamPlayer = new StreamPlayer();
    /**
     * Null until setTextureView runs; until then setSpeaker does nothing and the screenshot calls
     * get null as their context.
     */
    private Context context;

    public void initAudioRecordAndTrack(int mode, int sampleRate) {
        streamPlayer.initAudioRecord(mode, sampleRate);
    }

    public void setTextureView(TextureView mainView, TextureView subView, String codecName, boolean isPlayback) {
        context = mainView.getContext();
        StreamPlayer.initContext(context.getApplicationContext());
        streamPlayer.setDualViews(mainView, subView, codecName, isPlayback);
    }

    public void setAudioFrame(AudioFrame audioFrame) {
        streamPlayer.onAudioFrameInfo(audioFrame);
    }

    public void setFilterListener(AVFilterListener listener) {
        streamPlayer.setFilterListener(listener);
    }

    public void setVideoPackagedListener(VideoPackagedListener listener) {
        streamPlayer.setPackagedListener(listener);
    }

    public boolean isPlay() {
        return streamPlayer.isVideoRunning();
    }

    public void play() {
        streamPlayer.startPlayback();
    }

    /**
     * Camera audio frames (FrameAV) go to onAvFrame, while setAudioFrame passes AudioFrame stream
     * info to onAudioFrameInfo.
     */
    public void InputMediaAudio(FrameAV frameAV) {
        streamPlayer.onAvFrame(frameAV);
    }

    public void inputVideoFrame(VideoFrame videoFrame) {
        streamPlayer.onVideoFrame(videoFrame);
    }

    /**
     * Camera audio is decoded and played only while enabled.
     */
    public void enableAudio(boolean enable) {
        // Both flags take the same value, and isEnableAudio reads back only the playing one.
        streamPlayer.setPcmProcess(enable);
        streamPlayer.setPlaying(enable);
    }

    public boolean isEnableAudio() {
        return streamPlayer.isPlaying();
    }

    /**
     * Sends the played audio to the loudspeaker instead of the earpiece.
     */
    public void setSpeaker(boolean speaker) {
        LogCodec.log("setSpeaker:" + speaker);
        if (context != null) {
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(speaker);
        }
    }

    public void enableMicDB(boolean enable) {
        streamPlayer.setDbEnabled(enable);
    }

    public void talkback(boolean talk) {
        streamPlayer.setCapturing(talk);
    }

    /**
     * Records the main picture, decoded at width x height, scaled to 1920x1080.
     */
    public void startMainRecordToMP4(String path, int width, int height) {
        streamPlayer.configureRecord(path, 0, width, height, true);
    }

    /**
     * Records both pictures joined; the sizes are those of the decoded main and sub pictures.
     */
    public void startRecordToMP4(String path, int mainWidth, int mainHeight, int subWidth, int subHeight, boolean autoStop) {
        streamPlayer.configureMedia(path, mainWidth, mainHeight, subWidth, subHeight, autoStop);
    }

    public void stopRecordToMP4(boolean save) {
        // Ending either kind of recording goes through resetStreams with the save choice.
        streamPlayer.resetStreams(save);
    }

    public boolean isRecord() {
        // The recording state comes from RecordManager's shared instance, not from this
        // controller's StreamPlayer.
        return RecordManager.getInstance().isRunning();
    }

    public void stop() {
        streamPlayer.stop();
    }

    public void releaseAudio() {
        // Only releaseAudio calls StreamPlayer.release; stop and releaseVideo both call
        // streamPlayer.stop.
        streamPlayer.release();
    }

    public void releaseVideo() {
        streamPlayer.stop();
    }

    public Bitmap getCurrentMainScreenshot() {
        // The main picture comes from captureRemoteFrame and the sub picture from
        // captureLocalFrame, both with the stored context.
        return streamPlayer.captureRemoteFrame(context);
    }

    public Bitmap getCurrentDeputyScreenshot() {
        return streamPlayer.captureLocalFrame(context);
    }

    public void resetDecode(int index, String codecName, TextureView textureView) {
        streamPlayer.setDeputyView(index, codecName, textureView);
    }
}
