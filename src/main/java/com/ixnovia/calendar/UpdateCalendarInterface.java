package com.ixnovia.calendar;

/**
 * CalendarView's listener. Months are 1..12.
 */
public interface UpdateCalendarInterface {

	/** The shown month changed. */
	void updateCalendar(int nYear, int nMonth);

	/** A day was picked; bRecord tells whether it has recordings. */
	void selectDay(int nYear, int nMonth, int nDay, boolean bRecord);
}
