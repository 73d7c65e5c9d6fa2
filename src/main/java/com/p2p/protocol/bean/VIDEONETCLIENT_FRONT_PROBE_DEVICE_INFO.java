/*
 * Holds one discovered front-end device: its name, IP, subnet mask, gateway and MAC as strings,
 * its type, protocol, channel count and port as long values, and its UID. Every field is public,
 * and each accessor reads or writes that field directly with no checks.
 */
package com.p2p.protocol.bean;

public class VIDEONETCLIENT_FRONT_PROBE_DEVICE_INFO {
	
	public String strDeviceName; /*<! 获取到的前端设备的名称*/
	public String strDevIp;      /* 注册的设备IP*/
	public String strDevSubmask; /*<! 注册的设备子网掩码*/
	public String strDevGateway; /*<！ 注册的设备网关*/
	public String strDevMac;     /*！ <注册的设备的MAC地址*/
	public long dwDevType;       /* DVR=0/X264=1/DecCoder=2*/
	public long dwDevProtocolType;/*!< 通信协议 0 = 未知通信协议  1 = 厂家内部协议 这个值目前在协议不返回的情况下默认是这种内部协议（增加私信存储服务器时）  2 =onvif协议 3= rtsp协议*/
	/**
	 * Stored as a long with no range check, so a negative or oversized count is kept as given.
	 */
	public long dwDevChannelCount;    /*<! 设备对应的通道数目*/
	/**
	 * Holds the port as a long with no check against the usual 0 to 65535 range.
	 */
	public long dwDevPort;
	public String cDevUUid;      /* 注册的设备UID*/
	/**
	 * Held as a String despite the prefix on its name.
	 */
	public String dwReserve;     /*<保留*/
	
	
	public String getStrDeviceName() {
		return strDeviceName;
	}
	public void setStrDeviceName(String strDeviceName) {
		this.strDeviceName = strDeviceName;
	}
	public String getStrDevIp() {
		return strDevIp;
	}
	public void setStrDevIp(String strDevIp) {
		this.strDevIp = strDevIp;
	}
	public String getStrDevSubmask() {
		return strDevSubmask;
	}
	public void setStrDevSubmask(String strDevSubmask) {
		this.strDevSubmask = strDevSubmask;
	}
	public String getStrDevGateway() {
		return strDevGateway;
	}
	public void setStrDevGateway(String strDevGateway) {
		this.strDevGateway = strDevGateway;
	}
	public String getStrDevMac() {
		return strDevMac;
	}
	public void setStrDevMac(String strDevMac) {
		this.strDevMac = strDevMac;
	}
	public long getDwDevType() {
		return dwDevType;
	}
	public void setDwDevType(long dwDevType) {
		this.dwDevType = dwDevType;
	}
	public long getDwDevProtocolType() {
		return dwDevProtocolType;
	}
	public void setDwDevProtocolType(long dwDevProtocolType) {
		this.dwDevProtocolType = dwDevProtocolType;
	}
	public long getDwDevChannelCount() {
		return dwDevChannelCount;
	}
	public void setDwDevChannelCount(long dwDevChannelCount) {
		this.dwDevChannelCount = dwDevChannelCount;
	}
	public long getDwDevPort() {
		return dwDevPort;
	}
	public void setDwDevPort(long dwDevPort) {
		this.dwDevPort = dwDevPort;
	}
	public String getcDevUUid() {
		return cDevUUid;
	}
	public void setcDevUUid(String cDevUUid) {
		this.cDevUUid = cDevUUid;
	}
	public String getDwReserve() {
		return dwReserve;
	}
	public void setDwReserve(String dwReserve) {
		this.dwReserve = dwReserve;
	}
	
}
