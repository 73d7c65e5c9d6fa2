/*
 * Draws a weekday's short localized name centered in its column, red for Saturday and Sunday and
 * dark gray otherwise.
 */
package com.ixnovia.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Weekday name above one column of the calendar.
 */
public class DateWidgetDayHeader extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int iWeekDay = Calendar.SUNDAY;

	public DateWidgetDayHeader(Context context, int iWidth, int iHeight) {
		super(context);
		setLayoutParams(new LinearLayout.LayoutParams(iWidth, iHeight));
	}

	/**
	 * iWeekDay is a Calendar.SUNDAY..SATURDAY value.
	 */
	public void setData(int iWeekDay) {
		this.iWeekDay = iWeekDay;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// getShortWeekdays is indexed by the Calendar constants 1..7, so iWeekDay indexes it
		// directly and index 0 is never read. Building new symbols on each draw picks up the
		// current default locale.
		String name = new DateFormatSymbols().getShortWeekdays()[iWeekDay];
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(getHeight() * 0.3f);
		boolean weekend = iWeekDay == Calendar.SATURDAY || iWeekDay == Calendar.SUNDAY;
		paint.setColor(weekend ? Color.rgb(0xd3, 0x2f, 0x2f) : Color.DKGRAY);
		// Uses the same vertical centering as the day cells: half the sum of ascent and descent is
		// taken off the middle.
		float y = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
		canvas.drawText(name, getWidth() / 2f, y, paint);
	}
}
