package com.welteren.gcd10000.core.shake;

/**
 * LAN search probe broadcast to UDP port 5555: 8 bytes, little-endian, the sync code 0xFF0001A3
 * then the search command (1) in a 16-bit field and two zero bytes.
 */
public class ShakeData {

	private int syncCode = 0xFF0001A3;
	private int cmd = 1;

	public static byte[] getBytes(ShakeData data) {
		byte[] out = new byte[8];
		out[0] = (byte) (data.syncCode & 0xff);
		out[1] = (byte) ((data.syncCode >> 8) & 0xff);
		out[2] = (byte) ((data.syncCode >> 16) & 0xff);
		out[3] = (byte) ((data.syncCode >> 24) & 0xff);
		out[4] = (byte) (data.cmd & 0xff);
		out[5] = (byte) ((data.cmd >> 8) & 0xff);
		return out;
	}
}
