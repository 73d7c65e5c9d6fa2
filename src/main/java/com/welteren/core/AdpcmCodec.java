package com.welteren.core;

/**
 * G.711 audio codec (ITU-T G.711): u-law encode, u-law and A-law decode. PCM is 16-bit
 * little-endian, one G.711 byte per sample, so 320 coded bytes are 640 PCM bytes.
 */
public class AdpcmCodec {

	private static final int BIAS = 0x84;
	private static final int CLIP = 32635;

	/**
	 * in_iLen PCM bytes from in_pPcm become in_iLen/2 u-law bytes in out_pData; the count is put
	 * in out_pLen[0] and returned.
	 */
	public static int G711U_AudioEncode(byte[] out_pData, int[] out_pLen, byte[] in_pPcm, int in_iLen) {
		int n = in_iLen / 2;
		for (int i = 0; i < n; i++) {
			int pcm = (short) ((in_pPcm[2 * i] & 0xff) | (in_pPcm[2 * i + 1] << 8));
			out_pData[i] = linearToUlaw(pcm);
		}
		out_pLen[0] = n;
		return n;
	}

	/**
	 * in_iLen u-law bytes become 2*in_iLen PCM bytes in out_pPcm.
	 */
	public static int G711U_AudioDecode(byte[] out_pPcm, int[] out_pLen, byte[] in_pData, int in_iLen) {
		for (int i = 0; i < in_iLen; i++) {
			putPcm(out_pPcm, i, ulawToLinear(in_pData[i]));
		}
		out_pLen[0] = in_iLen * 2;
		return out_pLen[0];
	}

	/**
	 * in_iLen A-law bytes become 2*in_iLen PCM bytes in out_pPcm.
	 */
	public static int G711A_AudioDecode(byte[] out_pPcm, int[] out_pLen, byte[] in_pData, int in_iLen) {
		for (int i = 0; i < in_iLen; i++) {
			putPcm(out_pPcm, i, alawToLinear(in_pData[i]));
		}
		out_pLen[0] = in_iLen * 2;
		return out_pLen[0];
	}

	private static void putPcm(byte[] out, int index, int sample) {
		out[2 * index] = (byte) (sample & 0xff);
		out[2 * index + 1] = (byte) ((sample >> 8) & 0xff);
	}

	private static byte linearToUlaw(int pcm) {
		int sign = 0;
		if (pcm < 0) {
			sign = 0x80;
			pcm = -pcm;
		}
		if (pcm > CLIP) {
			pcm = CLIP;
		}
		pcm += BIAS;
		int exponent = 7;
		for (int mask = 0x4000; (pcm & mask) == 0 && exponent > 0; mask >>= 1) {
			exponent--;
		}
		int mantissa = (pcm >> (exponent + 3)) & 0x0f;
		return (byte) ~(sign | (exponent << 4) | mantissa);
	}

	private static int ulawToLinear(byte code) {
		int u = ~code & 0xff;
		int t = ((u & 0x0f) << 3) + BIAS;
		t <<= (u & 0x70) >> 4;
		return (u & 0x80) != 0 ? (BIAS - t) : (t - BIAS);
	}

	private static int alawToLinear(byte code) {
		int a = (code ^ 0x55) & 0xff;
		int t = (a & 0x0f) << 4;
		int seg = (a & 0x70) >> 4;
		if (seg == 0) {
			t += 8;
		} else {
			t += 0x108;
			if (seg > 1) {
				t <<= seg - 1;
			}
		}
		return (a & 0x80) != 0 ? t : -t;
	}
}
