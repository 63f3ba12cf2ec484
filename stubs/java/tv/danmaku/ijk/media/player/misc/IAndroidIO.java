package tv.danmaku.ijk.media.player.misc;

/**
 * Stand-in for ijkplayer's custom IO interface (outside code that can't be had). The stand-in
 * player reads URLs itself, so it never calls it.
 */
public interface IAndroidIO {
    int open(String uri);

    int read(byte[] buffer, int size);

    long seek(long offset, int whence);

    int close();
}
