/*
 * Holds VideoFrames in a SafeList. poll returns the head without removing it, and null when the
 * list is empty or the read throws. removeFirst then drops that head, so callers peek, use, then
 * remove. Both take the list's lock for the size check and the access.
 */
package com.jalvivia.sdk;

import com.jalvivia.sdk.frame.VideoFrame;

public class VideoFrameQueue {

    SafeList<VideoFrame> frames = new SafeList<VideoFrame>();

    public void clear() {
        frames.clear();
    }

    public void push(VideoFrame item) {
        frames.add(item);
    }

    public VideoFrame poll() {
        synchronized (frames) {
            try {
                if (frames.size() <= 0) {
                    return null;
                }
                VideoFrame item = frames.getItem(0);
                return item;
            } catch (Exception e) {
            }
        }

        return null;
    }

    public int size() {
        return frames.size();
    }

    public void removeFirst() {
        synchronized (frames) {
            try {
                if (frames.size() > 0) {
                    frames.removeItem(0);
                }
            } catch (Exception e) {
            }
        }
    }
}
