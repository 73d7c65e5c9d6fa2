// Stands in for the native FFmpeg decoder library behind com.welteren.core.FfmpegIF: H.264
// decoding per named slot with jcodec into I420 (Y, U, V planes), and I420 -> RGB565 conversion.
package standin.shadows;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.Picture;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.p2p.h265_api.HWH265_GetWidth_APIs;
import com.welteren.core.FfmpegIF;

@Implements(value = FfmpegIF.class, isInAndroidSdk = false)
public class ShadowFfmpegIF {
	private static final Map<String, Slot> slots = new ConcurrentHashMap<String, Slot>();

	/** One decoder and its macroblock-aligned plane buffers. */
	static class Slot {
		final H264Decoder decoder = new H264Decoder();
		int width, height;
		byte[][] planes;

		/** Decodes one Annex-B access unit; the cropped picture or null. */
		synchronized Picture decode(byte[] au, int len) {
			byte[] data = new byte[len];
			System.arraycopy(au, 0, data, 0, len);
			int[] wh = new int[2];
			if (HWH265_GetWidth_APIs.h264ParseSequenceParameterSet(data, null, wh, null) == 0
					&& (wh[0] != width || wh[1] != height)) {
				width = wh[0];
				height = wh[1];
				int w16 = (width + 15) & ~15, h16 = (height + 15) & ~15;
				planes = new byte[][] { new byte[w16 * h16], new byte[w16 * h16 / 4], new byte[w16 * h16 / 4] };
			}
			if (planes == null)
				return null;
			try {
				return decoder.decodeFrame(ByteBuffer.wrap(data), planes);
			} catch (RuntimeException e) {
				return null;
			}
		}

		/** Stops the decoder's slice threads (jcodec keeps no public way to). */
		void close() {
			try {
				java.lang.reflect.Field tp = H264Decoder.class.getDeclaredField("tp");
				tp.setAccessible(true);
				Object pool = tp.get(decoder);
				if (pool != null)
					((java.util.concurrent.ExecutorService) pool).shutdown();
			} catch (ReflectiveOperationException | RuntimeException e) {
				// left to the garbage collector
			}
		}
	}

	@Implementation
	protected static void __staticInitializer__() {
		FfmpegIF.TYPE_MODE_DATA = 0;
		FfmpegIF.TYPE_MODE_COM = 1;
		FfmpegIF.VIDEO_COM_START = 0;
		FfmpegIF.VIDEO_COM_POSE = 1;
		FfmpegIF.VIDEO_COM_RUN = 2;
		FfmpegIF.VIDEO_COM_ACK = 3;
		FfmpegIF.VIDEO_COM_STOP = 4;
	}

	@Implementation
	public static int DecodeInitWithStringChannel(String channel, int w, int h, int pix_fmt) {
		Slot old = slots.put(channel, new Slot());
		if (old != null)
			old.close();
		return 0;
	}

	@Implementation
	public static int DecodeReleaseWithStringChannel(String channel) {
		Slot slot = slots.remove(channel);
		if (slot == null)
			return -1;
		slot.close();
		return 0;
	}

	/**
	 * As the engine calls it: (slot, out I420 buffer, its size, access unit, AU length, info).
	 * Returns the I420 size written (> 0) with info[0..1] = width, height; <= 0 when nothing decoded.
	 */
	@Implementation
	public static int DecodingNewYUVWithStringChannel(String channel, byte[] realdata, int realsize, byte[] databuf, int type, int[] arry) {
		Slot slot = slots.get(channel);
		if (slot == null || databuf == null || type <= 0)
			return -1;
		Picture pic = slot.decode(databuf, Math.min(type, databuf.length));
		if (pic == null)
			return -1;
		int w = pic.getCroppedWidth(), h = pic.getCroppedHeight();
		arry[0] = w;
		arry[1] = h;
		int size = w * h * 3 / 2;
		if (realdata == null || realsize < size || realdata.length < size)
			return -1;
		toI420(pic, realdata);
		return size;
	}

	/** Copies the cropped picture into I420; jcodec's samples are stored minus 128. */
	static void toI420(Picture pic, byte[] out) {
		int w = pic.getCroppedWidth(), h = pic.getCroppedHeight();
		int pos = 0;
		for (int p = 0; p < 3; p++) {
			int shift = p == 0 ? 0 : 1;
			int pw = w >> shift, ph = h >> shift, stride = pic.getPlaneWidth(p);
			int x0 = pic.getStartX() >> shift, y0 = pic.getStartY() >> shift;
			byte[] src = pic.getPlaneData(p);
			for (int y = 0; y < ph; y++) {
				int s = (y0 + y) * stride + x0;
				for (int x = 0; x < pw; x++)
					out[pos++] = (byte) (src[s + x] + 128);
			}
		}
	}

	/** I420 -> RGB565 little-endian (BT.601, video range). */
	@Implementation
	public static int changeYUV2RGB565(byte[] yuv, byte[] rgb, int w, int h) {
		int uOff = w * h, vOff = uOff + (w / 2) * (h / 2);
		if (yuv == null || rgb == null || yuv.length < vOff + (w / 2) * (h / 2) || rgb.length < w * h * 2)
			return -1;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = ((yuv[y * w + x] & 0xff) - 16) * 298;
				int ci = (y / 2) * (w / 2) + x / 2;
				int d = (yuv[uOff + ci] & 0xff) - 128;
				int e = (yuv[vOff + ci] & 0xff) - 128;
				int r = clip((c + 409 * e + 128) >> 8);
				int g = clip((c - 100 * d - 208 * e + 128) >> 8);
				int b = clip((c + 516 * d + 128) >> 8);
				int px = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
				int o = (y * w + x) * 2;
				rgb[o] = (byte) px;
				rgb[o + 1] = (byte) (px >> 8);
			}
		}
		return w * h * 2;
	}

	private static int clip(int v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}

	// Not called by the app: the int-channel and unnamed forms share the slots; the other
	// decode entry points decode nothing.
	@Implementation
	public static int DecodeInit(int w, int h, int pix_fmt) {
		return DecodeInitWithStringChannel("", w, h, pix_fmt);
	}

	@Implementation
	public static int DecodeInitWithChannel(int w, int h, int pix_fmt, int channel) {
		return DecodeInitWithStringChannel(String.valueOf(channel), w, h, pix_fmt);
	}

	@Implementation
	public static int Decoding(byte[] realdata, int realsize, byte[] data) {
		return -1;
	}

	@Implementation
	public static int DecodingNew(byte[] realdata, byte[] data, int realsize, int[] arry) {
		return -1;
	}

	@Implementation
	public static int DecodingNewWithChannel(int channel, byte[] realdata, byte[] databuf, int realsize, int[] arry) {
		return -1;
	}

	@Implementation
	public static int DecodingNewWithStringChannel(String channel, byte[] realdata, byte[] databuf, int realsize, int[] arry) {
		return -1;
	}

	@Implementation
	public static int DecodingSizeWithStringChannel(String channel, int[] size, byte[] realdata, int realsize, int type) {
		return -1;
	}

	@Implementation
	public static int DecodeRelease() {
		return DecodeReleaseWithStringChannel("");
	}

	@Implementation
	public static int DecodeReleaseWithChannel(int channel) {
		return DecodeReleaseWithStringChannel(String.valueOf(channel));
	}

	@Implementation
	public static int getffmpegv() {
		return 0;
	}

	@Implementation
	public static byte[] nativeGetByteArray(int len) {
		return new byte[len];
	}
}
