/*
 * Static Android logging helper that tags each message with the caller's simple class name and
 * appends a time, the caller's full class and method name, and its source line. Output happens
 * only while DEBUG is true. The category overload maps each category to a fixed logcat priority,
 * while the plain string overload takes the priority from the global level set by setLogLevel.
 */
package com.jalvivia.sdk.log;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogCodec {

	public static boolean DEBUG;

	public static final int LOGCAT_FIRST_VIDEO = 3;
	public static final int LOGCAT_CONNECT_TIME = 2;

	public static final int LOGCAT_DEV_INFO = 1;

	public static final int LOGCAT_VIDEO_INFO = 4;
	public static final int LOGCAT_AUDIO_INFO = 5;

	private static final int LOG_LEVEL_VERBOSE = 0;
	private static final int LOG_LEVEL_DEBUG = 1;
	private static final int LOG_LEVEL_INFO = 2;
	private static final int LOG_LEVEL_WARN = 3;
	private static final int LOG_LEVEL_ERROR = 4;

	private static String TAG = "LogCodec";

	/**
	 * Starts at error, so log(String) writes with Log.e until setLogLevel changes it; values
	 * outside 0 to 4 fall through to Log.d.
	 */
	private static int mLogLevel = LOG_LEVEL_ERROR;

	public static String[] getAutoJumpLogInfos() {
		String[] infos = new String[] { "Panda", "" };
		StackTraceElement[] sts = Thread.currentThread().getStackTrace();

		// Index 4 is read below, so a shallower stack returns the default tag with an empty
		// suffix.
		if (sts.length < 5) {
			Log.e("MyLogger", "Stack is too shallow!!!");
			return infos;
		}

		// frame of the code that called the log method
		int loc = 4;
		// Simple class name: com.x.Foo gives Foo; with no dot, lastIndexOf returns -1 and the
		// whole name is kept.
		infos[0] = sts[loc].getClassName().substring(sts[loc].getClassName().lastIndexOf(".") + 1);

		String time = longToString(System.currentTimeMillis(), "HH:mm:ss");
		infos[1] = " at " + time + "\n (" + sts[loc].getClassName() + "|" + sts[loc].getMethodName() + "()" + ".java:" + sts[loc].getLineNumber() + ")";
		return infos;
	}

	public static int getLogLevel() {
		return mLogLevel;
	}

	public static void log(int category, String logInfo) {
		String[] logs = getAutoJumpLogInfos();

		// Categories 1 to 5 map to verbose, debug, info, warn and error in that order; any other
		// value logs nothing.
		switch (category) {
		case LOGCAT_DEV_INFO:
			if (DEBUG) {
				Log.v(logs[0], logInfo + "\n  " + logs[1]);
			}
			break;
		case LOGCAT_CONNECT_TIME:
			if (DEBUG) {
				Log.d(logs[0], logInfo + "\n  " + logs[1]);
			}
			break;
		case LOGCAT_FIRST_VIDEO:
			if (DEBUG) {
				Log.i(logs[0], logInfo + "\n  " + logs[1]);
			}
			break;
		case LOGCAT_VIDEO_INFO:
			if (DEBUG) {
				Log.w(logs[0], logInfo + "\n  " + logs[1]);
			}
			break;
		case LOGCAT_AUDIO_INFO:
			if (DEBUG) {
				Log.e(logs[0], logInfo + "\n  " + logs[1]);
			}
			break;
		default:
			break;
		}
	}

	public static void log(Exception ex) {
		String[] logs = getAutoJumpLogInfos();
		if (DEBUG) {
			Log.e(logs[0], Log.getStackTraceString(ex) + "\n  " + logs[1]);
		}
	}

	public static void log(String logInfo) {
		String[] logs = getAutoJumpLogInfos();

		if (DEBUG) {
			switch (LogCodec.mLogLevel) {
			case LOG_LEVEL_ERROR:
				Log.e(logs[0], logInfo + "\n  " + logs[1]);
				return;
			case LOG_LEVEL_WARN:
				Log.w(logs[0], logInfo + "\n  " + logs[1]);
				return;
			case LOG_LEVEL_INFO:
				Log.i(logs[0], logInfo + "\n  " + logs[1]);
				return;
			case LOG_LEVEL_DEBUG:
				Log.d(logs[0], logInfo + "\n  " + logs[1]);
				return;
			case LOG_LEVEL_VERBOSE:
				Log.v(logs[0], logInfo + "\n  " + logs[1]);
				return;
			default:
				Log.d(logs[0], logInfo + "\n  " + logs[1]);
				return;
			}
		}
	}

	private static String longToString(long currentTime, String formatType) {
		Date date = new Date(currentTime);
		// A new formatter is built on each call, using the default locale and time zone.
		SimpleDateFormat formatter = new SimpleDateFormat(formatType);
		return formatter.format(date);
	}

	public static void setLogLevel(int level) {
		LogCodec.mLogLevel = level;
	}
}
