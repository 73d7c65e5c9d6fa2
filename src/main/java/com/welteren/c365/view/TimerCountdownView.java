package com.welteren.c365.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A ring that empties as a countdown of setMaxTime minutes runs. updateView starts it; the
 * listeners get the time left as "mm:ss" every second and onTimeArrive(true) at zero. The
 * countdown stops when the view leaves the window.
 */
public class TimerCountdownView extends View {

	public interface CountdownTimerListener {
		void onCountDown(String time);

		void onTimeArrive(boolean isArrive);
	}

	private static final int COLOR_BACK = 0xFFE0E0E0;
	private static final int COLOR_FRONT = 0xFF2196F3;

	private final List<CountdownTimerListener> mListeners = new ArrayList<CountdownTimerListener>();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();
	private int mMaxSeconds = 60;
	private int mLeftSeconds = 60;
	private boolean mRunning;

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			if (!mRunning) {
				return;
			}
			String time = String.format(Locale.US, "%02d:%02d", mLeftSeconds / 60, mLeftSeconds % 60);
			for (CountdownTimerListener l : new ArrayList<CountdownTimerListener>(mListeners)) {
				l.onCountDown(time);
			}
			invalidate();
			if (mLeftSeconds <= 0) {
				mRunning = false;
				for (CountdownTimerListener l : new ArrayList<CountdownTimerListener>(mListeners)) {
					l.onTimeArrive(true);
				}
				return;
			}
			mLeftSeconds--;
			postDelayed(this, 1000);
		}
	};

	public TimerCountdownView(Context context) {
		super(context);
	}

	public TimerCountdownView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The length of the countdown in minutes.
	 */
	public void setMaxTime(int minutes) {
		mMaxSeconds = minutes * 60;
		mLeftSeconds = mMaxSeconds;
		invalidate();
	}

	/**
	 * Starts the countdown from the full time; the first report is posted, so a listener added
	 * right after this call hears it.
	 */
	public void updateView() {
		removeCallbacks(mTick);
		mLeftSeconds = mMaxSeconds;
		mRunning = true;
		post(mTick);
		invalidate();
	}

	public void addCountdownTimerListener(CountdownTimerListener listener) {
		mListeners.add(listener);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mRunning = false;
		removeCallbacks(mTick);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom());
		if (size <= 0) {
			return;
		}
		float stroke = size / 12f;
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
		mRect.set(left + stroke / 2, top + stroke / 2, left + size - stroke / 2, top + size - stroke / 2);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(stroke);
		mPaint.setColor(COLOR_BACK);
		canvas.drawArc(mRect, 0, 360, false, mPaint);
		if (mMaxSeconds > 0) {
			mPaint.setColor(COLOR_FRONT);
			canvas.drawArc(mRect, -90, 360f * mLeftSeconds / mMaxSeconds, false, mPaint);
		}
	}
}
