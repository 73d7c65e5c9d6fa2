package com.welteren.gcd10000.entity;

import com.welteren.c365.model.DeviceInfo;

/**
 * A device of the list and the t_device row. Its declared fields are the table's columns and,
 * when not empty, the terms of a query; the state the engine reports (online, too many clients,
 * password refused) is kept in DeviceInfo, where FList sets it, so it never becomes a column.
 */
public class DeviceVO extends DeviceInfo {

	private static final long serialVersionUID = 1L;

	private Integer id;
	private String userId;
	private String did;
	private String name;
	private String username;
	private String password;
	private String sn;
	private Integer playCount;
	private String channel;
	private Integer location;

	public DeviceVO() {
		super(0, null, "", null, null, 0, 0, 0);
	}

	public DeviceVO(String userId, String did) {
		this();
		this.userId = userId;
		this.did = did;
	}

	public DeviceVO(String userId, String did, String name, String username, String password) {
		this(userId, did);
		this.name = name;
		this.username = username;
		this.password = password;
	}

	public DeviceVO(String sn, String did, String alias, String username, String pwd, int playCount) {
		this();
		this.sn = sn;
		this.did = did;
		this.name = alias;
		this.username = username;
		this.password = pwd;
		this.playCount = playCount;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	public String getDid() {
		return did;
	}

	@Override
	public void setDid(String did) {
		this.did = did;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** The same values as DeviceInfo's: nickName, userName and passWord are name, username and password. */
	@Override
	public String getNickName() {
		return name;
	}

	@Override
	public void setNickName(String nickName) {
		this.name = nickName;
	}

	@Override
	public String getUserName() {
		return username;
	}

	@Override
	public void setUserName(String userName) {
		this.username = userName;
	}

	@Override
	public String getPassWord() {
		return password;
	}

	@Override
	public void setPassWord(String passWord) {
		this.password = passWord;
	}

	/** 0 loading, 1 online, 2 offline: DeviceInfo's status. */
	public int getIsOnline() {
		return getStatus();
	}

	public void setIsOnline(int isOnline) {
		setStatus(isOnline);
	}

	public boolean isTooMany() {
		return isTooManyClient();
	}

	public void setTooMany(boolean tooMany) {
		setTooManyClient(tooMany);
	}

	public String getSn() {
		return sn;
	}

	public Integer getPlayCount() {
		return playCount;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public Integer getLocation() {
		return location;
	}

	public void setLocation(Integer location) {
		this.location = location;
	}
}
