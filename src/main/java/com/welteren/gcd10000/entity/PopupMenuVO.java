package com.welteren.gcd10000.entity;

/**
 * An entry of a popup menu: tag tells the entries apart, type 1 marks the checked one.
 */
public class PopupMenuVO {

	private Integer tag;
	private String name;
	private Integer icon;
	private int type;
	private int count;

	public PopupMenuVO(int tag, String name, Integer icon, int type) {
		this.tag = tag;
		this.name = name;
		this.icon = icon;
		this.type = type;
	}

	/** count: how many entries the menu holds. */
	public PopupMenuVO(int tag, String name, Integer icon, int type, int count) {
		this(tag, name, icon, type);
		this.count = count;
	}

	public Integer getTag() {
		return tag;
	}

	public String getName() {
		return name;
	}

	public Integer getIcon() {
		return icon;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
