package com.welteren.gcd10000.core.wifi;

/**
 * Wi-Fi provisioning packet: the 16-byte command header (little-endian sync 0xFF0001A3, command
 * id at 4-5, body length at 12-15) followed by the JSON body.
 */
public class WifiData {

	private int cmd;
	private byte[] json;
	private int len;

	public WifiData(int cmd, byte[] json, int len) {
		this.cmd = cmd;
		this.json = json;
		this.len = len;
	}

	public byte[] getByte() {
		byte[] out = new byte[16 + len];
		putInt(out, 0, 0xFF0001A3);
		out[4] = (byte) (cmd & 0xff);
		out[5] = (byte) ((cmd >> 8) & 0xff);
		putInt(out, 12, len);
		System.arraycopy(json, 0, out, 16, len);
		return out;
	}

	private static void putInt(byte[] out, int off, int value) {
		out[off] = (byte) (value & 0xff);
		out[off + 1] = (byte) ((value >> 8) & 0xff);
		out[off + 2] = (byte) ((value >> 16) & 0xff);
		out[off + 3] = (byte) ((value >> 24) & 0xff);
	}
}
