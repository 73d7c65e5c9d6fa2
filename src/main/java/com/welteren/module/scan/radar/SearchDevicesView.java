/*
 * A radar animation driven by a posted Runnable. setSearching(true) posts turn, which moves the
 * beam 6° and posts itself again every FRAME_MS while searching is set, so a full turn takes 60
 * frames, about 2.4 s. onDraw draws three rings and, while searching, a 30° wedge at the current
 * angle.
 */
package com.welteren.module.scan.radar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The radar of the LAN search: rings, and a beam that turns while searching.
 */
public class SearchDevicesView extends View {

	private static final int FRAME_MS = 40;

	private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint beam = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean searching;
	private float angle;

	private final Runnable turn = new Runnable() {
		@Override
		public void run() {
			// The modulo keeps angle within [0, 360).
			angle = (angle + 6) % 360;
			invalidate();
			if (searching) {
				postDelayed(this, FRAME_MS);
			}
		}
	};

	public SearchDevicesView(Context context) {
		this(context, null);
	}

	public SearchDevicesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ring.setStyle(Paint.Style.STROKE);
		ring.setColor(Color.rgb(0x33, 0x99, 0x33));
		ring.setStrokeWidth(2);
		beam.setColor(Color.argb(0x80, 0x33, 0xCC, 0x33));
	}

	public void setSearching(boolean searching) {
		this.searching = searching;
		// Cleared first, so calling setSearching(true) again never starts a second loop that would
		// double the speed.
		removeCallbacks(turn);
		if (searching) {
			post(turn);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// The radius is half the smaller side: a 300 × 200 view gives r = 100 and rings at about
		// 33, 67 and 100.
		float r = Math.min(cx, cy);
		for (int i = 1; i <= 3; i++) {
			canvas.drawCircle(cx, cy, r * i / 3, ring);
		}
		if (searching) {
			canvas.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), angle, 30, true, beam);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the loop once the view leaves the window.
		removeCallbacks(turn);
		super.onDetachedFromWindow();
	}
}
