/*
 * Draws a switch whose track colour and knob position both follow mThumbPos, a value running from
 * 0 (off) to 1 (on). setChecked updates the CompoundButton state and then moves mThumbPos to the
 * new end. If the view is attached to a window, it animates over 150 ms; if not, it jumps straight
 * there. onDraw reads mThumbPos each frame, and blend mixes the off and on colours by that same
 * fraction.
 */
package com.welteren.c365.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * An on/off switch drawn as a rounded track with a sliding knob. A tap toggles it; listeners
 * hear every change of state, as with any CompoundButton.
 */
public class SwitchButton extends CompoundButton {

	private static final int COLOR_ON = 0xFF4CD964;
	private static final int COLOR_OFF = 0xFFDDDDDD;
	private static final int COLOR_THUMB = 0xFFFFFFFF;
	private static final int COLOR_THUMB_EDGE = 0x33000000;

	private Paint mPaint;
	private RectF mRect;
	/** 0 = off position, 1 = on position. */
	private float mThumbPos;
	/**
	 * Holds at most one animation at a time. Any running animation is cancelled before a new one
	 * starts, so two animators never write mThumbPos at once.
	 */
	private ValueAnimator mAnimator;

	public SwitchButton(Context context) {
		this(context, null);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mRect = new RectF();
		// The thumb starts at whichever end matches the initial checked state.
		mThumbPos = isChecked() ? 1f : 0f;
		setClickable(true);
		setFocusable(true);
	}

	@Override
	public void setChecked(boolean checked) {
		// This must be read before the call to super, because afterwards isChecked already returns
		// the new value and changed would always be false.
		boolean changed = checked != isChecked();
		super.setChecked(checked);
		// CompoundButton's constructor calls this before the fields exist.
		if (mPaint == null || !changed) {
			return;
		}
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		// Without a window token the view is not attached, so it jumps straight to the end
		// position instead of animating.
		if (getWindowToken() == null) {
			mThumbPos = checked ? 1f : 0f;
			invalidate();
			return;
		}
		// The animation starts from the current position, so toggling again in mid-slide reverses
		// smoothly from where the knob is.
		mAnimator = ValueAnimator.ofFloat(mThumbPos, checked ? 1f : 0f);
		mAnimator.setDuration(150);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mThumbPos = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		mAnimator.start();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// The preferred size is 50x30dp plus padding. resolveSize lets an exact or smaller parent
		// size override it.
		int w = (int) (50 * density + 0.5f) + getPaddingLeft() + getPaddingRight();
		int h = (int) (30 * density + 0.5f) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (width <= 0 || height <= 0) {
			return;
		}
		// A radius of half the height makes both ends of the track fully round.
		float radius = height / 2f;

		// Fill style has to be set again on every draw because the edge stroke at the end leaves
		// the paint in stroke style.
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(blend(COLOR_OFF, COLOR_ON, mThumbPos));
		if (!isEnabled()) {
			// Calling setAlpha after setColor replaces the blended alpha, so a disabled track is
			// drawn at half opacity.
			mPaint.setAlpha(128);
		}
		mRect.set(left, top, left + width, top + height);
		canvas.drawRoundRect(mRect, radius, radius, mPaint);

		float inset = height * 0.07f;
		float thumbRadius = radius - inset;
		// The centre moves from left + radius to left + width - radius. For example, with a width
		// of 100 and a height of 60, radius is 30, so cx runs from 30 to 70. The inset is 4.2,
		// which gives a thumb radius of 25.8.
		float cx = left + radius + (width - 2 * radius) * mThumbPos;
		float cy = top + radius;
		mPaint.setColor(COLOR_THUMB);
		canvas.drawCircle(cx, cy, thumbRadius, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(1);
		mPaint.setColor(COLOR_THUMB_EDGE);
		canvas.drawCircle(cx, cy, thumbRadius, mPaint);
	}

	/**
	 * Each channel is blended linearly and truncated. For example, red at f = 0.5 goes from 221
	 * toward 76 and gives 148.5, which truncates to 148. The >>> on alpha keeps the sign bit of an
	 * opaque colour from spreading.
	 */
	private static int blend(int from, int to, float f) {
		int a = (int) (((from >>> 24) & 0xFF) * (1 - f) + ((to >>> 24) & 0xFF) * f);
		int r = (int) (((from >> 16) & 0xFF) * (1 - f) + ((to >> 16) & 0xFF) * f);
		int g = (int) (((from >> 8) & 0xFF) * (1 - f) + ((to >> 8) & 0xFF) * f);
		int b = (int) ((from & 0xFF) * (1 - f) + (to & 0xFF) * f);
		return (a << 24) | (r << 16) | (g << 8) | b;
	}
}
