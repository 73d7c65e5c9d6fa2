/*
 * Holds one configuration command: a main and an assist command code, the configuration text and
 * its length. The accessors pass values straight through.
 */
package com.p2p.protocol.bean;

public class ConfigInformation {
	
	public int dwMainCommand;
	public int dwAssistCommand;
	
	public String sConfig;
	public int dwConfigLen;
	/**
	 * Widens the int field to long, so the result is always within int range.
	 */
	public long getDwMainCommand() {
		return dwMainCommand;
	}
	public void setDwMainCommand(int dwMainCommand) {
		this.dwMainCommand = dwMainCommand;
	}
	public int getDwAssistCommand() {
		return dwAssistCommand;
	}
	public void setDwAssistCommand(int dwAssistCommand) {
		this.dwAssistCommand = dwAssistCommand;
	}
	public String getsConfig() {
		return sConfig;
	}
	public void setsConfig(String sConfig) {
		this.sConfig = sConfig;
	}
	public int getDwConfigLen() {
		return dwConfigLen;
	}
	public void setDwConfigLen(int dwConfigLen) {
		this.dwConfigLen = dwConfigLen;
	}
	
	
	
}
