/*
 * Changes a device's password in two stages. The device is asked first through DevicesManage, and
 * only after its "ok" broadcast is the new password saved in the local device list and sent to the
 * server. submit reads and checks the three fields, then starts the device request under a loading
 * dialog. The receiver turns the device's result codes into messages and calls modifyPwd on "ok",
 * which posts a JSON body and finishes the activity when the server answers code "0" and data "1".
 * progressShow and pd are shared across the stages so the dialog closes once, wherever the flow
 * ends.
 */
package com.welteren.gcd10000.fragment.device;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.c365.util.MyHttpOperate;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.fragment.BaseFragment;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

import org.json.JSONObject;

public class SecuritySetFragment extends BaseFragment implements View.OnClickListener {
	private Context mcontext;
	private EditText et_old_pwd;
	private EditText et_new_pwd;
	private EditText et_enter_new_pwd;
	private Button btn_submit;
	private DeviceVO deviceVO;
	/**
	 * Default shared preferences; modifyPwd reads the logged-in "account" from them.
	 */
	private SharedPreferences session;
	private ProgressDialog pd;
	private boolean isRegFilter = false;
	private boolean progressShow = false;
	private String DID;
	/**
	 * Written by submit and read later by modifyPwd, so the server gets the value that was typed
	 * when the device request was sent.
	 */
	private String newPwd;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_set_security, container, false);
	}

	@Override
	protected void initView() {
		mcontext = getActivity();
		session = PreferenceManager.getDefaultSharedPreferences(mcontext);
		hideRightOperate();
		tv_page_title.setText(getString(R.string.set_security));
		et_old_pwd = (EditText) getView().findViewById(R.id.et_old_pwd);
		et_new_pwd = (EditText) getView().findViewById(R.id.et_new_pwd);
		et_enter_new_pwd = (EditText) getView().findViewById(R.id.et_enter_new_pwd);
		btn_submit = (Button) getView().findViewById(R.id.btn_security_submit);
		btn_submit.setOnClickListener(this);
	}

	@Override
	protected void setUpView() {
		regFilter();
		DID = getArguments().getString("DID");
		// Looked up once here for the username that submit sends to the device.
		deviceVO = FList.getInstance().getDeviceVOById(DID);
	}

	public void regFilter() {
		isRegFilter = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welteren.gcd10000.RET_MODIFY_PWD");
		getActivity().registerReceiver(receiver, filter);
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.welteren.gcd10000.RET_MODIFY_PWD".equals(action)) {
				String result = intent.getStringExtra("result");
				// "pwd" means the device rejected the old password; "usr" only closes the dialog,
				// with no message.
				if ("pwd".equals(result)) {
					if(progressShow){
						progressShow = false;
						pd.dismiss();
					}
					Toast.makeShort(mcontext, getString(R.string.old_pwd_error));
				} else if ("usr".equals(result)) {
					if(progressShow){
						progressShow = false;
						pd.dismiss();
					}
				} else if ("failed".equals(result)) {
					if(progressShow){
						progressShow = false;
						pd.dismiss();
					}
					Toast.makeShort(mcontext, getString(R.string.modify_device_pwd_failed));
				} else {
					// On "ok" the dialog stays open through the server request and is closed by
					// its handler; any result not listed here leaves it open.
					if ("ok".equals(result)) {
						modifyPwd();
					}
				}
			}
		}
	};
	
	@SuppressLint("HandlerLeak")
	public void modifyPwd() {
		StringBuffer url = new StringBuffer();
		url.append(ErpConstants.MODIFY_DEVICE);
		
		String account = session.getString("account", "");
		
		JSONObject json = new JSONObject();
		DeviceVO vo = FList.getInstance().getDeviceVOById(DID);
		// The local record is updated before the server call, so it holds the new password even if
		// that request then fails.
		vo.setPassword(newPwd);
		FList.getInstance().update(vo);
		try {
			// On a fresh object, accumulate acts like put for each distinct key; a JSONException
			// here is swallowed and the partly filled body is still sent.
			json.accumulate("id", vo.getId());
			json.accumulate("sn", ErpConstants.WELTEREN_APPKEY);
			json.accumulate("account", account);
			json.accumulate("did", DID);
			json.accumulate("username", vo.getUsername());
			json.accumulate("pwd", newPwd);
			json.accumulate("alias", vo.getName());
		} catch (Exception e) {
		}
		// The Handler is bound to the thread that calls modifyPwd, which is the main thread when
		// the call comes from onReceive, so handleMessage can touch views.
		MyHttpOperate.request(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(progressShow){
					progressShow = false;
					pd.dismiss();
				}
				// msg.what of -1 is treated as a failed request; otherwise msg.obj holds the
				// response text.
				if (msg.what == -1) {
					Toast.makeShort(mcontext, getString(R.string.server_data_exception));
				} else {
					String obj = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(obj);
						String code = json.getString("code");
						String data = json.getString("data");
						// Both fields must match; a missing key throws and lands in the catch,
						// which shows the same error toast.
						if ("0".equals(code) && "1".equals(data)) {
							Toast.makeShort(mcontext, getString(R.string.modify_device_pwd_success));
							getActivity().finish();
						} else {
							Toast.makeShort(mcontext, getString(R.string.server_data_exception));
						}
					} catch (Exception e) {
						Toast.makeShort(mcontext, getString(R.string.server_data_exception));
					}
				}
			}
		}, url.toString(), 2, json.toString());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (isRegFilter) {
			getActivity().unregisterReceiver(receiver);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_security_submit:
			submit();
			break;
		}
	}

	private void submit() {
		String opwd = et_old_pwd.getText().toString();
		newPwd = et_new_pwd.getText().toString();
		String epwd = et_enter_new_pwd.getText().toString();

		// The request is rejected only when both fields are empty; an empty new password with a
		// filled old one goes on to the device.
		if (Tools.isEmpty(opwd) && Tools.isEmpty(newPwd)) {
			Toast.makeShort(mcontext, getString(R.string.new_is_null));
		} else if (!Tools.isEmpty(newPwd) && !newPwd.equals(epwd)) {
			Toast.makeShort(mcontext, getString(R.string.pwd_inconsistence));
		} else {
			progressShow = true;
			pd = Utils.loading(mcontext, getString(R.string.loading));
			// The confirmation field is sent as the new password; after the check above it equals
			// newPwd whenever newPwd is not empty.
			DevicesManage.getInstance().modifyPwd(DID,deviceVO.getUsername(), opwd, epwd);
		}

	}
}
