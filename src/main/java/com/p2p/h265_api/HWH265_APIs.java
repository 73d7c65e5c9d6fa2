/*
 * Static bindings to a native H.265 decoder, with the decoder library loaded before the API
 * library.
 */
package com.p2p.h265_api;

public class HWH265_APIs {

	static{
		System.loadLibrary("HW_H265dec_Andr");
		System.loadLibrary("HWH265_API");
	}


	public static native String getVersion();
	static public native int create(int dwDecDataType, int dwPriority);

	static public native int delete(int hDecoder);
	
	static public native int createWithChannel(int nchannelId, int dwDecDataType, int dwPriority);
	
	
	/**
	 * Decodes one access unit of dwSrcFrDataSize bytes from pchSrcFrBuf into pchRecFrBufTmp. The
	 * hDecoder comes from create or createWithChannel, and dwOutWidInfo is an array the native
	 * side can write into.
	 */
	static public native int decodeAU(int hDecoder,		 
			byte[] pchSrcFrBuf,		 
			int dwSrcFrDataSize,		 
			byte[] pchRecFrBufTmp,     
			int dwRecFrSizeTmp,		 
			int[] dwOutWidInfo);


	static public native int decodeAUSizeWithStringChannel(int hDecoder, int[] dwOutWidInfo, byte[] pchStrAuthChnnlInfo, int dwStrInfoSize, int channelId);

	static public native int decodeFrame();


}
