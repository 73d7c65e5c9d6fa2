/*
 * Int codes for starting, stopping and ending a file transfer, with 0 as a begin marker.
 */
package com.p2p.protocol.common;

public class EFileTransferControl 
{
	public static final int EFILETRANSFERCONTROLBEGIN = 0;
	public static final int EFILETRANSFERSTART = 1;
	public static final int EFILETRANSFERSTOP = 2;
	public static final int EFILETRANSFEREND = 3;
	
}
