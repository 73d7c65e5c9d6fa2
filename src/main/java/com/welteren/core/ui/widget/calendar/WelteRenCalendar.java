/*
 * Month-grid calendar view built on a GridView and a CalendarAdapter. setAnchorView must be called
 * first, since it inflates the layout and creates the grid and adapter that the other methods use.
 * Swipes and taps on days outside the shown month move the month offset jumpMonth and report the
 * resulting year and month through IWelteRenCalendarEvent, while taps on days of the shown month
 * highlight the cell and report the day. The grid is rebuilt only by setAnchorView, toToday and
 * updateCalendarData.
 */
package com.welteren.core.ui.widget.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.core.ui.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * @des   日历控件，根据系统时间显示每天数据，并通过回调接口通知选中日期和月份切换
 */
public class WelteRenCalendar extends LinearLayout 
{
	/**
	 * Dates handed to the adapter for marking; being a set, repeated dates collapse into one.
	 */
	private Set<String> dataSet = new HashSet<String>();  					//日历数据
	
	private CalendarAdapter mAdapterCalendar;
	private String checkDate;
	/**
	 * Static, so the month offset is shared by every instance; toToday resets it to 0.
	 */
	private static int jumpMonth = 0;										//每次滑动，增加或减去一个月,默认为0（即显示当前月）
	private static int jumpYear = 0;
	private int cur_year = 0;
	private int cur_month = 0;
	private int cur_day = 0;
	
	private float mDownX;
	private Context mContext;
	
	private View mRoot;
	private GridView mGridView;
	private View mAnchor;
	
	private IWelteRenCalendarEvent mSoftCalendarEvent;
	
	public WelteRenCalendar(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		mContext = context;
		Calendar calendar = Calendar.getInstance();
		cur_year  = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so 1 is added to keep cur_month in the range 1 to 12 that
		// changeYear expects.
		cur_month = calendar.get(Calendar.MONTH) + 1;
		cur_day   = calendar.get(Calendar.DAY_OF_MONTH); 
		
		removeAllViews();
	}
	
	protected View makeControllerView() 
	{
		Log.e("View", "makeControllerView");
		LayoutInflater inflate = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRoot = inflate.inflate(R.layout.layout_welteren_calendar, null);
		initControllerView(mRoot);
		return mRoot;
	}
	
	public void setAnchorView(View view)
	{
		mAnchor = view;
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		removeAllViews();
		View v = makeControllerView();
		addView(v, frameParams);
	}
	
