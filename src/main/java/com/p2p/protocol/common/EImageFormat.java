/*
 * Numbers image formats; valid codes lie strictly between Begin 0 and End 5, so 1 to 4.
 */
package com.p2p.protocol.common;

public class EImageFormat 
{
	public static final int EImageFormatBegin = 0;
	public static final int EBmpFormat = 1;
	public static final int EJpgFormat = 2;
	public static final int EJpgFormatV2 = 3;
	public static final int EJPGFormatUI = 4;
	public static final int EImageFormatEnd = 5;
}
