/*
 * Routes debug messages to logcat and, when readDebug is set, also to text files on external
 * storage that are replaced with a new file every minute. The one-argument log methods and the
 * int-level variant call getAutoJumpLogInfos to find the calling class and line. They print
 * through android.util.Log only when DEBUG is true and pass the same text to wirteDebug.
 * wirteDebug keeps the newest 1000 entries in three parallel lists and appends each entry to a
 * file opened by initWriteFile. All switches, buffers and the open stream are public static fields
 * shared by every caller.
 */
package com.jalvivia.linaction.utils;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class AppLog{

    public static boolean isShowAdditional = true;  // 显示附加信息
    public static boolean DEBUG = false; // 控制是否打印LOG开关
    private static final String TAG = "XM_SDK";

    /**
     * Returns at once when DEBUG is false, so unlike the other overloads an exception is neither
     * printed nor written to file, even if readDebug is set.
     */
    public static void log(Exception e) {
        if (!DEBUG){
            return;
        }
        // Called directly from the public log method because getAutoJumpLogInfos reads a fixed
        // stack depth; adding another helper layer in between would change which frame it reports.
        String[] logInfos = getAutoJumpLogInfos();
        if (DEBUG) {
            Log.e(logInfos[0], "xm->catch \n " + Log.getStackTraceString(e) + "\n  " + logInfos[1]);
        }
        if(readDebug){
            wirteDebug("Error", logInfos[0], Log.getStackTraceString(e) + "\n  " + logInfos[1]);
        }
    }

    /**
     * Has no early return on DEBUG, so file output through readDebug still works with logcat off.
     * isShowAdditional only decides whether logcat text carries the caller location; the file
     * entry always gets it.
     */
    public static void log(String message) {
        String[] logInfos = getAutoJumpLogInfos();
        if (isShowAdditional) {
            if (DEBUG) {
                Log.e(logInfos[0], message + "\n  " + logInfos[1]);
            }
        } else {
            if (DEBUG) {
                Log.e(logInfos[0], message);
            }
        }
        if(readDebug){
            wirteDebug("Debug", logInfos[0], message + "\n  " + logInfos[1]);
        }
    }

    /**
     * Starts at error, so log(tag, message) prints with Log.e until setLogLevel changes it.
     */
    private static int mLogLevel = AppLog.LOG_LEVEL_ERROR;// 默认以error级别输出log
    private final static int LOG_LEVEL_VERBOSE = 0;
    private final static int LOG_LEVEL_DEBUG = 1;
    private final static int LOG_LEVEL_INFO = 2;
    private final static int LOG_LEVEL_WARN = 3;
    private final static int LOG_LEVEL_ERROR = 4;

    public static int getLogLevel() {
        return mLogLevel;
    }

    /**
     * Accepts any int; values outside 0 to 4 reach the default branch of log(tag, message) and
     * print at debug priority.
     */
    public static void setLogLevel(int logLevel) {
        AppLog.mLogLevel = logLevel;
    }

    /**
     * Uses the caller's own tag and the global mLogLevel instead of a per-call priority, does no
     * stack lookup and never writes to file.
     */
    public static void log(String tag, String message) {
        if (!DEBUG){
            return;
        }
        switch (mLogLevel) {
            case LOG_LEVEL_VERBOSE:
                Log.v(tag, message);
                break;
            case LOG_LEVEL_DEBUG:
                Log.d(tag, message);
                break;
            case LOG_LEVEL_INFO:
                Log.i(tag, message);
                break;
            case LOG_LEVEL_WARN:
                Log.w(tag, message);
                break;
            case LOG_LEVEL_ERROR:
                Log.e(tag, message);
                break;
            default:
                // 其他级别按debug输出
                Log.d(tag, message);
                break;
        }
    }

    /**
     * These codes pick the priority in log(int, String): 1 verbose, 2 debug, 3 info, 4 warn, 5
     * error, whatever the names say about their use.
     */
    public static final int LOGCAT_DEV_INFO = 1;// 记录设备信息
    public static final int LOGCAT_CONNECT_TIME = 2;// 记录打开摄像机时间
    public static final int LOGCAT_FIRST_VIDEO = 3;// 记录连接是第一次画面返回时间
    public static final int LOGCAT_VIDEO_INFO = 4;// 视频信息
    public static final int LOGCAT_AUDIO_INFO = 5;// 音频信息

    /**
     * A recognised level prints with its matching Log method when DEBUG is on and writes the
     * matching grade word to file when readDebug is on. For example, log(3, "x") gives Log.i and
     * an "Info" entry. Any other level, including 0, is dropped silently.
     */
    public static void log(int level, String message) {
        String[] logInfos = getAutoJumpLogInfos();
        switch (level) {
            case LOGCAT_DEV_INFO:
                if (DEBUG) {
                    Log.v(logInfos[0], message + "\n  " + logInfos[1]);
                }
                if (readDebug){
                    wirteDebug("Verbose", logInfos[0], message + "\n  " + logInfos[1]);
                }
                break;
            case LOGCAT_CONNECT_TIME:
                if (DEBUG) {
                    Log.d(logInfos[0], message + "\n  " + logInfos[1]);
                }
                if (readDebug){
                    wirteDebug("Debug", logInfos[0], message + "\n  " + logInfos[1]);
                }
                break;
            case LOGCAT_FIRST_VIDEO:
                if (DEBUG) {
                    Log.i(logInfos[0], message + "\n  " + logInfos[1]);
                }
                if (readDebug){
                    wirteDebug("Info", logInfos[0], message + "\n  " + logInfos[1]);
                }
                break;
            case LOGCAT_VIDEO_INFO:
                if (DEBUG) {
                    Log.w(logInfos[0], message + "\n  " + logInfos[1]);
                }
                if (readDebug){
                    wirteDebug("Warn", logInfos[0], message + "\n  " + logInfos[1]);
                }
                break;
            case LOGCAT_AUDIO_INFO:
                if (DEBUG) {
                    Log.e(logInfos[0], message + "\n  " + logInfos[1]);
                }
                if (readDebug){
                    wirteDebug("Error", logInfos[0], message + "\n  " + logInfos[1]);
                }
                break;
            default:
                break;
        }
    }

    public static String LogcatFileName;
    public static String LogcatFilePath;

    /**
     * Names the file from the current time down to seconds, inside a folder for the current day
     * under the log folder, and records createFileTime for the one-minute rotation. It replaces
     * fos without closing it, so wirteDebug closes the old stream first. If storage is not
     * mounted, getLogcatPath returns an empty string and the path becomes the bare file name under
     * the filesystem root.
     */
    @SuppressLint("SimpleDateFormat")
    public static void initWriteFile() throws FileNotFoundException {
        createFileTime = System.currentTimeMillis();
        LogcatFileName = longToString(createFileTime,"yyyy年MM月dd日" + "HH小时mm分ss秒") + ".txt"; // 产生年月日时分秒文件名
        String createCurFileDay = "/" + longToString(createFileTime,"yyyy年MM月dd日"); // 产生年月日字符串
        LogcatFilePath = getLogcatPath(createCurFileDay) + "/" + LogcatFileName; // 获得完整的文件路径

        File file = new File(LogcatFilePath);
        fos = new FileOutputStream(file);
    }

    public static FileOutputStream fos;
    /**
     * Set by initWriteFile and compared in wirteDebug; stays 0 until the first file is opened.
     */
    static long createFileTime = 0;

    public static boolean readDebug = false;
    /**
     * Parallel lists read together: entry i is logGrade[i], logHead[i] and logDescription[i].
     * wirteDebug adds to and trims all three in step, and any other writer must do the same to
     * keep them aligned.
     */
    public static ArrayList<String> logGrade = new ArrayList<>();
    public static ArrayList<String> logHead = new ArrayList<>();
    public static ArrayList<String> logDescription = new ArrayList<>();

    /**
     * Synchronized on the class, so the lists, fos and createFileTime change under one lock.
     * Buffering happens before the file work, so an entry stays in memory even if writing fails.
     */
    public static synchronized void wirteDebug(String grade, String head, String description) {
        logGrade.add(grade);
        logHead.add(head);
        logDescription.add(description);
        // The 1001st add removes index 0 from all three lists, which keeps the newest 1000
        // entries.
        if (logGrade.size() > 1000){
            logGrade.remove(0);
            logHead.remove(0);
            logDescription.remove(0);
        }
        try{
            if (fos == null) {
                initWriteFile();
            } else if (System.currentTimeMillis() - createFileTime > 1000 * 60) {
                if (fos != null){
                    fos.close();
                }
                initWriteFile();
            }

            // Each entry takes two lines, "grade|head" and then the description, separated by the
            // platform line separator and encoded in the default charset. A flush after each entry
            // keeps the file current if the process dies.
            fos.write((grade + "|" + head).getBytes());
            String lineSeparator = System.getProperty("line.separator");
            fos.write(lineSeparator.getBytes());
            fos.write(description.getBytes());
            fos.write(lineSeparator.getBytes());
            fos.flush();

        } catch (Exception e) {
            e.printStackTrace();
            // Dropping the stream after any failure makes the next call try initWriteFile again
            // instead of writing to a broken stream.
            fos = null;
        }

    }


    public static String loginType = "";
    public static long loginStartTime = 0L;

    /**
     * @Title: getAutoJumpLogInfos
     * @Description  返回当前程序的发起点
     */
    public static String[] getAutoJumpLogInfos() {
        String[] logInfos = new String[]{"Panda", ""};
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        // Index 4 is the frame read below, so a stack with fewer than five frames returns the
        // default tag and an empty location.
        if (elements.length < 5) {
            Log.e("MyLogger", "Stack is too shallow!!!");
            return logInfos;
        }
        // The tag is "AppLog " plus the simple class name, so com.a.Foo gives "AppLog Foo". The
        // location text holds the HH:mm:ss time and "(full class|method().java:line)".
        logInfos[0] = "AppLog " + elements[4].getClassName().substring(elements[4].getClassName().lastIndexOf(".") + 1);
        logInfos[1] = " at " +  longToString(System.currentTimeMillis(),"HH:mm:ss")
                + "\n (" + elements[4].getClassName()
                + "|" + elements[4].getMethodName()
                + "().java:" + elements[4].getLineNumber() + ")";
        return logInfos;
    }

    /**
     * Builds a new formatter on each call, using the default time zone and locale.
     */
    private static String longToString(long time, String pattern) {
        SimpleDateFormat df = new  SimpleDateFormat(pattern);
        return df .format(time);
    }


    private static String Folder_Path = "/jalvivia";
    private static String Folder_Logcat = "/logcat";

    /**
     * 获得存放日志文件的目录
     */
    public static String getLogcatPath() {
        // Returns the base log folder, creating it when missing, or an empty string when external
        // storage is not in the MEDIA_MOUNTED state; the result of mkdirs is not checked.
        String path = "";
        String sdCard = Environment.getExternalStorageState();
        if (sdCard.equals(Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory().toString() + Folder_Path + Folder_Logcat;
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        return path;
    }

    /**
     * Works like the public overload but appends the day folder from initWriteFile, which already
     * begins with "/".
     */
    private static String getLogcatPath(String curFileDay) {
        String path = "";
        String sdCard = Environment.getExternalStorageState();
        if (sdCard.equals(Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory().toString() + Folder_Path + Folder_Logcat + curFileDay;
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        return path;
    }

    /**
     * Deletes depth first and returns false at the first child that fails to delete; a plain file
     * is simply deleted.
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
}
