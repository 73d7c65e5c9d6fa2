package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which Maven Central does not serve.
 * A FrameLayout holding the menu behind the activity's window content; showing the menu slides the content
 * right so that only the behind offset of it stays in view. A tap on that part closes the menu; with
 * TOUCHMODE_MARGIN a swipe from the left edge opens it. In LEFT mode the left menu is the only menu, so the
 * secondary-menu calls act on it.
 */
public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int SLIDING_WINDOW = 0;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_NONE = 2;

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private View mMenu;
	private View mContent;
	private boolean mOpen;
	private int mMode = LEFT;
	private int mTouchMode = TOUCHMODE_MARGIN;
	private int mBehindOffset;
	private Drawable mShadow;
	private int mShadowWidth;
	private float mScrollScale;
	private boolean mFadeEnabled;
	private float mFadeDegree;
	private OnOpenedListener mOpenedListener;
	private OnClosedListener mClosedListener;
	private float mDownX;
	private boolean mDragging;

	public SlidingMenu(Context context) {
		super(context);
		setWillNotDraw(false);
	}

	public void setMode(int mode) { mMode = mode; }
	public void setTouchModeAbove(int mode) { mTouchMode = mode; }
	public void setShadowDrawable(int resId) { mShadow = getResources().getDrawable(resId); invalidate(); }
	public void setShadowWidthRes(int resId) { mShadowWidth = getResources().getDimensionPixelSize(resId); invalidate(); }
	public void setBehindScrollScale(float scale) { mScrollScale = scale; }
	public void setFadeEnabled(boolean enabled) { mFadeEnabled = enabled; }
	public void setFadeDegree(float degree) { mFadeDegree = degree; }
	public void setOnOpenedListener(OnOpenedListener l) { mOpenedListener = l; }
	public void setOnClosedListener(OnClosedListener l) { mClosedListener = l; }

	/** The part of the content that stays in view while the menu shows; the menu takes the rest of the width. */
	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		if (mMenu != null)
			((LayoutParams) mMenu.getLayoutParams()).rightMargin = mBehindOffset;
		requestLayout();
	}

	/** Moves the window's content (title bar included) into this view and puts this view in its place. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		View above = decor.getChildAt(0);
		decor.removeView(above);
		mContent = above;
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		decor.addView(this, 0, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutResId) {
		if (mMenu != null)
			removeView(mMenu);
		mMenu = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.rightMargin = mBehindOffset;
		mMenu.setVisibility(mOpen ? VISIBLE : GONE);
		addView(mMenu, 0, lp);
	}

	public boolean isMenuShowing() { return mOpen; }
	public boolean isSecondaryMenuShowing() { return mOpen; }
	public void showSecondaryMenu() { showMenu(); }
	public void toggle() { if (mOpen) showContent(); else showMenu(); }

	public void showMenu() {
		mOpen = true;
		if (mMenu != null)
			mMenu.setVisibility(VISIBLE);
		place();
		if (mOpenedListener != null)
			mOpenedListener.onOpened();
	}

	public void showContent() {
		mOpen = false;
		place();
		if (mMenu != null)
			mMenu.setVisibility(GONE);
		if (mClosedListener != null)
			mClosedListener.onClosed();
	}

	private void place() {
		if (mContent != null)
			mContent.setTranslationX(mOpen ? Math.max(0, getWidth() - mBehindOffset) : 0);
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		place();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mOpen && mContent != null && mShadow != null && mShadowWidth > 0) {
			int left = (int) mContent.getTranslationX();
			mShadow.setBounds(left - mShadowWidth, 0, left, getHeight());
			mShadow.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = x;
			mDragging = !mOpen && mTouchMode == TOUCHMODE_MARGIN && x < getWidth() / 10f;
			return mOpen && mContent != null && x >= mContent.getTranslationX();
		case MotionEvent.ACTION_MOVE:
			return mDragging && swiped(x);
		default:
			return false;
		}
	}

	private boolean swiped(float x) {
		return x - mDownX > ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			if (mOpen)
				showContent();
			else if (mDragging && swiped(ev.getX()))
				showMenu();
			mDragging = false;
		}
		return true;
	}
}
