/*
 * Checks the form in a fixed order and shows a toast for the first rule that fails, so only one
 * problem is reported at a time. On success the device is written to the database first, and the
 * id it gets there goes into the DeviceInfo added to FList. The DID field can also be filled from
 * DeviceLanSearchActivity, whose result goes through setDid just like the caller's "DID" extra.
 */
package com.welteren.c365.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welteren.c365.R;
import com.welteren.c365.database.DatabaseManager;
import com.welteren.c365.fragment.DeviceFragment;
import com.welteren.c365.model.DeviceInfo;
import com.welteren.c365.util.DoubleClickAble;
import com.welteren.c365.util.ToastUtil;
import com.welteren.gcd10000.global.FList;

/**
 * Adds a device by hand: DID (typed or picked from a LAN search), name, user and password go to
 * the phone's device table and FList; the DID goes back to the caller as "DID".
 */
public class DeviceAddActivity extends BaseActivity implements View.OnClickListener {

	private static final int REQUEST_LAN_SEARCH = 1;

	private ImageView ivBack, ivRight;
	private TextView tvTitle;
	private EditText etDid, etName, etUser, etPwd;
	private Button btnSearch, btnOk;

	@Override
	public void setContentView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_device_add);
	}

	@Override
	public void setUpView() {
		ivBack = (ImageView) findViewById(R.id.iv_left_back);
		ivRight = (ImageView) findViewById(R.id.iv_right_back);
		tvTitle = (TextView) findViewById(R.id.tv_top_title);
		etDid = (EditText) findViewById(R.id.add_device_did);
		etName = (EditText) findViewById(R.id.add_device_name);
		etUser = (EditText) findViewById(R.id.add_device_user);
		etPwd = (EditText) findViewById(R.id.add_device_pwd);
		btnSearch = (Button) findViewById(R.id.add_device_search);
		btnOk = (Button) findViewById(R.id.add_device_ok);
		ivBack.setBackgroundResource(R.drawable.top_back_left_selector);
		ivRight.setVisibility(View.GONE);
		tvTitle.setText(R.string.device_add_title);
		// The user field starts as "admin" and can be edited.
		etUser.setText("admin");
		setDid(getIntent().getStringExtra("DID"));
	}

	@Override
	public void setUpListeners() {
		ivBack.setOnClickListener(this);
		btnSearch.setOnClickListener(this);
		btnOk.setOnClickListener(this);
	}

	/**
	 * Ignores null or empty input, so a missing "DID" extra leaves the fields unchanged; otherwise
	 * the name defaults to DeviceFragment.getDidNumber of the DID.
	 */
	private void setDid(String did) {
		if (!TextUtils.isEmpty(did)) {
			etDid.setText(did);
			etName.setText(DeviceFragment.getDidNumber(did));
		}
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
			case R.id.add_device_search:
				startActivityForResult(new Intent(this, DeviceLanSearchActivity.class), REQUEST_LAN_SEARCH);
				break;
			case R.id.add_device_ok:
				addDevice();
				break;
			default:
				break;
		}
	}

	/** What the LAN and AP searches accept: "?ZWYZ..." or "?GLSP..." DIDs, 20-character UIDs; or "p6s---host:port". */
	private static boolean isDid(String did) {
		// The prefix alone isn't enough: "p6s---" with nothing after it has length 6, which is not
		// more than 6, so it fails.
		if (did.startsWith("p6s---")) {
			return did.length() > "p6s---".length();
		}
		if (did.length() == 20) {
			return true;
		}
		// Other DIDs need at least 5 characters with "ZWYZ" or "GLSP" at positions 1 to 4, and the
		// first character can be anything. So "AZWYZ1" passes and "ZWYZ1" fails.
		return did.length() >= 5 && ("ZWYZ".equals(did.substring(1, 5)) || "GLSP".equals(did.substring(1, 5)));
	}

	private void addDevice() {
		String did = etDid.getText().toString().trim();
		String name = etName.getText().toString().trim();
		String user = etUser.getText().toString().trim();
		// The password isn't trimmed and may be empty; only the DID, name and user are required.
		String pwd = etPwd.getText().toString();
		if (TextUtils.isEmpty(did)) {
			ToastUtil.showToast(this, getString(R.string.tips_dev_uid));
		} else if (!isDid(did)) {
			ToastUtil.showToast(this, getString(R.string.device_did_error));
		} else if (TextUtils.isEmpty(name)) {
			ToastUtil.showToast(this, getString(R.string.tips_camera_name));
		} else if (TextUtils.isEmpty(user)) {
			ToastUtil.showToast(this, getString(R.string.tips_dev_acc));
		} else if (FList.getInstance().isLocalDevice(did)) {
			ToastUtil.showToast(this, getString(R.string.dev_has_been_exist));
		} else {
			// The id returned by the database becomes the DeviceInfo's first argument, which ties
			// the list entry to its row.
			long dbId = new DatabaseManager(this).addDevice(name, did, "", "", user, pwd, 3, 0);
			DeviceInfo dev = new DeviceInfo(dbId, name, did, user, pwd, 0, 3, 0);
			// the new device goes first under the "localDevice" row
			DeviceInfo localDeviceInfo = new DeviceInfo(0, DeviceFragment.LOCAL_DEVICE,
					DeviceFragment.LOCAL_DEVICE, "", "", -1, -1, -1);
			// Finds the marker row by DeviceInfo equality. If it is there, it is removed and then
			// added again after dev.
			if (FList.getInstance().list().contains(localDeviceInfo)) {
				FList.getInstance().deleteCloudDevice(localDeviceInfo);
			}
			FList.getInstance().add(dev);
			FList.getInstance().add(localDeviceInfo);
			ToastUtil.showToast(this, getString(R.string.tips_add_camera_ok));
			Intent intent = new Intent();
			// The caller gets the DID as typed, after trimming.
			intent.putExtra("DID", did);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_LAN_SEARCH && resultCode == RESULT_OK && data != null) {
			setDid(data.getStringExtra(DeviceLanSearchActivity.DID));
		}
	}
}
