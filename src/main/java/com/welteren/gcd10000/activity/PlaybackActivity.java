/*
 * Plays back a camera's stored recordings on a time line. onCreate asks the device for its channel
 * count and for the chosen day's recordings; the answers arrive as broadcasts filtered by DID and
 * fill channelNames, records and the calendar's marked days. Releasing the time line picks the
 * recording under that time and starts playback into the single Monitor. closePlayback, guarded by
 * isPlaying, stops it before any day or channel change and in onDestroy. Every query and playback
 * call carries the one-channel mask built by mask.
 */
package com.welteren.gcd10000.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welteren.c365.util.TimeUtils;
import com.welteren.core.ui.widget.calendar.WelteRenCalendar;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.entity.RecordListVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.widget.SelectCalendarDialog;
import com.welteren.gcd10000.widget.SelectChannelPopupWindow;
import com.welteren.gcd10000.widget.TimeView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Remote playback of a camera's SD-card recordings (extras DID, name, channel): the day's
 * recordings on a time line; letting go of the line plays from that time. The date opens a
 * calendar to pick another day; a recorder's channel is picked from a list.
 */
public class PlaybackActivity extends BaseActivity implements TimeView.ITimeViewInterface,
		WelteRenCalendar.IWelteRenCalendarEvent {

	/**
	 * Record type passed to every query and playback call.
	 */
	private static final String RECORD_ALL = "all";

	private String DID;
	private int channel;
	Monitor monitor;
	private TextView tv_playback_date, tv_playback_channel;
	SelectCalendarDialog calendarDialog;
	SelectChannelPopupWindow channelWindow;
	private List<String> channelNames = new ArrayList<String>();
	/**
	 * Year and month of the calendar page, set by onChangeCurrentMonth and used to build the dates
	 * marked from the month answer.
	 */
	private String shownMonth;
	private TimeView tv_time_line;
	/**
	 * Shown day, starting at today; only its date fields feed the queries, and onPositionTimeView
	 * sets the time on a copy.
	 */
	private Calendar day = Calendar.getInstance();
	ArrayList<RecordListVO> records = new ArrayList<RecordListVO>();
	/**
	 * True between play and closePlayback, so closePlayback does nothing when no playback runs.
	 */
	private boolean isPlaying;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playback);
		initTitleView();
		hideRightOperate();
		DID = getIntent().getStringExtra("DID");
		String ch = getIntent().getStringExtra("channel");
		// A missing channel extra means channel 0; labels show channel + 1.
		channel = ch == null ? 0 : Integer.parseInt(ch);
		String name = getIntent().getStringExtra("name");
		tv_page_title.setText(name == null ? DID : name);

		monitor = new Monitor(this);
		monitor.setDID(DID);
		monitor.setMchannel(channel);
		((FrameLayout) findViewById(R.id.fl_monitor)).addView(monitor);
		tv_time_line = (TimeView) findViewById(R.id.tv_time_line);
		tv_time_line.setTimeViewInterface(this);
		tv_playback_date = (TextView) findViewById(R.id.tv_playback_date);
		tv_playback_date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				calendarDialog = new SelectCalendarDialog(PlaybackActivity.this);
				calendarDialog.setSoftCalendarEvent(PlaybackActivity.this);
				calendarDialog.showDialog();
			}
		});
		tv_playback_channel = (TextView) findViewById(R.id.tv_playback_channel);
		tv_playback_channel.setText(getString(R.string.channel_no, channel + 1));
		tv_playback_channel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup lists channelNames, which stays empty until the RET_DEVICEINFO answer
				// fills it.
				channelWindow = new SelectChannelPopupWindow(PlaybackActivity.this, new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						channelWindow.dismiss();
						// The old playback is closed before the channel changes, since
						// playbackClose and unregAVListener use the current channel.
						closePlayback();
						channel = position;
						monitor.setMchannel(channel);
						tv_playback_channel.setText(channelNames.get(position));
						queryDay();
					}
				}, channelNames);
				channelWindow.showAsDropDown(tv_playback_channel);
			}
		});

		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.Action.RET_GET_RECORDINFO_BY_DAY);
		filter.addAction(Constants.Action.RET_PLAYBACK_START);
		filter.addAction(Constants.Action.RET_DEVICEINFO);
		filter.addAction(Constants.Action.RET_GET_RECORDINFO_BY_MONTH);
		registerReceiver(receiver, filter);
		// The receiver is registered before both requests go out, so their answers have a
		// receiver.
		DevicesManage.getInstance().getDeviceInfo(DID);
		queryDay();
	}

	/** "0100000000000000" for channel 1: the 16-channel mask the record queries take. */
	private String mask() {
		// Only the character at index channel is 1; channel 3 gives 0001 followed by twelve zeros.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			sb.append(i == channel ? '1' : '0');
		}
		return sb.toString();
	}

	private void queryDay() {
		// Calendar months start at 0, hence + 1 in the shown date and in the month sent.
		tv_playback_date.setText(String.format(Locale.US, "%04d-%02d-%02d", day.get(Calendar.YEAR),
				day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH)));
		// The time line is emptied before the query, so the previous day's recordings do not stay
		// while the answer is pending.
		records.clear();
		tv_time_line.updateTimeLineData(records);
		DevicesManage.getInstance().getRecordInfoByDay(DID, mask(), RECORD_ALL, String.valueOf(day.get(Calendar.YEAR)),
				String.format(Locale.US, "%02d", day.get(Calendar.MONTH) + 1),
				String.format(Locale.US, "%02d", day.get(Calendar.DAY_OF_MONTH)));
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!DID.equals(intent.getStringExtra("DID"))) {
				return;
			}
			String result = intent.getStringExtra("result");
			if (Constants.Action.RET_DEVICEINFO.equals(intent.getAction())) {
				// With an ok answer the channel extra holds the channel count; otherwise one
				// channel is assumed and the channel button is hidden.
				int count = "ok".equals(result) ? Integer.parseInt(intent.getStringExtra("channel")) : 1;
				channelNames.clear();
				for (int i = 0; i < count; i++) {
					channelNames.add(getString(R.string.channel_no, i + 1));
				}
				tv_playback_channel.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
			} else if (Constants.Action.RET_GET_RECORDINFO_BY_MONTH.equals(intent.getAction())) {
				String days = intent.getStringExtra("queryResult");
				ArrayList<String> marked = new ArrayList<String>();
				// Character i of queryResult stands for day i + 1, so a 1 at index 4 marks day 05
				// of shownMonth. The ok check comes first, so a failed answer's string is never
				// read and the calendar gets an empty list.
				for (int i = 0; "ok".equals(result) && i < days.length(); i++) {
					if (days.charAt(i) == '1') {
						marked.add(String.format(Locale.US, "%s-%02d", shownMonth, i + 1));
					}
				}
				if (calendarDialog != null && calendarDialog.isShowing()) {
					calendarDialog.updateCalendarData(marked);
				}
			} else if (Constants.Action.RET_GET_RECORDINFO_BY_DAY.equals(intent.getAction())) {
				List<RecordListVO> list = (List<RecordListVO>) intent.getSerializableExtra("recordList");
				if ("ok".equals(result) && list != null) {
					// Records are added to the list cleared in queryDay; a failed or empty answer
					// still refreshes the time line and shows the no-record toast.
					records.addAll(list);
				}
				tv_time_line.updateTimeLineData(records);
				if (records.isEmpty()) {
					Toast.makeShort(PlaybackActivity.this, R.string.playback_no_record);
				}
			} else if (!"ok".equals(result)) {
				Toast.makeShort(PlaybackActivity.this, R.string.playback_fail);
			}
		}
	};

	/**
	 * Scrolling does nothing; playback starts only when the line is released.
	 */
	@Override
	public void onScrollTimeView(int hour, int minute, int second) {
	}

	/** Plays the recording under the chosen time, from that time to its end. */
	@Override
	public void onPositionTimeView(int hour, int minute, int second) {
		// A copy of day keeps the shown date unchanged while its time fields are set.
		Calendar at = (Calendar) day.clone();
		at.set(Calendar.HOUR_OF_DAY, hour);
		at.set(Calendar.MINUTE, minute);
		at.set(Calendar.SECOND, second);
		long time = at.getTimeInMillis();
		// The first record ending after the chosen time is played, so records are taken in list
		// order. Example: with 10:00-10:30 and 11:00-11:20, releasing at 10:45 gives play(11:00,
		// 11:20), and releasing at 11:05 gives play(11:05, 11:20).
		for (RecordListVO record : records) {
			long end = TimeUtils.formatP6SToMills(record.getEnd_time());
			if (time < end) {
				play(Math.max(time, TimeUtils.formatP6SToMills(record.getStart_time())), end);
				return;
			}
		}
		Toast.makeShort(this, R.string.playback_no_record);
	}

	private void play(long start, long end) {
		// Any running playback is closed first, and the monitor is registered before the start
		// request so its frames reach the view.
		closePlayback();
		DevicesManage.getInstance().regAVListener(DID, channel, monitor);
		DevicesManage.getInstance().playbackStart(DID, mask(), RECORD_ALL, TimeUtils.formatP6SToString(start),
				TimeUtils.formatP6SToString(end), channel);
		isPlaying = true;
	}

	private void closePlayback() {
		// Stops the device's playback, removes the listener and clears the last picture, only
		// while a playback runs.
		if (isPlaying) {
			isPlaying = false;
			DevicesManage.getInstance().playbackClose(DID, channel);
			DevicesManage.getInstance().unregAVListener(DID, channel, monitor);
			monitor.clearDraw();
		}
	}

	@Override
	public void onSelectDay(int year, int month, int dayOfMonth) {
		calendarDialog.dismiss();
		closePlayback();
		// The calendar reports months from 1, and Calendar counts from 0.
		day.set(year, month - 1, dayOfMonth);
		queryDay();
	}

	/** Marks the month's days that have recordings. */
	@Override
	public void onChangeCurrentMonth(int year, int month) {
		// The month answer arrives later as a broadcast and is marked only while the calendar
		// dialog is showing.
		shownMonth = String.format(Locale.US, "%04d-%02d", year, month);
		DevicesManage.getInstance().getRecordinfoByMonth(DID, mask(), RECORD_ALL, String.valueOf(year),
				String.format(Locale.US, "%02d", month));
	}

	@Override
	protected void onDestroy() {
		// Playback is closed before the receiver is removed.
		closePlayback();
		unregisterReceiver(receiver);
		super.onDestroy();
	}
}
