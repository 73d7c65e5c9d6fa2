/*
 * Value holder for the PTZ abilities of one did and channel. The constructor sets every field
 * once, and there are no setters or getters, so toString is the only member that reads them back,
 * giving text like "PTZInfoVO{did=..., channel=1, ptzSupport=true, ...}".
 */
package com.welteren.gcd10000.entity;

/**
 * What the PTZ of a channel supports, as the device reports it.
 */
public class PTZInfoVO {

	private String did;
	private String channel;
	private boolean ptzSupport;
	private boolean homeSupport;
	/**
	 * The counts are stored as given, with no range check.
	 */
	private int maxPresetCnt;
	private int maxTrackCnt;
	private int maxCruiseCnt;

	public PTZInfoVO(String did, String channel, boolean ptzSupport, boolean homeSupport, int maxPresetCnt,
			int maxTrackCnt, int maxCruiseCnt) {
		this.did = did;
		this.channel = channel;
		this.ptzSupport = ptzSupport;
		this.homeSupport = homeSupport;
		this.maxPresetCnt = maxPresetCnt;
		this.maxTrackCnt = maxTrackCnt;
		this.maxCruiseCnt = maxCruiseCnt;
	}

	@Override
	public String toString() {
		return "PTZInfoVO{did=" + did + ", channel=" + channel + ", ptzSupport=" + ptzSupport + ", homeSupport="
				+ homeSupport + ", maxPresetCnt=" + maxPresetCnt + ", maxTrackCnt=" + maxTrackCnt + ", maxCruiseCnt="
				+ maxCruiseCnt + "}";
	}
}
