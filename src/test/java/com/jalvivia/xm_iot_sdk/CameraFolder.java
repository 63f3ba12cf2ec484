package com.jalvivia.xm_iot_sdk;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The camera behind the XP2P stand-in (stubs/java/com/tencent/xnet/XP2P.java), made by a test: a
 * folder named by the system property {@link #PROPERTY} that holds a tiny FLV live stream
 * (live.flv, served for live and playback) and the recordings the test adds; talk data lands in
 * talk.flv.
 * <pre>
 * camera = new CameraFolder(tmp.newFolder());  // makes the folder and points the property at it
 * camera.live                                  // the stream's bytes
 * camera.addRecording("1675214868", 5000)      // a recording to download, returns its bytes
 * camera.talk()                                // what talk has sent so far
 * CameraFolder.unplug()                        // no camera: starts fail as for an unreachable one
 * CameraFolder.await(() -> ...)                // runs main-looper tasks until the condition holds
 * </pre>
 */
public final class CameraFolder {
    public static final String PROPERTY = "xp2p.camera.dir";

    public final File dir;
    public final byte[] live = flv();

    public CameraFolder(File dir) throws IOException {
        this.dir = dir;
        Files.write(new File(dir, "live.flv").toPath(), live);
        System.setProperty(PROPERTY, dir.getPath());
    }

    public byte[] addRecording(String name, int size) throws IOException {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * 7 + i / 256);
        }
        Files.write(new File(dir, name).toPath(), bytes);
        return bytes;
    }

    public byte[] talk() throws IOException {
        File file = new File(dir, "talk.flv");
        return file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
    }

    public static void unplug() {
        System.clearProperty(PROPERTY);
    }

    /** Runs the main looper's tasks until the condition holds; fails after 10 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** FLV header (video) and one video tag: 13 + 11 + 200 + 4 bytes. */
    private static byte[] flv() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{'F', 'L', 'V', 1, 1, 0, 0, 0, 9, 0, 0, 0, 0});
        byte[] data = new byte[200];
        data[0] = 0x17;
        for (int i = 1; i < data.length; i++) {
            data[i] = (byte) (i * 3);
        }
        out.writeBytes(new byte[]{9, 0, 0, (byte) data.length, 0, 0, 0, 0, 0, 0, 0});
        out.writeBytes(data);
        out.writeBytes(new byte[]{0, 0, 0, (byte) (data.length + 11)});
        return out.toByteArray();
    }

    /**
     * Host set-up: a microphone that gives 'm' samples every 10 ms, and an AAC encoder that makes one
     * 100-byte frame of each chunk.
     */
    public static void microphone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (byte) 'm');
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
                (in, out) -> {
                    byte[] frame = new byte[100];
                    in.get(frame);
                    out.put(frame);
                }));
    }
}
