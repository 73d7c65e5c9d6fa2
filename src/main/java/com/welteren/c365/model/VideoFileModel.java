/*
 * Describes a stored media file by name, size, device DID, channel, device name, time text and
 * modification time, plus a selection flag for the UI. Only the DID takes part in equality and
 * hashing. As a result, list lookups such as contains or indexOf match any model from the same
 * device, whatever its file fields hold.
 */
package com.welteren.c365.model;

/**
 * A recording or snapshot file on the phone, or one device's group of them. Two models are equal
 * when their DIDs are, so a list holds one entry per device.
 */
public class VideoFileModel {

	private String fileName;
	private String size;
	private String did;
	private String channel;
	private String deviceName;
	private String fileTime;
	private long lastModified;
	/**
	 * Selection is UI state and plays no part in equals. Two models for one device still match
	 * even when one is selected and the other is not.
	 */
	private boolean selected;

	public VideoFileModel() {
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getDid() {
		return did;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getFileTime() {
		return fileTime;
	}

	public void setFileTime(String fileTime) {
		this.fileTime = fileTime;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof VideoFileModel)) {
			return false;
		}
		// A null DID equals only another null DID, so every model without a DID counts as the same
		// entry.
		String other = ((VideoFileModel) o).did;
		return did == null ? other == null : did.equals(other);
	}

	@Override
	public int hashCode() {
		// Hashes the same single field that equals compares, so equal models always share a hash
		// code. A null DID hashes to 0.
		return did == null ? 0 : did.hashCode();
	}
}
