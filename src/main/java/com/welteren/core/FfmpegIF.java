/*
 * Exposes a native streaming decoder to Java: a static block loads the FFmpeg shared libraries and
 * a client library once, when the class is first used, and static native methods then set up a
 * decoder, decode buffers, convert frames and release the decoder. Init, decoding and release each
 * come in a form without a key, one with an int channel and one with a String channel. Two short
 * and five int constants name stream command types.
 */
package com.welteren.core;

public class FfmpegIF {

	/**
	 * @desc:	本地依赖库
	 */
	static
	{
		// The libraries load in this fixed order, avutil first and the client library last; if any
		// one is missing, System.loadLibrary throws UnsatisfiedLinkError and the class fails to
		// initialize.
		System.loadLibrary("avutil-55");
		System.loadLibrary("swresample-2");
		System.loadLibrary("avcodec-57");
		System.loadLibrary("avformat-57");
		System.loadLibrary("swscale-4");
		System.loadLibrary("avfilter-6");
		System.loadLibrary("avdevice-57");
		System.loadLibrary("StreamerClient");
	}
	
	/**
	 * @desc:	流媒体命令类型
	 */
	public static short TYPE_MODE_DATA 	= 0;
	public static short TYPE_MODE_COM  	= 1;
	
	public static int VIDEO_COM_START 	= 0;
	public static int VIDEO_COM_POSE	= 1;
	public static int VIDEO_COM_RUN		= 2;
	public static int VIDEO_COM_ACK		= 3;
	public static int VIDEO_COM_STOP	= 4;
	
	// Native 解码函数
	public static native int DecodeInit(int w, int h, int pix_fmt);
	public static native int DecodeInitWithChannel(int w, int h, int pix_fmt, int channel);
	public static native int DecodeInitWithStringChannel(String channel, int w, int h, int pix_fmt);

	public static native int Decoding(byte[] realdata, int realsize, byte[] data);
	public static native int DecodingNew(byte[] realdata, byte[] data, int realsize, int[] arry);
	public static native int DecodingNewWithChannel(int channel, byte[] realdata, byte[] databuf,int realsize, int[] arry);
	public static native int DecodingNewWithStringChannel(String channel, byte[] realdata, byte[] databuf,int realsize, int[] arry);

	public static native int DecodingNewYUVWithStringChannel(String channel, byte[] realdata, int realsize, byte[] databuf, int type, int[] arry);
	public static native int DecodingSizeWithStringChannel(String channel, int[] size, byte[] realdata, int realsize, int type);


	public static native int DecodeRelease();
	public static native int DecodeReleaseWithChannel(int channel);
	public static native int DecodeReleaseWithStringChannel(String channel);
	
	public static native int getffmpegv();
	public static native int changeYUV2RGB565(byte[] yuv, byte[] rgb, int w, int h);
	
	public static native byte[] nativeGetByteArray(int len);
}
