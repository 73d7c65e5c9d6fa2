/*
 * Edits a device's motion-detection alarm settings: it loads the device capability and the current
 * motion config through cmd902 and shows them in spinners, action toggles and a grid of 24 hours
 * by 7 days. When the host activity calls callback, it writes them back as XML. Loading is
 * chained: initData sends the capability query, the broadcast receiver sends the config query only
 * after that reply, and the config reply fills mMove and the grid. Saving runs getDate, map2String
 * and responseXmlString in that order, all writing into the shared mMove, so it needs a loaded
 * mMove. Both phases share one Handler whose 10-second TIME_OUT closes the waiting dialog.
 */
package com.welteren.c365.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.welteren.c365.R;
import com.welteren.c365.activity.DeviceConfigActivity;
import com.welteren.c365.model.DeviceInfo;
import com.welteren.c365.model.xmlconfig.CAP_ALARM;
import com.welteren.c365.model.xmlconfig.MOVE;
import com.welteren.c365.util.HttpUtils;
import com.welteren.c365.util.ToastUtil;
import com.welteren.c365.util.XmlUtils;
import com.welteren.gcd10000.core.global.DevicesOperate;
import com.welteren.gcd10000.global.FList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 报警移动侦测Fragment
 *
 */
public class DeviceAlarmMoveFragment extends BaseFragment implements DeviceConfigActivity.OnSaveIVClickListener, View.OnClickListener {

	// 报警启用开关
	public final static String MOVE_ACTIVE = "move";
	// 报警禁用开关
	public final static String MOVE_DISABLE = "disable";

	/**
	 * Request line and reply tag for reading the motion config; the receiver compares the returned
	 * tag to this exact string.
	 */
	private static final String GET_ALARM = "GET /Pictures/1/Motion";
	/**
	 * Request line for saving; callback appends a blank line and the XML body to it but passes the
	 * bare string as the tag.
	 */
	private static final String PUT_ALARM = "PUT /Pictures/1/Motion";

	// 查询设备能力
	private static final String GET_DEVCAP = "GET /System/DeviceCap";

	// 超时常量值
	private static final int TIME_OUT = 0;
	// 查询XML
	private MOVE mMove;
	/**
	 * Stays null when the capability reply is missing or not 200, which selects the older
	 * three-level sensitivity spinner in both setData and getDate.
	 */
	private CAP_ALARM cap;
	// 显示星期几
	private List<String> weekList = new ArrayList<String>();
	// 定义数据
	private GridView gvRecord, gvWeek;
	/**
	 * Column headers backed by weekList: index 0 is the "all" label and 1 to 7 are Sunday to
	 * Saturday, matching the grid's day columns.
	 */
	private ArrayAdapter<String> textAdapter;
	/**
	 * Holds recordmap, the cell state that getString2Map fills, the grid clicks edit and
	 * map2String reads.
	 */
	private WeekRecordAdapter adapter;
	/**
	 * Keys 0 to 6 hold the raw TimeBlock strings for Sunday to Saturday before getString2Map
	 * spreads them into grid cells.
	 */
	private Map<Integer, String> getMap = new HashMap<Integer, String>();

	// 报警
	private Spinner spMove;
	/**
	 * spSharp is the older sensitivity list and spSharpNew the capability-based one; setData shows
	 * exactly one of them.
	 */
	private Spinner spSharp, spSharpNew;
	private Spinner spTime;
	private Dialog exitDialog;
	private Dialog setDialog;
	/**
	 * Toggle state of the "all" header: false means the next click activates every day cell, true
	 * means it disables them.
	 */
	private boolean all = false;
	/**
	 * Index into FList for the device; -1 skips the lookup so dev must already come from setDev.
	 */
	private int position;
	private DeviceInfo dev;

	private LinearLayout layoutShow1;
	private LinearLayout layoutShow2;
	private RelativeLayout layoutEmail;
	private RelativeLayout layoutSnap;
	private RelativeLayout layoutFtp;
	private RelativeLayout layoutPush;
	private RelativeLayout layoutRecord;
	private ImageView ivSnap, ivFtp, ivMail, ivRecord, ivPush;

