/*
 * Lets the user edit a device's weekly recording schedule as a grid of 24 hourly rows by 8
 * columns, where column 0 holds time labels and columns 1 to 7 are Sunday to Saturday. setUpView
 * registers a broadcast receiver, asks DevicesManage for the device info and the current channel's
 * schedule, and builds the grid. Replies come back as broadcasts that fill the channel spinner,
 * paint grid cells or confirm a save. Taps on the type rows pick one recording type, and taps on
 * cells, hour labels or weekday headers paint with that type. The submit button packs each
 * weekday's cell types into a JSON array and sends it with the chosen channel and stream, and a
 * successful save triggers a fresh fetch.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.welteren.core.utils.PublicFunction;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.adapter.RecordAdapter;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.entity.LocationVO;
import com.welteren.gcd10000.fragment.BaseFragment;
import com.welteren.gcd10000.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 录像计划设置
 */
public class RecordSetFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, View.OnTouchListener {

	/**
	 * Stream names sent in setRecordSchedule and compared against the "streamtype" extra of a
	 * schedule reply.
	 */
	private static final String FIRST_SUB_STREAM = "firstsubstream";

	private static final String MAIN_STREAM = "mainstream";
	private GridView gv_record_list;
	private ImageView iv_record_main, iv_record_first, iv_record_timer, iv_record_alarm, iv_record_motion, iv_record_close;

	private TextView tv_week_all, tv_week_sun, tv_week_mon, tv_week_tue, tv_week_wed, tv_week_thu, tv_week_fri, tv_week_sat;
	private RecordAdapter recordAdapter;
	/**
	 * Set once regFilter runs, so onDestroy only unregisters a receiver that was registered.
	 */
	private boolean isRegFilter = false;
	private float mouseX, mouseY;
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, String> scheMap = new HashMap<Integer, String>();
	private RelativeLayout rl_record_timer, rl_record_alarm, rl_record_motion, rl_record_close;
	private Context mcontext;
	private Spinner sp_record_channel;

	private ArrayList<String> channels = new ArrayList<String>();

	private ArrayAdapter<String> adapter;
	/**
	 * The list holds all 192 cells in row-major order, so a cell's list index equals its position.
	 * The map holds the same objects keyed "column_row", for example "3_10" for Tuesday at row 10.
	 */
	private ArrayList<LocationVO> list = new ArrayList<LocationVO>();
	private Map<String, LocationVO> map = new HashMap<String, LocationVO>();
	private String DID;
	private ProgressDialog pd;
	/**
	 * Tells the receiver that pd is open. The next handled broadcast of any action closes it.
	 */
	private boolean progressShow = false;
	private LinearLayout ll_record_channel;

