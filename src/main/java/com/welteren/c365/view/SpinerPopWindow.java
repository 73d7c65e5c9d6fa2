/*
 * Builds a popup whose only content is a plain ListView with a white bordered background. The
 * ListView's adapter creates a styled TextView for each element of the caller's list. Taps on rows
 * go directly to the listener passed in, which receives the row position. A package-private
 * constructor adds a flag that centres the row text, and SpinerPopWindowByFile uses that flag.
 */
package com.welteren.c365.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

/**
 * A drop-down list under a field, one row per item (its toString()). A tap goes to the caller's
 * listener; touching outside closes it.
 */
public class SpinerPopWindow<T> extends PopupWindow {

	private Context mContext;
	/**
	 * The list is held by reference and is read each time a row is bound.
	 */
	private List<T> mList;
	private ListView mListView;
	private boolean mCentered;

	public SpinerPopWindow(Context context, List<T> list, AdapterView.OnItemClickListener listener) {
		this(context, list, listener, false);
	}

	/**
	 * This constructor is package-private so that only classes in this package, such as the
	 * file-menu subclass, can choose centred rows.
	 */
	SpinerPopWindow(Context context, List<T> list, AdapterView.OnItemClickListener listener,
			boolean centered) {
		super(context);
		mContext = context;
		mList = list;
		mCentered = centered;

		mListView = new ListView(context);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.WHITE);
		bg.setStroke(1, 0xFFCCCCCC);
		mListView.setBackgroundDrawable(bg);
		mListView.setDivider(new ColorDrawable(0xFFE5E5E5));
		mListView.setDividerHeight(1);
		mListView.setAdapter(new ItemAdapter());
		mListView.setOnItemClickListener(listener);

		setContentView(mListView);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Being focusable and outside-touchable, together with a non-null background, is what lets
		// a touch outside the popup dismiss it.
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * Converts dp to pixels and rounds half up. For example, 12dp at density 2.625 gives 31.5 +
	 * 0.5, which truncates to 32.
	 */
	private int dp(int value) {
		return (int) (value * mContext.getResources().getDisplayMetrics().density + 0.5f);
	}

	private class ItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null list gives an empty popup. Because the count is 0, getItem and getView are
			// never asked for a row.
			return mList == null ? 0 : mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is always a TextView made below, so all styling is applied only
			// once, when it is created. Binding changes only the text.
			TextView tv = (TextView) convertView;
			if (tv == null) {
				tv = new TextView(mContext);
				tv.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
				tv.setPadding(dp(12), dp(10), dp(12), dp(10));
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				tv.setTextColor(0xFF333333);
				tv.setGravity(mCentered ? Gravity.CENTER : Gravity.CENTER_VERTICAL | Gravity.START);
			}
			// String.valueOf shows a null element as "null" instead of throwing.
			tv.setText(String.valueOf(mList.get(position)));
			return tv;
		}
	}
}
