/*
 * Defines user event codes as long bit flags, each a distinct power of two from 0x01 to 0x4000, so
 * several events can share one mask and each one is tested with &.
 */
package com.p2p.protocol.common;

public class EventType
{
	public static final long USEREVENT_ALARM_NOTICE = 0x01; 
	public static final long USEREVENT_HEARTBEAT_LOST = 0x02; 
	public static final long USEREVENT_NET_RECOVER = 0x04; 	
	public static final long USEREVENT_USER_DISCONNECT = 0x08; 	
	public static final long USEREVENT_STREAM_DISCONNECT = 0x10; 	
	/**
	 * Declared before DISKGROUP_MANAGE but holds the higher bit 0x40, so list order does not
	 * follow bit order.
	 */
	public static final long USEREVENT_HISTORYSTREAM_NOTICE = 0x40; 	
	public static final long USEREVENT_DISKGROUP_MANAGE = 0x20; 	
	public static final long USEREVENT_REALSTREAM_STARTLINK = 0x80; 
	public static final long USEREVENT_REALSTREAM_STOPLINK = 0x100;  
	public static final long USEREVENT_VOICESTREAM_STARTLINK = 0x200;  
	public static final long USEREVENT_VOICESTREAM_STOPLINK = 0x400;
	public static final long USEREVENT_HISTORYSTREAM_DESTROYLINK = 0x800;
	public static final long USEREVENT_HISTORYSTREAM_STARTLINK = 0x1000;
	public static final long USEREVENT_HISTORYSTREAM_STOPLINK = 0x2000;
	public static final long USEREVENT_HISTORYSTREAM_CREATELINK = 0x4000;
}
