/*
 * Holds the answer to an image file query. errorCode and dwFileSize start at -1, so an object that
 * was never filled in reads as a failed result with no size, while the name and creation time stay
 * null until they are set.
 */
package com.p2p.protocol.bean;

public class TagImageFileInfo {
  
	
	private int errorCode = -1;                          /*返回结果*/    
	private int    dwFileSize = -1;                       /*文件大小*/
	private String sFileName;                      /*文件名称*/
	private String sCreateTime;                    /*文件创建时间*/	
	
	public int getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
	public int getDwFileSize() {
		return dwFileSize;
	}
	public void setDwFileSize(int dwFileSize) {
		this.dwFileSize = dwFileSize;
	}
	public String getsFileName() {
		return sFileName;
	}
	public void setsFileName(String sFileName) {
		this.sFileName = sFileName;
	}
	public String getsCreateTime() {
		return sCreateTime;
	}
	public void setsCreateTime(String sCreateTime) {
		this.sCreateTime = sCreateTime;
	}
	
	
	
	

}