	/**
	 * Holds a 0-based channel index as a decimal string, while the spinner labels start at 1.
	 */
	private String currentChannel = "0"; // 当前通道

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_set_record, container, false);
	}

	@Override
	protected void initView() {
		mcontext = getActivity();
		tv_page_title.setText(getString(R.string.set_video));
		String width = String.valueOf(PublicFunction.dip2px(mcontext, 60.0F));
		String height = String.valueOf(PublicFunction.dip2px(mcontext, 35.0F));
		// Sizes the submit button at 60 by 35 dp, converted to pixels.
		modifyRightImage(R.drawable.border_rectangle_set, getString(R.string.submit), width, height);
		showRightOperate();
		right_operate.setOnClickListener(this);

		sp_record_channel = (Spinner) getView().findViewById(R.id.sp_record_channel);

		ll_record_channel = (LinearLayout) getView().findViewById(R.id.ll_record_channel);

		rl_record_timer = (RelativeLayout) getView().findViewById(R.id.rl_record_timer);
		rl_record_alarm = (RelativeLayout) getView().findViewById(R.id.rl_record_alarm);
		rl_record_motion = (RelativeLayout) getView().findViewById(R.id.rl_record_motion);
		rl_record_close = (RelativeLayout) getView().findViewById(R.id.rl_record_close);

		iv_record_main = (ImageView) getView().findViewById(R.id.iv_record_main);
		iv_record_first = (ImageView) getView().findViewById(R.id.iv_record_first);

		iv_record_timer = (ImageView) getView().findViewById(R.id.iv_record_timer);
		iv_record_alarm = (ImageView) getView().findViewById(R.id.iv_record_alarm);
		iv_record_motion = (ImageView) getView().findViewById(R.id.iv_record_motion);
		iv_record_close = (ImageView) getView().findViewById(R.id.iv_record_close);

		gv_record_list = (GridView) getView().findViewById(R.id.gv_record_list);

		tv_week_all = (TextView) getView().findViewById(R.id.tv_week_all);
		tv_week_sun = (TextView) getView().findViewById(R.id.tv_week_sun);
		tv_week_mon = (TextView) getView().findViewById(R.id.tv_week_mon);
		tv_week_tue = (TextView) getView().findViewById(R.id.tv_week_tue);
		tv_week_wed = (TextView) getView().findViewById(R.id.tv_week_wed);
		tv_week_thu = (TextView) getView().findViewById(R.id.tv_week_thu);
		tv_week_fri = (TextView) getView().findViewById(R.id.tv_week_fri);
		tv_week_sat = (TextView) getView().findViewById(R.id.tv_week_sat);

		// Routes the stream icons, the type rows and the weekday headers all to onClick.
		btnView(iv_record_main, iv_record_first, rl_record_timer, rl_record_alarm, rl_record_motion, rl_record_close, tv_week_all, tv_week_sun, tv_week_mon,
				tv_week_tue, tv_week_wed, tv_week_thu, tv_week_fri, tv_week_sat);
		right_operate.setSelected(false);
		// The defaults are main stream and timer type, so recordOperate returns blue with type 1
		// before any type row is tapped.
		iv_record_main.setSelected(true);
		iv_record_timer.setVisibility(View.VISIBLE);

		gv_record_list.setOnItemClickListener(this);
	}

	private void btnView(View... ivs) {
		for (View iv : ivs) {
			iv.setOnClickListener(this);
		}
	}

	@Override
	protected void setUpView() {
		regFilter();
		DID = getArguments().getString("DID");

		// When the sixth character of DID is "P", the channel selector row is hidden.
		if (DID != null && DID.substring(5, 6).equals("P")) {
			ll_record_channel.setVisibility(View.GONE);
		}

		// The reply arrives as RET_DEVICEINFO and fills the channel spinner.
		DevicesManage.getInstance().getDeviceInfo(DID);
		// 显示加载进度条对话框
		progressShow = true;
		pd = Utils.loading(mcontext, getString(R.string.loading));
		// The first request asks for channel "0". The answer arrives as RET_GET_RECORD_SCHEDULE.
		DevicesManage.getInstance().getRecordSchedule(DID, currentChannel);

		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, channels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_record_channel.setAdapter(adapter);

		sp_record_channel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The position is compared as a string with currentChannel, so picking the current
				// channel again sends no request. For example, position 2 becomes "2", which
				// carries the label ending in 3.
				String selected = String.valueOf(position);
				if (!selected.equals(currentChannel)) {
					currentChannel = selected;
					DevicesManage.getInstance().getRecordSchedule(DID, currentChannel);
				}
				parent.setVisibility(View.VISIBLE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				currentChannel = "0";
				parent.setVisibility(View.VISIBLE);
			}
		});

		// The receiver runs on the main thread, so replies are handled only after this method
		// returns and the grid already exists.
		handlerData();
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		// Submit flips the button's selected state and sends the schedule. Its id matches none of
		// the branches below.
		if (viewId == R.id.right_operate) {
			// 提交按钮
			boolean selected = right_operate.isSelected();
			right_operate.setSelected(!selected);
			submitSet();
		}
		// Weekday headers pass 1 for Sunday through 7 for Saturday, which are the grid column
		// numbers.
		if (viewId == R.id.iv_record_main) {
			// 主码流
			streamType(viewId);
		} else if (viewId == R.id.iv_record_first) {
			// 子码流
			streamType(viewId);
		} else if (viewId == R.id.rl_record_timer) {
			// 定时录像
			recordType(R.id.iv_record_timer);
		} else if (viewId == R.id.rl_record_alarm) {
			// 报警录像
			recordType(R.id.iv_record_alarm);
		} else if (viewId == R.id.rl_record_motion) {
			// 移动侦测录像
			recordType(R.id.iv_record_motion);
		} else if (viewId == R.id.rl_record_close) {
			// 关闭录像
			recordType(R.id.iv_record_close);
		} else if (viewId == R.id.tv_week_all) {
			// 整周
			allOperate();
		} else if (viewId == R.id.tv_week_sun) {
			// 星期天
			weekOperate(1);
		} else if (viewId == R.id.tv_week_mon) {
			// 星期一
			weekOperate(2);
		} else if (viewId == R.id.tv_week_tue) {
			// 星期二
			weekOperate(3);
		} else if (viewId == R.id.tv_week_wed) {
			// 星期三
			weekOperate(4);
		} else if (viewId == R.id.tv_week_thu) {
			// 星期四
			weekOperate(5);
		} else if (viewId == R.id.tv_week_fri) {
			// 星期五
			weekOperate(6);
		} else if (viewId == R.id.tv_week_sat) {
			// 星期六
			weekOperate(7);
		}
	}

	/**
	 * 提交设置
	 */
	private void submitSet() {
		// 显示加载进度条对话框
		progressShow = true;
		pd = Utils.loading(mcontext, getString(R.string.loading));

		// Main stream is sent only when the main icon is selected. Otherwise the sub stream name
		// is sent.
		boolean main = iv_record_main.isSelected();
		String streamtype = FIRST_SUB_STREAM;
		if (main) {
			streamtype = MAIN_STREAM;
		}
		JSONArray array = new JSONArray();
		int x;
		int type;
		StringBuffer sun = new StringBuffer(); // 0
		StringBuffer mon = new StringBuffer(); // 1
		StringBuffer tue = new StringBuffer(); // 2
		StringBuffer wed = new StringBuffer(); // 3
		StringBuffer thu = new StringBuffer(); // 4
		StringBuffer fri = new StringBuffer(); // 5
		StringBuffer sat = new StringBuffer(); // 6
		// The list is walked row by row, so each day buffer gets one type digit per hour from 0 to
		// 23, and column 0 matches no case. Example: Monday cells with type 1 for hours 8 to 17
		// and 0 elsewhere give "000000001111111111000000".
		for (LocationVO vo : list) {
			x = vo.getX();
			type = vo.getType();
			switch (x) {
			case 1:// 0
				sun.append(type);
				break;
			case 2:// 1
				mon.append(type);
				break;
			case 3:// 2
				tue.append(type);
				break;
			case 4:// 3
				wed.append(type);
				break;
			case 5:// 4
				thu.append(type);
				break;
			case 6:// 5
				fri.append(type);
				break;
			case 7:// 6
				sat.append(type);
				break;
			}
		}
		try {
			// Day index i takes the buffer of column i+1, and each object has the form
			// {"day":"i","time":...}.
			for (int i = 0; i < 7; i++) {
				String time = "";
				if (i == 0) {
					time = Utils.convertMinuteTime(sun.toString());
				} else if (1 == i) {
					time = Utils.convertMinuteTime(mon.toString());
				} else if (2 == i) {
					time = Utils.convertMinuteTime(tue.toString());
				} else if (3 == i) {
					time = Utils.convertMinuteTime(wed.toString());
				} else if (4 == i) {
					time = Utils.convertMinuteTime(thu.toString());
				} else if (5 == i) {
					time = Utils.convertMinuteTime(fri.toString());
				} else if (6 == i) {
					time = Utils.convertMinuteTime(sat.toString());
				}
				JSONObject json = new JSONObject();
				json.accumulate("day", String.valueOf(i));
				json.accumulate("time", time);
				array.put(json);
			}
		} catch (Exception e) {
		}
		// The result comes back as RET_SET_RECORD_SCHEDULE.
		DevicesManage.getInstance().setRecordSchedule(DID, currentChannel, streamtype, array.toString());
	}

	/**
	 * 整周录像设置
	 */
	private void allOperate() {
		int[] opt = recordOperate();
		if (opt != null) {
			int x = 0;
			for (LocationVO vo : list) {
				x = vo.getX();
				// Skips the label column so only the 168 day cells are painted.
				if (x != 0) {
					vo.setColor(opt[0]);
					vo.setType(opt[1]);
				}
			}
			recordAdapter.update(list);
		}
	}

	/**
	 * 录像类型判断
	 * 
	 * @return 颜色和类型，未选择类型时为 null
	 */
	private int[] recordOperate() {
		int[] records = new int[2];
		// The visible indicator marks the chosen type, and recordType leaves just one visible. The
		// checks below run in order, so a later match overrides an earlier one.
		boolean timer = iv_record_timer.getVisibility() == View.VISIBLE;
		boolean alarm = iv_record_alarm.getVisibility() == View.VISIBLE;
		boolean motion = iv_record_motion.getVisibility() == View.VISIBLE;
		boolean close = iv_record_close.getVisibility() == View.VISIBLE;
		if (!timer && !alarm && !motion && !close) {
			Toast.makeShort(mcontext, getString(R.string.record_type_null));
			records = null;
		} else {
			int color = 0, type = 0;
			if (timer) {
				// Type codes are 1 for timer, 2 for alarm, 3 for motion and 0 for close. These are
				// the same digits the schedule reply uses.
				color = R.color.blue;
				type = 1;
			}
			if (alarm) {
				color = R.color.orange;
				type = 2;
			}
			if (motion) {
				color = R.color.gray;
				type = 3;
			}
			if (close) {
				color = R.color.white;
				type = 0;
			}
			records[0] = color;
			records[1] = type;

		}
		return records;
	}

	/**
	 * 星期录像设置
	 * 
	 * @param week
	 */
	private void weekOperate(int week) {
		int[] opt = recordOperate();
		if (opt != null) {
			int x = 0;
			for (LocationVO vo : list) {
				x = vo.getX();
				// Paints one whole column, which covers 24 cells.
				if (week == x) {
					vo.setColor(opt[0]);
					vo.setType(opt[1]);
				}
			}
			recordAdapter.update(list);
		}
	}

	@SuppressLint("ResourceAsColor")
	private void handlerData() {
		list.clear();
		int number = 0;
		// Builds 24 rows of 8 cells, with position equal to i*8+j. For example, row 5 in column 3
		// gets position 43. Label cells get no color or type.
		for (int i = 0; i < 24; i++) {
			for (int j = 0; j < 8; j++) {
				LocationVO vo = new LocationVO();
				vo.setX(j);
				vo.setY(i);
				vo.setPosition(number++);
				if (j == 0) {
					vo.setTitle(Utils.convertRecordTime(i));
				} else {
					vo.setColor(R.color.white);
					vo.setType(0);
				}
				list.add(vo);
				// The key is "column_row", matching the lookups in the receiver and in
				// onItemClick.
				map.put(j + "_" + i, vo);
			}
		}
		recordAdapter = new RecordAdapter(mcontext, list);
		gv_record_list.setAdapter(recordAdapter);
	}

	/**
	 * 码流选择
	 * 
	 * @param viewId
	 */
	private void streamType(int viewId) {
		// Exactly one stream icon ends up selected.
		iv_record_main.setSelected(iv_record_main.getId() == viewId);
		iv_record_first.setSelected(iv_record_first.getId() == viewId);
	}

	/**
	 * 录像类型选择
	 * 
	 * @param viewId
	 */
	private void recordType(int viewId) {
		// Exactly one type indicator ends up visible, and recordOperate reads that visibility as
		// the choice.
		iv_record_timer.setVisibility(iv_record_timer.getId() == viewId ? View.VISIBLE : View.GONE);
		iv_record_alarm.setVisibility(iv_record_alarm.getId() == viewId ? View.VISIBLE : View.GONE);
		iv_record_motion.setVisibility(iv_record_motion.getId() == viewId ? View.VISIBLE : View.GONE);
		iv_record_close.setVisibility(iv_record_close.getId() == viewId ? View.VISIBLE : View.GONE);
	}

	/**
	 * 注册过滤监听
	 */
	public void regFilter() {
		isRegFilter = true;
		final IntentFilter filter = new IntentFilter();
		// These three replies from DevicesManage drive this screen.
		filter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
		filter.addAction("com.welteren.gcd10000.RET_GET_RECORD_SCHEDULE");
		filter.addAction("com.welteren.gcd10000.RET_SET_RECORD_SCHEDULE");
		mcontext.registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (isRegFilter)
			getActivity().unregisterReceiver(receiver);
	}

	@SuppressLint("ResourceAsColor")
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the first reply after a loading dialog opens dismisses it.
			if (progressShow) {
				progressShow = false;
				pd.dismiss();
			}
			String action = intent.getAction();
			if ("com.welteren.gcd10000.RET_DEVICEINFO".equals(action)) {
				adapter.clear();
				String channel = intent.getStringExtra("channel");
				// The channel extra is a count, and it yields labels numbered 1 to n. Spinner
				// position 0 therefore stands for channel "0".
				int chansize = Integer.parseInt(channel);
				for (int i = 0; i < chansize; i++) {
					adapter.add(getString(R.string.channel_no) + " " + (i + 1));
				}
				return;
			}
			if ("com.welteren.gcd10000.RET_GET_RECORD_SCHEDULE".equals(action)) {
				String result = intent.getStringExtra("result");
				if ("ok".equals(result)) {
					// The reply's channel replaces currentChannel, so the next submit targets the
					// channel shown.
					currentChannel = intent.getStringExtra("channel");
					String streamtype = intent.getStringExtra("streamtype");
					if (MAIN_STREAM.equals(streamtype)) {
						streamType(R.id.iv_record_main);
					} else if (FIRST_SUB_STREAM.equals(streamtype)) {
						streamType(R.id.iv_record_first);
					}
					scheMap = (HashMap<Integer, String>) intent.getSerializableExtra("schedule");

					Set<Map.Entry<Integer, String>> entrySet = scheMap.entrySet();
					LocationVO vo;
					int length;
					for (Map.Entry<Integer, String> entry : entrySet) {
						// Day index 0 to 6 is shifted to grid column 1 to 7.
						Integer key = entry.getKey() + 1;
						String value = entry.getValue();

						// Character i of the converted string is read as row i. Characters past
						// row 23 have no map entry and are skipped.
						value = Utils.convertHourTime(value);
						length = value.length();
						for (int i = 0; i < length; i++) {
							if (map.containsKey(key + "_" + i)) {
								vo = map.get(key + "_" + i);
								String substring = value.substring(i, i + 1);
								// The digit-to-color mapping mirrors recordOperate: 1 is blue, 2
								// is orange, 3 is gray, and any other digit, such as 0, is white.
								if ("1".equals(substring)) {
									vo.setColor(R.color.blue);
									vo.setType(Integer.parseInt(substring));

								} else if ("2".equals(substring)) {
									vo.setColor(R.color.orange);
									vo.setType(Integer.parseInt(substring));

								} else if ("3".equals(substring)) {
									vo.setColor(R.color.gray);
									vo.setType(Integer.parseInt(substring));

								} else {
									vo.setColor(R.color.white);
									vo.setType(Integer.parseInt(substring));
								}
								// The vo object is already stored at its position, so this set
								// leaves the same object in place.
								list.set(vo.getPosition(), vo);
								map.put(key + "_" + i, vo);
							}
						}
					}
					recordAdapter.update(list);
				} else {
					Utils.errorMessage(mcontext, result);
				}
				return;
			}
			if ("com.welteren.gcd10000.RET_SET_RECORD_SCHEDULE".equals(action)) {
				String result = intent.getStringExtra("result");
				if ("ok".equals(result)) {
					Toast.makeShort(mcontext, getString(R.string.record_set_success));
					// Fetches again so the grid shows the schedule the device stored.
					DevicesManage.getInstance().getRecordSchedule(DID, currentChannel);
				} else {
					Utils.errorMessage(mcontext, result);
				}
				return;
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the grid whenever the fragment resumes after DID is known.
		if (DID != null) {
			DevicesManage.getInstance().getRecordSchedule(DID, currentChannel);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		LocationVO vo = list.get(position);
		int x = vo.getX();
		int y = vo.getY();
		int[] opt = recordOperate();
		if (opt != null) {
			// Tapping the label column paints the seven day cells of that row. For example,
			// tapping position 16 (row 2) paints positions 17 to 23.
			if (x == 0) {
				// 点击时间列时设置整行
				int getX, getY;
				for (LocationVO location : list) {
					getX = location.getX();
					getY = location.getY();
					if (getX != 0 && y == getY) {
						location.setColor(opt[0]);
						location.setType(opt[1]);
						map.put(getX + "_" + getY, location);
					}
				}
			} else {
				vo.setColor(opt[0]);
				vo.setType(opt[1]);
				list.set(position, vo);
				map.put(x + "_" + y, vo);
			}
			recordAdapter.update(list);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Stores and logs the touch coordinates. Returning true consumes every event passed to
		// this listener.
		mouseX = event.getX();
		mouseY = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Log.e("RecordSetFragment", "mouseX=" + mouseX + ",mouseY=" + mouseY);
			break;
		case MotionEvent.ACTION_UP:
			Log.e("RecordSetFragment", "mouseX=" + mouseX + ",mouseY=" + mouseY);
			break;
		case MotionEvent.ACTION_MOVE:
			Log.e("RecordSetFragment", "mouseX=" + mouseX + ",mouseY=" + mouseY);
			break;
		}
		return true;
	}

}
