package com.welteren.gcd10000.entity;

import java.io.Serializable;

/**
 * An entry of the recording plan: "HH:mm" start and end, type "1" timer, "2" alarm, "3" motion,
 * week the days it applies to as digits 0 (Sunday) to 6.
 */
public class RecordVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String startTime;
	private String endTime;
	private String type;
	private String week;

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public String getType() {
		return type;
	}

	public String getWeek() {
		return week;
	}
}
