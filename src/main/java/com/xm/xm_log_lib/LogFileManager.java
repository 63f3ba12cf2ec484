/*
 * Keeps one LogFileWriter per log category key such as mqtt, p2p or ble in a single shared
 * instance reached through get(). setLog(true) must run before any writing: it creates the writers
 * map, and while logging is off putLog, getWriter and the close methods do nothing. putLog opens a
 * writer on first use for its key, numbering each new file per key through writerCounts, and the
 * per-category put and close helpers add a second on/off switch for their own key. LogFileWriter
 * places its files under the directory set by setLog_dir, and toZip and deleteLogFile act on that
 * whole directory.
 */
package com.xm.xm_log_lib;

import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LogFileManager {
    public boolean enabled;
    public static LogFileManager instance;
    public String log_dir;
    /**
     * Null until setLog(true) first runs.
     */
    public HashMap<String, LogFileWriter> writers; // name=writer
    /**
     * The category flags are on by default and gate only their own put and close helpers; putLog
     * and closeWriter called with a raw key ignore them.
     */
    public boolean bleEnabled = true;
    public boolean mqttEnabled = true;
    public boolean p2pEnabled = true;
    public boolean codecEnabled = true;
    public boolean paymentEnabled = true;
    public boolean httpEnabled = true;
    public boolean otherEnabled = true;
    public boolean otaEnabled = true;

    /**
     * Kept across setLog and reset, so a key that is reopened gets the next number, for example a
     * third mqtt file ends in _3.
     */
    public HashMap<String, Integer> writerCounts = new HashMap<>(); // name=count

    public String getLog_dir() {
        return log_dir;
    }

    public void setLog_dir(String log_dir) {
        this.log_dir = log_dir;
    }

    /**
     * Removes the directory itself as well as its contents; a null directory is ignored.
     */
    public void deleteLogFile() {
        if (log_dir != null) {
            FileUtil.deleteRecursively(new File(log_dir));
        }
    }

    public void toUploadLogFile(int id) {
        toUploadLogFile(id, null);
    }
    /**
     * An id of 3 or more returns at once, printing a time-out message only when a listener is
     * passed; otherwise it checks whether the HTTP client class can be loaded and logs when it
     * cannot.
     */
    public void toUploadLogFile(int id, LogUploadListener listener) {
        if (id >= 3) {
            if (listener != null) {
                Log.e("LogStatisticsManager", new Exception("time out").getLocalizedMessage());
            }
            return;
        }
        try {
            Class.forName("com.lindolife.xmapi.XMHttp");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e("tag", "not have http service");
            if (listener != null) {
                Log.e("LogStatisticsManager", new Exception("not service").getLocalizedMessage());
            }
        }
    }

    /**
     * Zips the whole log directory into a zip file beside it (e.g. logs to logs.zip). The target
     * path is returned even when zipping throws.
     */
    public String toZip() {
        String src_path = log_dir;
        // String concatenation turns a null log_dir into the target "null.zip".
        String log_file = log_dir + ".zip";
        try {
            LogZipper.zipDirectory(src_path, log_file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return log_file;
    }

    /**
     * Creates the shared instance on the first call; later calls return that same object.
     */
    public static LogFileManager get() {
        if (instance == null) {
            instance = new LogFileManager();
        }
        return instance;
    }

    /**
     * Enabling replaces the map; writers still in the old map are closed first.
     */
    public void setLog(boolean enabled) {
        // Turning logging off keeps the map and leaves its writers open; they are closed when
        // logging is next turned on.
        this.enabled = enabled;
        if (enabled) {
            if (writers != null) {
                for (LogFileWriter writer : writers.values()) {
                    writer.closeLog();
                }
            }
            writers = new HashMap<>();
        }
    }

    public void setLogBle(boolean enabled) {
        this.bleEnabled = enabled;
    }

    public void setLogMqtt(boolean enabled) {
        this.mqttEnabled = enabled;
    }

    public void setLogP2p(boolean enabled) {
        this.p2pEnabled = enabled;
    }

    public void setLogCodec(boolean enabled) {
        this.codecEnabled = enabled;
    }

    public void setLogPayment(boolean enabled) {
        this.paymentEnabled = enabled;
    }

    public void setLogHttp(boolean enabled) {
        this.httpEnabled = enabled;
    }

    public void setLogOther(boolean enabled) {
        this.otherEnabled = enabled;
    }

    public void setLogOta(boolean enabled) {
        this.otaEnabled = enabled;
    }

    /**
     * Covers seven categories and leaves the ota writer open, which needs closeOtaWriter; each
     * helper is skipped while its category flag is off, so a writer opened while the flag was on
     * stays open.
     */
    public void closeAllLogWriter() {
        closeMqttWriter();
        closeBleWriter();
        closeCodecWriter();
        closeHttpWriter();
        closeP2PWriter();
        closePaymentWriter();
        closeOtherWriter();
    }

    /**
     * Returns null when logging is off or no writer is open for the key, and never creates one.
     */
    public final LogFileWriter getWriter(String key) {
        if (!enabled) {
            return null;
        } else if (writers.containsKey(key)) {
            return writers.get(key);
        } else {
            return null;
        }
    }

    /**
     * Closing the file and dropping the entry makes the next put for this key open a new,
     * higher-numbered file.
     */
    public void closeWriter(String key) {
        if (!enabled) {
            return;
        }
        LogFileWriter writer = getWriter(key);
        if (writer == null) {
            return;
        } else {
            writer.closeLog();
            writers.remove(key);
        }
    }

    public void closeMqttWriter() {
        if (!enabled) {
            return;
        }
        if (!mqttEnabled) {
            return;
        }
        String key = "mqtt";
        closeWriter(key);
    }

    public void closeP2PWriter() {
        if (!enabled) {
            return;
        }
        if (!p2pEnabled) {
            return;
        }
        String key = "p2p";
        closeWriter(key);
    }

    public void closeCodecWriter() {
        if (!enabled) {
            return;
        }
        if (!codecEnabled) {
            return;
        }
        String key = "codec";
        closeWriter(key);
    }

    public void closePaymentWriter() {
        if (!enabled) {
            return;
        }
        if (!paymentEnabled) {
            return;
        }
        String key = "payment";
        closeWriter(key);
    }

    public void closeHttpWriter() {
        if (!enabled) {
            return;
        }
        if (!httpEnabled) {
            return;
        }
        String key = "http";
        closeWriter(key);
    }

    public void closeBleWriter() {
        if (!enabled) {
            return;
        }
        if (!bleEnabled) {
            return;
        }
        String key = "ble";
        closeWriter(key);
    }

    public void closeOtherWriter() {
        if (!enabled) {
            return;
        }
        if (!otherEnabled) {
            return;
        }
        String key = "other";
        closeWriter(key);
    }

    public void closeOtaWriter() {
        if (!enabled) {
            return;
        }
        if (!otaEnabled) {
            return;
        }
        String key = "ota";
        closeWriter(key);
    }

    /**
     * Follows the same open-on-first-use path as putLog; the result is read back through
     * getWriter, so it is null while logging is off, and any error during creation is printed and
     * null returned.
     */
    public LogFileWriter openLogFileWriter(String key) {
        LogFileWriter writer = getWriter(key);
        if (writer == null) {
            try {
                synchronized (this) {
                    int count = 0;
                    if (writerCounts.containsKey(key)) {
                        count = writerCounts.get(key);
                    }
                    count++;
                    writerCounts.put(key, count);
                    writer = new LogFileWriter(key, count);
                    writers.put(key, writer);
                }
                writer = getWriter(key);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return writer;
    }

    /**
     * The first putLog("mqtt", ...) with no count stored saves 1 and opens
     * log_dir/mqtt/<time>_1.txt; later calls reuse that writer until it is closed.
     */
    public void putLog(String key, String log) {
        if (!enabled) {
            return;
        }
        LogFileWriter writer = getWriter(key);
        if (writer == null) {
            // The counter increment and the map insert are made under one lock so the number and
            // the stored writer stay paired.
            synchronized (this) {
                int count = 0;
                if (writerCounts.containsKey(key)) {
                    count = writerCounts.get(key);
                }
                count++;
                writerCounts.put(key, count);
                writer = new LogFileWriter(key, count);
                writers.put(key, writer);
            }
            writer = getWriter(key);
        }
        if (writer == null) {
            return;
        }
        writer.putLog(log);
    }

    public void putMqttLog(String log) {
        if (!enabled) {
            return;
        }
        if (!mqttEnabled) {
            return;
        }
        String key = "mqtt";
        putLog(key, log);
    }

    public void putP2PLog(String log) {
        if (!enabled) {
            return;
        }
        if (!p2pEnabled) {
            return;
        }
        String key = "p2p";
        putLog(key, log);
    }

    public void putCodecLog(String log) {
        if (!enabled) {
            return;
        }
        if (!codecEnabled) {
            return;
        }
        String key = "codec";
        putLog(key, log);
    }

    public void putPaymentLog(String log) {
        if (!enabled) {
            return;
        }
        if (!paymentEnabled) {
            return;
        }
        String key = "payment";
        putLog(key, log);
    }

    public void putHttpLog(String log) {
        if (!enabled) {
            return;
        }
        if (!httpEnabled) {
            return;
        }
        String key = "http";
        putLog(key, log);
    }

    public void putBleLog(String log) {
        if (!enabled) {
            return;
        }
        if (!bleEnabled) {
            return;
        }
        String key = "ble";
        putLog(key, log);
    }

    public void putOtherLog(String log) {
        if (!enabled) {
            return;
        }
        if (!otherEnabled) {
            return;
        }
        String key = "other";
        putLog(key, log);
    }

    public void putOtaLog(String log) {
        if (!enabled) {
            return;
        }
        if (!otaEnabled) {
            return;
        }
        String key = "ota";
        putLog(key, log);
    }

    /**
     * Closes every open writer, including ota, without regard to category flags; writerCounts is
     * kept, so numbering goes on.
     */
    public void reset() {
        if (!enabled) {
            return;
        }
        Iterator<Map.Entry<String, LogFileWriter>> it = writers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, LogFileWriter> entry = it.next();
            LogFileWriter writer = entry.getValue();
            writer.closeLog();
        }
        writers.clear();
    }
}
