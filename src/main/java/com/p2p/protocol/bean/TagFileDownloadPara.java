/*
 * Holds a file download request: a file-type code plus remote and local paths. The fields start as
 * 0 and empty strings, so a fresh object never returns null unless a setter is given null.
 */
package com.p2p.protocol.bean;

public class TagFileDownloadPara {
 
	
	private int 	eFileType = 0;                     /* 下载的文件类型     */
	private String 	strRemoteFilePath = "";            /* 下载的文件         */
	private String 	strLocalFilePath = "";			   /* 下载文件的本地存放路径     */
	
	
	public int geteFileType() {
		return eFileType;
	}
	public void seteFileType(int eFileType) {
		this.eFileType = eFileType;
	}
	public String getStrRemoteFilePath() {
		return strRemoteFilePath;
	}
	public void setStrRemoteFilePath(String strRemoteFilePath) {
		this.strRemoteFilePath = strRemoteFilePath;
	}
	public String getStrLocalFilePath() {
		return strLocalFilePath;
	}
	public void setStrLocalFilePath(String strLocalFilePath) {
		this.strLocalFilePath = strLocalFilePath;
	}
}
