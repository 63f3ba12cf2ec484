/*
 * Writes timestamped entries for one log category into a single text file named log_dir/key/<MM-dd
 * HH:mm:ss_SSS>_<count>.txt. The constructor removes files older than a day from the key's folder
 * and then opens the file; putLog appends each entry as a time line, the message and a blank line,
 * flushing every time. If the file could not be opened, putLog does nothing.
 */
package com.xm.xm_log_lib;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFileWriter {
    public String filePath;
    public BufferedOutputStream output;
    public StringBuffer buffer;

    /**
     * A new formatter per call, using the default locale and time zone; the pattern has month and
     * day but no year.
     */
    public static String currentTimeString() {
        Date now = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm:ss_SSS");
        String dateString = formatter.format(now);
        return dateString;
    }

    public LogFileWriter(String key, int count) {
        String time_string = currentTimeString();
        filePath = LogFileManager.get().getLog_dir() + File.separator + key;
        cleanExpiredFiles(filePath);
        // The count suffix keeps files apart when two writers for one key start within the same
        // millisecond.
        filePath += File.separator + time_string + "_" + count + ".txt";
        openFile();
    }

    // 删除目录中超过一天的文件，目录不存在时创建
    public static void cleanExpiredFiles(String path) {
        File d = new File(path);
        if (!d.exists()) {
            d.mkdirs();
        } else {
            File[] files = d.listFiles();
            if (files == null) {
                return;
            }
            for (File f : files) {
                if (f == null) {
                    continue;
                }
                // Age runs from last modification against 1000*60*60*24 = 86,400,000 ms, so a file
                // written 25 hours ago is removed and one from 23 hours ago is kept; old
                // subfolders are deleted whole.
                long diff = System.currentTimeMillis() - f.lastModified();
                if (diff > 1000 * 60 * 60 * 24) {
                    FileUtil.deleteRecursively(f);
                }
            }
        }
    }

    /**
     * A failed open is only printed, leaving output null so that putLog ignores entries.
     */
    public final void openFile() {
        try {
            output = new BufferedOutputStream(new FileOutputStream(filePath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * filePath is cleared first, so getFilePath returns null after closing even if close throws.
     */
    public void closeLog() {
        filePath = null;
        if (output == null) {
            return;
        }
        try {
            output.close();
            output = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Synchronized so entries from different threads do not interleave and the shared buffer is
     * not reused mid-write.
     */
    public synchronized void putLog(String log) {
        if (output == null) {
            return;
        }
        if (buffer == null) {
            buffer = new StringBuffer();
        }
        buffer.delete(0, buffer.length());
        buffer.append(currentTimeString()).append("\n");
        buffer.append(log).append("\n\n");
        try {
            output.write(buffer.toString().getBytes());
            output.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
