/*
 * Reports page changes without repeats. ViewPager calls setPrimaryItem on each layout pass, even
 * for the same page, and currentPosition filters those calls down to one callback per change.
 */
package com.welteren.gcd10000.widget;

import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;

/**
 * A pager adapter that tells its listener which page became the current one.
 */
public abstract class BasePagerAdapter extends PagerAdapter {

	public interface OnItemChangeListener {
		void onItemChange(int currentPosition);
	}

	private OnItemChangeListener onItemChangeListener;
	/**
	 * -1 means nothing has been reported yet; positions start at 0, so the first setPrimaryItem
	 * always reaches the listener.
	 */
	private int currentPosition = -1;

	public void setOnItemChangeListener(OnItemChangeListener listener) {
		onItemChangeListener = listener;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		if (currentPosition != position) {
			currentPosition = position;
			if (onItemChangeListener != null) {
				onItemChangeListener.onItemChange(position);
			}
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// Reset before the pager refreshes, so the page that is current after a data change is
		// reported again even if its index is unchanged.
		currentPosition = -1;
		super.notifyDataSetChanged();
	}
}
