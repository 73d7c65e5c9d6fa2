/*
 * Static helpers that format, parse and shift dates with SimpleDateFormat and Calendar, including
 * moving a wall-clock string from one time zone to GMT+08:00 and reading the current wall-clock
 * time of a given zone.
 */
package com.welteren.core.ui.widget.calendar;

import android.annotation.SuppressLint;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")  
/**
 * @desc:	日期格式化操作类
 */
public class DateConvertUtils 
{
	/**
	 * Only the first time zone ID is used, and without one the device default applies; any
	 * exception, such as a null date or a bad pattern, yields an empty string.
	 */
	public static String convertDate(Date date, String pattern, String... timeZoneID) 
	{
		String result = "";
		try 
		{
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			if (timeZoneID != null && timeZoneID.length > 0)
			{
				sdf.setTimeZone(TimeZone.getTimeZone(timeZoneID[0]));
			}
			result = sdf.format(date);
		} 
		catch (Exception e) {}
		return result;
	}
	
	//添加日期
	public static  Date addDate(Date date , int type, int num)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// type is a Calendar field constant and num may be negative, so DAY_OF_MONTH with -1 gives
		// the previous day.
		calendar.add(type, num);
		date=calendar.getTime();
		return date;
	}
	
	public static Date convertStrByDate(String dateStr,String pattern) 
	{
		Date date = null;
		try 
		{
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			// Parses in the device's default time zone and returns null on failure.
			date = sdf.parse(dateStr);
		} 
		catch (Exception e) {}
		return date;
	}
	
	/**
	 * @desc:	将指定时区的时间字符串转换为北京时间
	 */
	public static String beijingTimeZone(String dateStr, String curZoneId) 
	{
		try 
		{
			String ret;
			if (dateStr == null || "".equals(dateStr)) 
			{
				ret = "";
			} 
			else 
			{
				if (curZoneId == null || "".equals(curZoneId)) 
				{
					ret = dateStr;
				} 
				else 
				{
					Calendar curZoneCal = Calendar.getInstance(TimeZone
							.getTimeZone(curZoneId));
					// The string is parsed in the default zone, shifted by the GMT+08:00 raw
					// offset minus the source zone's raw offset, and formatted again, so only the
					// wall time moves: with source GMT+09:00, 10:00:00 becomes 09:00:00. Raw
					// offsets ignore daylight saving, and an unparsable string ends in the catch,
					// which returns the input.
					curZoneCal.setTime(DateConvertUtils.convertStrByDate(
							dateStr, "yyyy-MM-dd HH:mm:ss"));
					int curTimeZoneOffset = curZoneCal.getTimeZone()
							.getRawOffset();
					Calendar beijingCal = Calendar.getInstance(TimeZone
							.getTimeZone("GMT+08:00"));
					int beijingTimeZoneOffset = beijingCal.getTimeZone()
							.getRawOffset();
					beijingCal.setTimeInMillis(curZoneCal.getTimeInMillis()
							- curTimeZoneOffset + beijingTimeZoneOffset);
					ret = DateConvertUtils
							.convertDate(beijingCal.getTime(), "yyyy-MM-dd HH:mm:ss");
				}
			}
			return ret;
		} 
		catch (Exception e) 
		{
			Log.e("beijingTimeZone", "date convert beijin time exception,"+ e.getMessage(), e);
			return dateStr;
		}

	}
	
	/**
	 * @desc:	获取指定时区的当前时间
	 */
	public static Date convertTimeZone(String curZoneId) 
	{
		Date ret;
		if (curZoneId == null || "".equals(curZoneId)) 
		{
			ret = new Date();
		} 
		else 
		{
			Calendar yyyyCal = Calendar.getInstance();
			int yyyyTimeZoneOffset = yyyyCal.getTimeZone().getRawOffset();
			Calendar curZoneCal = Calendar.getInstance(TimeZone
					.getTimeZone(curZoneId));
			curZoneCal.setTimeZone(TimeZone.getTimeZone(curZoneId));
			// Shifts now by the target zone's raw offset minus the default zone's, so the Date
			// shown in the default zone reads as the target's wall time: default GMT+08:00 and
			// target GMT+01:00 give seven hours earlier.
			curZoneCal.setTimeInMillis(yyyyCal.getTimeInMillis()
					- yyyyTimeZoneOffset +curZoneCal.getTimeZone().getRawOffset());
			ret = curZoneCal.getTime();
		}
		return ret;
	}

}
