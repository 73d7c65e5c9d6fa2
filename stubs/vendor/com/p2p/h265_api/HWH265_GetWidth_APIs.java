// Stands in for the native SPS helper of the H.265/H.264 decoder SDK: finds the SPS NAL in an
// Annex-B access unit and reads the picture size from it (H.264 via jcodec; H.265 is not parsed
// here and reports failure). The Integer out-parameters cannot be written from Java; the size
// parser scans the access unit itself.
package com.p2p.h265_api;

import java.nio.ByteBuffer;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.model.Size;

public class HWH265_GetWidth_APIs {
	private static final int CODEC_H264 = 78;

	/** Offset of the H.264 SPS NAL header byte in au[0..size), or -1. */
	public static int getSpsInfoFromFrame(byte[] au, int size, Integer spsOffset, Integer spsLen, Integer codecType, int codec) {
		if (codec != CODEC_H264 || au == null)
			return -1;
		return findSps(au, Math.min(size, au.length));
	}

	/** wh[0], wh[1] = cropped width and height of the first H.264 SPS in au; 0 ok, -1 none. */
	public static int h264ParseSequenceParameterSet(byte[] au, Integer spsLen, int[] wh, Integer spsOffset) {
		if (au == null)
			return -1;
		int off = findSps(au, au.length);
		if (off < 0)
			return -1;
		try {
			int end = nextStartCode(au, off, au.length);
			SeqParameterSet sps = H264Utils.readSPS(ByteBuffer.wrap(au, off + 1, end - off - 1));
			Size s = H264Utils.getPicSize(sps);
			wh[0] = s.getWidth();
			wh[1] = s.getHeight();
			return 0;
		} catch (RuntimeException e) {
			return -1;
		}
	}

	public static int h265ParseSequenceParameterSet(byte[] au, Integer spsLen, int[] wh, Integer spsOffset) {
		return -1;
	}

	private static int findSps(byte[] au, int len) {
		for (int i = 0; i + 3 < len; i++) {
			if (au[i] == 0 && au[i + 1] == 0 && au[i + 2] == 1) {
				if ((au[i + 3] & 0x1f) == 7)
					return i + 3;
				i += 2;
			}
		}
		return -1;
	}

	/** Position of the next 00 00 01 / 00 00 00 01 after from, or len. */
	private static int nextStartCode(byte[] au, int from, int len) {
		for (int i = from; i + 2 < len; i++) {
			if (au[i] == 0 && au[i + 1] == 0 && au[i + 2] == 1)
				return (i > from && au[i - 1] == 0) ? i - 1 : i;
		}
		return len;
	}
}
