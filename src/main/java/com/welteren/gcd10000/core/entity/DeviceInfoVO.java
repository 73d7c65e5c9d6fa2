/*
 * Serializable holder of a device's channel count, kept as text, plus its type name and software
 * version.
 */
package com.welteren.gcd10000.core.entity;

import java.io.Serializable;

public class DeviceInfoVO implements Serializable {
	public String channelSize;
	public String szTypeName;
	public String szSoftwareVersion;
	public DeviceInfoVO(int channelSize,String type,String version){
		this.channelSize = String.valueOf(channelSize) ;
		szTypeName = type;
		szSoftwareVersion = version;
	}
}
