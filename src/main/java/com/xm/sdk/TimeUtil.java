package com.xm.sdk;

import java.util.Date;
import java.util.TimeZone;

/**
 * The phone's clock for the time sync (cmd 313).
 */
public class TimeUtil {
    /** Seconds since 1970. */
    public static long getTime() {
        return System.currentTimeMillis() / 1000;
    }

    /** Standard offset from UTC in minutes, east positive. */
    public static int getZone() {
        return TimeZone.getDefault().getRawOffset() / 60000;
    }

    /** 1 while daylight saving time is in force here, else 0. */
    public static int getDst() {
        return TimeZone.getDefault().inDaylightTime(new Date()) ? 1 : 0;
    }
}
