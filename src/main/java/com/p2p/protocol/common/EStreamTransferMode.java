/*
 * Chooses TCP (1) or RTP (2) for stream transfer, with 0 and 3 as range markers.
 */
package com.p2p.protocol.common;

public class EStreamTransferMode 
{
	public static final int eStreamTransferModeBegin = 0;
	public static final int eGeneralTCP = 1;
	public static final int eGeneralRTP = 2;
	public static final int eStreamTransferModeEnd = 3;	
}
