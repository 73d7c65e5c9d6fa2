/*
 * Numbers disk group kinds; only values strictly between Begin 0 and End 5, so 1 to 4, are real
 * types.
 */
package com.p2p.protocol.common;

public class EDiskGroupType 
{
	public static final int eDiskGroupTypeBegin = 0;
	public static final int eDiskGroupNormal = 1;
	public static final int eDiskGroupAlarm = 2;
	public static final int eDiskGroupRedundance = 3;
	public static final int eDiskGroupBackup = 4;
	public static final int eDiskGroupTypeEnd = 5;
}
