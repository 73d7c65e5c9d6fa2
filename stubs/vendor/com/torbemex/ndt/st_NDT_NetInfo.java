// Stands in for the NDT SDK's network-detect result, filled by NDT_API.NDT_PPCS_NetworkDetect.
package com.torbemex.ndt;

public class st_NDT_NetInfo {
	/** 1 when the server answered the hello. */
	public int bServerHelloAck;
	public String lanIP = "";
	public int lanPort;
	public String wanIP = "";
	public int wanPort;

	public String getLanIP() {
		return lanIP;
	}

	public int getLanPort() {
		return lanPort;
	}

	public String getWanIP() {
		return wanIP;
	}

	public int getWanPort() {
		return wanPort;
	}
}
