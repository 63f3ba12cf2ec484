/*
 * startDecoder builds a new VideoCodec and starts a thread that takes frames from the queue and
 * writes them to it until stopCodec clears running. releaseDecoder also frees the codec. After
 * each frame the thread writes, it reports that frame to the filter listener.
 */
package com.jalvivia.sdk;

import android.view.Surface;

import com.jalvivia.sdk.frame.VideoFrame;
import com.jalvivia.sdk.interfaces.AVFilterListener;
import com.jalvivia.sdk.utlis.DeputyStreamUtils;

/**
 * Renders the frames of a VideoFrameQueue onto a Surface, from the first key frame on.
 */
public class VideoDecoder {
    /**
     * volatile, so the decode thread sees stopCodec's change on its next loop.
     */
    private volatile boolean running;
    private boolean deputyStreamEnabled;
    private DeputyStreamUtils deputyStreamUtils;
    private AVFilterListener filterListener;
    private VideoCodec videoCodec;

    public void setDeputyStreamEnabled(boolean enabled) {
        deputyStreamEnabled = enabled;
    }

    public void setDeputyStreamUtils(DeputyStreamUtils utils) {
        deputyStreamUtils = utils;
    }

    public void setFilterListener(AVFilterListener listener) {
        filterListener = listener;
    }

    public void startDecoder(Surface surface, int width, int height, String codecName, VideoFrameQueue queue) {
        stopCodec();
        videoCodec = new VideoCodec(surface, width, height, codecName);
        running = true;
        new Thread(() -> {
            boolean keyFrameSeen = false;
            while (running) {
                VideoFrame frame = queue.poll();
                if (frame == null) {
                    try {
                        // An empty queue is checked again every 20 ms; interrupting the thread
                        // ends it.
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                // Every frame that is taken is removed, whether it is decoded or skipped.
                queue.removeFirst();
                // Once a key frame (model 1) has been seen the flag stays set, so frames before it
                // are dropped and later ones pass. Model 10 frames are never decoded.
                keyFrameSeen |= frame.getFrameModel() == 1;
                if (keyFrameSeen && frame.getFrameModel() != 10) {
                    videoCodec.write(frame.getBuff(), frame.getSize(), frame.getFrameModel());
                    if (filterListener != null) {
                        filterListener.onVideoFrameUsed(frame);
                    }
                }
            }
        }).start();
    }

    public void stopCodec() {
        running = false;
    }

    public void releaseDecoder() {
        stopCodec();
        if (videoCodec != null) {
            videoCodec.release();
            videoCodec = null;
        }
    }
}
