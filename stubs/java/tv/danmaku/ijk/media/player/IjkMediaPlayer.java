package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tv.danmaku.ijk.media.player.misc.IAndroidIO;

/**
 * Stand-in for ijkplayer's IjkMediaPlayer (a native player and renderer, outside code that can't
 * be had). It decodes and draws nothing: prepareAsync reads the data source URL on a thread of its
 * own until stopped; when the first bytes arrive it reports prepared and the first-frame info (3)
 * on the main thread. startRecord writes the bytes received from then on to a file.
 */
public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;

    public interface OnMediaCodecSelectListener {
        String onMediaCodecSelect(IMediaPlayer mp, String mimeType, int profile, int level);
    }

    public interface OnControlMessageListener {
        String onControlResolveSegmentUrl(int segment);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile String dataSource;
    /** The thread reading the current data source; null when stopped. */
    private volatile Thread reader;
    private volatile boolean started;
    private volatile boolean prepared;
    private volatile boolean paused;
    private OutputStream record;
    private float leftVolume = 1f;
    private float rightVolume = 1f;
    private OnPreparedListener preparedListener;
    private OnInfoListener infoListener;
    private OnErrorListener errorListener;

    /** Nothing is decoded here, so the options change nothing. */
    public void setOption(int category, String name, long value) {
    }

    /** As ijkplayer's, it takes a source only while the player is idle: new or reset. */
    public void setDataSource(String path) throws IOException {
        if (dataSource != null) {
            throw new IllegalStateException();
        }
        dataSource = path;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void prepareAsync() {
        final String url = dataSource;
        Thread thread = new Thread(() -> read(url), "ijk stand-in reader");
        reader = thread;
        thread.start();
    }

    private void read(String url) {
        Thread self = Thread.currentThread();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            boolean first = true;
            int n;
            while (reader == self && (n = in.read(buffer)) > 0) {
                if (first) {
                    first = false;
                    mainHandler.post(() -> onFirstBytes(self));
                }
                writeRecord(buffer, n);
            }
        } catch (IOException e) {
            mainHandler.post(() -> {
                if (reader == self && errorListener != null) {
                    errorListener.onError(this, MEDIA_ERROR_UNKNOWN, 0);
                }
            });
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void onFirstBytes(Thread self) {
        if (reader != self) {
            return;
        }
        prepared = true;
        if (preparedListener != null) {
            preparedListener.onPrepared(this);
        }
        if (infoListener != null) {
            infoListener.onInfo(this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
        }
    }

    private synchronized void writeRecord(byte[] data, int len) throws IOException {
        if (record != null) {
            record.write(data, 0, len);
        }
    }

    public void start() {
        started = true;
        paused = false;
    }

    public void pause() {
        paused = true;
    }

    public void stop() {
        reader = null;
        started = false;
        prepared = false;
    }

    public void reset() {
        stop();
        stopRecord();
        dataSource = null;
        paused = false;
    }

    public void release() {
        reset();
        preparedListener = null;
        infoListener = null;
        errorListener = null;
    }

    public boolean isPlaying() {
        return started && prepared && !paused;
    }

    public synchronized int startRecord(String path) {
        stopRecord();
        try {
            record = new FileOutputStream(path);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public synchronized int stopRecord() {
        if (record == null) {
            return -1;
        }
        try {
            record.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        record = null;
        return 0;
    }

    public void setVolume(float left, float right) {
        leftVolume = left;
        rightVolume = right;
    }

    /** Nothing is drawn, so the surface is not used. */
    public void setSurface(Surface surface) {
    }

    @Override
    public int getVideoWidth() {
        return 0;
    }

    /** The data source URL is read directly, so the custom IO is not used. */
    public void setAndroidIOCallback(IAndroidIO androidIO) {
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    // Nothing here selects codecs, resolves segments, buffers, seeks, measures video or reaches the
    // end of a live stream, so these listeners are accepted and never called.
    public void setOnMediaCodecSelectListener(OnMediaCodecSelectListener listener) {
    }

    public void setOnControlMessageListener(OnControlMessageListener listener) {
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
    }
}
