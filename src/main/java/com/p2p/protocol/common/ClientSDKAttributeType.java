/*
 * Two int attribute codes: a begin marker of 0 and the connect timeout at 1.
 */
package com.p2p.protocol.common;

public class ClientSDKAttributeType
{
	public static final int eClientSDKAttributeTypeBegin = 0;	
	public static final int eAttributeConnectTimeOut = 1;
};
