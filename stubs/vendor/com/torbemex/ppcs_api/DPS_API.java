// Stands in for the DPS push SDK's token service: hands out a random 32-character token.
package com.torbemex.ppcs_api;

import java.security.SecureRandom;

public class DPS_API {
	private static final String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	private static boolean initialized;

	public static synchronized int DPS_Initialize(String serverIP, int serverPort, String aesKey, int reserved) {
		initialized = true;
		return 0;
	}

	/** Writes a new 32-character token into buf; 0 ok, <0 error. */
	public static synchronized int DPS_TokenAcquire(byte[] buf, int size) {
		if (!initialized)
			return -1;
		if (buf == null || size < 32 || buf.length < 32)
			return -2;
		SecureRandom rand = new SecureRandom();
		for (int i = 0; i < 32; i++)
			buf[i] = (byte) CHARS.charAt(rand.nextInt(CHARS.length()));
		return 0;
	}

	public static synchronized int DPS_DeInitialize() {
		initialized = false;
		return 0;
	}
}
