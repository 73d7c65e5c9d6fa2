/*
 * Receives raw RGB565 frames, converts each one into a reusable ARGB bitmap, and draws that bitmap
 * letterboxed on black. WriteIn runs on the decoder's thread and onDraw runs on the UI thread.
 * Both touch the bitmap only while holding mLock, and WriteIn asks for a redraw with
 * postInvalidate. ClearDraw drops the bitmap, so the next draw paints nothing of its own.
 */
package com.welteren.c365.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows decoded frames of a local recording. WriteIn takes one RGB565 frame (width * height * 2
 * bytes) from the decoder thread; the frame is drawn as large as fits, centred, keeping its
 * aspect ratio.
 */
public class SingleMonitor extends View {

	private final Object mLock = new Object();
	private Bitmap mBitmap;
	private int[] mPixels;
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect mDst = new Rect();

	public SingleMonitor(Context context) {
		super(context);
	}

	public SingleMonitor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void WriteIn(byte[] frame, int width, int height) {
		// A frame shorter than two bytes per pixel is dropped whole, so the conversion loop never
		// reads past the end of the array.
		if (frame == null || width <= 0 || height <= 0 || frame.length < width * height * 2) {
			return;
		}
		synchronized (mLock) {
			// The bitmap and pixel buffer are reused while the frame size stays the same. After
			// ClearDraw the null bitmap forces a fresh pair here.
			if (mBitmap == null || mBitmap.getWidth() != width || mBitmap.getHeight() != height) {
				mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				mPixels = new int[width * height];
			}
			// RGB565 as it lies in memory: low byte first.
			for (int i = 0, j = 0; i < mPixels.length; i++, j += 2) {
				int v = (frame[j] & 0xFF) | ((frame[j + 1] & 0xFF) << 8);
				int r = (v >> 11) & 0x1F;
				int g = (v >> 5) & 0x3F;
				int b = v & 0x1F;
				// Each 5- or 6-bit channel is widened to 8 bits by repeating its top bits in the
				// low bits. For example, red 31 becomes 248 | 7 = 255 and red 0 stays 0, so full
				// and empty channels keep their extremes.
				mPixels[i] = 0xFF000000 | ((r << 3 | r >> 2) << 16) | ((g << 2 | g >> 4) << 8) | (b << 3 | b >> 2);
			}
			mBitmap.setPixels(mPixels, 0, width, 0, 0, width, height);
		}
		// postInvalidate is used instead of invalidate because this method runs off the UI thread.
		postInvalidate();
	}

	public void ClearDraw() {
		synchronized (mLock) {
			mBitmap = null;
		}
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		synchronized (mLock) {
			if (mBitmap == null) {
				return;
			}
			int vw = getWidth();
			int vh = getHeight();
			int bw = mBitmap.getWidth();
			int bh = mBitmap.getHeight();
			int w = vw;
			// The product is computed as a long so that large sizes cannot overflow an int. For
			// example, a 1280x720 frame in a 1080x1920 view gives h = 720*1080/1280 = 607, which
			// fits, so top = (1920-607)/2 = 656.
			int h = (int) ((long) bh * vw / bw);
			if (h > vh) {
				h = vh;
				w = (int) ((long) bw * vh / bh);
			}
			int left = (vw - w) / 2;
			int top = (vh - h) / 2;
			mDst.set(left, top, left + w, top + h);
			canvas.drawColor(Color.BLACK);
			canvas.drawBitmap(mBitmap, null, mDst, mPaint);
		}
	}
}
