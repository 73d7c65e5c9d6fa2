/*
 * Holds one calendar moment as separate int fields behind plain getters and setters. No setter
 * checks its range, and none keeps the fields consistent with each other, so a caller must fill
 * every field from the same source moment.
 */
package com.welteren.c365.model;

/**
 * A point in time split into fields: month 1..12, week Monday=1..Sunday=7, monthAllDay the days in
 * the month, fest the quarter 1..4.
 */
public class EntityConversionTime {

	private int year;
	private int month;
	private int dayOfMonth;
	private int hourOfDay;
	private int minute;
	private int second;
	private int week;
	/**
	 * Stored exactly as given and never derived from year and month, so it goes stale if month or
	 * year is later changed on its own.
	 */
	private int monthAllDay;
	private int fest;

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public void setDayOfMonth(int dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}

	public int getHourOfDay() {
		return hourOfDay;
	}

	public void setHourOfDay(int hourOfDay) {
		this.hourOfDay = hourOfDay;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	public int getSecond() {
		return second;
	}

	public void setSecond(int second) {
		this.second = second;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public void setMonthAllDay(int monthAllDay) {
		this.monthAllDay = monthAllDay;
	}

	public void setFest(int fest) {
		this.fest = fest;
	}
}
