/*
 * Lets the user read and set a device's clock with wheel pickers. setUpView takes the device ID
 * from the arguments, asks DevicesManage for the device time and shows a loading dialog. The
 * receiver registered in initView closes that dialog, and on a successful read it replaces
 * calendar and refreshes the labels and wheels. The submit button writes the wheel values and the
 * chosen hour offset into that same calendar, sends it through DevicesManage, and shows the dialog
 * again until the set-result broadcast arrives.
 */
package com.welteren.gcd10000.fragment.device;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.adapter.DateNumericAdapter;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.fragment.BaseFragment;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.c365.view.WheelView;
import com.welteren.c365.view.viewinterface.OnWheelScrollListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class TimeSetFragment extends BaseFragment implements
		View.OnClickListener {
	private static final String TAG = TimeSetFragment.class.getSimpleName();
	private WheelView date_year;
	private WheelView date_month;
	private WheelView date_day;
	private WheelView date_hour;
	private WheelView date_minute;
	private WheelView date_zone;

	/**
	 * Holds the phone's local time until a successful read replaces it with the device's calendar;
	 * submit later edits and sends this same object.
	 */
	private Calendar calendar = Calendar.getInstance();
	private String DID;
	private TextView tv_time_zone;
	private TextView tv_date_time;
	/**
	 * Maps a whole-hour offset in seconds to its hour, from -39600 (-11) to 43200 (12); it is
	 * built at construction, so it is ready before any broadcast.
	 */
	private Map<Integer, Integer> zoneMap = convertTimeZone();
	private Button btn_timeset_submit;

	/**
	 * Set by regFilter so that onDestroy unregisters only a receiver that was registered, since
	 * unregistering an unknown receiver throws.
	 */
	private boolean isRegFilter = false;
	/**
	 * True while pd is showing, so the receiver dismisses the dialog at most once per
	 * initDataLoading call.
	 */
	private boolean progressShow = false;
	private ProgressDialog pd;

	public void regFilter() {
		isRegFilter = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welteren.gcd10000.RET_GET_DEVICETIME");
		filter.addAction("com.welteren.gcd10000.RET_SET_DEVICETIME");
		getActivity().registerReceiver(receiver, filter);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_set_time, container,
				false);
	}

	@Override
	protected void initView() {
		hideRightOperate();
		tv_page_title.setText(getString(R.string.set_time));
		tv_time_zone = (TextView) getView().findViewById(R.id.tv_time_zone);
		tv_date_time = (TextView) getView().findViewById(R.id.tv_date_time);
		btn_timeset_submit = (Button) getView().findViewById(
				R.id.btn_timeset_submit);
		btn_timeset_submit.setOnClickListener(this);
		// Only the zone, year, month and day wheels get this listener; each scroll recomputes the
		// day range, because year and month decide the month length.
		OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
				updateStatus();
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				updateStatus();
			}

		};

		date_zone = (WheelView) getView().findViewById(R.id.date_zone);
		// The zone wheel spans -11..12, so the item index is the offset plus 11; item 19 shows 8
		// as the starting zone.
		date_zone.setViewAdapter(new DateNumericAdapter(getActivity(), -11, 12));
		date_zone.setCurrentItem(19);
		date_zone.addScrollingListener(scrolledListener);
		date_zone.setCyclic(true);

		int curYear = calendar.get(Calendar.YEAR);
		date_year = (WheelView) getView().findViewById(R.id.date_year);
		date_year
				.setViewAdapter(new DateNumericAdapter(getActivity(), 2000, 2060));
		// Items count from the first value, so the year 2024 is item 24.
		date_year.setCurrentItem(curYear - 2000);
		date_year.addScrollingListener(scrolledListener);
		date_year.setCyclic(true);

		// Calendar.MONTH is zero-based; the +1 here and the -1 below cancel out, so March (2)
		// becomes item 2.
		int curMonth = calendar.get(Calendar.MONTH) + 1;
		date_month = (WheelView) getView().findViewById(R.id.date_month);
		date_month.setViewAdapter(new DateNumericAdapter(getActivity(), 1, 12));
		date_month.setCurrentItem(curMonth - 1);
		date_month.addScrollingListener(scrolledListener);
		date_month.setCyclic(true);

		int curDay = calendar.get(Calendar.DAY_OF_MONTH);
		date_day = (WheelView) getView().findViewById(R.id.date_day);
		date_day.setViewAdapter(new DateNumericAdapter(getActivity(), 1, 31));
		date_day.setCurrentItem(curDay - 1);
		date_day.addScrollingListener(scrolledListener);
		date_day.setCyclic(true);

		int curHour = calendar.get(Calendar.HOUR_OF_DAY);
		date_hour = (WheelView) getView().findViewById(R.id.date_hour);
		date_hour.setViewAdapter(new DateNumericAdapter(getActivity(), 0, 23));
		date_hour.setCurrentItem(curHour);
		date_hour.setCyclic(true);
		
		int curMinute = calendar.get(Calendar.MINUTE);
		date_minute = (WheelView) getView().findViewById(R.id.date_minute);
		date_minute.setViewAdapter(new DateNumericAdapter(getActivity(), 0, 59));
		date_minute.setCurrentItem(curMinute);
		date_minute.setCyclic(true);

		regFilter();
	}

	@Override
	protected void setUpView() {
		// Runs the device time request; its answer arrives later through the receiver as a
		// RET_GET_DEVICETIME broadcast.
		DID = getArguments().getString("DID");
		DevicesManage.getInstance().getDeviceSysTime(DID);
		initDataLoading();
	}
	private void initDataLoading() {
		progressShow = true;
		pd = Utils.loading(getActivity(), getString(R.string.loading));
	}

	
	/**
	 * Resizes the day wheel to the length of the selected month, scrolling it first when the
	 * selected day would fall past the new end.
	 */
	public void updateStatus() {
		int year = date_year.getCurrentItem() + 2000;
		int month = date_month.getCurrentItem() + 1;
		if (month == 1 || month == 3 || month == 5 || month == 7 || month == 8
				|| month == 10 || month == 12) {
			date_day.setViewAdapter(new DateNumericAdapter(getActivity(), 1, 31));
		} else if (month == 2) {
			boolean isLeapYear;
			// Century years are leap only when divisible by 400, so 2000 is leap and 2100 is not;
			// other years are leap when divisible by 4.
			if (year % 100 == 0) {
				if (year % 400 == 0)
					isLeapYear = true;
				else
					isLeapYear = false;
			} else {
				if (year % 4 == 0)
					isLeapYear = true;
				else
					isLeapYear = false;
			}
			if (isLeapYear) {
				// Index 28 is day 29, so only days 30 and 31 overshoot a leap February.
				if (date_day.getCurrentItem() > 28) {
					date_day.scroll(30, 2000);
				}
				date_day.setViewAdapter(new DateNumericAdapter(getActivity(), 1,
						29));
				
			} else {
				// In a common year, index 27 is day 28, so days 29 to 31 overshoot.
				if (date_day.getCurrentItem() > 27) {
					date_day.scroll(30, 2000);
				}
				date_day.setViewAdapter(new DateNumericAdapter(getActivity(), 1,
						28));
				
			}

		} else {
			// Only index 30, which is day 31, overshoots a 30-day month.
			if (date_day.getCurrentItem() > 29) {
				date_day.scroll(30, 2000);
			}
			date_day.setViewAdapter(new DateNumericAdapter(getActivity(), 1, 30));
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void initDeviceSysTime() {
		// The two labels show the device calendar's zone name and time, formatted in that
		// calendar's own time zone.
		if (calendar != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("zzz");
			sdf.setTimeZone(calendar.getTimeZone());
			String format = sdf.format(calendar.getTime());
			tv_time_zone.setText(format);
			sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm");
			sdf.setTimeZone(calendar.getTimeZone());
			format = sdf.format(calendar.getTime());
			tv_date_time.setText(format);
			// The wheels are set from a fresh Calendar holding the phone's current moment,
			// expressed in the device's time zone.
			Calendar instance = Calendar.getInstance();
			instance.setTimeZone(calendar.getTimeZone());
			TimeZone timeZone = instance.getTimeZone();
			int rawOffset = timeZone.getRawOffset();
			// The raw offset is in milliseconds: +8 h is 28800000, /1000 gives 28800, which maps
			// to 8 and selects item 19.
			Integer zone = zoneMap.get(rawOffset/1000);
			// Offsets that are not whole hours in -11..12 have no wheel entry
			if (zone != null) {
				date_zone.setCurrentItem(zone+11);
			}
			date_year.setCurrentItem(instance.get(Calendar.YEAR)-2000);
			// MONTH is zero-based, so it is already the month wheel's index.
			date_month.setCurrentItem(instance.get(Calendar.MONTH));
			date_day.setCurrentItem(instance.get(Calendar.DAY_OF_MONTH)-1);
			date_hour.setCurrentItem(instance.get(Calendar.HOUR_OF_DAY));
			date_minute.setCurrentItem(instance.get(Calendar.MINUTE));
		}
	}

	@SuppressLint("UseSparseArrays")
	private Map<Integer, Integer> convertTimeZone() {
		Map<Integer, Integer> zoneMap = new HashMap<Integer, Integer>();
		
		for (int i = -11; i <= 12; i++) {
			zoneMap.put(i*3600, i);
		}
		return zoneMap;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (isRegFilter) {
			getActivity().unregisterReceiver(receiver);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) { 
		case R.id.btn_timeset_submit:
			submit();
			break;
		default:
			break;
		}
	}

	private void submit() {
		// Each index is converted back to its value: zone item 19 gives 8, year item 24 gives
		// 2024, and day item 0 gives day 1.
		int zone = date_zone.getCurrentItem()-11;
		int year = date_year.getCurrentItem() + 2000;
		int month = date_month.getCurrentItem();
		int day = date_day.getCurrentItem() + 1;
		int hour = date_hour.getCurrentItem();
		int minute = date_minute.getCurrentItem();
		
		TimeZone timeZone = calendar.getTimeZone();
		// For an offset of 8, this sets a raw offset of 8*3600*1000 = 28800000 ms on the
		// calendar's zone.
		timeZone.setRawOffset(zone*3600*1000);
		calendar.setTimeZone(timeZone);
		
		// The month stays zero-based, as Calendar.set expects; seconds and milliseconds keep their
		// previous values.
		calendar.set(year, month, day, hour, minute);
		
		DevicesManage.getInstance().setDeviceSysTime(DID, calendar);
		
		// Reopens the dialog; the RET_SET_DEVICETIME broadcast closes it.
		initDataLoading();
	}
	
	
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The dialog is dismissed on either result, before its outcome is checked.
			if (progressShow) {
				progressShow = false;
				pd.dismiss();
			}
			String action = intent.getAction();
			if ("com.welteren.gcd10000.RET_GET_DEVICETIME".equals(action)) {
				String result = intent.getStringExtra("result");
				if ("ok".equals(result)) {
					// The device's calendar replaces the local one, so later submits edit the
					// device's zone object.
					calendar = (Calendar) intent
							.getSerializableExtra("time");
					initDeviceSysTime();
				}
			} else if("com.welteren.gcd10000.RET_SET_DEVICETIME".equals(action)) {
				String result = intent.getStringExtra("result");
				if ("ok".equals(result)) {
					// On success the host activity closes; on failure the screen stays open and
					// the user can submit again.
					Toast.makeShort(getActivity(), getString(R.string.time_set_success));
					getActivity().finish();
				} else {
					Toast.makeShort(getActivity(), getString(R.string.time_set_fail));
				}
				Log.e(TAG, "timer");
			}

		}

	};
	
	
}
