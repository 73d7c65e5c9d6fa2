/*
 * A camera scanner. onResume opens the camera and starts the preview with this activity as the
 * frame callback, surfaceCreated attaches the preview surface, and onPause releases the camera.
 * onPreviewFrame decodes each frame's luminance with a ZXing MultiFormatReader. A frame without a
 * code only resets the reader; the first decoded code ends the activity.
 */
package com.welteren.module.scan;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * Scans a QR code with the camera: each preview frame is decoded until one holds a code, whose
 * text goes back as extra "content" with result code 200.
 */
public class CaptureActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {

	/**
	 * This is not Activity.RESULT_OK (-1), so callers must compare the result code with this
	 * constant.
	 */
	public static final int RESULT_SCANNED = 200;

	private Camera camera;
	/**
	 * One reader is reused for every frame and reset after each failed decode.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SurfaceView preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		setContentView(preview);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A fresh camera is opened on each resume, since onPause releases it.
		camera = Camera.open();
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			// The callback is cleared before stop and release, so no frame arrives for a released
			// camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The whole frame is the crop, unmirrored. The source reads the first width × height
		// bytes, which in the default NV21 preview format are the luminance plane.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false);
		try {
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			Intent intent = new Intent();
			intent.putExtra("content", result.getText());
			setResult(RESULT_SCANNED, intent);
			finish();
		} catch (Exception e) {
			// Frames without a code throw, usually NotFoundException; scanning then goes on with
			// the next frame.
			reader.reset();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Skipped when no camera is open; a failure to attach the surface ends the activity.
			if (camera != null) {
				camera.setPreviewDisplay(holder);
			}
		} catch (Exception e) {
			finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