	/**
	 * Mirrors mMove.push as a boolean so the push row can toggle while push stays a string in the
	 * XML.
	 */
	private boolean isPush = false;

	// 接收查询,设置回调广播
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Replies for all three requests arrive under one action and are told apart by the
			// "tag" extra.
			switch (intent.getAction()) {
			case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP":
				// 获取http返回内容
				final String http = intent.getStringExtra("http");
				String tag = intent.getStringExtra("tag");
				if (GET_ALARM.equals(tag)) {
					// 关闭等待对话框
					exitDialog.dismiss();
					// A non-200 config reply is treated as the device not supporting motion
					// settings, so the screen closes.
					if (HttpUtils.HTTP_200 == HttpUtils.getResponseCode(http)) {
						mMove = XmlUtils.parseMove(HttpUtils.getResponseXML(http));
						setData(mMove);
						// Each TimeBlock string is buffered by day index and then decoded cell by
						// cell; days write disjoint keys, so map order does not matter.
						getMap.put(0, mMove.timeBlock_0);
						getMap.put(1, mMove.timeBlock_1);
						getMap.put(2, mMove.timeBlock_2);
						getMap.put(3, mMove.timeBlock_3);
						getMap.put(4, mMove.timeBlock_4);
						getMap.put(5, mMove.timeBlock_5);
						getMap.put(6, mMove.timeBlock_6);
						// 封装map
						for (Map.Entry<Integer, String> map : getMap.entrySet()) {
							int day = map.getKey();
							String data = map.getValue();
							getString2Map(day, data);
						}
						// Redraws the grid once after all seven days are decoded instead of per
						// cell.
						adapter.notifyDataSetChanged();
					} else {
						ToastUtil.showToast(mActivity, getString(R.string.mirror_toast_unsupport));
						mActivity.finish();
					}
				} else if (PUT_ALARM.equals(tag)) {
					// 关闭等待对话框
					setDialog.dismiss();
					// 请求成功
					if (HttpUtils.HTTP_200 == HttpUtils.getResponseCode(http)) {
						// 处理返回XML
						if ("0".equals(XmlUtils.parseResponse(HttpUtils.getResponseXML(http)).statusCode)) {
							ToastUtil.showToast(mActivity, getString(R.string.modify_success));
						} else {
							ToastUtil.showToast(mActivity, getString(R.string.modify_error));
						}
					} else {
						ToastUtil.showToast(mActivity, getString(R.string.modify_error));
					}

				}else if(GET_DEVCAP.equals(tag)){
					// The config query is sent whether or not this reply succeeded; a failure only
					// leaves cap null. exitDialog stays up, so both queries share the first
					// 10-second window.
					if(HttpUtils.HTTP_200 == HttpUtils.getResponseCode(http)){
						//封装xml为对象
						cap = XmlUtils.parseCAP(HttpUtils.getResponseXML(http));
					}
					//查询移动侦测配置
					DevicesOperate.getInstance().cmd902(dev.getDid(), GET_ALARM, GET_ALARM);
				}
				break;

			default:
				break;
			}

		}
	};

	/**
	 * One handler serves both phases: a null setDialog means no save has started, so a timeout is
	 * from the initial load and closes the screen; otherwise only the save dialog closes.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case TIME_OUT:
				ToastUtil.showToast(mActivity, getString(R.string.channel_request_timeout));
				if (setDialog == null) {
					// 关闭等待对话框
					exitDialog.dismiss();
					mActivity.finish();
				} else {
					setDialog.dismiss();
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Binds the views and routes the five action rows to this fragment's onClick.
	 */
	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_alarm_move, container, false);
		gvRecord = (GridView) v.findViewById(R.id.frag_record_gv);
		gvWeek = (GridView) v.findViewById(R.id.frag_record_gv_week);
		spMove = (Spinner) v.findViewById(R.id.alarm_move_sp);
		spSharp = (Spinner) v.findViewById(R.id.alarm_move_sharp_sp);
		spTime = (Spinner) v.findViewById(R.id.alarm_move_time_sp);
		spSharpNew = (Spinner) v.findViewById(R.id.alarm_move_sharp_sp_cap);
		layoutShow1 = (LinearLayout) v.findViewById(R.id.frag_move_show1_layout);
		layoutShow2 = (LinearLayout) v.findViewById(R.id.frag_move_show2_layout);
		ivMail = (ImageView) v.findViewById(R.id.dev_alarm_move_email_iv);
		ivSnap = (ImageView) v.findViewById(R.id.dev_alarm_move_snap_iv);
		ivFtp = (ImageView) v.findViewById(R.id.dev_alarm_move_ftp_iv);
		ivPush = (ImageView) v.findViewById(R.id.dev_alarm_move_push_iv);
		ivRecord = (ImageView) v.findViewById(R.id.dev_alarm_move_record_iv);
		layoutEmail = (RelativeLayout) v.findViewById(R.id.dev_alarm_move_email);
		layoutSnap = (RelativeLayout) v.findViewById(R.id.dev_alarm_move_snap);
		layoutFtp = (RelativeLayout) v.findViewById(R.id.dev_alarm_move_ftp);
		layoutRecord = (RelativeLayout) v.findViewById(R.id.dev_alarm_move_record);
		layoutPush = (RelativeLayout) v.findViewById(R.id.dev_alarm_move_push);
		layoutEmail.setOnClickListener(this);
		layoutSnap.setOnClickListener(this);
		layoutFtp.setOnClickListener(this);
		layoutRecord.setOnClickListener(this);
		layoutPush.setOnClickListener(this);
		return v;
	}

	/**
	 * Order matters: the adapter must exist before the receiver is registered, because a config
	 * reply writes into adapter.recordmap.
	 */
	@Override
	protected void initData() {
		// 初始化一周初始值
		initWeekList();
		// 适配器
		adapter = new WeekRecordAdapter(getActivity());
		gvRecord.setAdapter(adapter);
		// 星期
		textAdapter = new ArrayAdapter<String>(getActivity(), R.layout.item_grid_record_week, R.id.item_gv_record_week_tv,
				weekList);
		gvWeek.setAdapter(textAdapter);

		// 注册广播接收
		regFilter();

		// 初始化监听
		gvWeek.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Header 0 toggles every day cell of all 24 hours, skipping label cells (index % 8
				// == 0); any other header activates its whole column, for example Monday at 2
				// gives keys 2, 10, ... 186.
				if (position == 0) {
					for (int i = 0; i < 192; i++) {
						if (i % 8 != 0) {
							if (all) {
								adapter.recordmap.put(i, MOVE_DISABLE);
							} else {
								adapter.recordmap.put(i, MOVE_ACTIVE);
							}

						}
					}
					// Flipped after the loop, so two clicks on "all" activate and then clear the
					// grid.
					all = !all;
				} else {
					// These headers only activate; deselecting a day column has to be done cell by
					// cell.
					for (int i = 0; i < 24; i++) {
						adapter.recordmap.put(position + i * 8, MOVE_ACTIVE);
					}
				}
				adapter.notifyDataSetChanged();
			}
		});

		// 获取设备
		if (position != -1) {
			dev = FList.getInstance().get(position);
		}

		// 查询设备能力 CMD:902
		String cmd = GET_DEVCAP;
		// The command text doubles as the reply tag, so the receiver's GET_DEVCAP branch handles
		// the answer.
		DevicesOperate.getInstance().cmd902(dev.getDid(), cmd, cmd);
		// 弹出等待对话框
		if (exitDialog == null) {
			exitDialog = new Dialog(getContext(), R.style.CommonDialogStyle);
			exitDialog.setContentView(R.layout.dialog_layout);
			exitDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
			exitDialog.setCancelable(false);
		}

		// The posted timeout fires only if the dialog is still showing after 10 seconds, that is,
		// if the config reply has not dismissed it yet.
		exitDialog.show();
		// 延迟10秒
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (exitDialog.isShowing())
					handler.sendEmptyMessage(TIME_OUT);
			}
		}, 10 * 1000);

		// 动静侦测开关
		spMove.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Item 1 of spMove is the disabled state; it hides both settings blocks, and
				// setData selects it when enable is false.
				if (position == 1) {
					layoutShow1.setVisibility(View.GONE);
					layoutShow2.setVisibility(View.GONE);
				} else {
					layoutShow1.setVisibility(View.VISIBLE);
					layoutShow2.setVisibility(View.VISIBLE);
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// 报警周期设置
		spTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Item 1 means a custom schedule and shows the grid; any other item means all day
				// and hides it, matching getDate's allday mapping.
				if (position == 1) {
					gvWeek.setVisibility(View.VISIBLE);
					gvRecord.setVisibility(View.VISIBLE);
				} else {
					gvWeek.setVisibility(View.GONE);
					gvRecord.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	}

	/**
	 * Called by the host activity's save action; getDate and map2String must run first because
	 * responseXmlString formats mMove's fields.
	 */
	@Override
	public void callback() {

		// 参数
		getDate();
		// 转换map到string
		map2String();
		// 请求XML
		String cmd = PUT_ALARM + "\r\n\r\n" + responseXmlString();
		// 发送设置命令
		DevicesOperate.getInstance().cmd902(dev.getDid(), cmd, PUT_ALARM);
		// 显示等待
		if (setDialog == null) {
			setDialog = new Dialog(getContext(), R.style.CommonDialogStyle);
			setDialog.setContentView(R.layout.dialog_layout);
			setDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
			setDialog.setCancelable(false);
		}

		setDialog.show();
		// Drops the pending load timeout and any queued TIME_OUT so only the save's own 10-second
		// timer can close setDialog.
		handler.removeCallbacksAndMessages(null);
		// 延迟10秒
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (setDialog.isShowing())
					handler.sendEmptyMessage(TIME_OUT);
			}
		}, 10 * 1000);
	}

	/**
	 * 注册广播接收器
	 */
	private void regFilter() {
		// Registered on the hosting activity and removed in onDestroy; the receiver stays active
		// while the fragment lives.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
		mActivity.registerReceiver(receiver, filter);
	}

	/**
	 * 获取设置数据内容
	 * 
	 * @param move
	 */
	public void setData(MOVE move) {
		// Only the disabled case is set; otherwise spMove keeps its default item 0, which getDate
		// reads as enabled.
		if (!move.enable) {
			spMove.setSelection(1);
		}
		// With no capability info the older list is used, where item 0 stands for "high": middle
		// goes to 1, low to 2, and any other value leaves item 0.
		if (cap == null) {
			spSharp.setVisibility(View.VISIBLE);
			spSharpNew.setVisibility(View.GONE);
			if ("middle".equals(move.senstive)) {
				spSharp.setSelection(1);
			} else if ("low".equals(move.senstive)) {
				spSharp.setSelection(2);
			}
		} else {
			spSharp.setVisibility(View.GONE);
			spSharpNew.setVisibility(View.VISIBLE);
			// The capability list orders lowest 0, low 1, middle 2, high 3, highest 4; an unknown
			// value leaves item 0, which getDate saves as "lowest".
			if ("low".equals(move.senstive)) {
				spSharpNew.setSelection(1);
			} else if ("middle".equals(move.senstive)) {
				spSharpNew.setSelection(2);
			} else if ("high".equals(move.senstive)) {
				spSharpNew.setSelection(3);
			} else if ("highest".equals(move.senstive)) {
				spSharpNew.setSelection(4);
			}
		}
		// allday false selects the schedule item, which shows the grid through spTime's listener.
		if (!move.allday) {
			spTime.setSelection(1);
		}
		// 显示邮件等
		if (move.mail) {
			ivMail.setVisibility(View.VISIBLE);
		}
		if (move.snapshot) {
			ivSnap.setVisibility(View.VISIBLE);
		}
		if (move.ftp) {
			ivFtp.setVisibility(View.VISIBLE);
		}
		if (move.record) {
			ivRecord.setVisibility(View.VISIBLE);
		}
		// The push row appears only when the device reported a push value; an empty or absent
		// value keeps it out of the XML in responseXmlString.
		if (move.push != null && move.push.length() > 0) {
			layoutPush.setVisibility(View.VISIBLE);
			if ("true".equals(move.push)) {
				isPush = true;
				ivPush.setVisibility(View.VISIBLE);
			} else {
				ivPush.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the pending timeout so TIME_OUT cannot reach a destroyed fragment.
		handler.removeCallbacksAndMessages(null);
		// 注销广播接收器
		if (receiver != null) {
			getActivity().unregisterReceiver(receiver);
		}
	}

	/**
	 * 封装一周
	 */
	private void initWeekList() {
		// The order must match the grid's columns: position 0 is the all toggle, then Sunday to
		// Saturday.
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
	 * TimeBlockList里面的TimeBlock_0~TimeBlock_6
	 * 
	 * @param day
	 * @param data
	 */
	private void getString2Map(int day, String data) {
		// Days 0 to 6 map to grid columns 1 to 7 because column 0 holds the hour label.
		int curDay = day + 1;
		if (data != null) {
			// 判断每个中有多少个
			for (int i = 0; i < data.length() / 2; i++) {
				// Each hour takes two characters and only the first is read; for example Monday
				// (day 1) with "001100" sets key 2 disabled, key 10 active and key 18 disabled.
				// Other characters leave the cell untouched.
				String cur = data.substring(i * 2, (i * 2) + 1);
				if ('0' == cur.charAt(0)) {
					adapter.recordmap.put(curDay + 8 * i, MOVE_DISABLE);
				} else if ('1' == cur.charAt(0)) {
					adapter.recordmap.put(curDay + 8 * i, MOVE_ACTIVE);
				}
			}
		}
	}

	/**
	 * 内部类
	 */
	private class WeekRecordAdapter extends BaseAdapter {

		// 根据时间来划分,存储了几个状态
		public Map<Integer, String> recordmap = new HashMap<Integer, String>();
		private LayoutInflater mInflater;

		/**
		 * recordmap keys are grid positions, hour * 8 + column, holding MOVE_ACTIVE or
		 * MOVE_DISABLE; keys with no entry show as white.
		 */
		public WeekRecordAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// 24 hours times 8 columns, a label column plus seven days.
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_grid_record, null);
				holder.tvTime = (TextView) convertView.findViewById(R.id.item_gv_record_tv);
				holder.ivRecord = (ImageView) convertView.findViewById(R.id.item_gv_record_iv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Column 0 of each row is the hour label; position 80 gives hour 10 and "10:00",
			// position 72 gives "09:00".
			if (position % 8 == 0) {
				holder.tvTime.setVisibility(View.VISIBLE);
				holder.ivRecord.setVisibility(View.GONE);
				int i = position / 8;
				if (i > 9) {
					String label = i + ":00";
					holder.tvTime.setText(label);
				} else {
					String label = "0" + i + ":00";
					holder.tvTime.setText(label);
				}

				// 点击头部监听一整行的选中
				holder.tvTime.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Marks the cells after this label active so one tap on the hour selects
						// that hour for every day.
						for (int i = position + 1; i < position + 9; i++) {
							recordmap.put(i, MOVE_ACTIVE);
						}
						notifyDataSetChanged();
					}
				});

			} else {
				holder.tvTime.setVisibility(View.GONE);
				holder.ivRecord.setVisibility(View.VISIBLE);
				// Reset before the lookup because the row view is recycled and may still carry
				// another cell's colour.
				holder.ivRecord.setBackgroundResource(R.color.white);
				// 判断是否被选中
				if (recordmap.get(position) != null) {
					String type = recordmap.get(position);
					if (MOVE_ACTIVE.equals(type)) {
						holder.ivRecord.setBackgroundResource(R.color.window_frame_selected_color);
					} else {
						holder.ivRecord.setBackgroundResource(R.color.white);
					}
				}
				// 点击一个监听
				holder.ivRecord.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Toggles the state and repaints only this view; no full grid refresh is
						// needed for one cell.
						if (MOVE_ACTIVE.equals(recordmap.get(position))) {
							holder.ivRecord.setBackgroundResource(R.color.white);
							recordmap.put(position, MOVE_DISABLE);
						} else {
							holder.ivRecord.setBackgroundResource(R.color.window_frame_selected_color);
							recordmap.put(position, MOVE_ACTIVE);
						}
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

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * 获取数据内容
	 */
	public void getDate() {
		// Inverse of setData's spinner mapping, so an unchanged form saves the values it loaded.
		if (spMove.getSelectedItemPosition() == 0) {
			mMove.enable = true;
		} else {
			mMove.enable = false;
		}
		// 判断是否有设备能力信息
		if (cap == null) {
			// Older list: item 1 middle, item 2 low, anything else high.
			if (spSharp.getSelectedItemPosition() == 1) {
				mMove.senstive = "middle";
			} else if (spSharp.getSelectedItemPosition() == 2) {
				mMove.senstive = "low";
			} else {
				mMove.senstive = "high";
			}
		} else {
			// Capability list: items 1 to 4 are low, middle, high and highest; item 0 or any other
			// position saves "lowest".
			if (spSharpNew.getSelectedItemPosition() == 1) {
				mMove.senstive = "low";
			} else if (spSharpNew.getSelectedItemPosition() == 2) {
				mMove.senstive = "middle";
			} else if (spSharpNew.getSelectedItemPosition() == 3) {
				mMove.senstive = "high";
			} else if (spSharpNew.getSelectedItemPosition() == 4) {
				mMove.senstive = "highest";
			} else {
				mMove.senstive = "lowest";
			}
		}

		// Item 1 is the custom schedule; any other item saves allday true, and the TimeBlock
		// strings are still sent.
		if (spTime.getSelectedItemPosition() == 1) {
			mMove.allday = false;
		} else {
			mMove.allday = true;
		}
	}

	/**
	 * 获取表格是否选中
	 * 
	 * @return
	 */
	public String map2String() {
		List<RecordInfo> list1 = new ArrayList<RecordInfo>();
		List<RecordInfo> list2 = new ArrayList<RecordInfo>();
		List<RecordInfo> list3 = new ArrayList<RecordInfo>();
		List<RecordInfo> list4 = new ArrayList<RecordInfo>();
		List<RecordInfo> list5 = new ArrayList<RecordInfo>();
		List<RecordInfo> list6 = new ArrayList<RecordInfo>();
		List<RecordInfo> list7 = new ArrayList<RecordInfo>();
		// Only cells present in recordmap are written, and label keys (key % 8 == 0) fall through
		// every branch. A day with untouched cells after its last listed one therefore produces a
		// shorter string; list2String writes "00" for untouched hours before a listed cell.
		for (Map.Entry<Integer, String> map : adapter.recordmap.entrySet()) {
			// key % 8 picks the day column: 1 is Sunday into list1 up to 7 Saturday into list7,
			// which become TimeBlock_0 to TimeBlock_6.
			int key = map.getKey();
			// 周日
			if (key % 8 == 1) {
				RecordInfo record = new RecordInfo();
				record.position = key;
				record.type = map.getValue();
				list1.add(record);
			} else if (key % 8 == 2) {
				RecordInfo record = new RecordInfo();
				record.position = key;
				record.type = map.getValue();
				list2.add(record);
			} else if (key % 8 == 3) {
				RecordInfo record = new RecordInfo();
				record.position = key;
				record.type = map.getValue();
				list3.add(record);
			} else if (key % 8 == 4) {
				RecordInfo record = new RecordInfo();
				record.position = key;
				record.type = map.getValue();
				list4.add(record);
			} else if (key % 8 == 5) {
				RecordInfo record = new RecordInfo();
				record.position = key;
				record.type = map.getValue();
				list5.add(record);
			} else if (key % 8 == 6) {
				RecordInfo record = new RecordInfo();
				record.position = key;
				record.type = map.getValue();
				list6.add(record);
			} else if (key % 8 == 7) {
				RecordInfo record = new RecordInfo();
				record.position = key;
				record.type = map.getValue();
				list7.add(record);
			}
		}
		// 排序
		Collections.sort(list1);
		// Sorting by position puts each day's cells in hour order, which list2String's padding
		// needs because it can only append.
		Collections.sort(list2);
		Collections.sort(list3);
		Collections.sort(list4);
		Collections.sort(list5);
		Collections.sort(list6);
		Collections.sort(list7);
		mMove.timeBlock_0 = list2String(list1);
		mMove.timeBlock_1 = list2String(list2);
		mMove.timeBlock_2 = list2String(list3);
		mMove.timeBlock_3 = list2String(list4);
		mMove.timeBlock_4 = list2String(list5);
		mMove.timeBlock_5 = list2String(list6);
		mMove.timeBlock_6 = list2String(list7);
		// The result goes into mMove's TimeBlock fields; the returned value is always null.
		return null;
	}

	/**
	 * One grid cell carried from recordmap into a day list, ordered by position alone.
	 */
	class RecordInfo implements Comparable<RecordInfo> {
		public int position;
		public String type;

		@Override
		public int compareTo(RecordInfo another) {
			return this.position < another.position ? -1 : this.position > another.position ? 1 : 0;
		}

		@Override
		public String toString() {
			return "position:" + position + "/type:" + type;
		}
	}

	/**
	 * Each cell becomes two equal characters, "11" when active and "00" otherwise, placed at its
	 * hour; hours missing before a listed cell are written as "00". For example, active, inactive,
	 * active gives "110011", and an empty list gives "".
	 */
	private String list2String(List<RecordInfo> list) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			RecordInfo info = list.get(i);
			// Pads whole hours until the string reaches this cell's hour; for key 17 (Sunday, hour
			// 2) after only key 1, "11" becomes "1100" and then "110011".
			while (sb.length() < (info.position / 8) * 2) {
				sb.append("00");
			}
			if (MOVE_ACTIVE.equals(info.type)) {
				sb.append("11");
			} else {
				sb.append("00");
			}
		}
		return sb.toString();
	}

	/**
	 * Each row flips one mMove flag and its check icon; the change is sent only on the next
	 * callback.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 邮件
		case R.id.dev_alarm_move_email:
			mMove.mail = !mMove.mail;
			if (mMove.mail) {
				ivMail.setVisibility(View.VISIBLE);
			} else {
				ivMail.setVisibility(View.GONE);
			}
			break;
		// 快照
		case R.id.dev_alarm_move_snap:
			mMove.snapshot = !mMove.snapshot;
			if (mMove.snapshot) {
				ivSnap.setVisibility(View.VISIBLE);
			} else {
				ivSnap.setVisibility(View.GONE);
			}
			break;
		// FTP
		case R.id.dev_alarm_move_ftp:
			mMove.ftp = !mMove.ftp;
			if (mMove.ftp) {
				ivFtp.setVisibility(View.VISIBLE);
			} else {
				ivFtp.setVisibility(View.GONE);
			}
			break;
		// 录像
		case R.id.dev_alarm_move_record:
			mMove.record = !mMove.record;
			if (mMove.record) {
				ivRecord.setVisibility(View.VISIBLE);
			} else {
				ivRecord.setVisibility(View.GONE);
			}
			break;
		// 推送
		case R.id.dev_alarm_move_push:
			// Push is kept as the text "true" or "false" because responseXmlString writes
			// mMove.push as it is.
			isPush = !isPush;
			if (isPush) {
				ivPush.setVisibility(View.VISIBLE);
				mMove.push = "true";
			} else {
				ivPush.setVisibility(View.GONE);
				mMove.push = "false";
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 将表单内容和响应的XML关联
	 * 
	 * @return
	 */
	private String responseXmlString() {
		// 封装回应
		String xmlMotion = "<Motion Version=\"1.0\">\n" + "<Enable>%1$s</Enable>\n" + "<Senstive>%2$s</Senstive>\n"
				+ "<Trigger Version=\"1.0\">\n" + "   <Mail Version=\"1.0\">\n" + "   <Enable>%3$s</Enable>\n"
				+ "   </Mail>\n" + "   <Ftp Version=\"1.0\">\n" + "   <Enable>%4$s</Enable>\n" + "   </Ftp>\n"
				+ "   <Snapshot Version=\"1.0\">\n" + "   <Enable>%5$s</Enable>\n" + "<SnapshotMask>1</SnapshotMask>   </Snapshot>\n"
				+ "   <Record Version=\"1.0\">\n" + "   <Enable>%6$s</Enable>\n" + "<RecordMask>1</RecordMask>   </Record>\n";
		// Inserted only when the device reported a push value, placed inside Trigger before
		// xmlSchedule closes it.
		String xmlPush = "<Push Version=\"1.0\">\n" + "   <Enable>%1$s</Enable>\n" + "   </Push>\n";
		// Closes the Trigger block opened by xmlMotion, so it must follow xmlMotion and any
		// xmlPush.
		String xmlSchedule = "</Trigger>\n" + "<Schedule Version=\"1.0\">\n" + "   <AllDay>%1$s</AllDay>\n"
				+ "   <TimeBlockList Version=\"1.0\">\n" + "       <TimeBlock_0>%2$s</TimeBlock_0>\n" + "       <TimeBlock_1>%3$s</TimeBlock_1>\n"
				+ "       <TimeBlock_2>%4$s</TimeBlock_2>\n" + "       <TimeBlock_3>%5$s</TimeBlock_3>\n"
				+ "       <TimeBlock_4>%6$s</TimeBlock_4>\n" + "       <TimeBlock_5>%7$s</TimeBlock_5>\n"
				+ "       <TimeBlock_6>%8$s</TimeBlock_6>\n" + "   </TimeBlockList>\n" + "</Schedule>\n";
		// A fixed rectangle region, appended only when mMove.isRegion is false.
		String xmlRegion = "<MotionRegionList Version=\"1.0\">\n" + "   <Region Version=\"1.0\">\n" + "   <ID>1</ID>\n"
				+ "   <TopLeftX>0</TopLeftX>\n" + "   <TopLeftY>0</TopLeftY>\n" + "   <BottomRightX>703</BottomRightX>\n"
				+ "   <BottomRightY>575</BottomRightY>\n" + "   </Region>\n" + "</MotionRegionList>";
		String xmlEnd = "</Motion>";

		// Four variants: push is added when mMove.push is non-empty, and the region list when
		// isRegion is false; the boolean fields format as "true" or "false".
		if (mMove.isRegion) {
			if (mMove.push != null && mMove.push.length() > 0) {
				return String.format(xmlMotion, mMove.enable, mMove.senstive, mMove.mail, mMove.ftp, mMove.snapshot, mMove.record)
						+ String.format(xmlPush, mMove.push)
						+ String.format(xmlSchedule, mMove.allday, mMove.timeBlock_0, mMove.timeBlock_1, mMove.timeBlock_2,
								mMove.timeBlock_3, mMove.timeBlock_4, mMove.timeBlock_5, mMove.timeBlock_6) + xmlEnd;
			} else {
				return String.format(xmlMotion, mMove.enable, mMove.senstive, mMove.mail, mMove.ftp, mMove.snapshot, mMove.record)
						+ String.format(xmlSchedule, mMove.allday, mMove.timeBlock_0, mMove.timeBlock_1, mMove.timeBlock_2, mMove.timeBlock_3,
								mMove.timeBlock_4, mMove.timeBlock_5, mMove.timeBlock_6) + xmlEnd;
			}
		} else {
			if (mMove.push != null && mMove.push.length() > 0) {
				return String.format(xmlMotion, mMove.enable, mMove.senstive, mMove.mail, mMove.ftp, mMove.snapshot, mMove.record)
						+ String.format(xmlPush, mMove.push)
						+ String.format(xmlSchedule, mMove.allday, mMove.timeBlock_0, mMove.timeBlock_1, mMove.timeBlock_2,
								mMove.timeBlock_3, mMove.timeBlock_4, mMove.timeBlock_5, mMove.timeBlock_6)
						+ xmlRegion + xmlEnd;
			} else {
				return String.format(xmlMotion, mMove.enable, mMove.senstive, mMove.mail, mMove.ftp, mMove.snapshot, mMove.record)
						+ String.format(xmlSchedule, mMove.allday, mMove.timeBlock_0, mMove.timeBlock_1, mMove.timeBlock_2, mMove.timeBlock_3,
								mMove.timeBlock_4, mMove.timeBlock_5, mMove.timeBlock_6) + xmlRegion + xmlEnd;
			}
		}

	}

	/**
	 * Needed when position is -1, because initData then uses this device for every request.
	 */
	public void setDev(DeviceInfo dev) {
		this.dev = dev;
	}
}
