package com.welteren.gcd10000.core.entity;

import java.io.Serializable;

/**
 * One Wi-Fi network seen by the device (or the phone). Two entries with the same SSID are equal,
 * so a HashSet keeps one of each.
 */
public class APListVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String ssid;
	private String signal;
	private boolean savePassword;
	private boolean selected;

	public APListVO() {
	}

	public APListVO(String ssid, String signal) {
		this.ssid = ssid;
		this.signal = signal;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getSignal() {
		return signal;
	}

	public void setSignal(String signal) {
		this.signal = signal;
	}

	public boolean isSavePassword() {
		return savePassword;
	}

	public void setSavePassword(boolean savePassword) {
		this.savePassword = savePassword;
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
		if (!(o instanceof APListVO)) {
			return false;
		}
		String other = ((APListVO) o).ssid;
		return ssid == null ? other == null : ssid.equals(other);
	}

	@Override
	public int hashCode() {
		return ssid == null ? 0 : ssid.hashCode();
	}
}
