package com.welteren.c365.model;

/**
 * One row of the side menu: its title and icon.
 */
public class MenuModel {

	private String title;
	private int iconRes;

	public MenuModel(String title, int iconRes) {
		this.title = title;
		this.iconRes = iconRes;
	}

	public String getTitle() {
		return title;
	}

	public int getIconRes() {
		return iconRes;
	}
}
