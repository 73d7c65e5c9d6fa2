/*
 * Draws one square of a month grid and reports taps on it. setData stores the date and flags and
 * requests a redraw. onDraw then paints the selection circle, the day number and the recording dot
 * in that order, so each later one sits on top. The selected state comes from View.isSelected,
 * which the owner sets; the cell never changes it itself.
 */
package com.ixnovia.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Calendar;

/**
 * One day of the calendar grid. Days outside the shown month are dimmed, weekends and 1 January
 * are red, today is bold, days with recordings get a dot, and the selected day is highlighted. A
 * tap goes to the OnItemClick listener.
 */
public class DateWidgetDayCell extends View {

	public interface OnItemClick {
		void OnClick(DateWidgetDayCell item);
	}

	public int iDateYear = 0;
	public int iDateMonth = 0;
	public int iDateDay = 0;

	private boolean bToday = false;
	private boolean bHoliday = false;
	private boolean bIsActiveMonth = false;
	private boolean bRecord = false;
	/**
	 * Null until setItemClick is called; taps before that do nothing.
	 */
	private OnItemClick itemClick = null;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public DateWidgetDayCell(Context context, int iWidth, int iHeight) {
		super(context);
		setLayoutParams(new LinearLayout.LayoutParams(iWidth, iHeight));
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itemClick != null) {
					itemClick.OnClick(DateWidgetDayCell.this);
				}
			}
		});
	}

	/**
	 * iMonth and iMonthViewCurrent are 0-based.
	 */
	public void setData(int iYear, int iMonth, int iDay, boolean bToday, boolean bHoliday, int iMonthViewCurrent) {
		iDateYear = iYear;
		iDateMonth = iMonth;
		iDateDay = iDay;
		this.bToday = bToday;
		this.bHoliday = bHoliday;
		// A day counts as part of the shown month only when its month equals the view's month; the
		// year isn't compared.
		this.bIsActiveMonth = iMonth == iMonthViewCurrent;
		invalidate();
	}

	public void setItemClick(OnItemClick itemClick) {
		this.itemClick = itemClick;
	}

	/**
	 * Only stores the flag and doesn't call invalidate, so the dot appears on the next redraw.
	 */
	public void setRecordDay(boolean bRecord) {
		this.bRecord = bRecord;
	}

	public boolean getRecord() {
		return bRecord;
	}

	public Calendar getDate() {
		Calendar calendar = Calendar.getInstance();
		// clear() comes first so the returned Calendar is midnight of that day instead of carrying
		// the current time of day.
		calendar.clear();
		calendar.set(iDateYear, iDateMonth, iDateDay);
		return calendar;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();

		if (isSelected()) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.rgb(0x42, 0x8b, 0xca));
			canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) * 0.42f, paint);
		}

		// The first match wins, so a selected day's text is white even when it is in another month
		// or is a holiday.
		int color;
		if (isSelected()) {
			color = Color.WHITE;
		} else if (!bIsActiveMonth) {
			color = Color.LTGRAY;
		} else if (bHoliday) {
			color = Color.rgb(0xd3, 0x2f, 0x2f);
		} else {
			color = Color.DKGRAY;
		}
		paint.setColor(color);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(h * 0.35f);
		paint.setTypeface(bToday ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		// Centers the text vertically, since ascent is negative: with ascent -26 and descent 7 at
		// h 100, the baseline is 50 + 9.5 = 59.5.
		float y = h / 2f - (paint.descent() + paint.ascent()) / 2f;
		canvas.drawText(String.valueOf(iDateDay), w / 2f, y, paint);

		if (bRecord && bIsActiveMonth) {
			paint.setColor(isSelected() ? Color.WHITE : Color.rgb(0xff, 0x98, 0x00));
			// The dot's radius is 5% of the height but at least 2 px; for h 30 that is 1.5, which
			// is raised to 2.
			canvas.drawCircle(w / 2f, h * 0.82f, Math.max(2f, h * 0.05f), paint);
		}
	}
}
