package com.welteren.gcd10000.entity;

import com.welteren.gcd10000.core.entity.RecordListVO;

/**
 * A recording on the day's time line: start and end in seconds from 00:00, read from the
 * recording's "yyyyMMdd HH:mm:ss" times.
 */
public class TimeIntervalVO {

	private int startTime;
	private int endTime;

	public TimeIntervalVO(RecordListVO record) {
		startTime = secondsOfDay(record.getStart_time());
		endTime = secondsOfDay(record.getEnd_time());
	}

	private static int secondsOfDay(String time) {
		String[] hms = time.substring(time.indexOf(' ') + 1).split(":");
		return Integer.parseInt(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60 + Integer.parseInt(hms[2]);
	}

	public int getStartTime() {
		return startTime;
	}

	public int getEndTime() {
		return endTime;
	}
}
