/*
 * Describes one recorded span by its start and end text; because "yyyyMMddHHmmss" has a fixed
 * width, comparing two times as strings orders them in time.
 */
package com.welteren.gcd10000.core.entity;

import java.io.Serializable;

/**
 * One recording on the device; times are "yyyyMMddHHmmss".
 */
public class RecordListVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String start_time;
	private String end_time;

	/**
	 * Leaves both times null until the setters fill them.
	 */
	public RecordListVO() {
	}

	public RecordListVO(String start_time, String end_time) {
		this.start_time = start_time;
		this.end_time = end_time;
	}

	public String getStart_time() {
		return start_time;
	}

	public void setStart_time(String start_time) {
		this.start_time = start_time;
	}

	public String getEnd_time() {
		return end_time;
	}

	public void setEnd_time(String end_time) {
		this.end_time = end_time;
	}
}
