/*
 * Static date and time helpers built on SimpleDateFormat and Calendar: they format millisecond
 * times and Dates as strings, parse strings back, truncate a time to a pattern's precision, build
 * month labels from string resources, and do time zone and calendar arithmetic. Most methods
 * create a new formatter per call in the default time zone and locale; formatTimeString,
 * formatTimeStringZone and part of Local2UTC use UTC instead. The only shared state is timestamp,
 * which isInterceptor uses to throttle repeated actions.
 */
package com.jalvivia.linaction.utils;

import android.content.Context;

import com.jalvivia.linaction.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class DateUtlis {

    /**
     * Time of the last call that isInterceptor let through, shared by all callers; starting at 0
     * lets the first call pass.
     */
    public static long timestamp = 0L;

    /**
     * Returns false, letting the call through, when more than interceptor ms have passed since the
     * last allowed call, and records the current time. Otherwise it returns true without updating
     * timestamp, so a burst is measured from its first call. With 500, a call at T passes, T+300
     * is blocked and T+600 passes.
     */
    public static boolean isInterceptor(int interceptor) {
        boolean isInterceptor = false;
        long time = System.currentTimeMillis();
        if (time - timestamp > interceptor) {
            isInterceptor = false;
            timestamp = time;
        } else {
            isInterceptor = true;
        }
        return isInterceptor;
    }

    public static boolean isInterceptor() {
        return isInterceptor(500);
    }

    // yyyyMMdd (20091020)
    public static final String FORMAT_YMD = "yyyyMMdd";
    // yyyy-MM-dd (2009-10-20)
    public static final String FORMAT_YMD_DIV = "yyyy-MM-dd";
    // yyyy-MM-dd hh:mm:ss a
    public static final String FORMAT_12_HOUR = "yyyy-MM-dd hh:mm:ss a";
    // yyyy-MM-dd HH:mm:ss
    public static final String FORMAT_24_HOUR = "yyyy-MM-dd HH:mm:ss";

    // yyyy-MM-dd-HH-mm-ss (2009-10-20-20-45-59)
    public static final String FORMAT_LOGFILE_24_HOUR = "yyyy-MM-dd-HH-mm-ss";

    public static final String MM_SS_FORMAT = "mm:ss";

    /**
     * 按指定格式把Date转为字符串
     */
    public static String dateToString(Date date, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(date);
    }

    /**
     * 按指定格式把毫秒时间转为字符串
     */
    public static String LongToString(long timestamp, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(new Date(timestamp));
    }


    /**
     * 按指定格式把字符串解析为Date
     *
     * @throws ParseException
     */
    public static Date stringToDate(String strDate, String format)
            throws ParseException {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.parse(strDate);
    }


    /**
     * 按指定格式把毫秒时间转为字符串
     *
     * @throws ParseException
     */
    public static String longToString(long timesamp, String format)
            throws ParseException {
        // Formats the Date from longToDate with the same pattern, which yields the same text as
        // formatting directly, but adds a parse step that can throw.
        Date date = longToDate(timesamp, format);
        return dateToString(date, format);
    }


    /**
     * 把毫秒时间按指定格式截断后转为Date
     *
     * @throws ParseException
     */
    public static Date longToDate(long timestamp, String format)
            throws ParseException {
        // Formatting and then parsing drops every field the pattern lacks: with "yyyy-MM-dd", any
        // time of day becomes local midnight of that day.
        Date date = new Date(timestamp);
        String tmpstr = dateToString(date, format);
        return stringToDate(tmpstr, format);
    }


    public static long dateToLong(Date date) {
        return date.getTime();
    }

    /**
     * 获取当前日期
     *
     * @return String(yyyyMMdd)
     */
    public static String getCurrentTimeYMD() {
        // Builds yyyyMMdd by hand, padding a month or day below 10 with a leading 0, so March 5
        // ends in "0305". Calendar.MONTH is zero-based, hence the +1.
        Date date = new Date(System.currentTimeMillis());
        GregorianCalendar g = new GregorianCalendar();
        g.setTime(date);
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append(g.get(Calendar.YEAR));
        int month = g.get(Calendar.MONTH) + 1;
        int day = g.get(Calendar.DATE);
        if (month > 9) {
            sBuilder.append(month);
        } else {
            sBuilder.append(0);
            sBuilder.append(month);
        }
        if (day > 9) {
            sBuilder.append(day);
        } else {
            sBuilder.append(0);
            sBuilder.append(day);
        }
        return sBuilder.toString();
    }

    /**
     * 按指定格式把字符串解析为Calendar
     *
     * @throws Exception
     */
    public static Calendar stringToCalendar(String strDate, String format)
            throws Exception {
        // The returned Calendar uses the default zone, so the parsed text is read as local time.
        SimpleDateFormat df = new SimpleDateFormat(format);
        Date date = df.parse(strDate);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /**
     * 按GMT+0时区格式化毫秒时间
     */
    public static String formatTimeString(long time, String type) {

        // Formatting in GMT lets a duration in milliseconds print as clock text: 65000 with
        // "mm:ss" gives "01:05", with no local offset added.
        SimpleDateFormat df = new SimpleDateFormat(type);
        df.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));

        return df.format(new Date(time));
    }

    public static String formatTimeStringZone(long time, String type) {

        // Gives exactly the same result as formatTimeString.
        SimpleDateFormat df = new SimpleDateFormat(type);
        df.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));

        return df.format(new Date(time));
    }

    public static Date getCurrentDate() {
        Date currentDate = new Date(System.currentTimeMillis());
        return currentDate;
    }

    public static String getDateString() {
        Date dt = new Date();


        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd");
        String currTime = formatter.format(dt);

        return currTime;
    }

    public static String getCurrentDateString() {
        Date dt = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd_HH-mm-ss");
        String currTime = formatter.format(dt);

        return currTime;
    }

    public static String getCurrentDateStringAcc() {
        Date dt = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd_HH-mm-ss_SSS");
        String currTime = formatter.format(dt);

        return currTime;
    }

    /**
     * Expects at least six characters and inserts colons after the second and fourth, so "123045"
     * becomes "12:30:45". Shorter input throws StringIndexOutOfBoundsException.
     */
    public static String StringDateToString(String strDate) {
        StringBuilder sbuilder = new StringBuilder();
        sbuilder.append(strDate.substring(0, 2)).append(":");
        sbuilder.append(strDate.substring(2, 4)).append(":");
        sbuilder.append(strDate.substring(4, 6));
        return sbuilder.toString();
    }

    /**
     * 把本地毫秒时间转为UTC时间
     *
     * @throws ParseException
     */
    public static Date Local2UTC(long timestamp, String format) throws ParseException {
        // Truncates the time to the pattern in local time, formats that instant in UTC, then
        // parses the UTC text back in the default zone. The returned Date is therefore shifted by
        // the local offset: at UTC+8, 08:00 local comes back as a Date reading 00:00 local.
        SimpleDateFormat df = new SimpleDateFormat(format);
        df.setTimeZone(TimeZone.getTimeZone("utc"));
        return stringToDate(df.format(longToDate(timestamp, format)), format);
    }

    /**
     * Returns twelve labels in month order, so index 0 is the first month and index 11 the
     * twelfth.
     */
    public static List<String> getMonthItems(Context context){
        List<String> items = new ArrayList<String>();
        items.add(context.getString(R.string.month_m_1));
        items.add(context.getString(R.string.month_m_2));
        items.add(context.getString(R.string.month_m_3));
        items.add(context.getString(R.string.month_m_4));
        items.add(context.getString(R.string.month_m_5));
        items.add(context.getString(R.string.month_m_6));
        items.add(context.getString(R.string.month_m_7));
        items.add(context.getString(R.string.month_m_8));
        items.add(context.getString(R.string.month_m_9));
        items.add(context.getString(R.string.month_m_10));
        items.add(context.getString(R.string.month_m_11));
        items.add(context.getString(R.string.month_m_12));
        return items;
    }

    // month 取值 1-12
    public static String getCurrentMonth(Context context, int month, int date){
        String currentMonth = "";
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        switch (month) {
            case 1:
                currentMonth = context.getString(R.string.month_1)+date;
                break;
            case 2:
                currentMonth = context.getString(R.string.month_2)+date;
                break;
            case 3:
                currentMonth = context.getString(R.string.month_3)+date;
                break;
            case 4:
                currentMonth = context.getString(R.string.month_4)+date;
                break;
            case 5:
                currentMonth = context.getString(R.string.month_5)+date;
                break;
            case 6:
                currentMonth = context.getString(R.string.month_6)+date;
                break;
            case 7:
                currentMonth = context.getString(R.string.month_7)+date;
                break;
            case 8:
                currentMonth = context.getString(R.string.month_8)+date;
                break;
            case 9:
                currentMonth = context.getString(R.string.month_9)+date;
                break;
            case 10:
                currentMonth = context.getString(R.string.month_10)+date;
                break;
            case 11:
                currentMonth = context.getString(R.string.month_11)+date;
                break;
            case 12:
                currentMonth = context.getString(R.string.month_12)+date;
                break;
        }
        return currentMonth;
    }

    /**
     * 获取当前时区相对GMT的偏移, 单位秒
     */
    public static int getGmtTimeZone() {
        // Adds the DST saving to the current time whenever the zone uses DST at all, then takes
        // the offset at that shifted instant. The result is in seconds, so UTC+8 without DST gives
        // 28800.
        long nowTime = System.currentTimeMillis();
        if (TimeZone.getDefault().useDaylightTime()) {
            // daylight saving time
            nowTime = nowTime + TimeZone.getDefault().getDSTSavings();
        }
        int offset = TimeZone.getDefault().getOffset(nowTime);
        return offset / 1000;
    }

    private static GregorianCalendar calendar = new GregorianCalendar();

    /**
     * 获取某月的最后一天
     *
     * @param year  年
     * @param month 月, 取值 1-12
     */
    public static int getMonthLastDay(int year, int month) {
        // Sets day 1 of the month, then rolls the day back by one. Roll wraps within the month
        // without changing the month, giving its last day, for example 29 for month 2 in a leap
        // year. The 1-based month becomes zero-based first.
        Calendar time = Calendar.getInstance();
        time.set(Calendar.YEAR, year);
        time.set(Calendar.MONTH, month - 1);
        time.set(Calendar.DAY_OF_MONTH, 1);
        time.roll(Calendar.DAY_OF_MONTH, -1);
        return time.get(Calendar.DAY_OF_MONTH);
    }


    public static String getTodayData() {
        return getDate(getNow());
    }

    public static String getYesData() {
        // Steps back a fixed 86400000 ms instead of one calendar day; getBeforeYesData steps back
        // twice that.
        return getDate(getNow() - 24 * 60 * 60 * 1000);
    }

    public static String getBeforeYesData() {
        return getDate(getNow() - 24 * 60 * 60 * 1000 - 24 * 60 * 60 * 1000);
    }

    public static String getDate(long millis) {
        String dateStr = "";
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        dateStr = formatter.format(new Date(millis));
        return dateStr;
    }

    /**
     * 获取当前毫秒时间
     */
    public static long getNow() {
        return new GregorianCalendar().getTimeInMillis();
    }

    /**
     * 把日期字符串转为毫秒时间
     *
     * @param date yyyy-MM-dd
     */
    public static long getMillis(String date) {
        // Expects "yyyy-MM-dd" split into exactly three parts; fewer parts throw
        // ArrayIndexOutOfBoundsException. The result is local midnight of that day.
        String str[] = date.split("-");
        return getMillis(str[0], str[1], str[2]);
    }

    public static long getMillis(String year, String month, String day) {
        // The month in the string is 1-based and is converted here to the zero-based month that
        // GregorianCalendar takes.
        return getMillis(Integer.parseInt(year), Integer.parseInt(month) - 1,
                Integer.parseInt(day));
    }

    /**
     * month must already be zero-based, as the GregorianCalendar constructor expects, so 0 means
     * the first month.
     */
    public static long getMillis(int year, int month, int day) {
        return new GregorianCalendar(year, month, day).getTimeInMillis();
    }

}
