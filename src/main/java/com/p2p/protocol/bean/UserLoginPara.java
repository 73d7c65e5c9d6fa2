/*
 * Holds the server address, control port and account credentials used for login, such as the
 * UserLoginPara passed to Protocol_APIs.transmitUserLoginInfo. The fields are public, so direct
 * access and the accessors see the same values.
 */
package com.p2p.protocol.bean;

public class UserLoginPara {
	
	public String sServerIP;       //服务器ip  
	public int    dwCommandPort;    //服务器的控制端口      
	public String sUName;	        //用户身份 相当于账号      
	public String sUPass;	        //用户身份密码  
	
	public String getsServerIP() {
		return sServerIP;
	}
	public void setsServerIP(String sServerIP) {
		this.sServerIP = sServerIP;
	}
	public int getDwCommandPort() {
		return dwCommandPort;
	}
	public void setDwCommandPort(int dwCommandPort) {
		this.dwCommandPort = dwCommandPort;
	}
	public String getsUName() {
		return sUName;
	}
	public void setsUName(String sUName) {
		this.sUName = sUName;
	}
	public String getsUPass() {
		return sUPass;
	}
	public void setsUPass(String sUPass) {
		this.sUPass = sUPass;
	}
	
	
}
