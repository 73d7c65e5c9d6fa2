/*
 * Adds a new device record on the server, or changes the name and password of one held in FList,
 * from a form. The submit button goes to addDevice or modifyDevice depending on the isModify
 * extra. Each validates the fields, fills deviceVO, sets operateType and posts JSON through
 * MyHttpOperate, and the Handler applies the reply to FList and closes the screen on success. A
 * scan screen started for result can fill the id field. A receiver for RET_MODIFY_PWD resends the
 * modify request when its result is "ok".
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.c365.util.MyHttpOperate;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.module.scan.CaptureActivity;
import com.lingdian.common.tools.util.Tools;

import org.json.JSONObject;

public class DeviceAddActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = DeviceAddActivity.class.getSimpleName();

	/**
	 * Device id from the "DID" extra. When set, it prefills the id field and may switch the form
	 * to the modify layout.
	 */
	private String DID;

	/**
	 * Read from the "isModify" extra. It alone decides whether submit modifies or adds, apart from
	 * the layout chosen in onCreate.
	 */
	private boolean isModify;

	private SharedPreferences session;
	private EditText et_device_id;
	private EditText et_device_name;
	private EditText et_device_username;
	private EditText et_device_password;
	private ImageView iv_qr_code;
	private Button btn_submit;
	private ProgressDialog loading;
	private Context mcontext;
	private DeviceVO deviceVO;
	private Handler mhandler;
	private LinearLayout ll_device_id;
	private LinearLayout ll_device_username;
	private LinearLayout ll_device_password;
	private TextView tv_id_line;
	private TextView tv_username_line;
	private TextView tv_password_line;

	/**
	 * Read from the "lan" extra, and only when DID is present. Only the value 0 switches to the
	 * modify layout.
	 */
	private int lan = 0;
	/**
	 * Holds 0 for add and 1 for modify. addDevice or modifyDevice sets it before the request, so
	 * the handler knows how to apply the reply.
	 */
	private int operateType = 0;
	private boolean progressShow = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_add);
		String title = getString(R.string.add_device);
		Intent intent = getIntent();
		mcontext = this;
		DID = intent.getStringExtra("DID");
		isModify = intent.getBooleanExtra("isModify", false);
		initTitleView();
		hideRightOperate();
		session = PreferenceManager.getDefaultSharedPreferences(this);
		regFilter();
		initView();
		initHandler();
		// The modify layout hides the scan icon and the username row, locks the id field, and
		// fills name and password from the stored device. If FList has no such device, the title
		// still changes but the form stays as it is for adding.
		if (!Tools.isEmpty(DID)) {
			lan = intent.getIntExtra("lan", 0);
			if (lan == 0) {
				title = getString(R.string.modify_device);
				deviceVO = FList.getInstance().getDeviceVOById(DID);
				if (deviceVO != null) {
					iv_qr_code.setVisibility(View.GONE);
					ll_device_username.setVisibility(View.GONE);
					tv_username_line.setVisibility(View.GONE);
					String name = deviceVO.getName();
					String password = deviceVO.getPassword();
					et_device_id.setText(deviceVO.getDid());
					et_device_id.setFocusable(false);
					et_device_name.setText(name);
					et_device_password.setText(password);
				}
			}
		}
		tv_page_title.setText(title);
	}
	
	private boolean isRegFilter = false;
	/**
	 * Only the "ok" result acts, by sending deviceVO to the server again through modifyOperate.
	 * The "pwd" and "usr" results do nothing.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.welteren.gcd10000.RET_MODIFY_PWD")) {
				String result = intent.getStringExtra("result");
				Log.e(TAG, "retModifyPwd:" + result);
				if ("ok".equals(result)) {//修改成功
					modifyOperate(deviceVO);
				} else if ("pwd".equals(result)) {//修改失败原因密码错误
					
				} else if ("usr".equals(result)) {//修改失败原因用户错误

				}
			}
		};
	};
	
	/**
	 * Called from onCreate and again from initView. The isRegFilter check stops the receiver being
	 * registered twice, and onDestroy uses the same flag to decide whether to unregister.
	 */
	public void regFilter() {
		if (isRegFilter)
			return;
		isRegFilter = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welteren.gcd10000.RET_MODIFY_PWD");
		registerReceiver(receiver, filter);
	}

	/**
	 * The handler clears progressShow before dismissing, so later messages leave the dialog alone.
	 * A message with what == -1 means the request failed.
	 */
	@SuppressLint("HandlerLeak")
	private void initHandler() {
		mhandler = new Handler() {
			public void handleMessage(Message msg) {
				if (progressShow) {
					progressShow = false;
					loading.dismiss();
				}
				if (msg.what == -1) {
					Toast.makeShort(mcontext, getString(R.string.server_data_exception));
				} else {
					String obj = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(obj);
						String code = json.getString("code");
						String data = json.getString("data");
						// Code "1" with data "2" reports that the device already exists. The empty
						// argument fills the message's placeholder.
						if ("1".equals(code) && "2".equals(data)) {
							Toast.makeShort(mcontext, getString(R.string.device_exists, ""));
						} else if ("0".equals(code) && !"0".equals(data)) {
							if (operateType == 0) {
								deviceVO.setId(Integer.parseInt(data));
								FList.getInstance().insert(deviceVO);
								Toast.makeShort(mcontext, getString(R.string.add_device_success));
							} else {
								FList.getInstance().update(deviceVO);
								Toast.makeShort(mcontext, getString(R.string.modify_device_success));
							}
							finish();
						} else {
							Toast.makeShort(mcontext, getString(R.string.server_data_exception));
						}
					} catch (Exception e) {
						Log.e(TAG, e.toString(), e);
						Toast.makeShort(mcontext, getString(R.string.server_data_exception));
					}
				}
			};
		};
	}
	
	private void initView() {
		ll_device_id = (LinearLayout) findViewById(R.id.ll_device_id);
		ll_device_id.setVisibility(View.VISIBLE);
		ll_device_username = (LinearLayout) findViewById(R.id.ll_device_username);
		ll_device_password = (LinearLayout) findViewById(R.id.ll_device_password);
		ll_device_password.setVisibility(View.VISIBLE);
		iv_qr_code = (ImageView) findViewById(R.id.iv_qr_code);
		et_device_id = (EditText) findViewById(R.id.et_device_id);
		et_device_name = (EditText) findViewById(R.id.et_device_name);
		et_device_username = (EditText) findViewById(R.id.et_device_username);
		// The username defaults to "admin". In add mode the field is visible, and addDevice
		// requires it to be non-empty.
		et_device_username.setText("admin");
		et_device_password = (EditText) findViewById(R.id.et_device_password);
		tv_id_line = (TextView) findViewById(R.id.tv_id_line);
		tv_id_line.setVisibility(View.VISIBLE);
		tv_username_line = (TextView) findViewById(R.id.tv_username_line);
		tv_password_line = (TextView) findViewById(R.id.tv_password_line);
		tv_password_line.setVisibility(View.VISIBLE);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		iv_qr_code.setOnClickListener(this);
		btn_submit.setOnClickListener(this);
		
		if (!Tools.isEmpty(DID)) {
			et_device_id.setText(DID);
		}
		
		regFilter();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_qr_code:
			getQRCode();
			break;
		case R.id.btn_submit:
			if (isModify) {
				modifyDevice();
			} else {
				addDevice();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Posts to ADD_DEVICE + "?" in mode 2. The JSON body holds the app key, the stored "account"
	 * preference and the device fields; each key is new, so accumulate stores a plain value.
	 */
	private void addOperate(DeviceVO vo) {
		StringBuffer url = new StringBuffer();
		url.append(ErpConstants.ADD_DEVICE);
		url.append("?");
		JSONObject json = new JSONObject();
		try {
			json.accumulate("sn", ErpConstants.WELTEREN_APPKEY);
			json.accumulate("account", session.getString("account", ""));
			json.accumulate("did", vo.getDid());
			json.accumulate("username", vo.getUsername());
			json.accumulate("pwd", vo.getPassword());
			json.accumulate("alias", vo.getName());
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		MyHttpOperate.request(mhandler, url.toString(), 2, json.toString());
	}
	
	/**
	 * Sends the same body as addOperate plus the record id as a string, posted to MODIFY_DEVICE
	 * without "?". The handler treats the reply as a modify because operateType is 1.
	 */
	private void modifyOperate(DeviceVO vo) {
		StringBuffer url = new StringBuffer();
		url.append(ErpConstants.MODIFY_DEVICE);
		JSONObject json = new JSONObject();
		try {
			json.accumulate("id", String.valueOf(vo.getId()));
			json.accumulate("sn", ErpConstants.WELTEREN_APPKEY);
			json.accumulate("account", session.getString("account", ""));
			json.accumulate("did", vo.getDid());
			json.accumulate("username", vo.getUsername());
			json.accumulate("pwd", vo.getPassword());
			json.accumulate("alias", vo.getName());
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		MyHttpOperate.request(mhandler, url.toString(), 2, json.toString());
	}
	
	/**
	 * Only the name is required, and an empty password is sent as it is. deviceVO must already
	 * hold the device loaded in onCreate, because only its name and password are changed here.
	 */
	private void modifyDevice() {
		operateType = 1;
		String name = et_device_name.getText().toString();
		String password = et_device_password.getText().toString();
		if (Tools.isEmpty(name)) {
			Toast.makeShort(DeviceAddActivity.this,
					getString(R.string.device_name_valid));
		} else {
			progressShow = true;
			loading = Utils.loading(mcontext, getString(R.string.loading));
			Log.i(TAG, "update device info");
			deviceVO.setName(name);
			deviceVO.setPassword(password);
			modifyOperate(deviceVO);
		}
	}

	/**
	 * The checks run in order, and the first failure shows its toast and stops: empty id, id
	 * format, id length, empty name, empty username, then a duplicate already held locally.
	 */
	private void addDevice() {
		operateType = 0;
		String did = et_device_id.getText().toString();
		String name = et_device_name.getText().toString();
		String username = et_device_username.getText().toString();
		String password = et_device_password.getText().toString();
		if (Tools.isEmpty(did)) {
			Toast.makeShort(DeviceAddActivity.this,
					getString(R.string.device_id_valid));
		} else if (did.length() < 5 || !"ZWYZ".equals(did.substring(1, 5))) {
			Toast.makeShort(DeviceAddActivity.this,
					getString(R.string.device_id_format));
		} else if (did.length() != 19 && did.length() != 17) {
			Toast.makeShort(DeviceAddActivity.this,
					getString(R.string.device_id_length));
		} else if (Tools.isEmpty(name)) {
			Toast.makeShort(DeviceAddActivity.this,
					getString(R.string.device_name_valid));
		} else if (Tools.isEmpty(username)) {
			Toast.makeShort(DeviceAddActivity.this,
					getString(R.string.device_username_valid));
		} else if (isExistDevice(did)) {
			Toast.makeShort(DeviceAddActivity.this,
					getString(R.string.device_exists, ""));
		} else {
			progressShow = true;
			loading = Utils.loading(mcontext, getString(R.string.loading));
			Log.i(TAG, "add device info");
			// A fresh DeviceVO is built on each valid submit. Its id is filled in later from the
			// server reply.
			deviceVO = new DeviceVO();
			deviceVO.setUserId(session.getString("USER_ID", ""));
			deviceVO.setDid(did);
			deviceVO.setName(name);
			deviceVO.setUsername(username);
			deviceVO.setPassword(password);
			addOperate(deviceVO);
		}
	}
	
	// checks the id both with and without the "-" separators
	private boolean isExistDevice(String did) {
		boolean defaultResult = false;
		String value = "";
		// For example, "AZWYZB-123456-12345" becomes "AZWYZB12345612345". In the other direction,
		// the 17-character form is cut after characters 6 and 12. This relies on addDevice's
		// length check guaranteeing at least 12 characters for substring(12).
		if (did.contains("-")) {
			String[] split = did.split("-");
			for (String val : split) {
				value += val;
			}
		} else {
			value = did.substring(0, 6) + "-" + did.substring(6, 12) + "-" + did.substring(12);
		}
		boolean one = FList.getInstance().isLocalDevice(did);
		boolean two = FList.getInstance().isLocalDevice(value);
		return (one || two) ? true : defaultResult;
	}

	/**
	 * Request code 300 is the one matched in onActivityResult.
	 */
	private void getQRCode() {
		Intent intent = new Intent(this, CaptureActivity.class);
		startActivityForResult(intent, 300);
	}

	/**
	 * Only result code 200 for request 300 is used. The scanned text from the "content" extra
	 * replaces the id field and still goes through addDevice's checks on submit.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (200 == resultCode && 300 == requestCode) {
			if (et_device_id != null) {
				et_device_id.setText(data.getStringExtra("content"));
			}
		}
	}
	
	/**
	 * Unregisters before super.onDestroy, and only when regFilter has run.
	 */
	@Override
	protected void onDestroy() {
		if (isRegFilter) {
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}
}
