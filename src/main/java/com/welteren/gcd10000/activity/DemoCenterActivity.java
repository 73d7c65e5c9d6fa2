/*
 * Loads the demo device list from the server whenever the screen resumes, shows it through one of
 * two adapters, and keeps each row's state current from broadcasts. onResume calls initData, and
 * the reply reaches the Handler built in initHandler. That handler refills the shared list and the
 * did-to-index map, refreshes both adapters and asks DevicesManage to check each device. The
 * receiver uses the same map to find and change the row a broadcast names. A title-bar toggle
 * picks the list or column adapter and saves the choice in the default preferences; onDestroy
 * unregisters the receiver and disconnects every listed device.
 */
package com.welteren.gcd10000.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.c365.util.MyHttpOperate;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.adapter.DeviceDemoAdapter;
import com.welteren.gcd10000.adapter.DeviceDemoColumnAdapter;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DemoCenterActivity extends BaseActivity implements View.OnClickListener{
	private static final String TAG = DemoCenterActivity.class.getSimpleName();
	private Context mcontext;
	private SharedPreferences session;
	private ProgressDialog pd;
	private boolean progressShow = false;
	private ListView lv_device_info;
	private DeviceDemoAdapter demoAdapter;
	/**
	 * A single list instance is given to both adapters and read by the receiver and onDestroy. It
	 * is cleared and refilled in place, never replaced, so every reader sees the same contents.
	 */
	private List<DeviceVO> list = new ArrayList<DeviceVO>();
	private Handler mhandler;
	/**
	 * Maps a device did to its index in list. It is cleared and rebuilt together with list, so a
	 * stored index always points at the same device.
	 */
	private Map<String, Integer> map = new HashMap<String, Integer>();
	private DeviceDemoColumnAdapter demoColumnAdapter;
	/**
	 * A value of 0 selects demoAdapter and any other value selects demoColumnAdapter. It is
	 * persisted under the "isCutHomeDemo" preference key.
	 */
	private int isCutHomeDemo = 0;
	/**
	 * Stays false until setUpView finishes, so onResume fetches only once the views, handler and
	 * adapters exist.
	 */
	private boolean isFirstOperate = false;
	/**
	 * The calls must run in this order. initView finds the ListView and opens the loading dialog,
	 * the handler has to exist before any request is made, and setUpView attaches an adapter to
	 * that ListView and registers the receiver.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_demo_center);
		mcontext = this;
		session = PreferenceManager.getDefaultSharedPreferences(this);
		initTitleView();
		tv_page_title.setText(getString(R.string.demo_center));
		hideRightOperate();
		showRightCutOperate();
		initView();
		initHandler();
		setUpView();
	}
	
	/**
	 * Builds FIND_DEMO_CENTER + "/" + the app key and sends it in mode 1 with no body. The reply,
	 * or a message with what == -1 on failure, is delivered to mhandler.
	 */
	private void initData() {
		StringBuffer url = new StringBuffer();
		url.append(ErpConstants.FIND_DEMO_CENTER);
		url.append("/").append(ErpConstants.WELTEREN_APPKEY);
		MyHttpOperate.request(mhandler, url.toString(), 1, null);
	}
	
	@SuppressLint("HandlerLeak")
	private void initHandler() {
		mhandler = new Handler() {
			// A reply whose code is "1" is treated as an error, and a toast appears only when data
			// is also "1". Any other code is read as a success whose "data" is an array of
			// devices.
			public void handleMessage(Message msg) {
				if (progressShow) {
					pd.dismiss();
				}
				if (msg.what == -1) {
					Toast.makeShort(mcontext, getString(R.string.server_data_exception));
				} else {
					try {
						JSONObject json = new JSONObject(msg.obj.toString());
						String code = json.getString("code");
						String data = json.getString("data");
						if ("1".equals(code)) {
							if ("1".equals(data)) {
								Toast.makeShort(mcontext, getString(R.string.param_error));
							}
						} else {
							list.clear();
							map.clear();
							JSONArray array = json.getJSONArray("data");
							DeviceVO vo = null;
							if (array.length() > 0) {
								// Each entry must carry sn, did, username, pwd, alias and
								// callCount. A missing key or a non-numeric callCount throws,
								// which ends the loop and is logged by the catch below, so the
								// adapters keep their previous content.
								for (int i = 0; i < array.length(); i++) {
									JSONObject obj = array.getJSONObject(i);
									String sn = obj.getString("sn");
									String did = obj.getString("did");
									String username = obj.getString("username");
									String pwd = obj.getString("pwd");
									String alias = obj.getString("alias");
									String call = obj.getString("callCount");
									int count = 0;
									if (!Tools.isEmpty(call)) {
										count = Integer.parseInt(call);
									}
									// Entries with an empty did are skipped, so they get no map
									// index and no status check.
									if (!Tools.isEmpty(did)) {
										vo = new DeviceVO(sn, did, alias, username, pwd, count);
										list.add(vo);
										// position of the device in list, used by the receiver
										map.put(did, list.size() - 1);
									}
								}
								demoAdapter.update(list);
								demoColumnAdapter.update(list);
								// Status checks start only after both adapters hold the new list.
								for (DeviceVO device : list) {
									DevicesManage.getInstance().checkStatus(device.getDid());
								}
							} else {
								Toast.makeShort(mcontext, getString(R.string.no_find_device_data));
							}
						}
					} catch (Exception e) {
						Log.e(TAG, e.toString(), e);
					}
				}
				
			};
		};
	}
	
	@SuppressLint("NewApi")
	private void initView() {
		right_cut_operate.setBackground(getResources().getDrawable(R.drawable.cut_home_list_img));
		lv_device_info = (ListView) findViewById(R.id.lv_device_info);
		// The dialog opens here, before the first request, and the handler dismisses it while
		// progressShow is true.
		progressShow = true; 
		pd = Utils.loading(mcontext, getString(R.string.data_loading));
		right_cut_operate.setOnClickListener(this);
	}
	
	private void setUpView() {
		demoAdapter = new DeviceDemoAdapter(this, list);
		demoColumnAdapter = new DeviceDemoColumnAdapter(this, list);
		// Restores the last saved view mode. The toggle's selected state mirrors it, with selected
		// meaning the column view.
		isCutHomeDemo = session.getInt("isCutHomeDemo", 0);
		if (isCutHomeDemo == 0) {
			right_cut_operate.setSelected(false);
			lv_device_info.setAdapter(demoAdapter);
		} else {
			right_cut_operate.setSelected(true);
			lv_device_info.setAdapter(demoColumnAdapter);
		}
		
		regFilter();
		isFirstOperate = true;
	}

	/**
	 * Tapping the toggle flips its selected state and stores the new mode with commit, so the mode
	 * survives a restart. It then swaps the ListView to the other adapter, which is backed by the
	 * same list.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_cut_operate:
			boolean selected = right_cut_operate.isSelected();
			if (selected) {
				isCutHomeDemo = 0;
			} else {
				isCutHomeDemo = 1;
			}
			right_cut_operate.setSelected((!selected ? true : false));
			session.edit().putInt("isCutHomeDemo", isCutHomeDemo).commit();
			if (isCutHomeDemo == 0) {
				lv_device_info.setAdapter(demoAdapter);
			} else {
				lv_device_info.setAdapter(demoColumnAdapter);
			}
			break;
		default:
			break;
		}
	}
	
	boolean isRegFilter = false;
	/**
	 * Each action carries its device in the "DID" extra, and a DID that is not in map is ignored.
	 * TOO_MANY_CLIENT marks the row as having too many clients. GET_DEVICES_STATE stores the
	 * "status" extra, or OFFLINE when that extra is missing. RET_AUTH is only logged.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.welteren.gcd10000.TOO_MANY_CLIENT".equals(action)) {
				String DID = intent.getStringExtra("DID");
				Integer position = map.get(DID);
				if (position != null) {
					DeviceVO vo = list.get(position);
					vo.setTooMany(true);
					list.set(position, vo);
					demoAdapter.update(list);
					demoColumnAdapter.update(list);
				}
			} else if ("com.welteren.gcd10000.RET_AUTH".equals(action)) {
				String strAuthResult = intent.getStringExtra("result");
				String DID = intent.getStringExtra("DID");
				Log.e(TAG, "DID= " + DID + ", retAuth:" + strAuthResult);
			} else if ("com.welteren.gcd10000.GET_DEVICES_STATE".equals(action)) {
				String DID = intent.getStringExtra("DID");
				int status = intent.getIntExtra("status", Constants.DeviceState.OFFLINE);
				Integer position = map.get(DID);
				if (position != null) {
					DeviceVO vo = list.get(position);
					vo.setIsOnline(status);
					demoAdapter.update(list);
					demoColumnAdapter.update(list);
				}
			}
		};
	};

	/**
	 * The isRegFilter guard matters because unregisterReceiver throws for a receiver that was
	 * never registered. Disconnecting runs on a new thread using the dids collected from list, and
	 * an empty list disconnects nothing.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (isRegFilter) {
			unregisterReceiver(receiver);
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (list == null || list.size() <= 0) {
						return;
					}
					List<String> didList = new ArrayList<String>();
					for (DeviceVO device : list) {
						String did = device.getDid();
						didList.add(did);
					}
					DevicesManage.getInstance().disconnectDevice(didList.toArray(new String[0]));
				}
			}).start();
		}
	}

	/**
	 * Sets isRegFilter before registering, so onDestroy knows it must unregister.
	 */
	public void regFilter() {
		isRegFilter = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welteren.gcd10000.GET_DEVICES_STATE");
		filter.addAction("com.welteren.gcd10000.RET_AUTH");
		filter.addAction("com.welteren.gcd10000.TOO_MANY_CLIENT");
		registerReceiver(receiver, filter);
	}
	
	/**
	 * isFirstOperate stays true after onCreate, so the list is fetched again on every resume, not
	 * only the first.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (isFirstOperate) {
			initData();
		}
	}
}
