/*
 * Callback contract for frame events: used audio and video frames, recorded audio, codec
 * notifications, decoder resets, and the last frame's RGB pixels with width and height.
 */
package com.jalvivia.sdk.interfaces;

import com.jalvivia.sdk.frame.AudioFrame;
import com.jalvivia.sdk.frame.VideoFrame;

public interface AVFilterListener {

    void onAudioFrameUsed(AudioFrame audioFrame);

    void onAudioRecordData(AudioFrame audioFrame);

    void onCodecNotify(int i, Object obj);

    void onLastFrameRgbData(int[] rgb , int width , int height,boolean isPair);

    void onResetDecode(int i);

    void onVideoFrameUsed(VideoFrame videoFrame);

}
