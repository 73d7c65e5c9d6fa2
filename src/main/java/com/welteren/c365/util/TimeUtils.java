/*
 * Converts between epoch milliseconds, date strings in three patterns and a broken-down
 * EntityConversionTime. Every method builds a new SimpleDateFormat per call. On a ParseException
 * the parsing methods print the stack trace and read a Calendar that still holds the current time,
 * so bad input yields now rather than an error. getCurrentTimeEntity parses a FORMAT_TIME string
 * and fills the date fields, weekday, month length and quarter, using isLeapYear for February.
 */
package com.welteren.c365.util;

import com.welteren.c365.model.EntityConversionTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

    /**
     * Pattern shared by long2String, string2long and getCurrentTimeEntity, and used for the time
     * strings RuleView keeps.
     */
    public static final String FORMAT_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String FORMAT_TIME_1 = "yyyy_MM_dd_HH_mm_ss";
    private static final String FORMAT_TIME_P6S = "yyyyMMdd HH:mm:ss";

    /**
     * Expects the compact form: eight date digits with no separators, a space, then a
     * colon-separated time.
     */
    public static long formatP6SToMills(String time) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime((new SimpleDateFormat(FORMAT_TIME_P6S)).parse(time));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return calendar.getTimeInMillis();
    }

    public static String formatP6SToString(long time) {
        SimpleDateFormat format = new SimpleDateFormat(FORMAT_TIME_P6S);
        // SimpleDateFormat.format accepts a Number and treats it as epoch milliseconds.
        return format.format(time);
    }

    public static String getFormatTime1() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(FORMAT_TIME_1);
        Date date = new Date();
        return simpleDateFormat.format(date);
    }

    public static String long2String(long now) {
        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_TIME);
        return sdf.format(now);

    }

    /**
     * Inverse of long2String to whole seconds, so milliseconds are lost on a round trip.
     */
    public static long string2long(String atime) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime((new SimpleDateFormat(FORMAT_TIME)).parse(atime));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return calendar.getTimeInMillis();
    }

    public static EntityConversionTime getCurrentTimeEntity(String mTime) {

        int temp = 1;
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime((new SimpleDateFormat(FORMAT_TIME)).parse(mTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        EntityConversionTime ct = new EntityConversionTime();
        cal.get(Calendar.YEAR);
        ct.setYear(cal.get(Calendar.YEAR));
        // Calendar months are zero-based, so adding 1 gives 1 to 12.
        ct.setMonth((cal.get(Calendar.MONTH) + 1));
        ct.setDayOfMonth(cal.get(Calendar.DAY_OF_MONTH));
        ct.setHourOfDay(cal.get(Calendar.HOUR_OF_DAY));
        ct.setMinute(cal.get(Calendar.MINUTE));
        ct.setSecond(cal.get(Calendar.SECOND));
        // Remaps Calendar's Sunday-first numbering to Monday 1 through Sunday 7.
        switch (cal.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                temp = 7;
                break;
            case Calendar.MONDAY:
                temp = 1;
                break;
            case Calendar.TUESDAY:
                temp = 2;
                break;
            case Calendar.WEDNESDAY:
                temp = 3;
                break;
            case Calendar.THURSDAY:
                temp = 4;
                break;
            case Calendar.FRIDAY:
                temp = 5;
                break;
            case Calendar.SATURDAY:
                temp = 6;
                break;
        }
        ct.setWeek(temp);
        // temp is reused for the month length: 31 for months 1, 3, 5, 7, 8, 10 and 12, 28 or 29
        // for February, and 30 otherwise.
        temp = ct.getMonth();
        if (temp == 1 || temp == 3 || temp == 5 || temp == 7 || temp == 8 || temp == 10 || temp == 12) {
            temp = 31;
        } else if (temp == 2) {
            if (isLeapYear(ct)) {
                temp = 29;
            } else {
                temp = 28;
            }
        } else {
            temp = 30;
        }
        ct.setMonthAllDay(temp);

        // Quarter of the year, so month 8 gives 3.
        if (ct.getMonth() <= 3) {
            ct.setFest(1);
        } else if (ct.getMonth() <= 6) {
            ct.setFest(2);
        } else if (ct.getMonth() <= 9) {
            ct.setFest(3);
        } else if (ct.getMonth() <= 12) {
            ct.setFest(4);
        }


        return ct;

    }

    /**
     * Gregorian rule: a year divisible by 100 but not by 400 is not leap, while one divisible by
     * 400 is.
     */
    public static boolean isLeapYear(EntityConversionTime ct) {
        return (ct.getYear() % 4 == 0 && ct.getYear() % 100 != 0) || ct.getYear() % 400 == 0;
    }

    /**
     * Six underscore-separated fields become the first three joined by underscores, a space, then
     * the last three joined by colons. Null input, or any other field count, returns an empty
     * string.
     */
    public static String formatP6SToMillsByString(String strTime) {
        String timmStr = "";

        if (strTime == null) {
            return timmStr;
        }
        String[] strArr = strTime.split("_");


        if (strArr != null && strArr.length == 6) {
            timmStr = strArr[0] + "_" + strArr[1] + "_" + strArr[2] + " " + strArr[3] + ":" + strArr[4] + ":" + strArr[5];
        }

        return timmStr;
    }
}
