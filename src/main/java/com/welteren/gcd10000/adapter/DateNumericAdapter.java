/*
 * Supplies the consecutive integers from min to max as centred text rows for a date wheel,
 * formatting each with the given pattern, two digits by default.
 */
package com.welteren.gcd10000.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Locale;

/**
 * The numbers min..max of a date wheel, two digits wide unless given another format.
 */
public class DateNumericAdapter extends BaseAdapter {

	private Context context;
	private int min;
	private int max;
	private String format;

	public DateNumericAdapter(Context context, int min, int max) {
		this(context, min, max, "%02d");
	}

	public DateNumericAdapter(Context context, int min, int max, String format) {
		this.context = context;
		this.min = min;
		this.max = max;
		this.format = format;
	}

	@Override
	public int getCount() {
		// Both ends count: min 1 and max 12 give 12 rows, and position 0 shows 1.
		return max - min + 1;
	}

	@Override
	public Object getItem(int position) {
		return min + position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled TextView is reused with gravity, size and text set again; with the default
		// format, position 4 of a 1..12 wheel shows 05.
		TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(18);
		tv.setText(String.format(Locale.US, format, min + position));
		return tv;
	}
}
