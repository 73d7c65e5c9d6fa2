/*
 * Edits one device's weekly recording schedule as a 192-cell grid of 24 hour rows by 8 columns,
 * where column 0 holds hour labels and columns 1-7 hold the days. initData asks DevicesManage for
 * the current schedule and shows a blocking dialog; the broadcast receiver then decodes the reply
 * into adapter.recordmap and the quality choice. The user picks a mode into curTag and paints
 * cells, whole rows or whole day columns with it. callback encodes recordmap through map2Json and
 * list2String and sends it with the stored channel and quality. Each request arms a 10-second
 * handler timeout that closes its dialog if no reply arrives.
 */
package com.welteren.c365.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.c365.R;
import com.welteren.c365.activity.DeviceConfigActivity.OnSaveIVClickListener;
import com.welteren.c365.model.DeviceInfo;
import com.welteren.c365.util.ToastUtil;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备录像配置页面
 * 
 */
@SuppressLint("HandlerLeak")
public class DeviceSetRecordFragment extends BaseFragment implements
		OnClickListener, OnSaveIVClickListener {
	/**
	 * Compared with the "result" extra of both schedule replies.
	 */
	public static final String RESULT_OK = "ok";
	/**
	 * The quality strings are sent as the stream type and matched against the "streamtype" extra
	 * of the get reply.
	 */
	public static final String QUALITY_HD = "mainstream";
	public static final String QUALITY_SD = "firstsubstream";
	/**
	 * These four mode strings are the values stored in recordmap; list2String encodes them as
	 * "11", "22", "33" and "00".
	 */
	public static final String RECORD_TIME = "timer";
	public static final String RECORD_ALARM = "alarm";
	public static final String RECORD_ACTIVE = "active";
	public static final String RECORD_DISABLE = "disable";
	private RelativeLayout btnTime;
	private RelativeLayout btnAlarm;
	private RelativeLayout btnActive;
	private RelativeLayout btnDisable;
	private ImageView ivTime;
	private ImageView ivAlarm;
	private ImageView ivActive;
	private ImageView ivDisable;
	private ImageView ivHD;
	private ImageView ivSD;

	private GridView gvRecord;
	private GridView gvWeek;
	private WeekRecordAdapter adapter;
	private List<RecordInfo> list;
	private ArrayAdapter<String> textAdapter;
	private List<String> weekList = new ArrayList<String>();
	/**
	 * Replaced wholesale by the "schedule" extra of the get reply, keyed by day 0-6 with one
	 * encoded string per day.
	 */
	private Map<Integer, String> getMap = new HashMap<Integer, String>();
	/**
	 * Defaults to timer mode, which is why initData shows ivTime at start.
	 */
	private String curTag = RECORD_TIME;
	/**
	 * Stays empty until the get reply or a quality tap; resetIvQulity leaves both images unchanged
	 * for an empty value.
	 */
	private String curQuality = "";
	/**
	 * Taken from the get reply and sent back unchanged by callback, so a save before the reply
	 * sends an empty channel.
	 */
	private String channel = "";

	/**
	 * Index into FList that picks the device; initData reads it once, so it must be set before
	 * initData runs.
	 */
	private int position;

	private DeviceInfo dev;
	private Dialog exitDialog;
	private Dialog setDialog;
	/**
	 * Kept so a repeated save can cancel the earlier pending timeout.
	 */
	private Runnable saveTimeout;

	private static final int TIME_OUT = 0;
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// A null setDialog means no save has started, so this is the load timeout: the loading
			// dialog is closed and the activity finished. Otherwise only the save dialog is
			// closed.
			case TIME_OUT:
				ToastUtil.showToast(mActivity,
						getString(R.string.channel_request_timeout));
				if (setDialog == null) {
					exitDialog.dismiss();
					mActivity.finish();
				} else {
					setDialog.dismiss();
				}
				break;
			}
		}

	};

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_set_record, container,
				false);
		gvRecord = (GridView) v.findViewById(R.id.frag_record_gv);
		gvWeek = (GridView) v.findViewById(R.id.frag_record_gv_week);
		btnTime = (RelativeLayout) v.findViewById(R.id.frag_record_timer);
		btnAlarm = (RelativeLayout) v.findViewById(R.id.frag_record_alarm);
		btnActive = (RelativeLayout) v.findViewById(R.id.frag_record_active);
		btnDisable = (RelativeLayout) v.findViewById(R.id.frag_record_disable);
		ivTime = (ImageView) v.findViewById(R.id.frag_record_timer_iv);
		ivAlarm = (ImageView) v.findViewById(R.id.frag_record_alarm_iv);
		ivActive = (ImageView) v.findViewById(R.id.frag_record_active_iv);
		ivDisable = (ImageView) v.findViewById(R.id.frag_record_disable_iv);
		ivHD = (ImageView) v.findViewById(R.id.frag_record_quality_HD_iv);
		ivSD = (ImageView) v.findViewById(R.id.frag_record_quality_SD_iv);
		return v;
	}

	@Override
	protected void initData() {
		// Must run before textAdapter is built: index 0 is the "all" entry and indexes 1-7 are
		// Sunday to Saturday, matching grid columns 1-7.
		initWeekList();
		adapter = new WeekRecordAdapter(getActivity());
		gvRecord.setAdapter(adapter);
		textAdapter = new ArrayAdapter<String>(getActivity(),
				R.layout.item_grid_record_week, R.id.item_gv_record_week_tv,
				weekList);
		gvWeek.setAdapter(textAdapter);
		// Registered before the request below so the reply broadcast is not missed.
		regFilter();

		btnTime.setOnClickListener(this);
		btnAlarm.setOnClickListener(this);
		btnActive.setOnClickListener(this);
		btnDisable.setOnClickListener(this);
		ivHD.setOnClickListener(this);
		ivSD.setOnClickListener(this);

		ivTime.setVisibility(View.VISIBLE);
		gvWeek.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The "all" entry fills every cell that is not a label (i % 8 != 0), which is 7 ×
				// 24 = 168 cells.
				if (position == 0) {
					for (int i = 0; i < 192; i++) {
						if (i % 8 != 0)
							adapter.recordmap.put(i, curTag);
					}
				} else {
					// Fills one day column; for example position 2 writes keys 2, 10, 18 and so on
					// up to 186.
					for (int i = 0; i < 24; i++) {
						adapter.recordmap.put(i * 8 + position, curTag);
					}
				}
				adapter.notifyDataSetChanged();
			}
		});

		dev = FList.getInstance().get(position);
		// The reply comes back as a RET_GET_RECORD_SCHEDULE broadcast handled by the receiver.
		DevicesManage.getInstance().getRecordSchedule(dev.getDid(), "0");
		if (exitDialog == null) {
			exitDialog = new Dialog(getContext(), R.style.CommonDialogStyle);
			exitDialog.setContentView(R.layout.dialog_layout);
			exitDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
			exitDialog.setCancelable(false);
		}
		exitDialog.show();
		// Sends TIME_OUT only if the loading dialog is still showing, meaning the receiver has not
		// handled a get reply within 10 seconds.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (exitDialog.isShowing()) {
					handler.sendEmptyMessage(TIME_OUT);
				}

			}
		}, 10 * 1000);
	}

	@Override
	public void callback() {
		if (setDialog == null) {
			setDialog = new Dialog(getContext(), R.style.CommonDialogStyle);
			setDialog.setContentView(R.layout.dialog_layout);
			setDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
			setDialog.setCancelable(false);
		}
		setDialog.show();
		DevicesManage.getInstance().setRecordSchedule(dev.getDid(), channel,
				curQuality, map2Json());
		// Cancels the timeout of a previous save so an older timer cannot close the dialog of this
		// one early.
		if (saveTimeout != null) {
			handler.removeCallbacks(saveTimeout);
		}
		saveTimeout = new Runnable() {

			@Override
			public void run() {
				if (setDialog.isShowing()) {
					handler.sendEmptyMessage(TIME_OUT);
				}
			}
		};
		handler.postDelayed(saveTimeout, 10 * 1000);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.frag_record_quality_HD_iv:
			curQuality = QUALITY_HD;
			resetIvQulity();
			break;
		case R.id.frag_record_quality_SD_iv:
			curQuality = QUALITY_SD;
			resetIvQulity();
			break;
		case R.id.frag_record_timer:
			curTag = RECORD_TIME;
			resetIvByClick();
			break;
		case R.id.frag_record_alarm:
			curTag = RECORD_ALARM;
			resetIvByClick();
			break;
		case R.id.frag_record_active:
			curTag = RECORD_ACTIVE;
			resetIvByClick();
			break;
		case R.id.frag_record_disable:
			curTag = RECORD_DISABLE;
			resetIvByClick();
			break;
		default:
			break;
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String str;
			switch (intent.getAction()) {
			// On any result other than ok the save dialog stays up until the save timeout
			// dismisses it.
			case "com.welteren.gcd10000.RET_SET_RECORD_SCHEDULE": // 设置录像返回
				str = intent.getStringExtra("result");
				if (RESULT_OK.equals(str)) {
					setDialog.dismiss();
					ToastUtil.showToast(getActivity(),
							getString(R.string.modify_success));
				}
				break;
			case "com.welteren.gcd10000.RET_GET_RECORD_SCHEDULE": // 获取录像PLAN返回
				// Dismissed whatever the result, so the pending load timeout no longer fires
				// TIME_OUT.
				exitDialog.dismiss();
				str = intent.getStringExtra("result");
				if (RESULT_OK.equals(str)) {
					channel = intent.getStringExtra("channel");
					Log.e("TAG,,", channel);
					curQuality = intent.getStringExtra("streamtype");
					resetIvQulity();
					// Each day string is decoded on top of the current recordmap; cells the string
					// does not cover keep their earlier values.
					getMap = (HashMap<Integer, String>) intent
							.getSerializableExtra("schedule");
					for (Map.Entry<Integer, String> m : getMap.entrySet()) {
						getString2Map(m.getKey(), m.getValue());
					}
					adapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};

	/**
	 * Both schedule replies arrive as broadcasts on the activity, so this registration must be in
	 * place before either request is sent.
	 */
	private void regFilter() { // 添加接收信息广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welteren.gcd10000.RET_GET_RECORD_SCHEDULE");
		filter.addAction("com.welteren.gcd10000.RET_SET_RECORD_SCHEDULE");
		getActivity().registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears pending timeouts so none of them touches the dialogs or the activity after the
		// fragment is gone.
		handler.removeCallbacksAndMessages(null);
		if (receiver != null) {
			// receiver is assigned at construction, so this unregisters the registration made in
			// regFilter.
			getActivity().unregisterReceiver(receiver);
		}
	}

	private void initWeekList() {
		weekList.add(getString(R.string.record_all));
		weekList.add(getString(R.string.Sun));
		weekList.add(getString(R.string.Mon));
		weekList.add(getString(R.string.Tue));
		weekList.add(getString(R.string.Wed));
		weekList.add(getString(R.string.Thu));
		weekList.add(getString(R.string.Fri));
		weekList.add(getString(R.string.Sat));
	}

	/**
	 * Orders entries by grid position, so after sorting one day's list its hours run in ascending
	 * order, as list2String requires.
	 */
	class RecordInfo implements Comparable<RecordInfo> {
		public int position;
		public String type;

		@Override
		public int compareTo(RecordInfo another) {
			if (this.position < another.position) {
				return -1;
			} else if (this.position > another.position) {
				return 1;
			}
			return 0;
		}

		public String toString() {
			return "position:" + position + "/type:" + type;
		}
	}

	/**
	 * recordmap maps grid positions to mode strings; a cell with no entry is drawn white, and
	 * list2String encodes such an hour as "00" only when a later hour of that day is set.
	 */
	private class WeekRecordAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public Map<Integer, String> recordmap = new HashMap<Integer, String>();

		public WeekRecordAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// 24 rows × 8 columns.
			return 192;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder viewHoler;
			if (convertView == null) {
				viewHoler = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_grid_record, null);
				viewHoler.tvTime = (TextView) convertView
						.findViewById(R.id.item_gv_record_tv);
				viewHoler.ivRecord = (ImageView) convertView
						.findViewById(R.id.item_gv_record_iv);
				convertView.setTag(viewHoler);
			} else {
				viewHoler = (ViewHolder) convertView.getTag();
			}
			// Column 0 shows the hour label; for example position 80 gives i = 10 and "10:00", and
			// position 72 gives "09:00".
			if (position % 8 == 0) {
				viewHoler.tvTime.setVisibility(View.VISIBLE);
				viewHoler.ivRecord.setVisibility(View.GONE);
				int i = position / 8;
				if (i > 9) {
					String str = i + ":00";
					viewHoler.tvTime.setText(str);
				} else {
					String str = "0" + i + ":00";
					viewHoler.tvTime.setText(str);
				}
				viewHoler.tvTime.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Writes curTag for keys position+1 through position+8; for example label
						// 16 writes 17 to 24. Keys that are multiples of 8 are not coloured by
						// getView and are dropped by map2Json.
						for (int i = position + 1; i < position + 9; i++) {
							recordmap.put(i, curTag);
						}
						notifyDataSetChanged();
					}
				});
			} else {
				viewHoler.tvTime.setVisibility(View.GONE);
				viewHoler.ivRecord.setVisibility(View.VISIBLE);
				// Reset to white first because a recycled convertView would otherwise keep the
				// colour of the cell it last showed.
				viewHoler.ivRecord.setBackgroundResource(R.color.white);
				if (recordmap.get(position) != null) {
					String str = recordmap.get(position);
					if (RECORD_TIME.equals(str)) {
						viewHoler.ivRecord
								.setBackgroundResource(R.color.colorPrimary);
					} else if (RECORD_ALARM.equals(str)) {
						viewHoler.ivRecord
								.setBackgroundResource(R.color.colorAccent);
					} else if (RECORD_ACTIVE.equals(str)) {
						viewHoler.ivRecord
								.setBackgroundResource(R.color.window_frame_selected_color);
					} else if (RECORD_DISABLE.equals(str)) {
						viewHoler.ivRecord.setBackgroundResource(R.color.white);
					}
				}
				final ViewHolder holder = viewHoler;
				viewHoler.ivRecord.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Paints this view at once instead of calling notifyDataSetChanged, then
						// records the mode in recordmap so later redraws and the save use it.
						if (RECORD_TIME.equals(curTag)) {
							holder.ivRecord
									.setBackgroundResource(R.color.colorPrimary);
						} else if (RECORD_ALARM.equals(curTag)) {
							holder.ivRecord
									.setBackgroundResource(R.color.colorAccent);
						} else if (RECORD_ACTIVE.equals(curTag)) {
							holder.ivRecord
									.setBackgroundResource(R.color.window_frame_selected_color);
						} else if (RECORD_DISABLE.equals(curTag)) {
							holder.ivRecord.setBackgroundResource(R.color.white);
						}
						recordmap.put(position, curTag);
					}
				});
			}
			return convertView;
		}

		class ViewHolder {
			public TextView tvTime;
			public ImageView ivRecord;
		}
	}

	// Decodes one day's schedule string (two chars per hour) into the grid map
	private void getString2Map(int day, String data) {// day:0-6;
		// Day 0 maps to grid column 1, so day d at hour i is key i * 8 + d + 1; for example day 2,
		// hour 3 is key 27.
		int curDay = day + 1;
		char cur;
		if (data != null) {
			// Reads only the first character of each two-character pair; with an odd length the
			// last character is ignored. For example "1100" sets hour 0 to timer and hour 1 to
			// disabled.
			for (int i = 0; i < data.length() / 2; i++) {
				cur = data.substring(i * 2, i * 2 + 1).charAt(0);
				if ('0' == cur) {
					adapter.recordmap.put(i * 8 + curDay, RECORD_DISABLE);
				} else if ('1' == cur) {
					adapter.recordmap.put(i * 8 + curDay, RECORD_TIME);
				} else if ('2' == cur) {
					adapter.recordmap.put(i * 8 + curDay, RECORD_ALARM);
				} else if ('3' == cur) {
					// Any character other than '0' to '3' leaves that cell's existing entry
					// unchanged.
					adapter.recordmap.put(i * 8 + curDay, RECORD_ACTIVE);
				}
			}
		}
	}
	
	/**
	 * Shows the check mark of the mode in curTag and hides the other three.
	 */
	private void resetIvByClick(){
		if(RECORD_TIME.equals(curTag)){
			ivTime.setVisibility(View.VISIBLE);
			ivAlarm.setVisibility(View.GONE);
			ivActive.setVisibility(View.GONE);
			ivDisable.setVisibility(View.GONE);
		}else if(RECORD_ALARM.equals(curTag)){
			ivTime.setVisibility(View.GONE);
			ivAlarm.setVisibility(View.VISIBLE);
			ivActive.setVisibility(View.GONE);
			ivDisable.setVisibility(View.GONE);
		}else if(RECORD_ACTIVE.equals(curTag)){
			ivTime.setVisibility(View.GONE);
			ivAlarm.setVisibility(View.GONE);
			ivActive.setVisibility(View.VISIBLE);
			ivDisable.setVisibility(View.GONE);
		}else if(RECORD_DISABLE.equals(curTag)){
			ivTime.setVisibility(View.GONE);
			ivAlarm.setVisibility(View.GONE);
			ivActive.setVisibility(View.GONE);
			ivDisable.setVisibility(View.VISIBLE);
		}
	} 
	
	/**
	 * Highlights the image for curQuality; any other value, including an unexpected "streamtype",
	 * changes neither image.
	 */
	private void resetIvQulity(){
		if(QUALITY_HD.equals(curQuality)){
			ivHD.setBackgroundResource(R.drawable.image_choose);
			ivSD.setBackgroundResource(R.drawable.image_not_chose);
		}else if(QUALITY_SD.equals(curQuality)){
			ivHD.setBackgroundResource(R.drawable.image_not_chose);
			ivSD.setBackgroundResource(R.drawable.image_choose);
		}
	}

	// Builds the weekly schedule JSON (one entry per day) from the grid map
	private String map2Json() {
		List<RecordInfo> list1 = new ArrayList<RecordInfo>();
		List<RecordInfo> list2 = new ArrayList<RecordInfo>();
		List<RecordInfo> list3 = new ArrayList<RecordInfo>();
		List<RecordInfo> list4 = new ArrayList<RecordInfo>();
		List<RecordInfo> list5 = new ArrayList<RecordInfo>();
		List<RecordInfo> list6 = new ArrayList<RecordInfo>();
		List<RecordInfo> list7 = new ArrayList<RecordInfo>();
		// Buckets entries into the seven day lists by column (key % 8); label keys, which are
		// multiples of 8, fall through and are dropped.
		for (Map.Entry<Integer, String> record : adapter.recordmap.entrySet()) {
			int key = record.getKey();
			if (key % 8 == 1) {
				RecordInfo r = new RecordInfo();
				r.position = key;
				r.type = record.getValue();
				list1.add(r);
			} else if (key % 8 == 2) {
				RecordInfo r = new RecordInfo();
				r.position = key;
				r.type = record.getValue();
				list2.add(r);
			} else if (key % 8 == 3) {
				RecordInfo r = new RecordInfo();
				r.position = key;
				r.type = record.getValue();
				list3.add(r);
			} else if (key % 8 == 4) {
				RecordInfo r = new RecordInfo();
				r.position = key;
				r.type = record.getValue();
				list4.add(r);
			} else if (key % 8 == 5) {
				RecordInfo r = new RecordInfo();
				r.position = key;
				r.type = record.getValue();
				list5.add(r);
			} else if (key % 8 == 6) {
				RecordInfo r = new RecordInfo();
				r.position = key;
				r.type = record.getValue();
				list6.add(r);
			} else if (key % 8 == 7) {
				RecordInfo r = new RecordInfo();
				r.position = key;
				r.type = record.getValue();
				list7.add(r);
			}
		}
		// Needed because HashMap iteration order does not follow the keys, while list2String walks
		// the hours in ascending order.
		Collections.sort(list1);
		Collections.sort(list2);
		Collections.sort(list3);
		Collections.sort(list4);
		Collections.sort(list5);
		Collections.sort(list6);
		Collections.sort(list7);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < list1.size(); i++) {
			Log.e("TAG,,", list1.get(i).toString());
			sb.append(list1.get(i).type + list1.get(i).type);
		}

		String str1 = list2String(list1);
		String str2 = list2String(list2);
		String str3 = list2String(list3);
		String str4 = list2String(list4);
		String str5 = list2String(list5);
		String str6 = list2String(list6);
		String str7 = list2String(list7);

		// Seven objects whose "day" runs from "0" to "6", each being its grid column minus one,
		// the same numbering getString2Map decodes.
		JSONArray array = new JSONArray();
		JSONObject obj1 = new JSONObject();
		JSONObject obj2 = new JSONObject();
		JSONObject obj3 = new JSONObject();
		JSONObject obj4 = new JSONObject();
		JSONObject obj5 = new JSONObject();
		JSONObject obj6 = new JSONObject();
		JSONObject obj7 = new JSONObject();

		try {
			obj1.put("day", "0");
			obj1.put("time", str1);
			obj2.put("day", "1");
			obj2.put("time", str2);
			obj3.put("day", "2");
			obj3.put("time", str3);
			obj4.put("day", "3");
			obj4.put("time", str4);
			obj5.put("day", "4");
			obj5.put("time", str5);
			obj6.put("day", "5");
			obj6.put("time", str6);
			obj7.put("day", "6");
			obj7.put("time", str7);
			array.put(obj1);
			array.put(obj2);
			array.put(obj3);
			array.put(obj4);
			array.put(obj5);
			array.put(obj6);
			array.put(obj7);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return array.toString();
	}

	/**
	 * Returns the FList index of the device this fragment edits.
	 */
	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	private String list2String(List<RecordInfo> list) {
		// Two identical characters per hour, in list order, so a day with all 24 hours set gives
		// 48 characters. Hours with no map entry before a set hour add "00", later ones add
		// nothing, and an empty list gives "".
		StringBuffer sb = new StringBuffer();
		int hour = 0;
		for (int i = 0; i < list.size(); i++) {
			// Pads "00" for each hour skipped before this entry. For example, timer cells at
			// positions 1 and 25 (hours 0 and 3) give "11", then "0000" for hours 1 and 2, then
			// "11", making "11000011".
			for (; hour < list.get(i).position / 8; hour++) {
				sb.append("00");
			}
			// Steps past the hour just written, so the next entry pads only the hours between the
			// two.
			hour++;
			String str = list.get(i).type;
			if (RECORD_TIME.equals(str)) {
				sb.append("11");
			} else if (RECORD_ALARM.equals(str)) {
				sb.append("22");
			} else if (RECORD_ACTIVE.equals(str)) {
				sb.append("33");
			} else if (RECORD_DISABLE.equals(str)) {
				// A mode string outside the four known ones appends nothing, which shifts every
				// later hour of that day two characters earlier.
				sb.append("00");
			}
		}
		return sb.toString();
	}

}
