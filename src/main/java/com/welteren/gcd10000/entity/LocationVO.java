package com.welteren.gcd10000.entity;

/**
 * A cell of the recording-plan grid: x 0 is the hour label column, 1..7 Sunday..Saturday; y the
 * hour. color is a colour resource id, type 0 off, 1 timer, 2 alarm, 3 motion.
 */
public class LocationVO {

	private int x;
	private int y;
	private int position;
	private String title;
	private Integer color;
	private int type;

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Integer getColor() {
		return color;
	}

	public void setColor(Integer color) {
		this.color = color;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
