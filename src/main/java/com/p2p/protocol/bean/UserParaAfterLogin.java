package com.p2p.protocol.bean;

public class UserParaAfterLogin {
	
	/**
	 * Static fields hold one value per process, shared by all callers.
	 */
	public static int  hUser        = -1;        //用户码 由SDK 创建 若发生错误会返回-1
	public static int  hStream      = -1;		//视音频实时传输通道句柄
	public static int  hFileTransfer = -1;		//文件验证传输 目前没用
}
