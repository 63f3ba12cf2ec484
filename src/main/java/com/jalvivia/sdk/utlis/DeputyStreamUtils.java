/*
 * Decodes a stream of H.264 or H.265 frames onto a TextureView on a pooled background thread.
 * Callers push VideoFrame objects through inputVideoFrame into a shared queue. DecodeThread drains
 * that queue, waits for a key frame, feeds each buffer to an XmCodec bound to the view's surface,
 * and paces output with sleeps worked out from the frame rate and the queue depth.
 * initRenderTextureView must be called first: it records the view, installs a surface listener and
 * schedules startDecode half a second later. stopDecode ends the loop by clearing isDecoding and
 * dropping the queue, and isMain switches which callbacks and listener notices fire.
 */
package com.jalvivia.sdk.utlis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import com.libyuv.util.YuvUtil;
import com.jalvivia.codec.XmCodec;
import com.jalvivia.codec.XmFrame;
import com.jalvivia.sdk.YuvToBitmapConverter;
import com.jalvivia.sdk.ThreadPoolHelper;
import com.jalvivia.sdk.VideoFrameQueue;
import com.jalvivia.sdk.frame.VideoBasic;
import com.jalvivia.sdk.frame.VideoFrame;
import com.jalvivia.sdk.interfaces.AVFilterListener;
import com.jalvivia.sdk.interfaces.OnDecodeCallback;
import com.jalvivia.sdk.log.LogCodec;

//副码流工具
public class DeputyStreamUtils {

    private String tag = DeputyStreamUtils.class.getSimpleName();
    /**
     * Shared between the threads that push frames and the decode thread. Setting it to null is how
     * a destroyed surface or stopDecode tells the loop to exit, and while it is null
     * inputVideoFrame drops incoming frames.
     */
    private VideoFrameQueue frameCache = new VideoFrameQueue();
    private SurfaceTexture surfaceTexture;
    private TextureView textureView;
    String codecName;
    DecodeThread decodeThread;
    int surfaceWidth, surfaceHeight;
    String cachePath = "/sdcard/Android/data/com.example.app/cache/";
    /**
     * Volatile because the decode loop reads it on a pool thread while startDecode, stopDecode and
     * resetDecode write it from other threads.
     */
    volatile boolean isDecoding;
    int zero = 0;

    private int videoWidth;
    private int videoHeight;
    private OnDecodeCallback frameCallback;
    private OnDecodeCallback decodedCallback;
    private long timestamp;
    private boolean isMain;
    private boolean fixedFrameRate;
    /**
     * Holds the latest return of decodeH26x, so it becomes null again whenever a frame fails to
     * decode.
     */
    byte[] decodedBuffer;
    private boolean lastDecodeSucceeded;
    private int failCount;//连续解码失败次数
    private AVFilterListener filterListener;
    int frameRate;
    private boolean debugEnabled = false;//显示日志
    private boolean paused;
    /**
     * For the non-main stream, a frame whose number is above this value is not taken yet.
     * startDecode resets it to 0.
     */
    int currentFrameNumber;                 //当前播放帧号
    private boolean pendingVideoSizeNotify;         //需要进行视频设置情况通知

    /**
     * Logs only when debugEnabled is set and this is not the main stream, so the main stream never
     * logs.
     */
    private void log(String log) {
        if (debugEnabled) {
            if (isMain) {
                return;
            }
            LogCodec.log(tag + log);
        }
    }

    //视频帧率
    public int getFrameRate() {
        return frameRate;
    }


    /**
     * The buffer carries no size, so width and height must be those of the decoded frame, such as
     * getVideoWidth and getVideoHeight. The I420 output is converted to NV21 before the bitmap is
     * built. Returns null until a frame decodes and after a frame fails.
     */
    public Bitmap getDecodedBitmap(Context context, int width, int height) {
        if (decodedBuffer == null) {
            return null;
        }
        byte[] bytes = YuvUtil.yuvI420_yuvNV21(decodedBuffer, width, height);
        YuvToBitmapConverter converter = new YuvToBitmapConverter(context);
        return converter.yuvToBitmap(bytes, width, height);
    }

