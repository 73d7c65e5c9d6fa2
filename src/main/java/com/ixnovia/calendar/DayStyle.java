package com.ixnovia.calendar;

import java.util.Calendar;

/**
 * Column to weekday mapping of the calendar grid.
 */
public class DayStyle {

	/**
	 * The Calendar.SUNDAY..SATURDAY value shown in column iDay (0..6) when weeks start on
	 * iFirstDayOfWeek.
	 */
	public static int getWeekDay(int iDay, int iFirstDayOfWeek) {
		return ((iFirstDayOfWeek - Calendar.SUNDAY + iDay) % 7) + Calendar.SUNDAY;
	}
}
