/*
 * Integer codes for SDK attribute types. The Begin (0) and End (5) codes bracket the four timeout
 * kinds, 1 to 4.
 */
package com.p2p.protocol.bean;

public class EClientSDKAttributeType {
	
	public static final int EClientSDKAttributeTypeBegin = 0;
	public static final int EAttributeConnectTimeOut = 1;/*超时设置*/
	public static final int EAttributeCommandTimeOut = 2;/*命令交互超时设置*/
	public static final int EAttributeMediaTimeOut = 3;
	public static final int EAttributeProbeTimeOut = 4;
	public static final int ClientSDKAttributeTypeEndE = 5;
	
	

}
