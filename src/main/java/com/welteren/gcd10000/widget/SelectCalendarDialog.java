/*
 * Inflates a calendar layout into an AlertDialog sized to the whole display and wires the
 * previous, today and next arrows to the embedded calendar. The dialog registers itself as the
 * calendar's event listener and keeps the last reported year and month. It then passes each month
 * or day event on to the listener stored by setSoftCalendarEvent. Views and the dialog are only
 * created in showDialog, so the other methods that touch them must be called after it.
 */
package com.welteren.gcd10000.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.core.ui.widget.calendar.WelteRenCalendar;
import com.welteren.gcd10000.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Full-screen dialog around an WelteRenCalendar with previous, today and next controls. It
 * forwards the calendar's month and day events to the listener passed to setSoftCalendarEvent.
 */
public class SelectCalendarDialog implements View.OnClickListener, WelteRenCalendar.IWelteRenCalendarEvent {

	/**
	 * 普通消息框，两个按钮和标题
	 */
	public static final int DIALOG_STYLE_NORMAL = 1;
	/**
	 * 加载框，无按钮无标题
	 */
	public static final int DIALOG_STYLE_LOADING = 2;
	/**
	 * 升级提示框,无标题，一个按钮
	 */
	public static final int DIALOG_STYLE_UPDATE = 3;
	/**
	 * 下载提示框,无标题，无按钮
	 */
	public static final int DIALOG_STYLE_DOWNLOAD = 4;
	/**
	 * 提醒提示框,无标题，一个按钮
	 */
	public static final int DIALOG_STYLE_PROMPT = 5;
	 /**
	  * Null until showDialog runs. setCanceledOnTouchOutside, setCancelable, cancel, dismiss and
	  * isShowing all dereference it.
	  */
	 AlertDialog dialog;
	String title_str, content_str, btn1_str, btn2_str;
	Context context;
	private DialogInterface.OnCancelListener onCancelListener;
	private OnButtonOkListener onButtonOkListener;
	private OnButtonCancelListener onButtonCancelListener;
	private int style = 999;

	private AdapterView.OnItemClickListener onItemClickListener;

	private WelteRenCalendar.IWelteRenCalendarEvent mSoftCalendarEvent;
	private WelteRenCalendar ll_calendar;
	private ImageView iv_mydate_prev;
	private ImageView iv_mydate_today;
	private ImageView iv_mydate_next;
	private TextView mydate_yearandmonth;
	private RelativeLayout rl_top;
	/**
	 * Year and month last reported by the calendar. updateCalendarData uses them to redraw the
	 * header text.
	 */
	private int iCurrentYear;
	private int iCurrentMonth;
	@SuppressWarnings("unused")
	private int iCurrentDay;
	String[] list_data = {};

	private boolean isFlag = false;

	public SelectCalendarDialog(Context context) {
		this.context = context;
		title_str = "";
		content_str = "";
		btn1_str = "";
		btn2_str = "";
	}

	public SelectCalendarDialog(Context context, String title, String content,
			String btn1, String btn2) {
		this.context = context;
		title_str = title;
		content_str = content;
		btn1_str = btn1;
		btn2_str = btn2;
	}

