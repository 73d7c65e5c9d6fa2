/*
 * Holds one channel row as text, exactly as given to the constructor; only deviceName and status
 * can change afterwards, because the other fields have getters but no setters.
 */
package com.welteren.gcd10000.core.entity;

import java.io.Serializable;

/**
 * One channel of an NVR's front-device list (cmd 1100). ch is the 0-based channel number as text;
 * status is the device's text, "disabled" for an empty channel.
 */
public class ChannalInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String deviceName;
	private String UID;
	private String ip;
	private String ch;
	private String port;
	private String proto;
	private String username;
	private String password;
	private String status;

	/**
	 * Each argument goes to the field of the same name, in this order; two swapped strings at a
	 * call site compile without any warning.
	 */
	public ChannalInfo(String deviceName, String UID, String ip, String ch, String port, String proto,
			String username, String password, String status) {
		this.deviceName = deviceName;
		this.UID = UID;
		this.ip = ip;
		this.ch = ch;
		this.port = port;
		this.proto = proto;
		this.username = username;
		this.password = password;
		this.status = status;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getUID() {
		return UID;
	}

	public String getIp() {
		return ip;
	}

	public String getCh() {
		return ch;
	}

	public String getPort() {
		return port;
	}

	public String getProto() {
		return proto;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Replaces the status text in place, so a row can show a newer state without being built
	 * again.
	 */
	public void setStatus(String status) {
		this.status = status;
	}
}
