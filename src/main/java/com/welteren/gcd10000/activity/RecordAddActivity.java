/*
 * Screen for adding or editing a device's weekly recording plan: the user picks a recording type,
 * a start and end slot from 49 spinner entries and a set of weekdays, then submit sends one
 * schedule entry per day to DevicesManage. The selections live in widget state rather than in
 * fields: the type in the buttons' selected flags, the days in whether each check image is GONE,
 * and the times in startTime and endTime, which the spinner listeners keep in step. onCreate reads
 * the device id, channel, existing per-day schedules and an optional record to edit, then builds
 * the views. A broadcast receiver registered in setUpView and removed in onDestroy reports errors
 * from schedule replies and closes the screen once a set reply says "ok".
 */
package com.welteren.gcd10000.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.entity.RecordVO;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordAddActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Device id and channel from the launching intent, passed unchanged to setRecordSchedule in
	 * submit.
	 */
	private String DID;
	private String channel;
	private String type;
	private RecordVO record;
	/**
	 * Existing schedule string per weekday, keyed "0" (Sunday) to "6" (Saturday); onCreate
	 * replaces this empty map with the intent extra.
	 */
	private Map<String, String> scheMap = new HashMap<String, String>();

	private LinearLayout ll_sunday, ll_monday, ll_tuesday, ll_wednesday,
			ll_thursday, ll_friday, ll_saturday, ll_selectall;
	/**
	 * Day selection is kept only in these images' visibility: GONE means the day is off, and any
	 * other value means it is on, as submit reads it.
	 */
	private ImageView iv_sunday, iv_monday, iv_tuesday, iv_wednesday,
			iv_thursday, iv_friday, iv_saturday, iv_selectall;
	/**
	 * Timer, alarm and motion buttons act as a single-choice group through their selected flags,
	 * which map to type "1", "2" and "3".
	 */
	private Button btn_record_timer, btn_record_alarm, btn_record_move,
			btn_record_submit;
	private Spinner sn_start_time, sn_end_time;
	private ProgressDialog pd;
	/**
	 * Set by regFilter so that onDestroy unregisters the receiver only when it was registered.
	 */
	private boolean isRegFilter = false;

	/**
	 * When true, the receiver dismisses pd on the next broadcast; nothing shown here sets it.
	 */
	private boolean progressShow = false;
	/**
	 * Current spinner choices as text; submit and the start listener turn them into slot numbers
	 * with Utils.convertRecordNo.
	 */
	private String startTime = "00:00";
	private String endTime = "00:00";
	/**
	 * Shared by both spinner adapters, so position n in either spinner is the same time text.
	 */
	private List<String> list = new ArrayList<String>();

	private Context mcontext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_record_add);
		mcontext = this;

		Intent intent = getIntent();
		DID = intent.getStringExtra("DID");
		channel = intent.getStringExtra("channel");
		// A missing extra makes getSerializableExtra return null, which replaces the empty map.
		scheMap = (HashMap<String, String>) intent
				.getSerializableExtra("scheMap");
		// When present, setUpView pre-fills the form from it (edit mode); when null, the form
		// starts blank.
		record = (RecordVO) intent.getSerializableExtra("record");

		// setUpView needs the views that initView looks up, so the order matters.
		initTitleView();
		initView();
		setUpView();
	}

	protected void initView() {
		showLeftOpreate();
		tv_page_title.setText(getString(R.string.record_add_plan));
		hideRightOperate();

		ll_sunday = (LinearLayout) findViewById(R.id.ll_sunday);
		ll_monday = (LinearLayout) findViewById(R.id.ll_monday);
		ll_tuesday = (LinearLayout) findViewById(R.id.ll_tuesday);
		ll_wednesday = (LinearLayout) findViewById(R.id.ll_wednesday);
		ll_thursday = (LinearLayout) findViewById(R.id.ll_thursday);
		ll_friday = (LinearLayout) findViewById(R.id.ll_friday);
		ll_saturday = (LinearLayout) findViewById(R.id.ll_saturday);
		ll_selectall = (LinearLayout) findViewById(R.id.ll_selectall);

		iv_sunday = (ImageView) findViewById(R.id.iv_sunday);
		iv_monday = (ImageView) findViewById(R.id.iv_monday);
		iv_tuesday = (ImageView) findViewById(R.id.iv_tuesday);
		iv_wednesday = (ImageView) findViewById(R.id.iv_wednesday);
		iv_thursday = (ImageView) findViewById(R.id.iv_thursday);
		iv_friday = (ImageView) findViewById(R.id.iv_friday);
		iv_saturday = (ImageView) findViewById(R.id.iv_saturday);
		iv_selectall = (ImageView) findViewById(R.id.iv_selectall);

		btn_record_timer = (Button) findViewById(R.id.btn_record_timer);
		btn_record_alarm = (Button) findViewById(R.id.btn_record_alarm);
		btn_record_move = (Button) findViewById(R.id.btn_record_move);
		btn_record_submit = (Button) findViewById(R.id.btn_record_submit);

		sn_start_time = (Spinner) findViewById(R.id.sn_start_time);
		sn_end_time = (Spinner) findViewById(R.id.sn_end_time);

		// Every day, and select-all, starts unchecked; in edit mode setUpView later shows the days
		// stored in the record.
		hideAllImg(iv_sunday, iv_monday, iv_tuesday, iv_wednesday,
				iv_thursday, iv_friday, iv_saturday, iv_selectall);
		btnLLWeek(ll_sunday, ll_monday, ll_tuesday, ll_wednesday, ll_thursday,
				ll_friday, ll_saturday, ll_selectall);
		// Timer is the default type for a new plan; edit mode may move the selection.
		btn_record_timer.setSelected(true);
		btn_record_timer.setOnClickListener(this);
		btn_record_alarm.setOnClickListener(this);
		btn_record_move.setOnClickListener(this);
		btn_record_submit.setOnClickListener(this);

	}

	/**
	 * Sends every day row's click to onClick, which tells them apart by view id.
	 */
	private void btnLLWeek(LinearLayout... lls) {
		for (LinearLayout ll : lls) {
			ll.setOnClickListener(this);
		}
	}

	private void hideAllImg(ImageView... imgs) {
		for (ImageView view : imgs)
			view.setVisibility(View.GONE);
	}

	/**
	 * Fills both spinners, wires their listeners and, for an existing record, selects its times,
	 * type and days.
	 */
	protected void setUpView() {
		regFilter();

		// i runs from 0 to 48 inclusive, giving 49 entries; the code later uses convertRecordNo's
		// result directly as a spinner position.
		for (int i = 0; i <= 48; i++) {
			String time = Utils.convertRecordTime(i);
			list.add(time);
		}
		ArrayAdapter<String> startAdapter = new ArrayAdapter<String>(mcontext,
				android.R.layout.simple_spinner_item, list);
		startAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sn_start_time.setAdapter(startAdapter);

		sn_start_time.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> views, View view, int position,
					long id) {
				// Start slot 10 with end slot 4 moves the end spinner to slot 10, and submit then
				// still rejects the equal pair.
				startTime = list.get(position);
				int start = Utils.convertRecordNo(startTime);
				int end = Utils.convertRecordNo(endTime);

				// Move the end time forward when it would precede the start time
				if (start > end) {
					endTime = startTime;
					sn_end_time.setSelection(start, true);
				}
				view.setVisibility(View.VISIBLE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> views) {
				views.setVisibility(View.VISIBLE);
			}
		});

		ArrayAdapter<String> endAdapter = new ArrayAdapter<String>(mcontext,
				android.R.layout.simple_spinner_item, list);
		endAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sn_end_time.setAdapter(endAdapter);

		sn_end_time.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> views, View view, int position,
					long id) {
				// Only stores the choice; the ordering check lives in the start listener and in
				// submit.
				endTime = list.get(position);
				view.setVisibility(View.VISIBLE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> views) {
				views.setVisibility(View.VISIBLE);
			}
		});
		// Edit mode: the fields are set before setSelection, so when the listeners fire they
		// compare the record's own times.
		if (record != null) {
			startTime = record.getStartTime();
			endTime = record.getEndTime();

			// This local type shadows the field; the field is assigned only in submit.
			String type = record.getType();
			String weeks = record.getWeek();

			int startno = Utils.convertRecordNo(startTime);
			int endno = Utils.convertRecordNo(endTime);
			// Relies on convertRecordNo returning the same index that convertRecordTime(int) was
			// called with when list was filled.
			sn_start_time.setSelection(startno, true);
			sn_end_time.setSelection(endno, true);
			// A type other than "1", "2" or "3" leaves timer selected as initView set it.
			if ("1".equals(type)) {
				btn_record_timer.setSelected(true);
				btn_record_alarm.setSelected(false);
				btn_record_move.setSelected(false);
			} else if ("2".equals(type)) {
				btn_record_timer.setSelected(false);
				btn_record_alarm.setSelected(true);
				btn_record_move.setSelected(false);
			} else if ("3".equals(type)) {
				btn_record_timer.setSelected(false);
				btn_record_alarm.setSelected(false);
				btn_record_move.setSelected(true);
			}
			
			// weeks is matched by digit character, using the same 0 = Sunday to 6 = Saturday
			// numbering as the scheMap keys.
			if (weeks.contains("0"))
				iv_sunday.setVisibility(View.VISIBLE);
			if (weeks.contains("1"))
				iv_monday.setVisibility(View.VISIBLE);
			if (weeks.contains("2"))
				iv_tuesday.setVisibility(View.VISIBLE);
			if (weeks.contains("3"))
				iv_wednesday.setVisibility(View.VISIBLE);
			if (weeks.contains("4"))
				iv_thursday.setVisibility(View.VISIBLE);
			if (weeks.contains("5"))
				iv_friday.setVisibility(View.VISIBLE);
			if (weeks.contains("6"))
				iv_saturday.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The receiver listens for device info and for get and set replies about the record schedule.
	 */
	public void regFilter() {
		isRegFilter = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
		filter.addAction("com.welteren.gcd10000.RET_GET_RECORD_SCHEDULE");
		filter.addAction("com.welteren.gcd10000.RET_SET_RECORD_SCHEDULE");
		mcontext.registerReceiver(receiver, filter);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isRegFilter)
			unregisterReceiver(receiver);
	}

	/**
	 * Handles schedule replies; a missing result counts as failure, because "ok".equals(null) is
	 * false.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (progressShow) {
				progressShow = false;
				pd.dismiss();
			}
			String action = intent.getAction();
			// The device-info and successful get branches read the channel without using it.
			if ("com.welteren.gcd10000.RET_DEVICEINFO".equals(action)) {
				intent.getStringExtra("channel");
			} else if ("com.welteren.gcd10000.RET_GET_RECORD_SCHEDULE"
					.equals(action)) {
				String result = intent.getStringExtra("result");
				if (!"ok".equals(result)) {
					Utils.errorMessage(mcontext, result);
				} else {
					intent.getStringExtra("channel");
				}
			} else if ("com.welteren.gcd10000.RET_SET_RECORD_SCHEDULE"
					.equals(action)) {
				String result = intent.getStringExtra("result");
				// A failed set keeps the screen open so the user can retry.
				if (!"ok".equals(result)) {
					Utils.errorMessage(mcontext, result);
				} else {
					Toast.makeShort(mcontext,
							getString(R.string.record_set_success));
					// Closing only after "ok" means the screen stays open until the set succeeds.
					finish();
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		// Each day row toggles its own check image; select-all flips all eight images together.
		switch (v.getId()) {
		case R.id.ll_sunday:
			int sun = iv_sunday.getVisibility();
			if (sun == View.GONE)
				iv_sunday.setVisibility(View.VISIBLE);
			else
				iv_sunday.setVisibility(View.GONE);
			break;
		case R.id.ll_monday:
			int mon = iv_monday.getVisibility();
			if (mon == View.GONE)
				iv_monday.setVisibility(View.VISIBLE);
			else
				iv_monday.setVisibility(View.GONE);
			break;
		case R.id.ll_tuesday:
			int tue = iv_tuesday.getVisibility();
			if (tue == View.GONE)
				iv_tuesday.setVisibility(View.VISIBLE);
			else
				iv_tuesday.setVisibility(View.GONE);
			break;
		case R.id.ll_wednesday:
			int wed = iv_wednesday.getVisibility();
			if (wed == View.GONE)
				iv_wednesday.setVisibility(View.VISIBLE);
			else
				iv_wednesday.setVisibility(View.GONE);
			break;
		case R.id.ll_thursday:
			int thu = iv_thursday.getVisibility();
			if (thu == View.GONE)
				iv_thursday.setVisibility(View.VISIBLE);
			else
				iv_thursday.setVisibility(View.GONE);
			break;
		case R.id.ll_friday:
			int fri = iv_friday.getVisibility();
			if (fri == View.GONE)
				iv_friday.setVisibility(View.VISIBLE);
			else
				iv_friday.setVisibility(View.GONE);
			break;
		case R.id.ll_saturday:
			int sat = iv_saturday.getVisibility();
			if (sat == View.GONE)
				iv_saturday.setVisibility(View.VISIBLE);
			else
				iv_saturday.setVisibility(View.GONE);
			break;
		case R.id.ll_selectall:
			// Select-all decides from its own image, not from the days, so picking all seven days
			// one by one leaves its image GONE, and the next press sets every day on rather than
			// off.
			int visib = iv_selectall.getVisibility();
			if (visib == View.GONE)
				visib = View.VISIBLE;
			else
				visib = View.GONE;
			iv_sunday.setVisibility(visib);
			iv_monday.setVisibility(visib);
			iv_tuesday.setVisibility(visib);
			iv_wednesday.setVisibility(visib);
			iv_thursday.setVisibility(visib);
			iv_friday.setVisibility(visib);
			iv_saturday.setVisibility(visib);
			iv_selectall.setVisibility(visib);
			break;
		// Selecting one type clears the other two, so at most one is selected after any click.
		case R.id.btn_record_timer:
			v.setSelected(true);
			btn_record_alarm.setSelected(false);
			btn_record_move.setSelected(false);
			break;
		case R.id.btn_record_alarm:
			v.setSelected(true);
			btn_record_timer.setSelected(false);
			btn_record_move.setSelected(false);
			break;
		case R.id.btn_record_move:
			v.setSelected(true);
			btn_record_timer.setSelected(false);
			btn_record_alarm.setSelected(false);
			break;
		case R.id.btn_record_submit:
			submit();
			break;
		}
	}

	/**
	 * Checks type, days and time order, then builds one JSON entry per day and sends them in a
	 * single setRecordSchedule call.
	 */
	private void submit() {
		boolean timer = btn_record_timer.isSelected();
		boolean alarm = btn_record_alarm.isSelected();
		boolean move = btn_record_move.isSelected();
		if (!timer && !alarm && !move) {
			Toast.makeShort(mcontext, getString(R.string.record_type_null));
			return;
		}

		// If several flags were ever set, the later checks win, so move takes priority over alarm
		// and alarm over timer.
		if (timer)
			type = "1";
		if (alarm)
			type = "2";
		if (move)
			type = "3";
		// Any visibility other than GONE counts as selected, matching the toggles in onClick.
		boolean sun = iv_sunday.getVisibility() == View.GONE ? false : true;
		boolean mon = iv_monday.getVisibility() == View.GONE ? false : true;
		boolean tue = iv_tuesday.getVisibility() == View.GONE ? false : true;
		boolean wed = iv_wednesday.getVisibility() == View.GONE ? false : true;
		boolean thu = iv_thursday.getVisibility() == View.GONE ? false : true;
		boolean fri = iv_friday.getVisibility() == View.GONE ? false : true;
		boolean sat = iv_saturday.getVisibility() == View.GONE ? false : true;
		if (!sun && !mon && !tue && !wed && !thu && !fri && !sat) {
			Toast.makeShort(mcontext, getString(R.string.record_week_null));
			return;
		}

		if (Tools.isEmpty(startTime) || Tools.isEmpty(endTime))
			return;

		int start = Utils.convertRecordNo(startTime);
		int end = Utils.convertRecordNo(endTime);
		// End must be strictly after start: slots 16 and 16 are rejected, and slots 16 and 17
		// pass.
		if (start >= end) {
			Toast.makeShort(mcontext, getString(R.string.record_start_end));
			return;
		}

		// Days run in order 0 to 6; a day whose convertFormat result is null is left out of the
		// array.
		JSONArray array = new JSONArray();
		JSONObject object;

		String sunFormat = scheMap.get("0");
		object = convertFormat(sunFormat, "0", sun, startTime, endTime, type);
		if (object != null)
			array.put(object);

		String monFormat = scheMap.get("1");
		object = convertFormat(monFormat, "1", mon, startTime, endTime, type);
		if (object != null)
			array.put(object);

		String tueFormat = scheMap.get("2");
		object = convertFormat(tueFormat, "2", tue, startTime, endTime, type);
		if (object != null)
			array.put(object);

		String wedFormat = scheMap.get("3");
		object = convertFormat(wedFormat, "3", wed, startTime, endTime, type);
		if (object != null)
			array.put(object);

		String thuFormat = scheMap.get("4");
		object = convertFormat(thuFormat, "4", thu, startTime, endTime, type);
		if (object != null)
			array.put(object);

		String friFormat = scheMap.get("5");
		object = convertFormat(friFormat, "5", fri, startTime, endTime, type);
		if (object != null)
			array.put(object);

		String satFormat = scheMap.get("6");
		object = convertFormat(satFormat, "6", sat, startTime, endTime, type);
		if (object != null)
			array.put(object);
		// The stream name is always "mainstream" here; the receiver's set-reply branch is where
		// this screen shows the result and closes on "ok".
		DevicesManage.getInstance().setRecordSchedule(DID, channel, "mainstream",
				array.toString());
	}

	/**
	 * Builds the {"day", "time"} entry for one weekday, or returns null to omit it. With a stored
	 * format, a selected day merges the new range into it and an unselected day keeps it
	 * unchanged. With no stored format, a selected day merges into the default template and an
	 * unselected day is omitted. Any exception also yields null, so a failing day is silently
	 * dropped.
	 */
	private JSONObject convertFormat(String format, String week,
			boolean active, String startTime, String endTime, String type) {
		try {
			JSONObject json;
			// accumulate on a new object behaves like put, since each key is added only once.
			if (!Tools.isEmpty(format)) {
				json = new JSONObject();
				json.accumulate("day", week);
				if (active) {
					String time = Utils.convertRecordTime(format, startTime,
							endTime, type);
					json.accumulate("time", time);
				} else {
					// Sending the stored value back unchanged keeps that day's existing schedule
					// on the device.
					json.accumulate("time", format);
				}
				return json;
			} else {
				if (active) {
					json = new JSONObject();
					json.accumulate("day", week);
					String value = initFormatValue();
					value = Utils
							.convertRecordTime(value, startTime, endTime, type);
					json.accumulate("time", value);
					return json;
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Starting template for a day with no stored schedule, which Utils.convertRecordTime fills in
	 * for the chosen range and type.
	 */
	private String initFormatValue() {
		return "00000000000000000000000000000000000000000000000";
	}
}
