package com.tencent.xnet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Tencent IoT Video P2P SDK (native, outside code that can't be had) and, behind
 * it, the camera (a device). The camera is the folder named by the system property
 * "xp2p.camera.dir": its file live.flv is the stream (FLV bytes) served for live and playback, its
 * other files are the recordings by file name, and talk data is appended to talk.flv. Without that
 * folder a start fails as for an unreachable device. A started service serves HTTP on 127.0.0.1
 * only; the camera answers no commands.
 */
public class XP2P {
    private static final String CAMERA_DIR = "xp2p.camera.dir";
    private static final int UNREACHABLE = -1;
    private static final int CHUNK = 1024;
    private static volatile XP2PCallback callback;
    private static final Map<String, Camera> cameras = new ConcurrentHashMap<>();

    public static String getVersion() {
        return "stand-in";
    }

    public static void setCallback(XP2PCallback cb) {
        callback = cb;
    }

    /**
     * @return 0 when the camera folder is there (the ready event 1004 follows on another thread),
     * else an error code, also reported to the callback's fail
     */
    public static int startServiceWithXp2pInfo(String id, String productId, String deviceName, String xp2pInfo) {
        stopService(id);
        String folder = System.getProperty(CAMERA_DIR);
        try {
            if (folder == null || !new File(folder).isDirectory()) {
                throw new IOException("camera unreachable: " + id);
            }
            cameras.put(id, new Camera(new File(folder)));
        } catch (IOException e) {
            XP2PCallback cb = callback;
            if (cb != null) {
                cb.fail(e.getMessage(), UNREACHABLE);
            }
            return UNREACHABLE;
        }
        new Thread(() -> event(id, "ready", 1004)).start();
        return 0;
    }

    /** @return the local HTTP prefix of a started service, or null */
    public static String delegateHttpFlv(String id) {
        Camera camera = cameras.get(id);
        return camera == null ? null : "http://127.0.0.1:" + camera.server.getLocalPort() + "/";
    }

    public static void stopService(String id) {
        Camera camera = cameras.remove(id);
        if (camera != null) {
            camera.close();
        }
    }

    public static int postCommandRequestWithAsync(String id, byte[] command, long len) {
        return cameras.containsKey(id) ? 0 : UNREACHABLE;
    }

    /** @return an empty reply from a started service, else null */
    public static String postCommandRequestSync(String id, byte[] command, long len, long timeout) {
        return cameras.containsKey(id) ? "" : null;
    }

    /**
     * With "action=download&...&file_name=NAME&offset=N", hands the recording's bytes from N to
     * avDataRecvHandle in chunks, then sends the download-end event 1009.
     */
    public static void startAvRecvService(String id, String params, boolean crypto) {
        Camera camera = cameras.get(id);
        if (camera != null && "download".equals(param(params, "action"))) {
            camera.downloading = true;
            new Thread(() -> camera.download(id, param(params, "file_name"),
                    Long.parseLong(param(params, "offset")))).start();
        }
    }

    public static int stopAvRecvService(String id, byte[] req) {
        Camera camera = cameras.get(id);
        if (camera == null) {
            return UNREACHABLE;
        }
        camera.downloading = false;
        return 0;
    }

    public static void runSendService(String id, String params, boolean crypto) {
        Camera camera = cameras.get(id);
        if (camera != null) {
            camera.openTalk();
        }
    }

    public static int dataSend(String id, byte[] data, int len) {
        Camera camera = cameras.get(id);
        return camera == null ? UNREACHABLE : camera.talk(data, len);
    }

    public static int stopSendService(String id, byte[] req) {
        Camera camera = cameras.get(id);
        if (camera == null) {
            return UNREACHABLE;
        }
        camera.closeTalk();
        return 0;
    }

    private static void event(String id, String msg, int event) {
        XP2PCallback cb = callback;
        if (cb != null) {
            cb.xp2pEventNotify(id, msg, event);
        }
    }

    private static String param(String query, String name) {
        for (String pair : query.substring(query.indexOf('?') + 1).split("[& ]")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    /** One started service: the camera folder and its HTTP server on 127.0.0.1. */
    private static final class Camera {
        final File dir;
        final ServerSocket server;
        volatile boolean running = true;
        volatile boolean downloading;
        OutputStream talk;

        Camera(File dir) throws IOException {
            this.dir = dir;
            server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            new Thread(this::accept, "xp2p camera").start();
        }

        void accept() {
            try {
                while (running) {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                }
            } catch (IOException e) {
                // closed by close()
            }
        }

        /** A camera's stream has no end: the file goes out again and again until the link closes. */
        void serve(Socket s) {
            try (Socket socket = s) {
                InputStream in = socket.getInputStream();
                StringBuilder request = new StringBuilder();
                int c;
                while (request.indexOf("\r\n\r\n") < 0 && (c = in.read()) != -1) {
                    request.append((char) c);
                }
                String line = request.toString().split("\r\n")[0];
                String action = line.startsWith("GET /ipc.flv?") ? param(line, "action") : null;
                OutputStream out = socket.getOutputStream();
                if (!"live".equals(action) && !"playback".equals(action)) {
                    out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    return;
                }
                byte[] stream = Files.readAllBytes(new File(dir, "live.flv").toPath());
                out.write("HTTP/1.1 200 OK\r\nContent-Type: video/x-flv\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                while (running) {
                    out.write(stream);
                    out.flush();
                    Thread.sleep(40);
                }
            } catch (IOException | InterruptedException e) {
                // the player or stopService closed the link
            }
        }

        void download(String id, String name, long offset) {
            try (InputStream in = new FileInputStream(new File(dir, name))) {
                in.skip(offset);
                byte[] buffer = new byte[CHUNK];
                int n;
                while (downloading && (n = in.read(buffer)) > 0) {
                    XP2PCallback cb = callback;
                    if (cb != null) {
                        cb.avDataRecvHandle(id, Arrays.copyOf(buffer, n), n);
                    }
                }
            } catch (IOException e) {
                XP2PCallback cb = callback;
                if (cb != null) {
                    cb.avDataCloseHandle(id, e.toString(), UNREACHABLE);
                }
                return;
            }
            if (downloading) {
                event(id, "download end", 1009);
            }
        }

        synchronized void openTalk() {
            closeTalk();
            try {
                talk = new FileOutputStream(new File(dir, "talk.flv"), true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        synchronized int talk(byte[] data, int len) {
            if (talk == null) {
                return UNREACHABLE;
            }
            try {
                talk.write(data, 0, len);
                return 0;
            } catch (IOException e) {
                return UNREACHABLE;
            }
        }

        synchronized void closeTalk() {
            if (talk != null) {
                try {
                    talk.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                talk = null;
            }
        }

        void close() {
            running = false;
            downloading = false;
            closeTalk();
            try {
                server.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
