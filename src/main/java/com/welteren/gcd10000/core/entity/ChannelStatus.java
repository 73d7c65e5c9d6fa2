/*
 * Pairs a channel number with its state text, both as strings; with no setters, it stays as
 * constructed.
 */
package com.welteren.gcd10000.core.entity;

import java.io.Serializable;

/**
 * Connection state of one NVR channel (cmd 1104).
 */
public class ChannelStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	private String ch;
	private String status;

	public ChannelStatus(String ch, String status) {
		this.ch = ch;
		this.status = status;
	}

	public String getCh() {
		return ch;
	}

	public String getStatus() {
		return status;
	}
}
