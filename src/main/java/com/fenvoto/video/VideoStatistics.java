/*
 * Counts video frames on a background worker. Callers hand FrameInfo records to addFrameInfo on
 * the shared singleton, which sets the running flag and starts a StatisticsThread if none is
 * alive. That thread takes entries from the head of the queue and updates the frame, byte, error
 * and type counters, sleeping 500 ms whenever the queue is empty. clean() zeroes every counter,
 * empties the queue and clears the flag, so the thread leaves its loop at its next check. The next
 * addFrameInfo then starts a fresh thread.
 */
package com.fenvoto.video;

import com.fenvoto.frame.FrameInfo;
import com.xm.sdk.FrameQueue;
import com.xm.sdk.log.XMLog;

public class VideoStatistics {

    FrameQueue<FrameInfo> frameQueue = new FrameQueue<>();

    /**
     * Volatile so that the worker's loop sees clean() setting this to false.
     */
    volatile boolean running;

    private StatisticsThread statisticsThread;

    public static VideoStatistics getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        // 单例初始化
        private static VideoStatistics instance = new VideoStatistics();
    }

    public synchronized void addFrameInfo(FrameInfo info) {
        frameQueue.add(info);
        // Counting starts with the first frame, and again with the first frame after clean().
        running = true;
        // A Java thread that has finished cannot be started again, so after clean() stops the
        // worker a new instance is created.
        if (statisticsThread == null || !statisticsThread.isAlive()) {
            statisticsThread = new StatisticsThread();
            statisticsThread.start();
        }
    }

    /**
     * 视频帧数
     */
    long frameCount;

    /**
     * 视频流量，字节
     */
    long totalBytes;

    /**
     * 视频直播帧数
     */
    long liveFrameCount;

    /**
     * 视频回放帧数
     */
    long playbackFrameCount;

    /**
     * 视频其他帧，既不是直播也不是回放
     */
    long otherFrameCount;

    /**
     * 错误帧，状态非0
     */
    long errorFrameCount;

    long skippedFrameCount;

    long cacheHitCount;

    long droppedFrameCount;

    long decodeErrorCount;

    long duplicateFrameCount;

    long reportCount;

    private class StatisticsThread extends Thread {

        @Override
        public void run() {
            while (running) {
                if (frameQueue.size() > 0) {
                    try {
                        // Reading index 0 and then removing it handles frames in arrival order.
                        FrameInfo frameInfo = frameQueue.get(0);
                        frameQueue.remove(0);
                        frameCount += 1;
                        // Only frames with status 0 add to the byte count. For example, a 100-byte
                        // frame with status 0 and a 200-byte frame with status 3 give frameCount
                        // 2, totalBytes 100 and errorFrameCount 1.
                        if (frameInfo.getStatus() == 0) {
                            totalBytes += frameInfo.getSize();
                        } else {
                            errorFrameCount += 1;
                        }
                        int type = frameInfo.getType();
                        // Type 1 counts as live and 2 as playback; any other value, including
                        // unknown ones, goes to otherFrameCount.
                        switch (type) {
                            case 1:
                                liveFrameCount += 1;
                                break;
                            case 2:
                                playbackFrameCount +=1;
                                break;
                            default:
                                otherFrameCount +=1;
                                break;
                        }
                    } catch (Exception e) {
                        // The failure is logged and the loop carries on with the next entry
                        // instead of ending the thread.
                        XMLog.log(e);
                    }
                } else {
                    try {
                        // This is the polling interval while idle, so a new frame can wait up to
                        // about half a second before it is counted.
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void clean() {
        frameCount = 0;
        running = false;
        totalBytes = 0;
        liveFrameCount = 0;
        playbackFrameCount = 0;
        otherFrameCount = 0;
        errorFrameCount = 0;
        skippedFrameCount = 0;
        cacheHitCount = 0;
        droppedFrameCount = 0;
        decodeErrorCount = 0;
        duplicateFrameCount = 0;
        reportCount = 0;
        frameQueue.clear();
    }
}