	public void showDialog() {
		
		View view = LayoutInflater.from(context).inflate(
				R.layout.dialog_select_calendar, null);
		
		ll_calendar = (WelteRenCalendar) view.findViewById(R.id.ll_calendar);
		iv_mydate_prev = (ImageView) view.findViewById(R.id.iv_mydate_prev);
		iv_mydate_today = (ImageView) view.findViewById(R.id.iv_mydate_today);
		iv_mydate_next = (ImageView) view.findViewById(R.id.iv_mydate_next);
		mydate_yearandmonth = (TextView) view
				.findViewById(R.id.mydate_yearandmonth);
		rl_top = (RelativeLayout) view.findViewById(R.id.rl_top);

		Date currentDate = new Date();
		Calendar currentCalendar = Calendar.getInstance();
		currentCalendar.setTime(currentDate);
		// The header starts from these fixed values, formatted by %04d-%02d as "0001-03", until a
		// calendar event overwrites them.
		iCurrentYear = 1;
		iCurrentMonth = 3;
		mydate_yearandmonth.setText(String.format("%04d-%02d", iCurrentYear,
				iCurrentMonth));

		ll_calendar.setSoftCalendarEvent(this);
		iv_mydate_prev.setOnClickListener(this);
		iv_mydate_today.setOnClickListener(this);
		iv_mydate_next.setOnClickListener(this);
		rl_top.setOnClickListener(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		dialog = builder.create();
		dialog.show();
		// The content view is set after show(), once the dialog has been created, so the inflated
		// layout replaces the content AlertDialog installs during creation.
		dialog.setContentView(view);
		/**
		 * 获取屏幕的宽和高
		 */
		
		WindowManager m = this.dialog.getWindow().getWindowManager();
		Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高
		android.view.WindowManager.LayoutParams p = this.dialog.getWindow().getAttributes(); // 获取对话框当前的参数值
		// Copies the default display's full width and height into the window attributes, so the
		// dialog covers the screen.
		p.width = d.getWidth(); // 宽度设置为屏幕
		p.height = d.getHeight(); // 高度设置

		Window wind = this.dialog.getWindow();
		wind.setAttributes(p); // 设置生效
		// When the layout contains the calendar, isFlag becomes true, the anchor view is cleared
		// and the calendar jumps to today's date.
		if( ll_calendar != null ) {
			isFlag = true;
			ll_calendar.setAnchorView(null);
			ll_calendar.toToday();
		}
		// Because isFlag was just set whenever ll_calendar exists, this branch runs only when the
		// calendar view was not found. It then reports the cached year and month directly.
		if( mSoftCalendarEvent != null && isFlag == false ) {
			isFlag = false;
			mSoftCalendarEvent.onChangeCurrentMonth(iCurrentYear, iCurrentMonth);
		}
	}

	public void setTitle(final String title) {
		title_str = title;
	}

	public void setTitle(final int id) {
		title_str = context.getResources().getString(id);
	}

	public void setListData(String[] data) {
		list_data = data;
	}

	/**
	 * Needs the dialog built by showDialog.
	 */
	public void setCanceledOnTouchOutside(final boolean bool) {
		dialog.setCanceledOnTouchOutside(bool);
	}

	public void setOnItemClickListener(final AdapterView.OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	public void setCancelable(final boolean bool) {
		dialog.setCancelable(bool);
	}

	public void cancel() {
		dialog.cancel();
	}

	public void dismiss() {
		dialog.dismiss();
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}

	public void setBtnListener(TextView tv_cancel, TextView tv_ok) {
	}

	public void setStyle(final int style) {
		this.style = style;
	}

	public void setOnButtonOkListener(final OnButtonOkListener onButtonOkListener) {
		this.onButtonOkListener = onButtonOkListener;
	}

	public void setOnButtonCancelListener(final OnButtonCancelListener onButtonCancelListener) {
		this.onButtonCancelListener = onButtonCancelListener;
	}

	public void setOnCancelListener(final DialogInterface.OnCancelListener onCancelListener) {
		this.onCancelListener = onCancelListener;
	}

	public interface OnButtonOkListener {
		void onClick();
	}

	public interface OnButtonCancelListener {
		void onClick();
	}

	@Override
	public void onClick(View v) {
		// The three arrows drive the calendar's month navigation. A tap on the top bar rl_top
		// closes the dialog.
		int id = v.getId();
		if (id == R.id.iv_mydate_prev) {
            ll_calendar.toLastMonth();
        } else if (id == R.id.iv_mydate_today) {
            ll_calendar.toToday();
        } else if (id == R.id.iv_mydate_next) {
            ll_calendar.toNextMonth();
        } else if (id == R.id.rl_top) {
        	dismiss();
        }
		
	}

	@Override
	public void onChangeCurrentMonth(int iYear, int iMonth) {
		// Caches the month before forwarding it, so a later updateCalendarData shows the header
		// for this month.
		iCurrentYear = iYear;
		iCurrentMonth = iMonth;
		
		if( mSoftCalendarEvent != null ) {
			mSoftCalendarEvent.onChangeCurrentMonth(iYear, iMonth);
		}
	}

	@Override
	public void onSelectDay(int iYear, int iMonth, int iDay) {
		// The day is cached along with the month and is then passed on unchanged.
		iCurrentYear = iYear;
		iCurrentMonth = iMonth;
		iCurrentDay = iDay;
		if( mSoftCalendarEvent != null ) {
			mSoftCalendarEvent.onSelectDay(iYear, iMonth, iDay);
		}
	}
	
	/**
	 * Redraws the header from the cached year and month and passes the data to the calendar. The
	 * views come from showDialog, so this must follow it.
	 */
	public void updateCalendarData(ArrayList<String> dataArry) {

		mydate_yearandmonth.setText(String.format("%04d-%02d", iCurrentYear,
				iCurrentMonth));
		ll_calendar.updateCalendarData(dataArry);
	}

	/**
	 * May be called before showDialog. Each forwarding site checks for null before using it.
	 */
	public void setSoftCalendarEvent(WelteRenCalendar.IWelteRenCalendarEvent softCalendarEvent) {
		mSoftCalendarEvent = softCalendarEvent;
	}

}
