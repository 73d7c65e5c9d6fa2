/*
 * Pairs a RealMediaHeader with a copy of the media payload that follows a 28-byte header in the
 * raw buffer, the custom-protocol counterpart of VideoNode.
 */
package com.welteren.gcd10000.core.entity;

/**
 * 基于自定义协议的视频数据节点
 * 
 */
public class VideoNodeByProtocol {
	public RealMediaHeader m_header;	//视频头
	public byte[] pAVData;	//视频数据
	public int nAVDataSize;//视频数据大小
	
	public VideoNodeByProtocol(RealMediaHeader m_header, byte[] pAVData, int nAVDataSize) {
		super();
		this.m_header = m_header;
		// Copies at most what lies past the first 28 bytes. A 100-byte buffer with nAVDataSize 80
		// gives 72 bytes, and a null buffer or a negative size gives an empty array, so
		// nAVDataSize matches pAVData's length here.
		int available = (pAVData == null) ? 0 : Math.max(0, pAVData.length - 28);
		int size = Math.max(0, Math.min(nAVDataSize, available));
		this.pAVData = new byte[size];
		//跳过 28 字节的 RealMediaHeader
		if (size > 0) {
			System.arraycopy(pAVData, 28, this.pAVData, 0, size);
		}
		this.nAVDataSize = size;
	}
	public VideoNodeByProtocol() {
		super();
	}
	public RealMediaHeader getM_header() {
		return m_header;
	}
	public void setM_header(RealMediaHeader m_header) {
		this.m_header = m_header;
	}
	public byte[] getpAVData() {
		return pAVData;
	}
	public void setpAVData(byte[] pAVData) {
		this.pAVData = pAVData;
	}
	public int getnAVDataSize() {
		return nAVDataSize;
	}
	public void setnAVDataSize(int nAVDataSize) {
		this.nAVDataSize = nAVDataSize;
	}
	
	@Override
	public String toString() {
		// Reads the header fields directly, so a node built with the no-arg constructor, whose
		// header is null, throws NullPointerException here.
		return "VideoNodeByProtocol [" +
				", frametype=" + m_header.getFrametype() + 
				", tv_sec=" + m_header.getTv_sec() + 
				", tv_msec=" + m_header.getTv_msec() + 
				", nAVDataSize=" + nAVDataSize +
				"]";
	}
	
	
}
