/*
 * Holds the settings for opening a live stream: channel number, stream transfer mode, media
 * connection type and two local UDP ports. The fields are public and default to 0, and each
 * accessor reads or writes its field directly.
 */
package com.p2p.protocol.bean;

public class TagRealStreamPara {

	
    public int   dwChannel;   /*通道号                            */         

	/**
	 * The default of 0 is none of the listed modes, so a caller has to set it.
	 */
	public int   eStreamTransferMode;  /*实时码流传输方式         1--TCP     2--UDP   3---MULTICAST*/
	public int   eMediaType;	       /*直连时，音视频连接方式   1--TCP     2--UDP                 */
	public int   wMediaPort ;         /*本地UDP媒体监听端口号, 0代表随机选取                  */
	public int   wRTPPort   ;         /*本地UDP信道RTP端口号,  0代表随机选取                  */
	
	public int getDwChannel() {
		return dwChannel;
	}
	public void setDwChannel(int dwChannel) {
		this.dwChannel = dwChannel;
	}
	public int geteStreamTransferMode() {
		return eStreamTransferMode;
	}
	public void seteStreamTransferMode(int eStreamTransferMode) {
		this.eStreamTransferMode = eStreamTransferMode;
	}
	public int geteMediaType() {
		return eMediaType;
	}
	public void seteMediaType(int eMediaType) {
		this.eMediaType = eMediaType;
	}
	public int getwMediaPort() {
		return wMediaPort;
	}
	public void setwMediaPort(int wMediaPort) {
		this.wMediaPort = wMediaPort;
	}
	public int getwRTPPort() {
		return wRTPPort;
	}
	public void setwRTPPort(int wRTPPort) {
		this.wRTPPort = wRTPPort;
	}
	
	
	
}
