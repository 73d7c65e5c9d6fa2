/*
 * Keeps one set of device data in static fields: a list and a HashMap keyed by did, shared by
 * every instance. Lookups by did return a default for an unknown did: an empty string for names,
 * OFFLINE for state. Setters ignore an unknown did. getInstance returns null until a constructor
 * has run.
 */
package com.welteren.gcd10000.global;

import com.welteren.gcd10000.entity.DeviceVO;

import java.util.HashMap;
import java.util.List;

/**
 * 如果要获取当前用户的设备列表，使用<code>MyDeviceList.getInstance().list()</code>;
 */
public class MyDeviceList {

	private static MyDeviceList manager = null;

	/**
	 * list() returns this static field as it stands, so callers see null until it has been
	 * assigned.
	 */
	private static List<DeviceVO> lists = null;
	private static HashMap<String, DeviceVO> maps = new HashMap<String, DeviceVO>();

	/**
	 * Each construction replaces the instance that getInstance returns and empties the shared map.
	 */
	public MyDeviceList() {
		if(lists != null)
			lists.clear();
		manager = this;
		maps.clear();
		if (lists != null)
		for (DeviceVO deviceVO : lists) {
			maps.put(deviceVO.getDid(), deviceVO);
		}
	}

	public static MyDeviceList getInstance() {
		return manager;
	}

	public List<DeviceVO> list() {
		return lists;
	}

	public HashMap<String, DeviceVO> map() {
		return maps;
	}

	public DeviceVO get(int position) {

		// A position equal to or past the size yields null instead of an exception. With two
		// devices, get(2) returns null.
		return position >= lists.size() ? null : lists.get(position);
	}

	public DeviceVO getContactByDId(String strDid) {
		return maps.get(strDid);
	}

	public String getAliases(String strDid) {
		DeviceVO contact = maps.get(strDid);
		return contact == null ? "" : contact.getName();
	}

	public int getOnlineSate(String strDid) {
		DeviceVO contact = maps.get(strDid);
		// An unknown did reports OFFLINE.
		return contact == null ? Constants.DeviceState.OFFLINE : contact.getIsOnline();
	}

	/**
	 * Changes the DeviceVO object held in the map in place.
	 */
	public void setOnlineSate(String strDid, int onLineState) {
		DeviceVO contact = maps.get(strDid);
		if (contact != null)
			contact.setIsOnline(onLineState);
	}

	public String getUsername(String strDid) {
		DeviceVO contact = maps.get(strDid);
		return contact == null ? "" : contact.getUsername();
	}

	public void setUsername(String strDid, String strUsername) {
		DeviceVO contact = maps.get(strDid);
		if (contact != null)
			contact.setUsername(strUsername);
	}
}
