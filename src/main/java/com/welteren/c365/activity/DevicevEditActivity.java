/*
 * Loads the device from FList by the "did" extra, shows its fields, then asks the device list for
 * its state by broadcast and shows the answer that comes back. Saving writes the database for a
 * local device or posts to the server for a cloud one. Either way FList takes the new values, the
 * state is asked for again, and the screen closes with RESULT_OK when the answer arrives or after
 * 10 seconds. A wait dialog that can't be cancelled covers the save. Deleting only hands the DID
 * back with DeviceFragment.RESULT_DELETE.
 */
package com.welteren.c365.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welteren.c365.MyApplication;
import com.welteren.c365.R;
import com.welteren.c365.database.DatabaseManager;
import com.welteren.c365.fragment.DeviceFragment;
import com.welteren.c365.model.DeviceInfo;
import com.welteren.c365.util.DataUtils;
import com.welteren.c365.util.DoubleClickAble;
import com.welteren.c365.util.MyHttpOperate;
import com.welteren.c365.util.ToastUtil;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.global.FList;

import org.json.JSONObject;

/**
 * Edits a device's name, user and password (in the database, or in the account for a cloud
 * device), asks the device list for its state afterwards, opens its QR code and hands a delete back
 * to the device list.
 */
public class DevicevEditActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Broadcast to ask for a state; the answer comes back as RET_UPDATE_DEVICE_STATUS_SUCCESS.
	 */
	private static final String UPDATE_DEVICE_STATUS_SUCCESS = "DevicevEditActivity_UPDATE_DEVICE_STATUS_SUCCESS";
	private static final String RET_UPDATE_DEVICE_STATUS_SUCCESS = "DeviceFragment_RET_UPDATE_DEVICE_STATUS_SUCCESS";
	/**
	 * Message code of the 10-second wait timeout that showWait posts.
	 */
	private static final int TIME_OUT = 0;

	private ImageView ivBack, ivSave;
	private TextView tvTitle, tvDid, tvState;
	private EditText etName, etUser, etPwd;
	private Button btnQR, btnDelete;
	private DeviceInfo dev;
	private boolean isCloud;
	/**
	 * Set once a save has been accepted; after that, the next state answer or the timeout closes
	 * the screen.
	 */
	private boolean isSaving = false;
	private Dialog waitDialog;

	/** A QR code of the text, w x h pixels, black on white. */
	public static Bitmap generateBitmap(String text, int w, int h) {
		try {
			BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h);
			int[] pixels = new int[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// Pixels are stored row by row: for w 3, the cell at x 1, y 2 lands at index 2
					// * 3 + 1 = 7.
					pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		} catch (Exception e) {
			// Any failure, in encoding or in building the bitmap, returns null, so callers must
			// check the result.
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void setContentView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_device_edit);
	}

	@Override
	public void setUpView() {
		ivBack = (ImageView) findViewById(R.id.iv_left_back);
		ivSave = (ImageView) findViewById(R.id.iv_right_back);
		tvTitle = (TextView) findViewById(R.id.tv_top_title);
		tvDid = (TextView) findViewById(R.id.edit_device_did);
		tvState = (TextView) findViewById(R.id.edit_device_state);
		etName = (EditText) findViewById(R.id.edit_device_name);
		etUser = (EditText) findViewById(R.id.edit_device_user);
		etPwd = (EditText) findViewById(R.id.edit_device_pwd);
		btnQR = (Button) findViewById(R.id.edit_device_qr);
		btnDelete = (Button) findViewById(R.id.edit_device_delete);
		ivBack.setBackgroundResource(R.drawable.top_back_left_selector);
		ivSave.setBackgroundResource(R.drawable.device_storage_selector);
		tvTitle.setText(R.string.device_edit_title);

		dev = FList.getInstance().getDeviceInfoById(getIntent().getStringExtra("did"));
		isCloud = getIntent().getBooleanExtra("isCloud", false);
		// With no such device the screen closes before the receiver is registered, which is why
		// onDestroy unregisters only when dev is set.
		if (dev == null) {
			finish();
			return;
		}
		tvDid.setText(dev.getDid());
		etName.setText(dev.getNickName());
		etUser.setText(dev.getUserName());
		etPwd.setText(dev.getPassWord());
		IntentFilter filter = new IntentFilter(RET_UPDATE_DEVICE_STATUS_SUCCESS);
		registerReceiver(receiver, filter);
		// The state text reads "connecting" until the receiver gets an answer for this DID.
		requestStatus();
	}

	@Override
	public void setUpListeners() {
		ivBack.setOnClickListener(this);
		ivSave.setOnClickListener(this);
		btnQR.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
	}

	private void requestStatus() {
		tvState.setText(R.string.device_state_connecting);
		Intent intent = new Intent(UPDATE_DEVICE_STATUS_SUCCESS);
		intent.putExtra("DID", dev.getDid());
		MyApplication.app.sendBroadcast(intent);
	}

	@Override
	public void onClick(View v) {
		if (DoubleClickAble.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
			case R.id.iv_left_back:
				finish();
				break;
			case R.id.iv_right_back:
				save();
				break;
			case R.id.edit_device_qr:
				Intent intent = new Intent(this, QRActivity.class);
				intent.putExtra("did", dev.getDid());
				startActivity(intent);
				break;
			case R.id.edit_device_delete:
				new AlertDialog.Builder(this)
						.setMessage(R.string.tips_remove_camera_confirm)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent data = new Intent();
								data.putExtra("did", dev.getDid());
								// Nothing is deleted here; the caller acts on RESULT_DELETE and
								// the DID.
								setResult(DeviceFragment.RESULT_DELETE, data);
								finish();
							}
						})
						.setNegativeButton(R.string.cancel, null).show();
				break;
			default:
				break;
		}
	}

	private void save() {
		final String name = etName.getText().toString().trim();
		final String user = etUser.getText().toString().trim();
		// The password is kept as typed, spaces included, and may be empty.
		final String pwd = etPwd.getText().toString();
		if (TextUtils.isEmpty(name)) {
			ToastUtil.showToast(this, getString(R.string.tips_camera_name));
			return;
		}
		if (TextUtils.isEmpty(user)) {
			ToastUtil.showToast(this, getString(R.string.tips_dev_acc));
			return;
		}
		showWait();
		// A local device is saved synchronously and goes straight to saved; the wait dialog stays
		// up until the state answer arrives or the timeout fires.
		if (!isCloud) {
			new DatabaseManager(this).updateDevice(dev.DBID, name, dev.getDid(), user, pwd,
					dev.EventNotification, dev.getChannelIndex());
			saved(name, user, pwd);
			return;
		}
		try {
			JSONObject json = new JSONObject();
			json.put("id", dev.DBID);
			json.put("sn", ErpConstants.WELTEREN_APPKEY);
			// The account is read from the default shared preferences, and an empty string is sent
			// when none is stored.
			json.put("account", PreferenceManager.getDefaultSharedPreferences(this).getString("account", ""));
			json.put("did", dev.getDid());
			json.put("username", user);
			json.put("pwd", pwd);
			json.put("alias", name);
			MyHttpOperate.request(new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// A failed request and a reply whose data isn't "1" are handled the same way:
					// the dialog closes, a toast shows, and the screen stays open with FList
					// unchanged.
					String result = msg.what == MyHttpOperate.REQUEST_SUCCESS ? msg.obj.toString() : null;
					if (result != null && "1".equals(DataUtils.getData(result))) {
						saved(name, user, pwd);
					} else {
						dismissWait();
						ToastUtil.showToast(DevicevEditActivity.this, getString(R.string.server_data_exception));
					}
				}
			}, ErpConstants.MODIFY_DEVICE, MyHttpOperate.METHOD_POST, json.toString());
		} catch (Exception e) {
			// Only errors while building the JSON reach this point; the dialog closes without a
			// message.
			dismissWait();
			e.printStackTrace();
		}
	}

	/** Takes the new values into FList and lets the device list log in with them again. */
	private void saved(String name, String user, String pwd) {
		FList.getInstance().setDevNewInfo(dev.getDid(), name, user, pwd);
		FList.getInstance().setState(dev.getDid(), Constants.DeviceState.ONLINING);
		// Set before requestStatus so that the answer it triggers ends the screen.
		isSaving = true;
		requestStatus();
	}

	private void showWait() {
		if (waitDialog == null) {
			waitDialog = new Dialog(this, R.style.CommonDialogStyle);
			waitDialog.setContentView(R.layout.dialog_layout);
			waitDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
			waitDialog.setCancelable(false);
		}
		waitDialog.show();
		// Each showWait posts a new 10-second timeout, and dismissWait removes any pending one.
		handler.sendEmptyMessageDelayed(TIME_OUT, 10000);
	}

	private void dismissWait() {
		handler.removeMessages(TIME_OUT);
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == TIME_OUT) {
				dismissWait();
				ToastUtil.showToast(DevicevEditActivity.this, getString(R.string.channel_request_timeout));
				// A timeout before saving only closes the dialog. After saving, the screen still
				// closes with RESULT_OK because the new values are already in FList.
				if (isSaving) {
					setResult(RESULT_OK);
					finish();
				}
			}
		}
	};

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Answers for other devices are ignored; the DID must match exactly.
			if (!dev.getDid().equals(intent.getStringExtra("DID"))) {
				return;
			}
			// A missing status counts as OFFLINE. Any status other than ONLINE shows offline, and
			// an online device with "validPwd" true shows the password-error text.
			int status = intent.getIntExtra("status", Constants.DeviceState.OFFLINE);
			String state;
			if (status != Constants.DeviceState.ONLINE) {
				state = getString(R.string.device_state_offline);
			} else if (intent.getBooleanExtra("validPwd", false)) {
				state = getString(R.string.device_state_pwd_error);
			} else {
				state = getString(R.string.device_state_online);
			}
			tvState.setText(state);
			// Before a save, an answer only updates the state text.
			if (isSaving) {
				dismissWait();
				ToastUtil.showToast(DevicevEditActivity.this, getString(R.string.device_saved) + " " + state);
				DevicevEditActivity.this.setResult(RESULT_OK);
				finish();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes any pending timeout so it can't fire after the screen is gone.
		handler.removeMessages(TIME_OUT);
		if (dev != null) {
			unregisterReceiver(receiver);
		}
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
	}
}
