package com.welteren.core.ui.widget.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welteren.core.ui.R;

import java.util.Calendar;
import java.util.Locale;
import java.util.Set;

/**
 * The days of one month as a six-week grid (Sunday first), jumpMonth months from the given
 * date. Days of the months before and after fill the first and last weeks. Each cell's text is
 * "day."; the checked day is marked, and days found in the data set ("yyyy-MM-dd") stand out.
 * Positions are counted with a seven-cell week header before the grid: the month's days are
 * startPosition-7 to endPosition-7.
 */
public class CalendarAdapter extends BaseAdapter {

	private static final int CELLS = 42;

	private Context context;
	private Set<String> dataSet;
	private String checkDate;
	private int showYear;
	private int showMonth;
	private int firstDayOfWeek;
	private int daysOfMonth;
	private String[] dayNumber = new String[CELLS];
	private String[] dates = new String[CELLS];

	public CalendarAdapter(Context context, Resources resources, int jumpMonth, int jumpYear, int year_c, int month_c,
			int day_c, String checkDate, Set<String> dataSet) {
		this.context = context;
		this.checkDate = checkDate;
		this.dataSet = dataSet;
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year_c + jumpYear, month_c - 1 + jumpMonth, 1);
		showYear = calendar.get(Calendar.YEAR);
		showMonth = calendar.get(Calendar.MONTH) + 1;
		firstDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		daysOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		calendar.add(Calendar.DAY_OF_MONTH, -firstDayOfWeek);
		for (int i = 0; i < CELLS; i++) {
			dayNumber[i] = calendar.get(Calendar.DAY_OF_MONTH) + ".";
			dates[i] = String.format(Locale.US, "%04d-%02d-%02d", calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	@Override
	public int getCount() {
		return CELLS;
	}

	@Override
	public Object getItem(int position) {
		return dayNumber[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.layout_welteren_calendar_item, parent, false);
		}
		TextView tvtext = (TextView) convertView.findViewById(R.id.tvtext);
		tvtext.setText(dayNumber[position].split("\\.")[0]);
		boolean inMonth = position >= firstDayOfWeek && position < firstDayOfWeek + daysOfMonth;
		tvtext.setTextColor(!inMonth ? Color.LTGRAY : dataSet.contains(dates[position]) ? Color.RED : Color.DKGRAY);
		if (inMonth && dates[position].equals(checkDate)) {
			tvtext.setBackgroundResource(R.drawable.click_day_bgc);
		} else {
			tvtext.setBackground(null);
		}
		return convertView;
	}

	public int getStartPositon() {
		return firstDayOfWeek + 7;
	}

	public int getEndPosition() {
		return firstDayOfWeek + daysOfMonth + 7 - 1;
	}

	public String getShowYear() {
		return String.valueOf(showYear);
	}

	public String getShowMonth() {
		return String.valueOf(showMonth);
	}

	public String getCurrentYear() {
		return String.valueOf(showYear);
	}

	public String getCurrentMonth() {
		return String.valueOf(showMonth);
	}

	public String getDateByClickItem(int position) {
		return dayNumber[position];
	}
}
