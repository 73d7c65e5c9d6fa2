/*
 * Bean for one group: id, name, sn, account, its devices and isOnline, with plain getters and
 * setters. It is Serializable, and its entries are GroupDeviceVO, which is Serializable too, so a
 * group and its entries serialize together as long as the list implementation does.
 */
package com.welteren.gcd10000.entity;

import java.io.Serializable;
import java.util.List;

/**
 * A group of the cloud account and its devices; isOnline 1 or 2 as the list shows it.
 */
public class GroupVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String sn;
	private String account;
	/**
	 * Null until setDevices is called; the list is stored and returned by reference, so changes
	 * made through getDevices show in this group.
	 */
	private List<GroupDeviceVO> devices;
	/**
	 * An int, so an unset group reads 0.
	 */
	private int isOnline;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public List<GroupDeviceVO> getDevices() {
		return devices;
	}

	public void setDevices(List<GroupDeviceVO> devices) {
		this.devices = devices;
	}

	public int getIsOnline() {
		return isOnline;
	}

	public void setIsOnline(int isOnline) {
		this.isOnline = isOnline;
	}
}