	/**
	 * @desc:	初始化界面控件
	 * @des:    添加数据
	 */
	private void initControllerView(View view) 
	{
		mGridView = (GridView) view.findViewById(R.id.gridview);
		Date date = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Today's date, formatted as yyyy-MM-dd, is the initial checkDate given to the adapter.
		checkDate = DateConvertUtils.convertDate(calendar.getTime(), "yyyy-MM-dd");
		mAdapterCalendar = new CalendarAdapter(mContext, mContext.getResources(), 
				jumpMonth, jumpYear, cur_year,cur_month, cur_day, checkDate, dataSet);
		mGridView.setAdapter(mAdapterCalendar);
		
		mGridView.setOnTouchListener(new OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				switch (event.getAction()) 
				{
				case MotionEvent.ACTION_DOWN:
					mDownX = event.getX();
					break;
				case MotionEvent.ACTION_UP:
					float lastX = event.getX();
					float disX = lastX - mDownX;
					mDownX = lastX;
					// A release more than 60 px right of the press goes to the previous month, and
					// more than 60 px left goes to the next; smaller moves change nothing here.
					if (disX > 60)
					{
						toLastMonth();
					} 
					else if (disX < -60) 
					{
						toNextMonth();
					}
					break;
				}
				// Returning false leaves the event to the GridView, so item clicks still fire
				// after this listener runs.
				return false;
			}
		});
		
		/**
		 * @desc:  GridView 触屏回调
		 */
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			@SuppressLint("NewApi")
			public  void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Positions are compared with the adapter's start and end positions shifted down
				// by 7: inside that range is a day of the shown month, below it a day of the
				// previous month, and above it a day of the next.
				int startPosition = mAdapterCalendar.getStartPositon();
				int endPosition   = mAdapterCalendar.getEndPosition();
				String scheYear   = mAdapterCalendar.getShowYear();					//当前显示的年
				String scheMonth  = mAdapterCalendar.getShowMonth();				//当前显示的月
				
				//点击每一个item时，返回item中的内容 回调
				if (startPosition <= position + 7 && position <= endPosition - 7) 
				{
					// Clears the background of every visible cell first, so that only the tapped
					// cell stays highlighted.
					ArrayList<View> touchables = parent.getTouchables();
					for (View v : touchables) 
					{
						TextView tvtext = (TextView) v.findViewById(R.id.tvtext);
						tvtext.setBackground(null);
					}
					
					// The cell text holds the day number before the first dot.
					String scheDay = mAdapterCalendar.getDateByClickItem(position).split("\\.")[0];
					Calendar calendar = Calendar.getInstance();
					// Calendar months are zero-based, so scheMonth - 1 is the shown month.
					calendar.set(Integer.parseInt(scheYear),Integer.parseInt(scheMonth)-1, Integer.parseInt(scheDay));
				    checkDate = DateConvertUtils.convertDate(calendar.getTime(), "yyyy-MM-dd");

					Drawable drawable = getResources().getDrawable(R.drawable.click_day_bgc); 
					TextView tvtext = (TextView) view.findViewById(R.id.tvtext);
					tvtext.setBackground(drawable);
					tvtext.setTextColor(Color.BLACK);
					
					if(mSoftCalendarEvent != null)
					{
						mSoftCalendarEvent.onSelectDay(Integer.valueOf(scheYear), Integer.valueOf(scheMonth), Integer.valueOf(scheDay));
					}
				}
				// 当选择的某一天在上一个月时，上一月的前几天会出现在上月区，当点击上月区，切换到上一月
				else if (position < startPosition - 7) 
				{
					String scheDay = mAdapterCalendar.getDateByClickItem(position).split("\\.")[0];
					Calendar calendar = Calendar.getInstance();
					// scheMonth - 2 is the previous month; for a shown January it is -1, which the
					// lenient Calendar rolls to December of the year before.
					calendar.set(Integer.parseInt(scheYear),Integer.parseInt(scheMonth)- 2, Integer.parseInt(scheDay));
				    checkDate = DateConvertUtils.convertDate(calendar.getTime(), "yyyy-MM-dd");
					toLastMonth();
				} 
				// 当选择的某一天在下一个月时，下一个月的几天会出现在下月区，当点击下月区，切换到下一月
				else if (position > endPosition - 7) 
				{
					String scheDay = mAdapterCalendar.getDateByClickItem(position).split("\\.")[0];
					Calendar calendar = Calendar.getInstance();
					// In zero-based terms, scheMonth unchanged is the next month; a shown December
					// gives 12, which rolls to January of the next year.
					calendar.set(Integer.parseInt(scheYear),Integer.parseInt(scheMonth), Integer.parseInt(scheDay));
				    checkDate = DateConvertUtils.convertDate(calendar.getTime(), "yyyy-MM-dd");
					toNextMonth();
				}
			}
		});
	}
 
	/**
	 * @desc:	点击今天，跳回当前月（系统当前时间）
	 */
	public void toToday()
	{
		// Rebuilds the adapter at offset 0 with today as checkDate, then reports the adapter's
		// current year and month.
		jumpMonth = 0;
		Date date = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		checkDate = DateConvertUtils.convertDate(calendar.getTime(), "yyyy-MM-dd");
		mAdapterCalendar = new CalendarAdapter(mContext, getResources(),
				jumpMonth, jumpYear, cur_year, cur_month,cur_day, checkDate, dataSet);
		mGridView.setAdapter(mAdapterCalendar);
		
		if(mSoftCalendarEvent != null)
		{
			mSoftCalendarEvent.onChangeCurrentMonth(Integer.valueOf(mAdapterCalendar.getCurrentYear()), 
					Integer.valueOf(mAdapterCalendar.getCurrentMonth()));
		}
	}
	
 
	/**
	 * @desc:    下一月 回调
	 */
	public void toNextMonth() 
	{
		// Only moves the offset and reports the new year and month; the grid shows the new month
		// only after a rebuild such as updateCalendarData.
		jumpMonth++;
		
		if(mSoftCalendarEvent != null)
		{
			int[] yearMonth = new int[2] ;
			changeYear(jumpMonth, jumpYear, cur_year, cur_month, cur_day, yearMonth);
			mSoftCalendarEvent.onChangeCurrentMonth(Integer.valueOf(yearMonth[0]), Integer.valueOf(yearMonth[1])); 
		}
	}
	
 
	/**
	 * @desc:    上一月 回调
	 */
	public void toLastMonth() 
	{
		jumpMonth--;// 上一个月
		if(mSoftCalendarEvent != null)
		{
			int[] yearMonth = new int[2] ;
			changeYear(jumpMonth, jumpYear, cur_year, cur_month, cur_day, yearMonth);
			mSoftCalendarEvent.onChangeCurrentMonth(Integer.valueOf(yearMonth[0]), Integer.valueOf(yearMonth[1]));
		}
	}
	
	
	/**
	 * @desc:	事件信息更新
	 * @param dataArry
	 */
	public void updateCalendarData(ArrayList<String> dataArry)
	{
		dataSet.clear();
		for(int i = 0; i < dataArry.size(); ++i)
		{
			dataSet.add(dataArry.get(i));
		}
			
		// The new adapter takes the current jumpMonth and checkDate, so it shows the month that
		// swipes have moved to.
		mAdapterCalendar = new CalendarAdapter(mContext, getResources(),jumpMonth, jumpYear, cur_year,
				cur_month, cur_day, checkDate, dataSet);
		mGridView.setAdapter(mAdapterCalendar);
	}
	
	
	/**
	 * @desc:   设置回掉接口
	 * @param softCalendarEvent
	 */
	public void setSoftCalendarEvent(IWelteRenCalendarEvent softCalendarEvent)
	{
		mSoftCalendarEvent = softCalendarEvent;
	}
	
	/**
	 * @desc:	日历控件回掉接口
	 */
	public interface IWelteRenCalendarEvent
	{
		void onSelectDay(int year, int month, int day);		//选中某一天
		void onChangeCurrentMonth(int year, int month);		//更换月份
	}
	
	
	/**
	 * Turns a base year and month plus a month offset into a year and a month from 1 to 12,
	 * written to arry[0] and arry[1] only when arry has at least two slots.
	 */
	public void changeYear(int jumpMonth, int jumpYear, int year_c, int month_c, int day_c, int[] arry)
	{
		int stepYear  = year_c  + jumpYear;
		int stepMonth = month_c + jumpMonth;
		
		if (stepMonth > 0) 
		{
			// 往下一个月滑动
			if (stepMonth % 12 == 0) 
			{
				// A multiple of 12 means December of the year before: base 2020-11 with offset +1
				// gives stepMonth 12 and so 2020-12, while offset +2 gives 13 and so 2021-01.
				stepYear  = year_c + stepMonth / 12 - 1;
				stepMonth = 12;
			}
			else
			{
				stepYear  = year_c + stepMonth / 12;
				stepMonth = stepMonth % 12;
			}
		} 
		else 
		{
			// 往上一个月滑动
			stepYear  = year_c - 1 + stepMonth / 12;
			// With Java's truncating division and remainder and base year 2020, stepMonth 0 gives
			// 2019-12, -1 gives 2019-11, and -12 gives 2018-12.
			stepMonth = stepMonth % 12 + 12;
			if (stepMonth % 12 == 0) 
			{
				
			}
		}
		
		if(arry != null && arry.length > 1)
		{
			arry[0] = stepYear;
			arry[1] = stepMonth;
		}
	}
}
