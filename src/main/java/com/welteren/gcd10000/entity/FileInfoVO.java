package com.welteren.gcd10000.entity;

/**
 * A picture or video file of the album, and whether it is picked for deletion.
 */
public class FileInfoVO {

	private String path;
	private Boolean isSelected = false;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Boolean getIsSelected() {
		return isSelected;
	}

	public void setIsSelected(Boolean isSelected) {
		this.isSelected = isSelected;
	}
}
