/*
 * Waits for the phone to join a Wi-Fi network, then scans for access points whose SSID contains
 * "VIEWCAM-", lists them, and on a tap configures the chosen network through WifiAdmin before
 * opening DeviceWifiActivity. A polling timer in getWifiInfo checks connectivity each second; once
 * it finds a connection, startTimeOut arms a 10 s timeout and posts RADARDING_START to mHandler,
 * whose startSearch posts one SEARCHED_DEVICE_HOTSPOT message per match. The list and resultMap
 * share the upper-cased SSID as key, and isRadaring gates whether matches are added. The refresh
 * button reruns the whole cycle, at most once every 10 s.
 */
package com.welteren.gcd10000.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.core.utils.PublicFunction;
import com.welteren.core.utils.Toast;
import com.welteren.core.utils.WifiAdmin;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.adapter.WifiHotspotAdapter;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceWifiHotspotActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	private static final String TAG = DeviceWifiHotspotActivity.class
			.getSimpleName();

	/**
	 * Message codes for mHandler; RADARDING_START doubles as the request code for
	 * DeviceWifiActivity and as the result code checked in onActivityResult.
	 */
	private static final int RADARDING_START = 0x01;
	private static final int TIMEOUT_SHOWDIALOG = 0x02;
	private static final int SEARCHED_DEVICE_HOTSPOT = 0x03;

	private TextView tv_wifi_hotspot;
	private TextView tv_wifi_hotspot_line;
	private ListView lv_wifi_hotspot;

	private Context context;

	private ScanResult scanResult;
	private String searchResult;

	private WifiAdmin wifiAdmin;

	private WifiHotspotAdapter wifiHotspotAdapter;

	/**
	 * Set true once Wi-Fi is connected and false when the search timeout fires; hotspot messages
	 * arriving while false are dropped.
	 */
	private boolean isRadaring = false;

	/**
	 * Keyed by the same upper-cased SSID strings held in list, so a list position can be turned
	 * back into its ScanResult.
	 */
	private Map<String, ScanResult> resultMap = new HashMap<String, ScanResult>();

	private List<String> list = new ArrayList<String>();

	private boolean isProgressShow = false;
	/**
	 * Zero means no baseline yet; the first polling tick stores its time here and a give-up resets
	 * it to zero.
	 */
	private long loadTimeOut = 0; // 获取Wifi的timeOut时间

	Timer timeOutTimer; // 超时Timer
	Timer mTimer;
	/**
	 * Drives the connectivity polling; a cancelled Timer cannot be rescheduled, so getWifiInfo
	 * makes a new one each time.
	 */
	private Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_wifi_hotspot);

		context = this;

		initTitleView();

		tv_page_title.setText(getString(R.string.wifi_hotspot_search));

		modifyRightImage(R.drawable.reflush);

		right_operate.setVisibility(View.VISIBLE);
		right_operate.setOnClickListener(this);

		initView();

		setUpView();
	}

	private void initView() {
		tv_wifi_hotspot = (TextView) findViewById(R.id.tv_wifi_hotspot);
		lv_wifi_hotspot = (ListView) findViewById(R.id.lv_wifi_hotspot);
		tv_wifi_hotspot_line = (TextView) findViewById(R.id.tv_wifi_hotspot_line);

		lv_wifi_hotspot.setOnItemClickListener(this);
	}

	/**
	 * 初始化页面
	 */
	private void setUpView() {

		wifiAdmin = new WifiAdmin(context);
		wifiAdmin.startScan();

		showSearch();

		wifiHotspotAdapter = new WifiHotspotAdapter(this, list);
		lv_wifi_hotspot.setAdapter(wifiHotspotAdapter);

		getWifiInfo();

	}

	/**
	 * 显示搜索页面
	 */
	private void showSearch() {
		tv_wifi_hotspot.setVisibility(View.VISIBLE);
		tv_wifi_hotspot_line.setVisibility(View.VISIBLE);
	}

	/**
	 * 隐藏搜索页面
	 */
	private void hideSearch() {
		tv_wifi_hotspot.setVisibility(View.GONE);
		tv_wifi_hotspot_line.setVisibility(View.GONE);
	}

	private ProgressDialog pd;


	private boolean isLocalOperate = false ;//判断是否手动点击刷新
	/**
	 * Shows the loading dialog and polls every second, starting after a 2 s delay, until Wi-Fi is
	 * connected or the wait is given up.
	 */
	private void getWifiInfo() {
		pd = Utils.loading(context, getString(R.string.loading));
		isProgressShow = true;

		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				long currentTime = System.currentTimeMillis();
				// Elapsed time is measured from the first tick, not from the call, so the 2 s
				// start delay is not counted.
				if(loadTimeOut==0){
					loadTimeOut = currentTime ;
				}
                // A manual refresh turns off the give-up, and the flag is never set back to false.
                if(!isLocalOperate){
                    // Ticks run at 0, 1000, … ms after the baseline; 8000 is not greater than
                    // 8000, so the give-up happens on the tick at 9000 ms.
                    boolean downTimer =  (currentTime - loadTimeOut)>8 * 1000 ;
                    if(downTimer){
                        pd.dismiss();
                        timer.cancel();
                        loadTimeOut = 0  ;
                        Toast.makeShort(context,getString(R.string.wifi_not_connect));
                    }
                }
				// Connection found: stop polling and begin the search phase.
				if (isWifiConnected(context)) {
					if (isProgressShow) {
						pd.dismiss();
						timer.cancel();
						isRadaring = true; // 开始搜索
						startTimeOut();
					}
				}
			}
		};
		// Cancels a previous poller so a refresh never leaves two running.
		if (timer != null)
			timer.cancel();
		timer = new Timer("delay_loading_timer");
		timer.schedule(timerTask, 2000, 1000);
	}


	/**
	 * 判断是否连接Wifi
	 *
	 */
	public static boolean isWifiConnected(Context context) {

		// Asks the system ConnectivityManager for the Wi-Fi network's state; true only when it
		// reports connected.
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo mWiFiNetworkInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		return mWiFiNetworkInfo.isConnected();
	}

	/**
	 * Wifi热点Item点击事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes list, whose strings are the keys into resultMap.
		searchResult = list.get(position);

		scanResult = this.resultMap.get(searchResult);

		wifiNext();
	}

	private void wifiNext() {
		if (searchResult == null) {
			Toast.makeShort(this, R.string.wifi_hotspot_not_exsit);
		} else {
			// Asks for confirmation before the phone's network is changed; only the positive
			// button configures anything, and the dialog is dismissed for every button.
			PublicFunction.showDialog(getString(R.string.alert_info),
					getString(R.string.wifi_modify_net_warning),
					getString(R.string.cancel), getString(R.string.ok),
					this, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:

								addWifiConfig();

								break;
							case DialogInterface.BUTTON_NEGATIVE:

								break;

							default:
								break;
							}
							dialog.dismiss();
						}
					});
		}
	}

	/**
	 * 添加WiFi配置信息
	 */
	private void addWifiConfig() {
		int wifiId = 0;
		// A non-null result is a saved configuration for this SSID.
		WifiConfiguration wifiConfig = wifiAdmin.isExsits(searchResult);

		// No saved entry: build one with an empty password and the security type read from the
		// scan result.
		if (wifiConfig == null) {
			WifiConfiguration tempConfig;
			int security = wifiAdmin.getEncryptionMethod(scanResult);
			tempConfig = wifiAdmin.createWifiInfo(searchResult, "", security);

			wifiAdmin.addNetwork(tempConfig);

		} else {
			// A saved entry that uses key management is removed and rebuilt with an empty
			// password; an open one is enabled by id, and enableNetwork with true disables the
			// other networks.
			if (!wifiConfig.allowedKeyManagement
					.get(WifiConfiguration.KeyMgmt.NONE)) {

				wifiAdmin.getWifiManager().removeNetwork(wifiConfig.networkId);
				wifiAdmin.getWifiManager().saveConfiguration();

				WifiConfiguration tempConfig;
				int security = wifiAdmin.getEncryptionMethod(scanResult);
				tempConfig = wifiAdmin.createWifiInfo(searchResult, "", security);

				wifiAdmin.addNetwork(tempConfig);

			} else {

				wifiId = wifiConfig.networkId;

				wifiAdmin.getWifiManager().enableNetwork(wifiId, true);

			}
		}

		// Runs in all three cases, handing the SSID on to the next screen.
		Intent intent = new Intent(context, DeviceWifiActivity.class);
		intent.putExtra("searchResult", searchResult);
		startActivityForResult(intent, RADARDING_START);
	}

	/**
	 * One-shot 10 s timer; it reports a timeout only if no hotspot has been picked, since
	 * searchResult is set only by a list tap.
	 */
	public void excuteTimeOutTimer() {

		timeOutTimer = new Timer();
		TimerTask mTask = new TimerTask() {
			public void run() {

				if (Tools.isEmpty(searchResult)) {
					Message msg = new Message();
					msg.what = TIMEOUT_SHOWDIALOG;
					mHandler.sendMessage(msg);
				}
			};
		};
		timeOutTimer.schedule(mTask, 10000);

	}

	/**
	 * Runs on the handler's thread; the SSID is upper-cased before matching, so "viewcam-01"
	 * matches and is stored as "VIEWCAM-01". Any exception is swallowed, leaving the list as it
	 * was.
	 */
	@SuppressLint("DefaultLocale")
	public void startSearch() {
		try {
			wifiAdmin.startScan();
			List<ScanResult> results = wifiAdmin.getWifiList();
			for (ScanResult scan : results) {
				if (!Tools.isEmpty(scan)) {
					String string = scan.SSID.toUpperCase();
					if (string.contains("VIEWCAM-")) {
						resultMap.put(string, scan);
						Message msg = new Message();
						msg.what = SEARCHED_DEVICE_HOTSPOT;
						msg.obj = string;
						mHandler.sendMessage(msg);
					}

				}

			}
		} catch (Exception e) {

		}
	}

	/**
	 * Arms the timeout first, then posts RADARDING_START from a new thread so startSearch runs
	 * through mHandler.
	 */
	public void startTimeOut() {
		excuteTimeOutTimer();
		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.what = RADARDING_START;
				mHandler.sendMessage(msg);
			}

			;
		}.start();

	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops the search timers only; the polling timer is cancelled in onDestroy.
		stopTimer();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (timer != null)
			timer.cancel();
	}

	private void stopTimer() {
		if (mTimer != null)
			mTimer.cancel();

		if (timeOutTimer != null)
			timeOutTimer.cancel();
	}

	/**
	 * Ends the search phase; the "not found" text appears only when nothing was listed.
	 */
	private void viewDialog() {
		isRadaring = false;
		stopTimer();

		if (list.size() <= 0) { // 表示此时没有搜索到设备
			showSearch();
			tv_wifi_hotspot.setText(getString(R.string.wifi_hotspot_not_exsit));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result whose code equals RADARDING_START and which carries data is started as the next
		// screen, and this one closes.
		if (resultCode == RADARDING_START && data != null) {
			startActivity(data);
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Time of the last accepted refresh; the initial zero lets the first press through.
	 */
	private long currentTime = 0 ;
	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.right_operate:
			// Throttle: a press 5 s after the last refresh only shows a toast, while one 10 s or
			// more later restarts the search.
			if( System. currentTimeMillis() -currentTime >=10000L) {
                isLocalOperate = true ;
                tv_wifi_hotspot.setText(getString(R.string.wifi_searching));
                // resultMap is not cleared; a new scan overwrites entries with the same SSID.
                list.clear();
                wifiHotspotAdapter.update(list);
                showSearch();
                getWifiInfo();
                currentTime = System. currentTimeMillis() ;
			}else{
				Toast.makeShort(this,getString(R.string.operator_too_fast));
			}
			break;

		}
	}

	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		@SuppressWarnings("deprecation")
		public boolean handleMessage(Message msg) {

			switch (msg.what) {

			case RADARDING_START:
				startSearch();

				break;

			case TIMEOUT_SHOWDIALOG:

				viewDialog();

				break;

			case SEARCHED_DEVICE_HOTSPOT:
				// The first accepted match hides the searching text, and each match appends to the
				// list, refreshing the adapter.
				if (isRadaring) { // 表示搜索到
					if (!Tools.isEmpty(msg.obj)) {
						hideSearch();
						String thingName = msg.obj.toString();
						list.add(thingName);

						wifiHotspotAdapter.update(list);

						Log.i(TAG, "search-result:" + searchResult);
					}
				}

				break;

			}
			return false;
		}
	});



}
