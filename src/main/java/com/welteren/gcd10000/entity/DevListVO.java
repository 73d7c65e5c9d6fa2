package com.welteren.gcd10000.entity;

import java.util.List;

/**
 * A row of the album and playback lists: a device (type 0 single, 1 four-channel) or a group
 * (type 2, its members in list). line is true when the device is not online.
 */
public class DevListVO {

	private String id;
	private String did;
	private String name;
	private Integer type = 0;
	private String channel;
	private List<DevListVO> list;
	private boolean validPwd;
	private boolean line;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDid() {
		return did;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public List<DevListVO> getList() {
		return list;
	}

	public void setList(List<DevListVO> list) {
		this.list = list;
	}

	public boolean isValidPwd() {
		return validPwd;
	}

	public void setValidPwd(boolean validPwd) {
		this.validPwd = validPwd;
	}

	public boolean isLine() {
		return line;
	}

	public void setLine(boolean line) {
		this.line = line;
	}
}
