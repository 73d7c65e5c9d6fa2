package com.welteren.c365.model;

/**
 * One language choice and whether it is the current one.
 */
public class LanguageModel {

	private String languageStr;
	private boolean isCheck;

	public LanguageModel(String languageStr, boolean isCheck) {
		this.languageStr = languageStr;
		this.isCheck = isCheck;
	}

	public String getLanguageStr() {
		return languageStr;
	}

	public boolean isCheck() {
		return isCheck;
	}

	public void setIsCheck(boolean isCheck) {
		this.isCheck = isCheck;
	}
}
