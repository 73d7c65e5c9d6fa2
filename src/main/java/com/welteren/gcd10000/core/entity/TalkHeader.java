package com.welteren.gcd10000.core.entity;

import com.welteren.gcd10000.core.utils.Utils;

/**
 * Talk audio frame sent to the device on PPCS channel 3: the 32-byte media header (the layout
 * RealMediaHeader reads) with codec 137 (G.711 u-law), then the payload.
 */
public class TalkHeader {

	private static int s_frameNo = 0;

	public byte[] getData(byte[] in_pData, int in_iLength) {
		byte[] out = new byte[RealMediaHeader.LEN_HEAD + in_iLength];
		long now = System.currentTimeMillis();
		int frameNo;
		synchronized (TalkHeader.class) {
			frameNo = s_frameNo++;
		}
		System.arraycopy(Utils.intToByteArrayLittle(0xFF0001A5), 0, out, 0, 4);
		System.arraycopy(Utils.intToByteArrayLittle(0), 0, out, 4, 4);
		System.arraycopy(Utils.intToByteArrayLittle(frameNo), 0, out, 8, 4);
		out[15] = (byte) 137;
		System.arraycopy(Utils.intToByteArrayLittle((int) (now / 1000)), 0, out, 16, 4);
		System.arraycopy(Utils.intToByteArrayLittle((int) (now % 1000) * 1000), 0, out, 20, 4);
		System.arraycopy(Utils.intToByteArrayLittle(in_iLength), 0, out, 28, 4);
		System.arraycopy(in_pData, 0, out, RealMediaHeader.LEN_HEAD, in_iLength);
		return out;
	}
}
