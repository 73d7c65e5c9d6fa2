/*
 * Static helpers that format, parse and shift java.util.Date values with SimpleDateFormat and
 * Calendar. Formatting and parsing catch their errors and return an empty string or null instead;
 * beijingTimeZone chains them by parsing a timestamp, shifting it from a given zone to GMT+08:00
 * by raw offsets and formatting it back.
 */
package com.welteren.gcd10000.util;

import android.annotation.SuppressLint;
import android.util.Log;

import com.lingdian.common.tools.util.Tools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 时间转换类
 */
@SuppressLint("SimpleDateFormat")
public class DateConvertUtils {
	/**
	 * 按照指定格式转换时间
	 * @param date
	 * @param format
	 * @return
	 */
	public static String convertDate(Date date,String format,String... timeZoneIds) {
		// A bad pattern or null date ends in the caught exception and yields this empty string;
		// only the first zone id is used, and without one the device default zone applies.
		String result = "";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			if(timeZoneIds != null && timeZoneIds.length > 0){
				sdf.setTimeZone(TimeZone.getTimeZone(timeZoneIds[0]));
			}
			result = sdf.format(date);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * 在指定时间上，添加时间
	 *
	 * @param date
	 * @param calendarField
	 *            Calendar.HOUR_OF_DAY:小时
	 * @param stepCount
	 * @return
	 */
	public static Date addDate(Date date, int calendarField, int stepCount) {
		// E.g. Calendar.HOUR_OF_DAY with -2 moves back two hours, carrying into the previous day
		// when needed.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(calendarField, stepCount);
		return cal.getTime();
	}

	/**
	 * 把字符串转date
	 * @param strTime	时间
	 * @param format	格式
	 * @return
	 */
	public static Date convertStrByDate(String strTime,String format){
		// Parses in the default zone; unparseable text or a bad pattern yields null.
		Date result = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			result = sdf.parse(strTime);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * 转北京时间
	 * @param result
	 * @param curZoneId
	 * @return
	 */
	public static String beijingTimeZone(String result,String curZoneId){
		try {
			if(Tools.isEmpty(result)){
				result = "";
			}else {
				if(!Tools.isEmpty(curZoneId)){
					Calendar now = Calendar.getInstance(TimeZone.getTimeZone(curZoneId));
					// If parsing fails, setTime receives null and throws; the catch below logs it
					// and the input string is returned unconverted.
					now.setTime(DateConvertUtils.convertStrByDate(result, "yyyy-MM-dd HH:mm:ss"));
					int rawOffset = now.getTimeZone().getRawOffset();//当前时区
					Calendar calendar = Calendar
							.getInstance(TimeZone
									.getTimeZone("GMT+08:00"));
					int bj = calendar.getTimeZone().getRawOffset();
					// Shifts by the difference of raw offsets, ignoring daylight saving: for zone
					// GMT+02:00 the shift is +6 hours, so 10:00 becomes 16:00. Parsing and
					// formatting both use the default zone, so the shift is exactly what the
					// output shows.
					calendar.setTimeInMillis(now.getTimeInMillis()-rawOffset+bj);
					result = DateConvertUtils.convertDate(calendar.getTime(),
							"yyyy-MM-dd HH:mm:ss");
				}
			}

		}catch (Exception e){
			Log.e("beijingTimeZone","date convert beijin time exception,"+e.getMessage(),e);
		}
		return result;
	}

	/**
	 * 获取指定时区的当前时间
	 * @param curZoneId
	 * @return
	 */
	public static Date convertTimeZone(String curZoneId){
		Date result;
		// A null or empty id returns the current moment unshifted.
		if(Tools.isEmpty(curZoneId)){
			result = new Date();
		}else {
			Calendar now = Calendar.getInstance();
			int rawOffset = now.getTimeZone().getRawOffset();//当前时区
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(curZoneId));
			calendar.setTimeZone(TimeZone.getTimeZone(curZoneId));
			int rawOffset2 = calendar.getTimeZone().getRawOffset();//目标时区
			// Same raw-offset shift from the default zone to curZoneId, e.g. default GMT+08:00 and
			// target GMT+01:00 gives now minus 7 hours, so formatting in the default zone shows
			// the target wall time.
			calendar.setTimeInMillis(now.getTimeInMillis()-rawOffset+rawOffset2);
			result = calendar.getTime();
		}
		return result;
	}
}
