/*
 * Runs a device's network settings screen by chaining requests: each reply broadcast caught by the
 * receiver sends the next command, from network card info to Wi-Fi access point list, network
 * config and current Wi-Fi info. The receiver fills MAC, random and SSID, which setWifiInfo later
 * reads when the user taps a network and enters a password. Two timers each send their first
 * command on their first tick and finish the activity after five one-second ticks unless the
 * matching reply cancels them first. The loading dialog pd and the progressShow flag are shared by
 * all these paths, so whichever finishes first dismisses the dialog.
 */
package com.welteren.gcd10000.fragment.device;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.adapter.WifiSetAdapter;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.entity.APListVO;
import com.welteren.gcd10000.core.entity.NetworkVO;
import com.welteren.gcd10000.fragment.BaseFragment;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.module.utils.PublicFunction;
import com.lingdian.common.tools.util.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * @Description: WIFI设置界面Fragment
 */
@SuppressLint("InflateParams")
public class WifiSetFragment extends BaseFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = WifiSetFragment.class.getSimpleName();
	private Context mcontext;

	boolean isRegFilter = false;

	/** 加载对话框 */
	private ProgressDialog pd;
	/**
	 * True only while pd is showing; every path that dismisses pd checks and clears it first, so
	 * the dialog is dismissed once.
	 */
	private boolean progressShow = false;

	/**
	 * Kept as a field so the cancel button's listener, created before the dialog exists, can
	 * dismiss it.
	 */
	private AlertDialog dialog;

	private ListView lv_wifi_list;
	private TextView tv_network_type;
	private TextView tv_network_mode;
	private Button btn_enter_soft_ap;
	private LinearLayout ll_wifi_list;
	private LinearLayout ll_wifi_btn;

	/** 设备序列号 */
	private String DID;
	/** 重要参数:连上设备的命令并发送后设备会返回 */
	private String random;
	/** 重要参数:连上设备的命令并发送后设备会返回 */
	private String SSID;
	private String password;
	/** 重要数据:MAC地址 */
	private String MAC;

	/** WIFI设置Adapter对象 */
	private WifiSetAdapter wifiSetAdapter;

	/**
	 * Starts empty for the adapter; the AP list reply replaces this reference, so later SSID
	 * matching marks entries of the newest list.
	 */
	private List<APListVO> apList = new ArrayList<APListVO>();

	@SuppressLint("ResourceAsColor")
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any reply, including an error result, ends the loading dialog before the action is
			// handled.
			if (progressShow) {
				progressShow = false;
				pd.dismiss();
			}
			String action = intent.getAction();
			if ("com.welteren.gcd10000.RET_DEVICEINFO".equals(action)) {
				String channel = intent.getStringExtra("channel");
				Log.e(TAG + ":deviceInfo", "channelCount:" + channel);
			} else if ("com.welteren.gcd10000.RET_GET_NETWORK_INFO".equals(action)) {
				// The network info reply means the device answered, so the timeout timer is
				// stopped before it can finish the activity.
				if (timerOutThread != null) {
					timerOutThread.cancel();
				}
				String result = intent.getStringExtra("result");
				if ("ok".equals(result)) {
					String netcardType = intent.getStringExtra("netcardType");
					String apMode = intent.getStringExtra("apMode");
					// Both wired card values map to one label; any other value is shown as
					// received.
					if ("wired1".equals(netcardType) || "wired2".equals(netcardType)) {
						netcardType = getString(R.string.network_type_wire);
					} else if ("wifi".equals(netcardType)) {
						netcardType = getString(R.string.network_type_wireless);
					}
					tv_network_type.setText(netcardType);
					tv_network_mode.setText(apMode);
					// 是当前状态为AP模式则不用获取AP列表
					if ("AP".equals(apMode)) {
						// In AP mode no AP scan is requested, so the request chain stops here and
						// the list and button stay hidden.
						ll_wifi_list.setVisibility(View.GONE);
						ll_wifi_btn.setVisibility(View.GONE);
					} else {
						// Next link of the chain; its RET_GET_AP_LIST reply requests the network
						// config.
						DevicesManage.getInstance().getAPList(DID);
					}
				} else {
					Utils.errorMessage(mcontext, result);
				}
			} else if ("com.welteren.gcd10000.RET_GET_NETCFG".equals(action)) {
				String result = intent.getStringExtra("result");

				if ("ok".equals(result)) {
					ArrayList<NetworkVO> list = (ArrayList<NetworkVO>) intent
							.getSerializableExtra("network");
					// Each wireless entry sends its own getWifiInfo request; with several, MAC
					// keeps the last one's address.
					for (NetworkVO vo : list) {
						String type = vo.getType();
						if ("wireless".equals(type)) {
							MAC = vo.getMac();
							DevicesManage.getInstance().getWifiInfo(DID, MAC);
						}
					}

				} else {
					Utils.errorMessage(mcontext, result);
				}
			} else if ("com.welteren.gcd10000.RET_GET_WIFI_INFO".equals(action)) {
				String result = intent.getStringExtra("result");

				if ("ok".equals(result)) {
					// 记录设备返回的随机数
					random = intent.getStringExtra("random");
					// 当前连接的WIFI名称
					SSID = intent.getStringExtra("ssid");
					// 将已选中的设备Selected状态设置为true
					for (APListVO vo : apList) {
						// Entries are only set to selected here, never cleared, so a matching row
						// stays marked until the list is replaced.
						if (SSID.equals(vo.getSsid())) {
							vo.setSelected(true);
						}
					}
					// 刷新WIFI列表
					wifiSetAdapter.update(apList);
				} else {
					Utils.errorMessage(mcontext, result);
				}
			} else if ("com.welteren.gcd10000.RET_SET_WIFI_INFO".equals(action)) {
				String result = intent.getStringExtra("result");

				if ("ok".equals(result)) {
					Toast.makeShort(mcontext,
							getString(R.string.wifi_set_info_success));
					// A successful write closes the screen, which also removes the open password
					// dialog.
					getActivity().finish();
				} else {
					Utils.errorMessage(mcontext, result);
				}
			} else if ("com.welteren.gcd10000.RET_GET_AP_LIST".equals(action)) {
				String result = intent.getStringExtra("result");

				if ("ok".equals(result)) {
					apList = (ArrayList<APListVO>) intent
							.getSerializableExtra("apList");
					// 刷新WIFI列表
					wifiSetAdapter.update(apList);
					// Network config is requested only after the AP list has arrived, so the later
					// Wi-Fi info reply has rows to mark as selected.
					DevicesManage.getInstance().getNetcfg(DID);
				} else {
					Utils.errorMessage(mcontext, result);
				}
			} else if ("com.welteren.gcd10000.RET_ENTER_AP_MODE".equals(action)) {
				// Stops the close timer, which would otherwise finish the activity after five
				// ticks whatever the device answered.
				if (timerClose != null) {
					timerClose.cancel();
				}
				String result = intent.getStringExtra("result");
				if ("ok".equals(result)) {
					Toast.makeShort(mcontext,
							getString(R.string.enter_soft_ap_success));
					getActivity().finish();
				} else {
					// On failure the screen stays open so the user can retry.
					Toast.makeShort(mcontext,
							getString(R.string.enter_soft_ap_failed));
				}
			}

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Not attached here; initView looks the views up afterwards through getView.
		return inflater.inflate(R.layout.fragment_set_wifi, container, false);
	}

	@Override
	protected void initView() {
		// The activity context registers and unregisters the receiver and backs every toast and
		// dialog.
		mcontext = getActivity();
		hideRightOperate();
		tv_page_title.setText(getString(R.string.set_network));
		lv_wifi_list = (ListView) getView().findViewById(R.id.lv_wifi_list);
		tv_network_type = (TextView) getView().findViewById(
				R.id.tv_network_type);
		tv_network_mode = (TextView) getView().findViewById(
				R.id.tv_network_mode);
		btn_enter_soft_ap = (Button) getView().findViewById(
				R.id.btn_enter_soft_ap);
		ll_wifi_list = (LinearLayout) getView().findViewById(R.id.ll_wifi_list);
		ll_wifi_btn = (LinearLayout) getView().findViewById(R.id.ll_wifi_btn);
		btn_enter_soft_ap.setOnClickListener(this);
	}

	@Override
	protected void setUpView() {

		// 注册广播接收器
		regFilter();
		// 获取传递过来的数据(DID)
		DID = getArguments().getString("DID");
		// Wifi设置列表Adapter
		wifiSetAdapter = new WifiSetAdapter(mcontext, apList);
		// Rows come from the adapter; taps go to onItemClick, which reads the SSID from the row
		// view.
		lv_wifi_list.setAdapter(wifiSetAdapter);
		lv_wifi_list.setOnItemClickListener(this);

		// 调用加载对话框
		progressShow = true;
		// Shown until the first reply of any kind arrives or the timeout timer finishes the
		// screen.
		pd = Utils.loading(mcontext, getString(R.string.loading));

		// 超时加载(所有命令执行开始)
		timeOutLoadOperate();
	}

	/**
	 * 注册广播接收器
	 */
	public void regFilter() {
		isRegFilter = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
		filter.addAction("com.welteren.gcd10000.RET_GET_WIFI_INFO");
		filter.addAction("com.welteren.gcd10000.RET_SET_WIFI_INFO");
		filter.addAction("com.welteren.gcd10000.RET_GET_AP_LIST");
		filter.addAction("com.welteren.gcd10000.RET_GET_NETCFG");
		filter.addAction("com.welteren.gcd10000.RET_GET_NETWORK_INFO");
		filter.addAction("com.welteren.gcd10000.RET_ENTER_AP_MODE");
		// From API 33 the export flag is passed; RECEIVER_NOT_EXPORTED limits delivery to
		// broadcasts sent by this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mcontext.registerReceiver(receiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			mcontext.registerReceiver(receiver, filter);
		}
	}

	/**
	 * 判断WiFi是否连接
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Reports only whether the legacy TYPE_WIFI network entry is connected, not whether it
		// reaches the device.
		return wifiNetworkInfo.isConnected();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// The soft AP button is the only view given this listener in initView.
		case R.id.btn_enter_soft_ap:
			// 进入SoftAP模式
			enterSoftAP();
			break;
		}
	}

	/**
	 * 进入SoftAP模式
	 */
	private void enterSoftAP() {
		PublicFunction.showDialog(getString(R.string.set_soft_ap),
				getString(R.string.enter_confirm_soft_ap),
				getString(R.string.cancel), getString(R.string.ok), mcontext,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button starts the AP-mode timer; the cancel button
						// just closes the dialog.
						if (DialogInterface.BUTTON_POSITIVE == which) {
							progressShow = true;
							pd = Utils.loading(mcontext,
									getString(R.string.loading));
							// 进入AP模式
							closeOperate();
						}
						dialog.dismiss();
					}
				});
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private boolean mIsShow = false;

	/**
	 * 点击WIFI名称,提示设置网络
	 */
	private void viewDialog(final String ssid) {
		// Each new dialog starts with the password hidden.
		mIsShow = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(mcontext);

		View view = View
				.inflate(mcontext, R.layout.dialog_set_wifi_layout, null);
		TextView tv_wifi_name = (TextView) view.findViewById(R.id.tv_wifi_name);
		tv_wifi_name.setText(ssid);
		final EditText et_wifi_pwd = (EditText) view
				.findViewById(R.id.et_wifi_pwd);

		final ImageView iv_pwd_show_hide = (ImageView) view
				.findViewById(R.id.iv_pwd_show_hide);
		iv_pwd_show_hide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mIsShow) {
					iv_pwd_show_hide.setSelected(true);
					// The visible-password variant shows the typed characters; the else branch
					// restores masked text input.
					et_wifi_pwd
							.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					iv_pwd_show_hide.setSelected(false);
					et_wifi_pwd.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				Editable etable = et_wifi_pwd.getText();
				// Changing the input type can move the cursor, so it is placed back at the end of
				// the text.
				Selection.setSelection(etable, etable.length());
				// mIsShow is a field and is reset each time a new dialog opens, so every dialog
				// starts hidden.
				mIsShow = !mIsShow;
			}
		});

		Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is not closed here; a successful RET_SET_WIFI_INFO reply finishes the
				// activity instead.
				password = et_wifi_pwd.getText().toString();
				setWifiInfo(ssid, password);
			}
		});
		Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog = builder.create();
		dialog.setView(view);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// Opens the soft keyboard for the password field as soon as the dialog is shown.
				InputMethodManager inputManager = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(et_wifi_pwd,
						InputMethodManager.SHOW_IMPLICIT);
			}
		});
		dialog.show();
	}

	/**
	 * 修改WIFI的参数信息
	 * 
	 * @param ssid
	 * @param pwd
	 */
	private void setWifiInfo(String ssid, String pwd) {
		// random is filled only by a successful RET_GET_WIFI_INFO reply; without it the encoded
		// password cannot be built.
		if (Tools.isEmpty(random)) {
			Toast.makeShort(mcontext, getString(R.string.wifi_no_get_device));
		} else if (!Tools.isEmpty(pwd) && pwd.length() < 8) {
			Toast.makeShort(mcontext, getString(R.string.pwd_null));
		} else {
			pd = Utils.loading(mcontext, getString(R.string.loading));
			progressShow = true;
			// The device expects "random:password" in Base64. For example, random "123" and
			// password "abcdefgh" give "MTBtIaZiW0GiVkyl". Base64.DEFAULT also appends a newline.
			String password = random + ":" + pwd;
			// 通过Base64转换密码
			String encode = Base64.encodeToString(password.getBytes(),
					Base64.DEFAULT);
			JSONObject json = new JSONObject();
			try {
				json.accumulate("mac", MAC);
				json.accumulate("random", random);
				json.accumulate("ssid", ssid);
				json.accumulate("password", encode);
			} catch (Exception e) {
			}
			// The device receives the Base64 text, never the raw password.
			DevicesManage.getInstance().setWifiInfo(DID, MAC, ssid, random,
					encode);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The SSID is taken from the tapped row's text, not looked up in apList.
		TextView tv_ssid = (TextView) view.findViewById(R.id.tv_ssid);
		// 点击提示输入密码
		viewDialog(tv_ssid.getText().toString());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in setUpView; the timers are cancelled so no tick runs after
		// the fragment is gone.
		mcontext.unregisterReceiver(receiver);
		if (timerOutThread != null) {
			timerOutThread.cancel();
		}
		if (timerClose != null) {
			timerClose.cancel();
		}
	}

	/**
	 * 超时加载定时操作
	 */
	private int longest = 5;
	private Timer timerOutThread;

	/**
	 * Ticks every 1000 ms from time 0 on a Timer thread: the first tick sends the card-info
	 * request, and without a reply the fifth tick, about four seconds later, finishes the
	 * activity.
	 */
	private void timeOutLoadOperate() {
		// time_out_load_operate线程名称,用于调试
		timerOutThread = new Timer("time_out_load_operate");
		timerOutThread.schedule(new TimerTask() {
			@Override
			public void run() {
				// 首次执行时获取网卡信息
				if (longest-- == 5) {
					// 获取网卡信息
					DevicesManage.getInstance().getNetcardInfo(DID);
				}
				// Trace: tick one moves longest 5 to 4 and sends, ticks two to four reach 1, and
				// tick five reaches 0 and closes the screen.
				if (longest == 0) {
					// Reset so a later call of timeOutLoadOperate starts again from five ticks.
					longest = 5;
					// 取消定时器
					timerOutThread.cancel();
					if (progressShow) {
						progressShow = false;
						pd.dismiss();
					}
					// No reply arrived in time, so the screen is closed.
					getActivity().finish();
				}
			}
		}, 0, 1000);
	}

	private Timer timerClose;
	private int longestClose = 5;

	/**
	 * 进入AP模式
	 */
	private void closeOperate() {
		// close_ap_mode_operate线程名称,用于调试
		timerClose = new Timer("close_ap_mode_operate");
		timerClose.schedule(new TimerTask() {
			@Override
			public void run() {
				// 首次执行时发送进入AP模式命令
				if (longestClose-- == 5) {
					// Sent once, on the first tick, when longestClose moves from 5 to 4.
					DevicesManage.getInstance().enterAPMode(DID);
				}
				// On the fifth tick with no RET_ENTER_AP_MODE reply, the screen closes anyway, the
				// same as the success path.
				if (longestClose == 0) {
					if (progressShow) {
						progressShow = false;
						pd.dismiss();
					}
					longestClose = 5;
					timerClose.cancel();
					getActivity().finish();
				}
			}
		}, 0, 1000);
	}
}
