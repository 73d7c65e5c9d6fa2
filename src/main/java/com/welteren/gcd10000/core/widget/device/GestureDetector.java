package com.welteren.gcd10000.core.widget.device;

import android.content.Context;
import android.view.MotionEvent;

/**
 * android.view.GestureDetector with a hook for two-finger touches: while more than one pointer is
 * down the events go to the OnZoomInListener instead of the tap/scroll/fling detection.
 */
public class GestureDetector {

	public static class SimpleOnGestureListener extends android.view.GestureDetector.SimpleOnGestureListener {
	}

	public interface OnZoomInListener {
		void onZoom(MotionEvent event);
	}

	private final android.view.GestureDetector detector;
	private OnZoomInListener zoomInListener;

	public GestureDetector(Context context, SimpleOnGestureListener listener) {
		detector = new android.view.GestureDetector(context, listener);
	}

	public void setOnZoomInListener(OnZoomInListener listener) {
		this.zoomInListener = listener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		if (event.getPointerCount() > 1 && zoomInListener != null) {
			zoomInListener.onZoom(event);
			return true;
		}
		return detector.onTouchEvent(event);
	}
}
