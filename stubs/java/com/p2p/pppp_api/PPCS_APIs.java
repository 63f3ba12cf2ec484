// Stand-in for the native PPCS P2P library (com.p2p.pppp_api, libPPCS_API.so). It is an in-process
// link, not the network library: each session joins two ends with numbered channels (0-7) that carry
// bytes both ways in order. The camera (a device, not rebuilt) takes its end of a session by holding
// its DID on this machine with PPCS_Listen, a call of this stand-in alone (used by tests); connecting
// to a DID that nobody holds answers -6 (device offline).
package com.p2p.pppp_api;

import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public class PPCS_APIs {
    public static final int ERROR_PPCS_SUCCESSFUL = 0;
    public static final int ERROR_PPCS_TIME_OUT = -3;
    public static final int ERROR_PPCS_INVALID_PARAMETER = -5;
    public static final int ERROR_PPCS_DEVICE_NOT_ONLINE = -6;
    public static final int ERROR_PPCS_INVALID_SESSION_HANDLE = -11;
    public static final int ERROR_PPCS_SESSION_CLOSED_REMOTE = -12;
    /** Version 4.5.4.0, packed one byte a part. */
    private static final int VERSION = 0x04050400;
    private static final int CHANNELS = 8;
    private static final Object LOCK = new Object();
    /** Held DIDs, each with the camera-side handles of the sessions not yet taken by PPCS_Listen. */
    private static final Map<String, ArrayDeque<Integer>> held = new HashMap<>();
    private static final Map<Integer, End> ends = new HashMap<>();
    private static int nextHandle = 1;

    /** Bytes written and not yet read, in order. */
    private static class Pipe {
        byte[] buf = new byte[4096];
        int start;
        int end;

        int size() {
            return end - start;
        }

        void put(byte[] data, int len) {
            if (end + len > buf.length) {
                byte[] bigger = new byte[Math.max(buf.length, (size() + len) * 2)];
                System.arraycopy(buf, start, bigger, 0, size());
                end = size();
                start = 0;
                buf = bigger;
            }
            System.arraycopy(data, 0, buf, end, len);
            end += len;
        }

        int take(byte[] dst, int off, int len) {
            int n = Math.min(len, size());
            System.arraycopy(buf, start, dst, off, n);
            start += n;
            return n;
        }
    }

    private static class Session {
        final Pipe[][] toSide = new Pipe[2][CHANNELS];
        boolean closed;

        Session() {
            for (int side = 0; side < 2; side++) {
                for (int ch = 0; ch < CHANNELS; ch++) {
                    toSide[side][ch] = new Pipe();
                }
            }
        }
    }

    /** One side of a session: 0 the app that connected, 1 the camera. */
    private static class End {
        final Session session;
        final int side;
        final int peerHandle;

        End(Session session, int side, int peerHandle) {
            this.session = session;
            this.side = side;
            this.peerHandle = peerHandle;
        }

        Pipe in(int ch) {
            return session.toSide[side][ch];
        }

        Pipe out(int ch) {
            return session.toSide[1 - side][ch];
        }
    }

    public static int PPCS_GetAPIVersion() {
        return VERSION;
    }

    /** Camera side: holds the DID and waits up to timeoutMs for the next session; its handle, or -3. */
    public static int PPCS_Listen(String did, int timeoutMs) {
        synchronized (LOCK) {
            ArrayDeque<Integer> pending = held.get(did);
            if (pending == null) {
                pending = new ArrayDeque<>();
                held.put(did, pending);
            }
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (pending.isEmpty()) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0 || held.get(did) != pending) {
                    return ERROR_PPCS_TIME_OUT;
                }
                waitLock(left);
            }
            return pending.poll();
        }
    }

    /** Camera side: lets the DID go; sessions not yet taken are closed. */
    public static int PPCS_Listen_Break(String did) {
        synchronized (LOCK) {
            ArrayDeque<Integer> pending = held.remove(did);
            if (pending != null) {
                for (Integer handle : pending) {
                    PPCS_ForceClose(handle);
                }
            }
            LOCK.notifyAll();
            return ERROR_PPCS_SUCCESSFUL;
        }
    }

    public static int PPCS_Connect(String did, byte mode, int udpPort) {
        synchronized (LOCK) {
            ArrayDeque<Integer> pending = did == null ? null : held.get(did);
            if (pending == null) {
                return ERROR_PPCS_DEVICE_NOT_ONLINE;
            }
            Session session = new Session();
            int app = nextHandle++;
            int camera = nextHandle++;
            ends.put(app, new End(session, 0, camera));
            ends.put(camera, new End(session, 1, app));
            pending.add(camera);
            LOCK.notifyAll();
            return app;
        }
    }

    /** The server string names the P2P servers; on this link the DID alone finds the camera. */
    public static int PPCS_ConnectByServer(String did, byte mode, int udpPort, String server) {
        return PPCS_Connect(did, mode, udpPort);
    }

    /** Connects here never wait, so there is nothing in progress to break. */
    public static int PPCS_Connect_Break() {
        return ERROR_PPCS_SUCCESSFUL;
    }

    public static int PPCS_ForceClose(int handle) {
        synchronized (LOCK) {
            End end = ends.remove(handle);
            if (end == null) {
                return ERROR_PPCS_INVALID_SESSION_HANDLE;
            }
            end.session.closed = true;
            LOCK.notifyAll();
            return ERROR_PPCS_SUCCESSFUL;
        }
    }

    /** Whether a session end can be used: success, or the error for a missing or closed session. */
    private static int state(End end) {
        if (end == null) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        return end.session.closed ? ERROR_PPCS_SESSION_CLOSED_REMOTE : ERROR_PPCS_SUCCESSFUL;
    }

    public static int PPCS_Check(int handle, st_PPCS_Session info) {
        synchronized (LOCK) {
            End end = ends.get(handle);
            int state = state(end);
            if (state != ERROR_PPCS_SUCCESSFUL) {
                return state;
            }
            if (info != null) {
                info.myLocalIP = "127.0.0.1";
                info.myWanIP = "127.0.0.1";
                info.remoteIP = "127.0.0.1";
                info.myLocalPort = 20000 + handle;
                info.myWanPort = 20000 + handle;
                info.remotePort = 20000 + end.peerHandle;
                info.mode = 0;
            }
            return ERROR_PPCS_SUCCESSFUL;
        }
    }

    /** writeSize: bytes this end wrote that the other has not read; readSize: bytes waiting here. */
    public static int PPCS_Check_Buffer(int handle, byte channel, int[] writeSize, int[] readSize) {
        synchronized (LOCK) {
            End end = ends.get(handle);
            int state = state(end);
            if (state != ERROR_PPCS_SUCCESSFUL) {
                return state;
            }
            if (channel < 0 || channel >= CHANNELS) {
                return ERROR_PPCS_INVALID_PARAMETER;
            }
            if (writeSize != null) {
                writeSize[0] = end.out(channel).size();
            }
            if (readSize != null) {
                readSize[0] = end.in(channel).size();
            }
            return ERROR_PPCS_SUCCESSFUL;
        }
    }

    public static int PPCS_Write(int handle, byte channel, byte[] data, int len) {
        synchronized (LOCK) {
            End end = ends.get(handle);
            int state = state(end);
            if (state != ERROR_PPCS_SUCCESSFUL) {
                return state;
            }
            if (channel < 0 || channel >= CHANNELS || data == null || len < 0 || len > data.length) {
                return ERROR_PPCS_INVALID_PARAMETER;
            }
            end.out(channel).put(data, len);
            LOCK.notifyAll();
            return len;
        }
    }

    /**
     * Reads size[0] bytes into buf, waiting up to timeoutMs (negative: no limit). On a time-out it
     * answers -3 with size[0] set to the bytes read so far; on a closed session -12.
     */
    public static int PPCS_Read(int handle, byte channel, byte[] buf, int[] size, int timeoutMs) {
        int want = Math.min(size[0], buf.length);
        size[0] = 0;
        synchronized (LOCK) {
            End end = ends.get(handle);
            if (end == null) {
                return ERROR_PPCS_INVALID_SESSION_HANDLE;
            }
            if (channel < 0 || channel >= CHANNELS) {
                return ERROR_PPCS_INVALID_PARAMETER;
            }
            long deadline = timeoutMs < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeoutMs;
            int got = 0;
            while (true) {
                got += end.in(channel).take(buf, got, want - got);
                size[0] = got;
                if (got == want) {
                    return ERROR_PPCS_SUCCESSFUL;
                }
                if (end.session.closed) {
                    return ends.get(handle) == end ? ERROR_PPCS_SESSION_CLOSED_REMOTE : ERROR_PPCS_INVALID_SESSION_HANDLE;
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return ERROR_PPCS_TIME_OUT;
                }
                waitLock(left);
            }
        }
    }

    /** Fills this machine's LAN address; with no P2P server on this link, no server answers. */
    public static int PPCS_NetworkDetectByServer(st_PPCS_NetInfo info, int udpPort, String server) {
        try {
            info.myLanIP = InetAddress.getLocalHost().getHostAddress();
            info.bFlagHostResolved = 1;
        } catch (Exception e) {
            info.bFlagHostResolved = 0;
        }
        info.bFlagInternet = 0;
        info.bFlagServerHello = 0;
        return ERROR_PPCS_SUCCESSFUL;
    }

    private static void waitLock(long ms) {
        try {
            LOCK.wait(Math.min(ms, 1000));
        } catch (InterruptedException e) {
            // the caller's time-out still ends the wait
        }
    }
}
