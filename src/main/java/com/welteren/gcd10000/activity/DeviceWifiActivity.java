/*
 * Lists nearby access points, fetches a device's Wi-Fi reply (MAC, SSID, random token), sends it
 * new credentials, then joins the chosen network and returns the device ID to the caller. onCreate
 * runs initWifiInfo, whose timer waits until the phone is on Wi-Fi, then fills the AP list, starts
 * a device search on the subnet broadcast address and sends the first info request with a
 * 30-second timeout. Replies come back through mHandler, which stores the random token. Tapping an
 * AP opens a password dialog that sends the credentials; a successful reply leads to
 * addWifiConfig. Flags, the progress dialog and the token are shared by the handler, timer threads
 * and click listeners.
 */
package com.welteren.gcd10000.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.core.utils.WifiAdmin;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.adapter.DeviceWifiAdapter;
import com.welteren.gcd10000.core.shake.ShakeManager;
import com.welteren.gcd10000.core.wifi.WifiData;
import com.welteren.gcd10000.core.entity.APListVO;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class DeviceWifiActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener {
	
	private Context context;
	private SharedPreferences session;
	
	private static final String TAG=DeviceWifiActivity.class.getSimpleName();
	/**
	 * Message codes that the activity posts to itself; the raw codes 17, 18, 161 and 162 in the
	 * handler come from the search managers that receive mHandler.
	 */
	private static final int RADARDING_START =1;
	private static final int TIMEOUT_SHOWDIALOG =2;
	private static final int WIFI_LIST_INFO =3;
	private static final int SEARCH_DEVICE_START = 4;
	/**
	 * Set only from a search reply whose ID passes the format check; returned in the result
	 * intent.
	 */
	private String DID;
	private ListView lv_wifi_list;
	

	/**
	 * Selects whether the result intent targets DeviceAddLocalActivity or DeviceAddActivity.
	 */
	private boolean isLocal;
	
	private DeviceWifiAdapter wifiAdapter;
	
	private WifiAdmin wifiAdmin;
	
	private String SSID;
	private String MAC;
	/**
	 * Token from the device's "ok" reply; while empty, credentials cannot be sent and the
	 * 30-second timer shows the failure toast.
	 */
	private String random;
	private String searchResult;
	private String password;
	private AlertDialog dialog;
	
	/**
	 * isGetWifi is true from the first info request until an "ok" reply; isSetWifi is true while a
	 * credentials request is pending.
	 */
	private boolean isGetWifi = false;
	private boolean isSetWifi = false;
	/**
	 * Retry budget checked by code 161: at 3, 2 and 1 the request is resent, and at 0 the handler
	 * returns without resending.
	 */
	private int getWifiTimeOut = 3;
	
	private com.welteren.gcd10000.core.wifi.WifiManager wifiManager;
	
	private Timer timer;
	
	boolean isRegFilter = false; 
	private boolean progressShow = false;
	/**
	 * list feeds the adapter and results keeps the matching ScanResults in the same order, so
	 * addWifiConfig can read the encryption type.
	 */
	private List<APListVO> list = new ArrayList<APListVO>();
	private List<ScanResult> results = new ArrayList<ScanResult>();
	
	/**
	 * Used by both polling timers to decide whether the phone currently has a Wi-Fi connection.
	 */
	public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiNetworkInfo.isConnected();
	}
	/**
	 * Created while the activity is constructed, so messages run on the main thread; timers and
	 * worker threads post here to touch views and dialogs.
	 */
	private Handler mHandler=new Handler(new Handler.Callback() {
		
		@SuppressLint("DefaultLocale")
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			
			case RADARDING_START:
				getWifiInfo();
				break;
			case TIMEOUT_SHOWDIALOG:
				viewToast();
				break;
			case WIFI_LIST_INFO:
				wifiAdapter.update(list);
				break;
				
			// result of the wifi info exchange with the device
			case 162:
				// The payload is JSON text from the device; empty replies are ignored.
				String resultStr = msg.obj.toString();
				if(!Tools.isEmpty(resultStr)){
					searchOutWifiInfo(resultStr);
				}
				break;
				
			case SEARCH_DEVICE_START:
				// Runs an 8-second device search aimed at the broadcast address from
				// allowMulticast; replies arrive as code 18.
				ShakeManager.getInstance().setHandler(mHandler);
				ShakeManager.getInstance().setSearchTime(8000);
				ShakeManager.getInstance().setAddress(host.getHostAddress());
		        ShakeManager.getInstance().shaking();
				break;
				
			case 17:
				Log.e(TAG, "测试是否显示");
				break;
				
			// device search result
			case 18:
				String resultStr1 = msg.obj.toString();
				if(!Tools.isEmpty(resultStr1)){
					try {
						Thread.sleep(100);
						JSONObject responseObject = new JSONObject(resultStr1);
						String ip = responseObject.getString("ip");
						String did = responseObject.getString("DID");
						if(Tools.isEmpty(did)){
							return false;
						}
						// Checks characters at indexes 1 to 4 and a length of 17 or 19; a shorter
						// ID makes substring throw, which the catch absorbs.
						if("ZWYZ".equals(did.substring(1,5))&&(did.length()==19||did.length()==17)){
							DID = did;
							Log.i(TAG, "search-result:ip="+ip+",DID="+did );
						}
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
				break;
				
			// wifi info request finished without an answer: retry a limited number of times
			case 161:
				// Code 161 ends a request without an answer: a pending credentials request is
				// dropped and its progress dialog closed, and an unanswered info request may be
				// retried.
				if(isSetWifi){
					isSetWifi = false;
					if(progressShow){
						progressShow = false;
						pd.dismiss();
					}
				}
				if(isGetWifi&&Tools.isEmpty(random)){
					if(getWifiTimeOut--==0){
						return false;
					}
					getWifiInfo();
				}
				Log.e(TAG, "测试是否显示");
				break;

			default:
				break;
			}
			return false;
		}
	});
	
 	private boolean mIsShow = false;
	
	/**
	 * Countdown in one-second ticks for addWifiConfig's connection polling; reset to 20 when it
	 * runs out.
	 */
	private long timeout = 20;
	private ProgressDialog pd;
	
    WifiManager.MulticastLock multicastLock;
    InetAddress host;
    Timer timeOutTimer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_wifi);
		context = this;
		Intent intent=getIntent();
		initTitleView();
		tv_page_title.setText(getString(R.string.menu_wifi_config));
		// Expected as text with a dash whose second segment has at least 12 hex characters;
		// getWifiInfo builds the device MAC from it.
		searchResult = intent.getStringExtra("searchResult");

		session =PreferenceManager.getDefaultSharedPreferences(context);
		isLocal = session.getBoolean("isLocal", false);
		initView();
		setUpView();
	}
	
	private void initView() {
		lv_wifi_list = (ListView)findViewById(R.id.lv_wifi_list);
	}

	private void setUpView() {
		wifiAdmin = new WifiAdmin(context);
		wifiAdapter = new DeviceWifiAdapter(context, list);
		lv_wifi_list.setAdapter(wifiAdapter);
		lv_wifi_list.setOnItemClickListener(this);
		wifiManager = com.welteren.gcd10000.core.wifi.WifiManager.getInstance();
		initWifiInfo();
		host = allowMulticast();
	}
	
	
	/**
	 * The timer first fires after 2 s and then every second; the progressShow check and
	 * timer.cancel make the startup sequence run once, on the first tick that finds Wi-Fi
	 * connected.
	 */
	private void initWifiInfo() {
		pd = Utils.loading(context, getString(R.string.loading));
		progressShow = true;
		timer = new Timer("delay_loading_timer");
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (isWifiConnected(context)) {
					if (progressShow) {
						progressShow = false;
						pd.dismiss();
						timer.cancel();
						startSearch();
						startDeviceInfo();
						isGetWifi = true;
						startTimeOut();
					}
				}
			}
		}, 2000, 1000);
	}
	
	
	/**
	 * Example: searchResult "X-A1B2C3D4E5F6" gives MAC "A1:B2:C3:D4:E5:F6", sent as
	 * {"mac":"A1:B2:C3:D4:E5:F6"} with command 700 and a 10-second search; the reply arrives as
	 * code 162.
	 */
	private void getWifiInfo(){
		if(searchResult==null){
			return;
		}
		String[] results=searchResult.split("-");
		if(results.length>1){
			String mssid=results[1];
			StringBuffer sb=new StringBuffer();
			// A second segment shorter than 12 characters throws here, outside the try.
			sb.append(mssid.substring(0,2));
			sb.append(":").append(mssid.substring(2, 4));
			sb.append(":").append(mssid.substring(4, 6));
			sb.append(":").append(mssid.substring(6, 8));
			sb.append(":").append(mssid.substring(8, 10));
			sb.append(":").append(mssid.substring(10, 12));
			MAC = sb.toString();
			Log.e(TAG, "mac:"+sb.toString());
			try{
				JSONObject json = new JSONObject();
				json.accumulate("mac", sb.toString());
				byte[] jsonByte =json.toString().getBytes();
				WifiData wifiData = new WifiData(700,jsonByte,jsonByte.length);
				wifiManager.setHandler(mHandler);
		        wifiManager.setWifiData(wifiData);
		        wifiManager.setSearchTime(10000);
		        wifiManager.shaking();
			}catch(Exception e){}
		}
	}
	
	/**
	 * Runs on the timer thread, so the adapter is refreshed by posting WIFI_LIST_INFO rather than
	 * touching the list view directly.
	 */
	@SuppressLint("DefaultLocale")
	public void startSearch() {
		try {
			wifiAdmin.startScan();
			List<ScanResult> res = wifiAdmin.getWifiList();

			for (ScanResult scan : res) {
				if (!Tools.isEmpty(scan) && !Tools.isEmpty(scan.SSID)) {
					String sSID = scan.SSID;
					// Entries whose SSID contains "VIEWCAM-" are skipped from both lists; signal
					// is stored unsigned, so -67 dBm becomes "67".
					if (!sSID.contains("VIEWCAM-")) {
						int level = scan.level;
						list.add(new APListVO(sSID, String.valueOf(Math.abs(level))));
					}else{
						continue;
					}
					results.add(scan);
				}
			}
			Message msg = new Message();
			msg.what = WIFI_LIST_INFO;
			mHandler.sendMessage(msg);
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onClick(View v) {

	}

	/**
	 * One-shot: after 30 s, if no token has arrived, the handler shows the failure toast and
	 * cancels this timer.
	 */
	public void excuteTimeOutTimer(){
		timeOutTimer = new Timer();
		TimerTask mTask = new TimerTask() {

			@Override
			public void run() {
				if(Tools.isEmpty(random)) {
					Message message = new Message();
					message.what = TIMEOUT_SHOWDIALOG;
					mHandler.sendMessage(message);
				}
			}
			
		};
		timeOutTimer.schedule(mTask, 30 * 1000);
	}
	
	/**
	 * Only a "ok" result is acted on; a missing key throws JSONException and the reply is dropped.
	 * The get branch is checked first, and a set reply leads straight to joining the network.
	 */
	private void searchOutWifiInfo(String obj){
		try {
			JSONObject json = new JSONObject(obj);
			String result = json.getString("result");
			if(result.equals("ok")){
				wifiManager.stopShaking();
				stopSearch();
				MAC = json.getString("mac");
				SSID = json.getString("ssid");
				random = json.getString("random");
			    String text ="";
				if(isGetWifi){
					isGetWifi=false;
					text = getString(R.string.wifi_get_info_success);
				}else if(isSetWifi){
					isSetWifi=false;
					text = getString(R.string.wifi_set_info_success);
					addWifiConfig(SSID, password);
				}
				Log.i(TAG, "search-result:"+result );
				Toast.makeShort(context, text);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private InetAddress allowMulticast() {
		WifiManager wifiMgr = (WifiManager) getSystemService(android.content.Context.WIFI_SERVICE);
		InetAddress inetAddress = null;
		if (multicastLock == null) {
			multicastLock = wifiMgr.createMulticastLock("multicast.test");
		}
		DhcpInfo dhcpInfo = wifiMgr.getDhcpInfo();
		int broadcast = (dhcpInfo.ipAddress & dhcpInfo.netmask) | ~dhcpInfo.netmask;

		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++) {
			quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
		}

		multicastLock.acquire();
		try {
			inetAddress = InetAddress.getByAddress(quads);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return inetAddress;
	}
	
	
	/**
	 * The thread only posts SEARCH_DEVICE_START; the search itself is started from the handler on
	 * the main thread.
	 */
	public void startDeviceInfo() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = SEARCH_DEVICE_START;
				mHandler.sendMessage(msg);
			}
		}).start();
	}
	
	/**
	 * Arms the 30-second timeout before posting RADARDING_START, which sends the first info
	 * request.
	 */
	public void startTimeOut(){
		excuteTimeOutTimer();
		new Thread(){
			public void run() {
				Message msg=new Message();
				msg.what=RADARDING_START;
				mHandler.sendMessage(msg);
			};
		}.start();
	}
	
	
	@Override
	public void onStop() {
		super.onStop();
		// Cancels only the 30-second reply timeout; the other timers keep running until onDestroy.
		stopSearch();
	}
	
	private void stopSearch() {
		if(timeOutTimer!=null) {
			timeOutTimer.cancel();
		}
	}

	private void viewToast(){
		Toast.makeShort(context, getString(R.string.wifi_get_info_failed));
		stopSearch();
	}
	
	private void viewDialog(final String ssid){
		// Resets the show-password toggle so each new dialog starts with the password hidden.
		mIsShow = false;
		dialog = new AlertDialog.Builder(context).create();
		View view = View.inflate(context, R.layout.dialog_set_wifi_layout, null);
		
		TextView tv_wifi_name = (TextView) view.findViewById(R.id.tv_wifi_name);
		tv_wifi_name.setText(ssid);
		
		final EditText et_wifi_pwd = (EditText)view.findViewById(R.id.et_wifi_pwd);
		final ImageView iv_pwd_show_hide = (ImageView)view.findViewById(R.id.iv_pwd_show_hide);
		iv_pwd_show_hide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mIsShow) {
					iv_pwd_show_hide.setSelected(true);
					et_wifi_pwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					iv_pwd_show_hide.setSelected(false);
					et_wifi_pwd.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				Editable etable = et_wifi_pwd.getText();
				// Changing the input type moves the cursor, so it is put back at the end of the
				// text.
				Selection.setSelection(etable, etable.length());
				mIsShow = !mIsShow;
			}
		});
		
		Button btn_ok = (Button)view.findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Also stored in the field so searchOutWifiInfo can pass it to addWifiConfig after
				// the device accepts.
				password = et_wifi_pwd.getText().toString();
				setWifiInfo(ssid,password);
			}
		});
		
		Button btn_cancel = (Button)view.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setView(view,0,0,0,0);
		 
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(et_wifi_pwd, 1);
			}
		});
		dialog.show();
	}
	
	/**
	 * Needs the token from an earlier info reply. Example: token "r1" and password "abc" give
	 * "r1:abc", Base64-encoded with a trailing newline (DEFAULT flags) and sent with mac, random
	 * and ssid as command 701.
	 */
	private void setWifiInfo(String ssid,String pwd){
		if(Tools.isEmpty(random)){
			Toast.makeShort(context, getString(R.string.wifi_no_get_device));
			return;
		}
		if(Tools.isEmpty(pwd)){
			Toast.makeShort(context, getString(R.string.pwd_null));
			return;
		}
		isSetWifi = true;
		pd = Utils.loading(context, getString(R.string.loading));
		progressShow = true;
		String password = new StringBuilder(random).append(":").append(pwd).toString();
		String encode = Base64.encodeToString(password.getBytes(), Base64.DEFAULT);
		JSONObject json = new JSONObject();
		try {
			json.accumulate("mac", MAC);
			json.accumulate("random", random);
			json.accumulate("ssid", ssid);
			json.accumulate("password", encode);
		} catch (Exception e) {}
		wifiManager.setHandler(mHandler);
		WifiData wifiData = new WifiData(701,json.toString().getBytes(),json.toString().getBytes().length);
		wifiManager.setWifiData(wifiData);
	    wifiManager.setSearchTime(10 * 1000);
	    wifiManager.shaking();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Reads the SSID from the tapped row's text view, not from list.
		TextView tv_ssid = (TextView)view.findViewById(R.id.tv_ssid);
		viewDialog(tv_ssid.getText().toString());
	}

	/**
	 * Replaces any open progress dialog. An unknown network is added using the encryption type of
	 * the last scan result with the same SSID; a saved one is just enabled.
	 */
	private void addWifiConfig(final String ssid,final String pwd){
		if(progressShow && pd != null){
			pd.dismiss();
		}
		progressShow = true;
		pd = Utils.loading(context, getString(R.string.wifi_connection));
		WifiConfiguration config = wifiAdmin.isExsits(ssid);
		if(config == null){
			ScanResult scanResult = null;
			for (ScanResult result:results) {
				if(result.SSID.equals(ssid)){
					scanResult = result;
				}
			}
			int type = wifiAdmin.getEncryptionMethod(scanResult);
			WifiConfiguration wifiInfo = wifiAdmin.createWifiInfo(ssid, pwd, type);
			wifiAdmin.addNetwork(wifiInfo);
		}else{
			wifiAdmin.getWifiManager().enableNetwork(config.networkId, true);
		}
		timeOutNetwork = new Timer("check_network_load_timer");
		timeOutNetwork.schedule(new TimerTask() {
			@Override
			public void run() {
				// Post-decrement: the tick that sees 0 is the 21st, about 20 s after the first; it
				// cancels polling, but the connection check below still runs once more.
				if(timeout--==0){
					timeout = 20;
					timeOutNetwork.cancel();
					if(progressShow){
						progressShow = false;
						pd.dismiss();
					}
				}
				if(isWifiConnected(context)){
					WifiManager wifiMgr = (WifiManager) context.getSystemService(android.content.Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
					// getSSID usually returns the name in quotes, so a contains test is used
					// instead of equals.
					if(wifiInfo.getSSID().contains(ssid)){
						if(progressShow){
							progressShow = false;
							pd.dismiss();
						}
						timeOutNetwork.cancel();
						Intent intent=new Intent(context,DeviceAddActivity.class);
						if(isLocal){
							intent=new Intent(context,DeviceAddLocalActivity.class);
						}
						intent.putExtra("lan", 1);
						intent.putExtra("DID", DID);
						// Result code 1 carries lan=1 and the found DID back to the activity that
						// started this one.
						setResult(1, intent);
						finish();
					}
				}
			}
		}, 0, 1000);
	}
	private Timer timeOutNetwork;
	/**
	 * Stops any device search, the startup timer and the multicast lock taken in allowMulticast.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		wifiManager.stopShaking();
		if(timer != null){
			timer.cancel();
		}
		if(multicastLock != null && multicastLock.isHeld()){
			multicastLock.release();
		}
	}
	
	
}
