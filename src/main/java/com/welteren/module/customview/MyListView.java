/*
 * Pull-to-refresh driven by the gesture alone, with no header view. A press is remembered only
 * when the list is at its top. On release, a downward drag longer than PULL_DP dp calls onRefresh
 * once. After that, refreshing blocks further calls until onRefreshComplete is called.
 */
package com.welteren.module.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A list pulled down from its top asks its listener to refresh; the listener calls
 * onRefreshComplete when done, and the list can be pulled again.
 */
public class MyListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int PULL_DP = 60;

	private OnRefreshListener refreshListener;
	private boolean refreshing;
	/**
	 * -1 means the press did not start at the top, so the release check ignores it.
	 */
	private float downY = -1;

	public MyListView(Context context) {
		super(context);
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public void onRefreshComplete() {
		refreshing = false;
	}

	private boolean atTop() {
		// An empty list counts as being at the top; otherwise the first item must be visible and
		// not scrolled above the top padding.
		return getChildCount() == 0 || (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = atTop() ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_UP:
			float pulled = ev.getY() - downY;
			if (downY >= 0 && !refreshing && refreshListener != null
					&& pulled > PULL_DP * getResources().getDisplayMetrics().density) {
				refreshing = true;
				refreshListener.onRefresh();
			}
			downY = -1;
			break;
		}
		// Every event still goes to ListView, so scrolling and clicks work as usual.
		return super.onTouchEvent(ev);
	}
}
