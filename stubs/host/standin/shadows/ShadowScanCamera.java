// Stands in for the phone's camera (a device) when a screen scans a QR code: once previewing, it
// hands the preview callback frames (NV21, 640x480) showing what it is pointed at, set with
// pointAt(text): a QR code of that text, drawn by zxing. Pointed at nothing, it delivers no frame.
package standin.shadows;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowScanCamera extends ShadowCamera {

	static final int WIDTH = 640;
	static final int HEIGHT = 480;

	private static volatile String seen;

	/** What the camera sees from now on: a QR code of text (null: nothing). */
	public static void pointAt(String text) {
		seen = text;
	}

	@Implementation
	@Override
	protected void startPreview() {
		super.startPreview();
		Camera.Parameters parameters = getParameters();
		parameters.setPreviewSize(WIDTH, HEIGHT);
		setParameters(parameters);
		final String text = seen;
		if (text == null) return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (isPreviewing()) invokePreviewCallback(frame(text));
			}
		});
	}

	/** A grey picture with the QR code in its middle: the Y plane holds it, U and V are neutral. */
	static byte[] frame(String text) {
		byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
		java.util.Arrays.fill(nv21, (byte) 200);
		java.util.Arrays.fill(nv21, WIDTH * HEIGHT, nv21.length, (byte) 128);
		try {
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 360, 360);
			int left = (WIDTH - code.getWidth()) / 2;
			int top = (HEIGHT - code.getHeight()) / 2;
			for (int y = 0; y < code.getHeight(); y++)
				for (int x = 0; x < code.getWidth(); x++)
					nv21[(top + y) * WIDTH + left + x] = (byte) (code.get(x, y) ? 20 : 235);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		return nv21;
	}
}
