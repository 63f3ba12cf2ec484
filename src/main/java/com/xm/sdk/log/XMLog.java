/*
 * Routes SDK log messages to up to three places: Android logcat when DEBUG is set, an optional
 * LogOutSteamListener, and, when readDebug is set, an in-memory history of the newest 1000 entries
 * plus a text file on external storage. log(String), log(int, String) and, when DEBUG is set,
 * log(Exception) read the current thread's stack to find the calling class and source position,
 * and append that position to the message. File output shares the static fos stream and
 * fileCreateTime, and wirteDebug switches to a new timestamped file once the current one is more
 * than a minute old.
 */
package com.xm.sdk.log;

import android.os.Environment;
import android.util.Log;

import com.xm.sdk.interfaces.LogOutSteamListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class XMLog {
    /**
     * Gates logcat output; log(Exception) and log(String, String) do nothing at all while it is
     * false.
     */
    public static boolean DEBUG;
    /**
     * Category codes for log(int, String), each choosing the grade written to the file: 1 Verbose,
     * 2 Debug, 3 Info, 4 Warn, 5 Error; codes 1 to 4 go to logcat at warning level and 5 at error
     * level.
     */
    public static final int LOGCAT_DEV_INFO = 1;
    public static final int LOGCAT_CONNECT_TIME = 2;
    public static final int LOGCAT_FIRST_VIDEO = 3;
    public static final int LOGCAT_VIDEO_INFO = 4;
    public static final int LOGCAT_AUDIO_INFO = 5;
    public static String loginType = "";
    public static long loginStartTime;
    /**
     * The three lists are appended and trimmed together in wirteDebug, so one index refers to the
     * same entry in each.
     */
    public static ArrayList<String> logDescription = new ArrayList<>();
    public static ArrayList<String> logGrade = new ArrayList<>();
    public static ArrayList<String> logHead = new ArrayList<>();
    public static boolean readDebug = false;//是否读取日志

    /**
     * Deletes depth first, children before their folder, because File.delete fails on a non-empty
     * directory; it stops and returns false at the first child that cannot be removed, leaving the
     * rest in place.
     */
    public static boolean deleteLogcatDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteLogcatDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Synchronized on the class like wirteDebug, so the lists are never cleared between the add
     * and the trim of one entry.
     */
    public static synchronized void cleanList()
    {
        logGrade.clear();
        logHead.clear();
        logDescription.clear();
    }

    /**
     * Records one entry in memory and appends it to the current file as two lines, "grade|head"
     * then the description; after the 1001st call the lists hold 1001 items, so index 0 is dropped
     * from each, keeping the newest 1000.
     */
    public static synchronized void wirteDebug(String grade,String head,String description) {

        logGrade.add(grade);
        logHead.add(head);
        logDescription.add(description);
        if (logGrade.size()>1000)
        {
            logGrade.remove(0);
            logHead.remove(0);
            logDescription.remove(0);
        }
        try {
            // A file is opened on the first call or the first call after a write error; later
            // calls reopen once the file is over 60000 ms old, so each file holds about one minute
            // of output.
            if (fos == null) {
                initWriteFile();
            } else {
                long now = System.currentTimeMillis();
                if (now - fileCreateTime > 60000L) {
                    if(fos != null)
                    {
                        fos.close();
                    }
                    initWriteFile();
                }
            }
            String head_ = grade+"|"+head;
            fos.write(head_.getBytes());
            String newLine = System.getProperty("line.separator");
            fos.write(newLine.getBytes());
            fos.write(description.getBytes());
            fos.write(newLine.getBytes());
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // Clearing fos makes the next call open a new file rather than reuse the stream that
            // threw, which is closed first.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception closeError) {
                closeError.printStackTrace();
            }
            fos = null;
        }
    }

    public static String LogcatFileName;
    public static String LogcatFilePath;
    /**
     * Shared by every wirteDebug call; null means no file is open yet or the last write failed.
     */
    public static FileOutputStream fos;
    /**
     * Time in milliseconds when fos was opened, checked by the one-minute switch in wirteDebug.
     */
    static long fileCreateTime = 0;

    /**
     * Opens a fresh file named after the current second inside a folder for the current day under
     * getSubLogDir; the stream is opened without append, so a file with the same name is
     * overwritten.
     */
    public static void initWriteFile() throws FileNotFoundException {
        fileCreateTime = System.currentTimeMillis();
        LogcatFileName = formatTime(fileCreateTime, "yyyy年MM月dd日HH小时mm分ss秒") + ".txt";
        LogcatFilePath = getSubLogDir("/" + formatTime(fileCreateTime, "yyyy年MM月dd日")) + "/" + LogcatFileName;
        File logcatFile = new File(LogcatFilePath);
        fos = new FileOutputStream(logcatFile);
    }

    /**
     * A new SimpleDateFormat per call, using the default locale and time zone, because that class
     * keeps mutable state and cannot be shared between threads without locking.
     */
    private static String formatTime(long time, String r) {
        SimpleDateFormat fromator = new SimpleDateFormat(r);
        return fromator.format(time);
    }

    /**
     * Receives every message from log(String) and log(int, String), whatever DEBUG and readDebug
     * are set to.
     */
    static LogOutSteamListener customSteamListener;

    public static void setLogOutSteamListener(LogOutSteamListener listener) {
        customSteamListener = listener;
    }

    /**
     * Joined under the external storage root to form the log folder.
     */
    private static String rootDir = "/jalvivia";
    private static String logcatSubDir = "/logcat";

    /**
     * 返回调用者的类名，以及带时间和代码位置的后缀
     */
    public static String[] getAutoJumpLogInfos() {
        String[] infos = {"Panda", ""};
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        if (elements.length < 5) {
            Log.e("MyLogger", "Stack is too shallow!!!");
            return infos;
        } else {
            infos[0] = elements[4].getClassName().substring(elements[4].getClassName().lastIndexOf(".") + 1);
            infos[1] = " at " + formatTime(System.currentTimeMillis(), "HH:mm:ss") + "\n (" + elements[4].getClassName() + "|" + elements[4].getMethodName() + "().java" + ":" + elements[4].getLineNumber()
                    + ")";
            return infos;
        }
    }

    /**
     * Only read by log(String, String): INFO, the default, sends messages to Log.e and any other
     * value to Log.w.
     */
    private static int logLevel = Log.INFO;

    public static void setLogLevel(int level) {
        XMLog.logLevel = level;
    }

    public static int getLogLevel() {
        return XMLog.logLevel;
    }

    /**
     * Creates the log folder on demand and returns its path, or an empty string when external
     * storage is not mounted.
     */
    public static String getLogcatPath() {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            String LogcatDir = Environment.getExternalStorageDirectory().toString() + rootDir + logcatSubDir;
            File f = new File(LogcatDir);
            if (!f.exists())
                f.mkdirs();
            return LogcatDir;
        } else {
            return "";
        }
    }

    /**
     * 这里是获取所在绝对目录下面的子目录
     */
    private static String getSubLogDir(String subDir) {
        // subDir must begin with a separator, as the "/" + date from initWriteFile does, because
        // it is appended straight onto the folder path.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            String LogcatDir = Environment.getExternalStorageDirectory().toString() + rootDir + logcatSubDir + subDir;
            File f = new File(LogcatDir);
            if (!f.exists())
                f.mkdirs();
            return LogcatDir;
        } else {
            return "";
        }
    }


    /**
     * Goes to logcat under the fixed tag XMP_SDK rather than the caller's class name, and is filed
     * at grade Debug.
     */
    public static void log(String n) {
        String infos[] = getAutoJumpLogInfos();
        if (DEBUG)
            Log.e("XMP_SDK", n + "\n  " + infos[1]);

        if (customSteamListener != null)
            customSteamListener.onCustomSteam(infos[0], n + "\n  " + infos[1]);
        if (readDebug)
            wirteDebug("Debug",infos[0], n + "\n  " + infos[1]);
    }

    /**
     * The listener is called before the switch, so it also sees codes outside 1 to 5, which reach
     * neither logcat nor the file.
     */
    public static void log(int LOGCAT_x, String n) {
        String infos[] = getAutoJumpLogInfos();
        if (customSteamListener != null)
            customSteamListener.onCustomSteam(infos[0], n + "\n  " + infos[1]);
        switch (LOGCAT_x) {
            case LOGCAT_DEV_INFO:
                if (DEBUG) {
                    Log.w(infos[0], n + "\n  " + infos[1]);
                }
                if (readDebug)
                    wirteDebug("Verbose",infos[0], n + "\n  " + infos[1]);
                break;
            case LOGCAT_CONNECT_TIME:
                if (DEBUG) {
                    Log.w(infos[0], n + "\n  " + infos[1]);
                }
                if (readDebug)
                    wirteDebug("Debug",infos[0], n + "\n  " + infos[1]);
                break;
            case LOGCAT_FIRST_VIDEO:
                if (DEBUG) {
                    Log.w(infos[0], n + "\n  " + infos[1]);
                }
                if (readDebug)
                    wirteDebug("Info",infos[0], n + "\n  " + infos[1]);
                break;
            case LOGCAT_VIDEO_INFO:
                if (DEBUG) {
                    Log.w(infos[0], n + "\n  " + infos[1]);
                }
                if (readDebug)
                    wirteDebug("Warn",infos[0], n + "\n  " + infos[1]);
                break;
            case LOGCAT_AUDIO_INFO:
                if (DEBUG) {
                    Log.e(infos[0], n + "\n  " + infos[1]);
                }
                if (readDebug)
                    wirteDebug("Error",infos[0], n + "\n  " + infos[1]);
                break;
        }
    }

    /**
     * Nothing happens unless DEBUG is true, so readDebug alone never records an exception.
     */
    public static void log(Exception exception) {
        if (DEBUG) {
            String[] infos = XMLog.getAutoJumpLogInfos();
            if (DEBUG)
                Log.e(infos[0], "xm->catch \n " + Log.getStackTraceString(exception) + "\n  " + infos[1]);
            if (readDebug)
                wirteDebug("Error",infos[0], Log.getStackTraceString(exception) + "\n  " + infos[1]);
        }
    }

    /**
     * Skips the stack lookup, the listener and the file; the caller supplies the tag.
     */
    public static void log(String type, String n) {
        if (DEBUG) {
            if (logLevel != Log.INFO) {
                Log.w(type, n);
            } else {
                Log.e(type, n);
            }
        }
    }
}
