// Part of the camera stand-in (standin.camera.CameraServer): the media a camera sends - H.264 loops
// encoded with jcodec, a G.711 u-law tone, and the 32-byte media header in front of each frame.
package standin.camera;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

class Media {
	static final int W = 640, H = 360, FPS = 5, LOOP = 10;
	static final int CODEC_H264 = 78, CODEC_G711U = 137;
	static final int AUDIO_CHUNK = 320;

	/** Encodes LOOP frames: a solid colour picked from seed with a bar moving across; frame 0 is a key frame. */
	static byte[][] encodeLoop(int seed) {
		H264Encoder enc = H264Encoder.createH264Encoder();
		enc.setKeyInterval(LOOP);
		int[] rgb = { (seed * 97) % 200 + 30, (seed * 53 + 90) % 200 + 30, (seed * 151 + 40) % 200 + 30 };
		int y = (66 * rgb[0] + 129 * rgb[1] + 25 * rgb[2] + 128 >> 8) + 16;
		int u = (-38 * rgb[0] - 74 * rgb[1] + 112 * rgb[2] + 128 >> 8) + 128;
		int v = (112 * rgb[0] - 94 * rgb[1] - 18 * rgb[2] + 128 >> 8) + 128;
		byte[][] loop = new byte[LOOP][];
		for (int f = 0; f < LOOP; f++) {
			Picture p = Picture.create(W, H, ColorSpace.YUV420J);
			byte[] py = p.getPlaneData(0);
			Arrays.fill(py, (byte) (y - 128));
			Arrays.fill(p.getPlaneData(1), (byte) (u - 128));
			Arrays.fill(p.getPlaneData(2), (byte) (v - 128));
			int pw = p.getPlaneWidth(0), bar = f * (W - 64) / (LOOP - 1);
			for (int r = 0; r < p.getPlaneHeight(0); r++)
				Arrays.fill(py, r * pw + bar, r * pw + bar + 64, (byte) (235 - 128));
			VideoEncoder.EncodedFrame ef = enc.encodeFrame(p, ByteBuffer.allocate(enc.estimateBufferSize(p)));
			ByteBuffer b = ef.getData();
			loop[f] = new byte[b.remaining()];
			b.get(loop[f]);
		}
		return loop;
	}

	/** 320 u-law samples of a 440 Hz tone at 8 kHz, continuing from sample n. */
	static byte[] tone(long n) {
		byte[] out = new byte[AUDIO_CHUNK];
		for (int i = 0; i < out.length; i++)
			out[i] = ulaw((int) (4000 * Math.sin(2 * Math.PI * 440 * (n + i) / 8000.0)));
		return out;
	}

	static byte ulaw(int pcm) {
		int sign = pcm < 0 ? 0x80 : 0;
		int m = Math.min(Math.abs(pcm), 32635) + 0x84;
		int exp = 7;
		for (int mask = 0x4000; (m & mask) == 0 && exp > 0; mask >>= 1)
			exp--;
		return (byte) ~(sign | exp << 4 | (m >> (exp + 3) & 0x0F));
	}

	/** 32-byte media header (little-endian) followed by the payload. */
	static byte[] frame(int frametype, int frameno, int channel, int codec, int sec, int msec, byte[] payload) {
		ByteBuffer b = ByteBuffer.allocate(32 + payload.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.putInt(0xFF0001A5).putInt(frametype).putInt(frameno).putShort((short) channel).put((byte) 0).put((byte) codec);
		b.putInt(sec).putInt(msec).putInt(0).putInt(payload.length).put(payload);
		return b.array();
	}
}
