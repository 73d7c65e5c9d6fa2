/*
 * Header that comes before each media frame, built with defaults or explicit values. setData
 * parses a raw buffer at fixed offsets: three ints at 0, 4 and 8, channel from bytes 12-13, stream
 * id at 14, codec at 15, two ints at 16 and 20, four reserved bytes at 24-27 and the media length
 * at 28.
 */
package com.welteren.gcd10000.core.entity;

import com.welteren.core.utils.PublicFunction;

public class RealMediaHeader {
	public final static int LEN_HEAD = 32;
	public final static int LENGTH_HEAD = 28;
	public int sync_code; /* default 0xFF0001A5 */
	public int frametype;
	public int frameno; /* The sequence number */
	public int channel; /* channel index */
	public byte stream_id; /* stream index */
	public int codec_id; /* codec id */
	public int tv_sec; /* seconds */
	public int tv_msec;
	public byte resevered[] = new byte[4];
	public int media_length; /* length of following media data */

	/**
	 * Starts with sync value 0xFF0001A5 and frame type 1; every other field is zero.
	 */
	public RealMediaHeader() {
		sync_code = 0xFF0001A5;
		frametype = 1;
		frameno = 0;
		channel = 0;
		stream_id = 0;
		codec_id = 0;
		tv_sec = 0;
		tv_msec = 0;
		media_length = 0;
	}
	
	public RealMediaHeader(int frametype, int frameno, int channel, int codec_id,
			int tv_sec, int tv_msec, int media_length) {
		super();
		this.sync_code = 0xFF0001A5;
		this.frametype = frametype;
		this.frameno = frameno;
		this.channel = channel;
		this.stream_id = 0;//预留
		this.codec_id = codec_id;
		this.tv_sec = tv_sec;
		this.tv_msec = tv_msec;
		this.media_length = media_length;
	}

	/**
	 * 设置媒体数据。
	 * 
	 * @param in_pData
	 *            媒体数据，包含媒体帧头
	 * @return 始终为 false
	 */
	public Boolean setData(byte in_pData[]) {
		Boolean ret = false;

		// Reading media_length at offset 28 needs four bytes, so a null buffer or one shorter than
		// 32 is ignored and every field keeps its value.
		if (null != in_pData && in_pData.length >= LEN_HEAD) {
			sync_code = PublicFunction.byteToInt(in_pData, 0);
			frametype = PublicFunction.byteToInt(in_pData, 4);
			frameno = PublicFunction.byteToInt(in_pData, 8);
			channel = PublicFunction.getLong(in_pData, 12, 13);
			stream_id = in_pData[14];
			// The byte is taken as unsigned, so a stored -119 becomes codec 137.
			if (in_pData[15] < 0) {
				codec_id = (int) in_pData[15] + 256;
			} else {
				codec_id = in_pData[15];
			}
			tv_sec = PublicFunction.byteToInt(in_pData, 16);
			tv_msec = PublicFunction.byteToInt(in_pData, 20);
			resevered[0] = in_pData[24];
			resevered[1] = in_pData[25];
			resevered[2] = in_pData[26];
			resevered[3] = in_pData[27];
			this.media_length = PublicFunction.byteToInt(in_pData, 28);
		}

		return ret;
	}

	public int getSync_code() {
		return sync_code;
	}
	public int getFrametype() {
		return frametype;
	}
	public int getFrameno() {
		return frameno;
	}
	public int getChannel() {
		return channel;
	}
	public byte getStream_id() {
		return stream_id;
	}
	public int getCodec_id() {
		return codec_id;
	}
	public int getTv_sec() {
		return tv_sec;
	}
	public int getTv_msec() {
		return tv_msec;
	}
	public byte[] getResevered() {
		return resevered;
	}
	public int getMedia_length() {
		return media_length;
	}

	/**
	 * 根据 codec id 返回码流类型：137~144 返回 2，其余返回 1
	 */
	public int getStreamIOType(){
		int ret=1;
		// Masking keeps only the low byte. Codec 140 gives 2, while 77 or any code outside 137-144
		// gives 1.
		int tmp_iCodeId=codec_id & 0xff;
		if(76 == tmp_iCodeId || 77 == tmp_iCodeId || 78 == tmp_iCodeId
				|| 79 == tmp_iCodeId || 80 == tmp_iCodeId){
			ret=1;
		}else if(137 == tmp_iCodeId || 138 == tmp_iCodeId || 139 == tmp_iCodeId
				|| 140 == tmp_iCodeId || 141 == tmp_iCodeId || 142 == tmp_iCodeId
				|| 143 == tmp_iCodeId || 144== tmp_iCodeId){
			ret=2;
		}	
		return ret;
	}
	
}
