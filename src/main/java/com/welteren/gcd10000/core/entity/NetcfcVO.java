/*
 * Serializable network settings for a device. One constructor fills the int address fields and
 * leaves the s_ strings null. The other fills the strings and leaves the ints at 0, so readers
 * must know which form was built.
 */
package com.welteren.gcd10000.core.entity;

import java.io.Serializable;

public class NetcfcVO implements Serializable {
	public int type,dhcp,ip,netmask,gw,dns1,dns2;
	public String  s_ip,s_netmask,s_gw,s_dns1,s_dns2;
	
	public String mac;
	
	public NetcfcVO(int type,int dhcp,int ip,int netmask,int gw,String mac,int dns1,int dns2){
		this.type = type;
		this.dhcp = dhcp;
		this.ip=ip;
		this.netmask = netmask;
		this.gw = gw;
		this.mac = mac;
		this.dns1 = dns1;
		this.dns2 = dns2;
	}
	
	public NetcfcVO(int type,int dhcp,String ip,String netmask,String gw,String mac,String dns1, String dns2){
		this.type = type;
		this.dhcp = dhcp;
		this.s_ip=ip;
		this.s_netmask = netmask;
		this.s_gw = gw;
		this.mac = mac;
		this.s_dns1 = dns1;
		this.s_dns2 = dns2;
	}
}
