/*
 * Draws a horizontally scrolling 24-hour scale and lets the user drag it to pick a time of day.
 * iPosX is the scroll offset shared by onDraw, onTouchEvent and setStartTime. At 100 px per hour,
 * hour 0 sits at iPosX plus half the view width, so the view's center marks the time -iPosX / 100
 * hours. Dragging reports that time through onScrollTimeView on each move and through
 * onPositionTimeView on release. updateTimeLineData supplies recorded intervals, which are drawn
 * as filled bars above the scale.
 */
package com.welteren.gcd10000.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.entity.RecordListVO;
import com.welteren.gcd10000.entity.TimeIntervalVO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TimeView extends View{

	/**
	 * 一天的总小时数
	 */
	private int iOneDayHours = 24;
	/**
	 * 一个小时的总长度
	 */
	private int iOneHourLength = 100;
	/**
	 * 刻度线高度
	 */
	int iScaleHeight = 20;
	/**
	 * 时间段的高度
	 */
	int iTimeIntervalHeight = 100;
	/**
	 * 时间线总长度
	 */
	int iTotalLength = iOneDayHours * iOneHourLength;
	/**
	 * Scroll offset in pixels, kept between -2400 (hour 24) and 0 (hour 0) by the touch handler.
	 */
	int iPosX, iPosY;
	int width, height;
	/**
	 * Last touch point. Each move adds only the change since this point, so the offset accumulates
	 * over a drag.
	 */
	int x0, y0;
	
	private String curTime;

	public TimeView(Context context) {
		super(context, null);
	}

	public TimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	ITimeViewInterface mTimeViewInterface = null;
	public void setTimeViewInterface(ITimeViewInterface in_timeViewInterface) {
		mTimeViewInterface = in_timeViewInterface;
	}

	public interface ITimeViewInterface {
		void onPositionTimeView(int iTouchHour, int iTouchMinute, int iTouchSecond);
		void onScrollTimeView(int iTouchHour, int iTouchMinute, int iTouchSecond); 
	}

	private ArrayList<TimeIntervalVO> recordList = new ArrayList<TimeIntervalVO>();

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Cached for onDraw, which centers the scale's origin at width / 2.
		width = w;
		height = h;
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@SuppressLint("DrawAllocation")
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		// The baseline sits 50 px above the bottom edge, leaving room for the hour labels drawn 30
		// px below it.
		int iHorizontalPosY = height - 50;

		if (canvas != null) {
			Date currentDate = new Date();
			Calendar currentCalendar = Calendar.getInstance();
			currentCalendar.setTime(currentDate);
			canvas.drawLine(iPosX + width / 2, iHorizontalPosY,
					iPosX + width / 2 + iTotalLength, iHorizontalPosY, paint);
			for (int i = 0; i < (iOneDayHours); i++) {
				// The default Calendar is lenient, so hour -(24 - i) normalizes to hour i of the
				// previous day. The labels therefore read 00:00 through 23:00.
				currentCalendar.set(Calendar.HOUR_OF_DAY, -(iOneDayHours - i));
				canvas.drawLine(iPosX + width / 2 + i * iOneHourLength,
						iHorizontalPosY, iPosX + width / 2 + i * iOneHourLength,
						iHorizontalPosY - iScaleHeight, paint);
				paint = new Paint();
				paint.setTextSize(30);
				SimpleDateFormat sdf = new SimpleDateFormat("HH");
				String format = sdf.format(currentCalendar.getTime());
				format = format + ":00";
				float iTxtLen = paint.measureText(format);
				canvas.drawText(format, iPosX + width / 2 + i * iOneHourLength
						- iTxtLen / 2, iHorizontalPosY + 30, paint);
			}
			for( int i = 0; i < recordList.size(); i++ ) {
				float fStartPos = iPosX + (width / 2);
				float fEndPos = iPosX + (width / 2);
				// Seconds are converted to pixels. A start of 5400 s is 5400 / 3600 × 100 = 150 px
				// right of the origin.
				fStartPos += (float)recordList.get(i).getStartTime() / (float)3600 * iOneHourLength;
				fEndPos += (float)recordList.get(i).getEndTime() / (float)3600 * iOneHourLength;
				
				paint.setStyle(Paint.Style.FILL);
				paint.setAntiAlias(true);
				paint.setAlpha(0);
				paint.setColor(getResources().getColor(R.color.time_area));
				canvas.drawRect(fStartPos, iHorizontalPosY - iTimeIntervalHeight,
						fEndPos, iHorizontalPosY, paint);
			}
		}
	}

	private void drawTriangle(Canvas canvas, Point p1, Point p2, Point p3) {
		Path path = new Path();
		path.moveTo(p1.x, p1.y);
		path.lineTo(p2.x, p2.y);
		path.lineTo(p3.x, p3.y);
		path.close();
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			x0 = x;
			y0 = y;
			Log.i("down", "(" + x0 + "," + y0 + ")");
		}

			break;
		case MotionEvent.ACTION_MOVE: {
			// Adds the finger's horizontal movement since the last event. The clamp that follows
			// keeps the offset inside one day.
			iPosX += x - x0;
			iPosY += y - y0;
			if (iPosX <= -iOneDayHours * iOneHourLength) {
				iPosX = -iOneDayHours * iOneHourLength;
			}
			if (iPosX >= 0) {
				iPosX = 0;
			}
			// Java's truncating / and % keep every part negative. iPosX = -250 gives -2 h and -30
			// min. iPosX = -101 gives -1 h, 0 min and -36 s. The parts are negated below to give
			// 2:30:00 and 1:00:36.
			int iTouchHour = iPosX / iOneHourLength;
			int iTouchMinute = iPosX % iOneHourLength * 60 / iOneHourLength;
			int iTouchSecond = iPosX % iOneHourLength * 60 % iOneHourLength
					* 60 / iOneHourLength;
			if( mTimeViewInterface != null ) {
				mTimeViewInterface.onScrollTimeView(-iTouchHour, -iTouchMinute, -iTouchSecond);
			}

			x0 = x;
			y0 = y;

			Log.i("move", "(" + iPosX + "," + iPosX + ")");
			invalidate();
		}
			break;
		case MotionEvent.ACTION_UP: {
			// On release, the same update and clamp are applied as for a move, but the final time
			// goes to onPositionTimeView instead.
			iPosX += (x - x0);
			iPosY += (y - y0);
			if (iPosX <= -iOneDayHours * iOneHourLength) {
				iPosX = -iOneDayHours * iOneHourLength;
			}
			if (iPosX >= 0) {
				iPosX = 0;
			}

			int iTouchHour = iPosX / iOneHourLength;
			int iTouchMinute = iPosX % iOneHourLength * 60 / iOneHourLength;
			int iTouchSecond = iPosX % iOneHourLength * 60 % iOneHourLength
					* 60 / iOneHourLength;

			if( mTimeViewInterface != null ) {
				mTimeViewInterface.onPositionTimeView(-iTouchHour, -iTouchMinute, -iTouchSecond);
			}

			x0 = x;
			y0 = y;

			Log.i("up", "(" + iPosX + "," + iPosX + ")");
			invalidate();
		}
			break;
		}
		// Returning true for every event, ACTION_DOWN included, keeps the view receiving the rest
		// of the gesture.
		return true;
	}

	public void updateTimeLineData(ArrayList<RecordListVO> recordList) {
		// The parameter shadows the field. The field is cleared and refilled with a TimeIntervalVO
		// for each record, then the view is redrawn.
		this.recordList.clear();
		
		for(RecordListVO recordListVO : recordList){
			this.recordList.add(new TimeIntervalVO(recordListVO));
		}
		
		invalidate();
	}
	
	/**
	 * 设置起始时间
	 * @param iStartTime 起始时间（秒）
	 */
	public void setStartTime(int iStartTime) {
		// Converts seconds into a negative offset. 9000 s gives -(9000 / 3600 × 100) = -250. No
		// clamp is applied here, unlike in the touch handler.
		iPosX = -(int) ((float)iStartTime / (float)3600 * iOneHourLength);
		invalidate();
	}
}
