package com.welteren.c365.model;

/**
 * One recording on the camera's card, as a start and end time in milliseconds.
 */
public class RemoteFile {

	private long startT;
	private long endT;

	public RemoteFile(long startT, long endT) {
		this.startT = startT;
		this.endT = endT;
	}

	public long getStartT() {
		return startT;
	}

	public long getEndT() {
		return endT;
	}
}
