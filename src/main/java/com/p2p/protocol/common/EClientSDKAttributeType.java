/*
 * Numbers the client SDK timeout attributes from 1 to 4, between a begin marker of 0 and an end
 * marker of 5.
 */
package com.p2p.protocol.common;

public class EClientSDKAttributeType 
{
	public static final int EClientSDKAttributeTypeBegin = 0;
	public static final int EAttributeConnectTimeOut = 1;
	public static final int EAttributeCommandTimeOut = 2;
	public static final int EAttributeMediaTimeOut = 3;
	public static final int EAttributeProbeTimeOut = 4;
	public static final int ClientSDKAttributeTypeEndE = 5;
}
