/*
 * Bean for one channel entry of a group: gid, alias, did and channel, with username, pwd and a
 * selected flag. The getters and setters store and return values as given, with no checks. It is
 * Serializable, so a GroupVO holding a list of these can be serialized with it.
 */
package com.welteren.gcd10000.entity;

import java.io.Serializable;

/**
 * One channel of a device in a group, under the alias the group gives it.
 */
public class GroupDeviceVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private int gid;
	private String alias;
	private String did;
	private String channel;
	private String username;
	private String pwd;
	/**
	 * A primitive, so a new entry starts unselected until setSelected(true) is called.
	 */
	private boolean selected;

	public int getGid() {
		return gid;
	}

	public void setGid(int gid) {
		this.gid = gid;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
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

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