    public void setCurrentFrameNumber(int frameNumber) {
        this.currentFrameNumber = frameNumber;
    }

    /**
     * Delegates with isMain false, so the view is driven as the deputy stream.
     */
    public void initRenderTextureView(TextureView view, String codecName) {
        initRenderTextureView(view, codecName, false);
    }

    public void initRenderTextureView(final TextureView view, final String mCodecName, final boolean isMain) {
        this.isMain = isMain;

        log("DeputyUtil init --->initRenderTextureView 2 :" + view.hashCode() + "  isMain:" + isMain);

        // Armed so that notifyVideoSize reports the first known video size once for this view.
        pendingVideoSizeNotify = true;

        textureView = view;
        // Set here too: a view that already has its surface gets no available callback.
        codecName = mCodecName;


        // A new, empty queue: stopDecode or a destroyed surface leaves none.
        frameCache = new VideoFrameQueue();
        // Stays null if the view has no surface yet; the listener below fills it in later.
        surfaceTexture = view.getSurfaceTexture();

        // If there is still no surface after 500 ms, the installed listener's available callback
        // is called by hand with the view's current texture, and decoding then starts. If that
        // texture is still null, the decode thread exits at once.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (surfaceTexture == null) {
                    log("DeputyUtil Actively trigger the life cycle");
                    view.getSurfaceTextureListener().onSurfaceTextureAvailable(view.getSurfaceTexture(), view.getWidth(), view.getHeight());
                }
                startDecode();
            }
        }, 500);

        view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The surface size is recorded on every call.
                surfaceWidth = width;
                surfaceHeight = height;

                // A null codec name falls back to H264. initCodec opens an HEVC decoder only for
                // the exact name "H265".
                if (null == mCodecName) {
                    codecName = "H264";
                } else {
                    codecName = mCodecName;
                }
                surfaceTexture = surface;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                log("DeputyUtil TextureView onSurfaceTextureSizeChanged " + width + "," + height);
                surfaceWidth = width;
                surfaceHeight = height;
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                log("DeputyUtil TextureView onSurfaceTextureDestroyed  " + surface.hashCode());
                // The decoder bound to this view's surface through its tag is released along with
                // the surface.
                if (view.getTag() != null && view.getTag() instanceof MySurface) {
                    final MySurface surf = (MySurface) view.getTag();
                    view.postDelayed(() -> {
                        if (surf.getCodec() != null) {
                            surf.getCodec().release();
                        }
                    }, 1000);
                    if (surf.getCodec() != null) {
                        surf.getCodec().release();
                    }
                }

                // Returning false tells TextureView that this code releases the SurfaceTexture
                // itself, which is done here.
                surface.release();
                try {
                    // A null queue makes the decode loop leave at its next check and makes
                    // inputVideoFrame drop frames. The empty catch also covers a queue that is
                    // already null.
                    frameCache.clear();
                    frameCache = null;
                } catch (Exception e) {
                }
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    //接收数据存入队列
    public void inputVideoFrame(VideoFrame frame) {
        // Frames that arrive before setup, or after a stop or surface loss, are dropped silently.
        if (frameCache == null) {
            return;
        }
        log("DeputyUtil inputVideoFrame: frame" + frame.getFrameNumber() + "  isDecoding:" + isDecoding + "isMain:" + isMain + " size:" + frameCache.size() + "code:" + frameCache.hashCode());
        frameCache.push(frame);
    }

    public void setFilterListener(AVFilterListener listener) {
        filterListener = listener;
    }

    public void setDecodeCallback(OnDecodeCallback callback) {
        frameCallback = callback;
    }

    public void setPaused(boolean pause) {
        paused = pause;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setFrameDecodeCallback(OnDecodeCallback callback) {
        decodedCallback = callback;
    }

    public void setFixedFrameRate(boolean fixedFrameRate) {
        this.fixedFrameRate = fixedFrameRate;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    /**
     * Only the main stream reports, and only once per initRenderTextureView, sending code 101 with
     * the size. Returns false while either dimension is still 0 so the caller can retry. It
     * returns true otherwise, including for the deputy stream, where nothing is sent.
     */
    public boolean notifyVideoSize() {
        log("-------onCodecNotify(" + videoWidth + "," + videoHeight + ")");
        if (isMain && pendingVideoSizeNotify) {
            if (videoWidth == 0 || videoHeight == 0) {
                return false;
            }
            if (filterListener != null) {
                VideoBasic basic = new VideoBasic();
                basic.setWidth(videoWidth);
                basic.setHeight(videoHeight);
                filterListener.onCodecNotify(101, basic);
            }
            pendingVideoSizeNotify = false;
        }
        return true;
    }

    /**
     * A new instance is made for each startDecode. Its fields are touched only by the pool thread
     * running it.
     */
    private class DecodeThread implements Runnable {

        XmCodec codec;
        XmFrame frameInfo = new XmFrame();
        long startTime, endTime, decodeCost, sleepTime;
        /**
         * Milliseconds per frame, derived from the first decodable frame; for example, 25 fps
         * gives 40.
         */
        int frameInterval;
        /**
         * -1 means there is no previous frame to check continuity against.
         */
        int lastFrameNumber;
        boolean keyFrameReceived;//为true时表示已收到I帧，可以解码

        private void initCodec() {
            // One codec is kept per TextureView through its tag. A later decode thread reuses it
            // instead of creating a second decoder on the same surface, unless it was released
            // with its surface.
            if (textureView.getTag() != null && ((MySurface) textureView.getTag()).getCodec().getCodecId() != 0) {
                MySurface surf = (MySurface) textureView.getTag();
                codec = surf.getCodec();
            } else {
                // A new Surface wraps the current SurfaceTexture. The decoder is stored on that
                // surface, and the surface becomes the view's tag.
                Surface surface = new MySurface(surfaceTexture);
                codec = new XmCodec();
                codec.initDecode("H265".equals(codecName), surface);
                ((MySurface) surface).setCodec(codec);
                textureView.setTag(surface);
            }
        }

        /**
         * Called after too many consecutive decode failures. It clears the key-frame and
         * continuity state. If the view holds a surface, it also releases that surface and its
         * codec and clears isDecoding and surfaceTexture, so the now-null codec makes the loop
         * break. The listener is told which stream reset: 0 for main, 1 for deputy.
         */
        private void resetDecode() {
            log("rest decode:" + isMain + "  " + (filterListener == null));
            keyFrameReceived = false;
            failCount = 0;
            lastFrameNumber = -1;
            if (textureView.getTag() != null) {
                isDecoding = false;
                MySurface surf = (MySurface) textureView.getTag();
                surf.release();
                codec = surf.getCodec();
                codec.release();
                codec = null;
                surfaceTexture = null;
            }
            if (filterListener != null) {
                log("rest decode callback");
                filterListener.onResetDecode(isMain ? 0 : 1);
            }
        }

        @Override
        public void run() {

            startTime = 0;
            endTime = 0;
            decodeCost = 0;
            sleepTime = 0;
            // frameRate belongs to the outer object, so it is zeroed here to be learned again from
            // the first frame of this run.
            frameRate = 0;
            frameInterval = 0;
            lastFrameNumber = -1;
            keyFrameReceived = false;

            log("DeputyUtil  1111");
            // With no surface the thread exits at once, and clears isDecoding so that a later
            // startDecode starts a new one.
            if (surfaceTexture == null) {
                isDecoding = false;
                return;
            }

            initCodec();

            while (isDecoding) {
                try {
                    // While paused, the loop wakes every 100 ms without consuming frames, so the
                    // queue keeps growing.
                    if (paused) {
                        try {
                            Thread.sleep(100);
                            continue;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Queue depth is sampled before a frame is taken and drives the pacing below.
                    int occupy = 0;
                    try {
                        if (frameCache == null) {
                            // The surface was destroyed: a later startDecode starts a new thread,
                            // unless stopDecode or startDecode has already moved on from this one.
                            if (decodeThread == this) {
                                isDecoding = false;
                            }
                            break;
                        }
                        occupy = frameCache.size();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    VideoFrame frame = null;
                    if (occupy > 0) {
                        int gap = 0;
                        try {
                            frame = frameCache.poll();
                            //call the callback function
                            if (isMain && frameCallback != null) {
                                frameCallback.onDecodeFrame(frame.getFrameNumber());
                            }

                            if (isMain) {
                                gap = 0;
                            } else {
                                // How far this deputy frame lags the main position; for example,
                                // current 120 and frame 117 give a gap of 3. A negative gap means
                                // the frame is ahead, so it is left in place without removeFirst
                                // and tried again on the next pass.
                                gap = currentFrameNumber - frame.getFrameNumber();
                                if (gap < 0) {
                                    log(" lose 0000001 " + currentFrameNumber + "  " + frame.getFrameNumber() + "  " + frame.hashCode());
                                    continue;
                                }
                            }
                            frameCache.removeFirst();
                            //收到I帧之前的帧丢弃
                            if (!keyFrameReceived) {
                                // Frame model 1 is the key frame. Frames before the first one are
                                // removed and dropped.
                                if (frame.getFrameModel() == 1) {
                                    keyFrameReceived = true;
                                } else {
                                    log(" lose 0000002");
                                    continue;
                                }
                            }

                        } catch (Exception e) {
                            // Any exception while taking the frame is only logged; the null check
                            // below then skips the pass.
                            log(e.getMessage());
                        }
                        if (frame == null) {
                            continue;
                        }
                        try {
                            // The limit is three times the frame's rate. At 25 fps, the reset
                            // happens on the frame after the 76th consecutive failure.
                            if (failCount > frame.getFrameRate() * 3) {
                                resetDecode();
                            }

                            if (frame.getFrameModel() == 10) {
                                //不解码的帧
                                log(" lose 0000003");
                                // Its number still counts, so the next frame is not seen as a gap.
                                lastFrameNumber = frame.getFrameNumber();
                                continue;
                            }

                            // Updated for every frame that gets past the model-10 check, including
                            // one later dropped for a gap, and exposed through getTimestamp.
                            timestamp = frame.getFrameTimeStamp();
                            if (frameRate == 0) {
                                // Learned once per run; 25 fps gives an interval of 40 ms.
                                frameRate = frame.getFrameRate();
                                frameInterval = 1000 / frameRate;
                            }
                            startTime = System.currentTimeMillis();
                            if (codec != null) {
                                // A jump in frame numbers means a frame was lost. The current
                                // frame is dropped and keyFrameReceived is cleared, so every
                                // following frame is discarded until the next frame with model 1
                                // arrives.
                                if (lastFrameNumber >= 0 && lastFrameNumber + 1 != frame.getFrameNumber()) {
                                    //帧号不连续时，重新等待I帧
                                    lastFrameNumber = -1;
                                    keyFrameReceived = false;
                                    continue;
                                }
                                lastFrameNumber = frame.getFrameNumber();
                                // A null result counts as a failure and feeds failCount. A
                                // non-null result resets failCount and goes to decodedCallback
                                // with the frame's timestamp.
                                decodedBuffer = codec.decodeH26x(frame.getBuff(), frame.getBuff().length);
                                if (decodedBuffer != null) {
                                    lastDecodeSucceeded = true;
                                    failCount = 0;
                                    if (decodedCallback != null) {
                                        decodedCallback.onDecode(decodedBuffer, frame.getFrameTimeStamp());
                                    }
                                } else {
                                    lastDecodeSucceeded = false;
                                    failCount++;
                                }
                                decodeCost = (endTime = System.currentTimeMillis()) - startTime;
                                //根据缓存帧数调整休眠时间
                                if (fixedFrameRate) {
                                    sleepTime = 1000 / (frameRate) - decodeCost + 1;
                                } else {
                                    if (occupy > frameRate / 3) {
                                        if (occupy <= frameRate / 2) {
                                            sleepTime = 1000 / frameRate - decodeCost;
                                        } else {
                                            if (occupy <= frameRate * 2) {
                                                sleepTime = 1000 / frameRate - decodeCost - frameInterval / 3;
                                            } else if (occupy <= frameRate * 3) {
                                                sleepTime = 1000 / frameRate - decodeCost - frameInterval / 2;
                                            } else if (occupy <= frameRate * 4) {
                                                sleepTime = 1000 / frameRate - decodeCost - frameInterval;
                                            } else {
                                                sleepTime = 1000 / frameRate - decodeCost - frameInterval * 2;
                                            }
                                        }

                                    } else {
                                        sleepTime = 1000 / frameRate - decodeCost + 1;
                                    }

                                }
                                // A ret of 1 means the codec filled in fresh stream info. It is
                                // set back to 0 after reading, and only a size change updates the
                                // fields and notifies the main stream.
                                codec.getVideoInfo(frameInfo);
                                if (frameInfo.getRet() == 1) {
                                    int f_width = frameInfo.getWidth();
                                    int f_height = frameInfo.getHeight();
                                    if (videoWidth != f_width || videoHeight != f_height) {
                                        videoWidth = f_width;
                                        videoHeight = f_height;
                                        if (isMain) {
                                            notifyVideoSize();
                                        }
                                    }
                                    frameInfo.setRet(0);
                                }

                                // A deputy frame lagging by three or more frames sleeps 1 ms less.
                                if (gap >= 3) {
                                    sleepTime -= 1;
                                } else if (gap >= 5) {
                                    sleepTime -= frameInterval / 3;
                                } else if (gap >= 10) {
                                    sleepTime -= frameInterval / 2;
                                } else if (gap >= 15) {
                                    sleepTime -= frameInterval;
                                } else if (gap >= 30) {
                                    sleepTime -= frameInterval * 2;
                                }
                                log("gap:" + gap + " cache:" + occupy + " sleep:" + sleepTime);
                                // A zero or negative result, which happens when decoding ran late
                                // or the queue is deep, skips the sleep.
                                if (sleepTime > 0) {
                                    try {
                                        Thread.sleep(sleepTime);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                //回调帧
                                if (isMain) {
                                    // The main stream hands the frame back to the listener only
                                    // after the pacing sleep.
                                    if (filterListener != null) {
                                        filterListener.onVideoFrameUsed(frame);
                                    }
                                }

                            } else {
                                // A null codec, for example after resetDecode, ends the loop.
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            // With an empty queue, the loop polls every 20 ms. Once a key frame
                            // has been seen, the main stream sends code 2000 on each idle pass.
                            Thread.sleep(20);
                            if (keyFrameReceived) {
                                if (isMain && filterListener != null) {
                                    filterListener.onCodecNotify(2000, null);//通知主码流界面
                                }
                            }

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // Frames still queued when the loop ends are discarded.
            if (frameCache != null) {
                frameCache.clear();
            }
            log("######  end " + isDecoding);
        }
    }

    /**
     * Surface over the view's SurfaceTexture that carries its decoder. Stored as the view tag, it
     * lets the decoder outlive one DecodeThread and be reused by the next.
     */
    private class MySurface extends Surface {

        private XmCodec codec;

        public MySurface(SurfaceTexture surfaceTexture) {
            super(surfaceTexture);
        }

        public XmCodec getCodec() {
            return codec;
        }

        public void setCodec(XmCodec codec) {
            this.codec = codec;
        }
    }

    /**
     * currentFrameNumber is reset on every call, even while decoding. A new thread is started only
     * when none is marked running.
     */
    public void startDecode() {
        log("DeputyUtil startDecode");
        currentFrameNumber = 0;
        if (!isDecoding) {
            // Raised before the thread starts, or its loop may see it down and end at once.
            isDecoding = true;
            // After stopDecode the queue is gone; the new thread needs one.
            if (frameCache == null) {
                frameCache = new VideoFrameQueue();
            }
            decodeThread = new DecodeThread();
            ThreadPoolHelper.execute(decodeThread);
        }
    }

    //关闭解码
    public void stopDecode() {
        isDecoding = false;
        log("DeputyUtil stopDecode");
        if (decodeThread != null) {
            DecodeThread thread = decodeThread;
            decodeThread = null;
            // A null queue breaks the decode loop even when it is sleeping in paused mode or
            // between frames. It is dropped here, not on the thread below, so that it cannot drop
            // the queue of a startDecode that follows.
            frameCache = null;
            // A helper thread waits 100 ms, then removes the old task from the pool.
            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(100);
                        ThreadPoolHelper.removeTask(thread);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    super.run();
                }
            }.start();
        }

    }


}
