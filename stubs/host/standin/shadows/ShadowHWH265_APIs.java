// Stands in for the native H.265 decoder library behind com.p2p.h265_api.HWH265_APIs. No Java
// H.265 decoder is served, so this is a plain stand-in: decoders can be created and deleted,
// and decodeAU decodes nothing (returns 0).
package standin.shadows;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.p2p.h265_api.HWH265_APIs;

@Implements(value = HWH265_APIs.class, isInAndroidSdk = false)
public class ShadowHWH265_APIs {
	private static final AtomicInteger nextHandle = new AtomicInteger(1);

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	public static String getVersion() {
		return "0";
	}

	@Implementation
	public static int create(int dwDecDataType, int dwPriority) {
		return nextHandle.getAndIncrement();
	}

	@Implementation
	public static int delete(int hDecoder) {
		return 0;
	}

	@Implementation
	public static int createWithChannel(int nchannelId, int dwDecDataType, int dwPriority) {
		return nextHandle.getAndIncrement();
	}

	@Implementation
	public static int decodeAU(int hDecoder, byte[] pchSrcFrBuf, int dwSrcFrDataSize, byte[] pchRecFrBufTmp, int dwRecFrSizeTmp, int[] dwOutWidInfo) {
		return 0;
	}

	@Implementation
	public static int decodeAUSizeWithStringChannel(int hDecoder, int[] dwOutWidInfo, byte[] pchStrAuthChnnlInfo, int dwStrInfoSize, int channelId) {
		return 0;
	}

	@Implementation
	public static int decodeFrame() {
		return 0;
	}
}
