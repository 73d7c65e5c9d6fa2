/*
 * Changes the login password a camera accepts and copies the new one into the app's stored device
 * record. A tap on the apply button runs checkPasswd, which checks the typed fields, sends the
 * change through DevicesManage and raises a wait dialog whose timeout the handler starts. The
 * receiver waits for the modify-password reply. On "ok", savePassword updates the record and the
 * screen closes; otherwise an error toast shows and the user may retry. The check, the handler and
 * the receiver share one wait dialog, and setPosition must pick the device before initData runs.
 */
package com.welteren.c365.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.welteren.c365.R;
import com.welteren.c365.database.DatabaseManager;
import com.welteren.c365.model.DeviceInfo;
import com.welteren.c365.util.MyHttpOperate;
import com.welteren.c365.util.ToastUtil;
import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSecurityFragment extends BaseFragment implements View.OnClickListener{
	
	private EditText etOldPasswd,etNewPasswd,etNewPasswd2;
	private Button btnApply;
	
	private Activity mAcitivity;
	private DeviceInfo dev;
	private Dialog exitDialog;
	
	private int position;

	/**
	 * Kept in fields because savePassword runs later, from the receiver, and needs the values
	 * typed when the request was sent.
	 */
	private String password_old;
	private String password_new ;
	private String password_re_new ;
	
	private static final int TIME_OUT = 0;
	private static final int SET_SECURITY_PREPARE = 1;

    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_dev_security, container, false);
		etOldPasswd = (EditText) v.findViewById(R.id.frag_dev_security_passwd_old);
		etNewPasswd = (EditText) v.findViewById(R.id.frag_dev_security_passwd_new);
		etNewPasswd2 = (EditText) v.findViewById(R.id.frag_dev_security_passwd_new2);
		btnApply = (Button) v.findViewById(R.id.frag_dev_security_apply);
		// The default typeface is set and then a password transformation is applied, so input is
		// masked but drawn in the regular font.
		etOldPasswd.setTypeface(Typeface.DEFAULT); 
		etNewPasswd.setTypeface(Typeface.DEFAULT); 
		etNewPasswd2.setTypeface(Typeface.DEFAULT); 
		etOldPasswd.setTransformationMethod(PasswordTransformationMethod.getInstance()); 
		etNewPasswd.setTransformationMethod(PasswordTransformationMethod.getInstance()); 
		etNewPasswd2.setTransformationMethod(PasswordTransformationMethod.getInstance());
		return v;
	}
    
    @Override
    protected void initData() {
    	
    	mAcitivity = getActivity();
    	btnApply.setOnClickListener(this);
    	// Uses position from setPosition, or 0 if it was never set.
    	dev = FList.getInstance().get(position);
    	// Registers for the reply before the apply button can send any request.
    	regFilter();
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.frag_dev_security_apply:
			checkPasswd();
			break;

		}
	}
	
	private void checkPasswd(){
		password_old = etOldPasswd.getText().toString();
		password_new = etNewPasswd.getText().toString();
		password_re_new = etNewPasswd2.getText().toString();
		// The limit counts characters: 20 passes, 21 is refused. The old password is not checked
		// here, since the camera decides, and an empty new password passes both checks.
		if (password_new.length() > 20) {
			Toast.makeShort(getActivity(), getString(R.string.new_pwd_too_long));
		} else if (!password_re_new.equals(password_new)) {
			Toast.makeShort(getActivity(), getString(R.string.pwd_inconsistence));
		} else {
			// Sent before the dialog and timeout are set up. The receiver also runs on the main
			// thread, so the reply can only be handled after this method returns.
			DevicesManage.getInstance().modifyPwd(dev.getDid(), dev.getUserName(), password_old, password_new);
			if (exitDialog == null) {
				exitDialog = new Dialog(getActivity(), R.style.CommonDialogStyle);
				exitDialog.setContentView(R.layout.dialog_layout);
				exitDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
				exitDialog.setCancelable(false);
			}
			// Clears any earlier timeout so a previous attempt cannot close the screen during this
			// one.
			DeviceSecurityFragment.this.handler.removeCallbacksAndMessages(null);
			exitDialog.show();
			
			// Defers SET_SECURITY_PREPARE through the message queue. If a reply has dismissed the
			// dialog by then, no timeout is started.
			DeviceSecurityFragment.this.handler.post(new Runnable() {
				@Override
				public void run() {
					if (exitDialog.isShowing()) {
						DeviceSecurityFragment.this.handler.sendEmptyMessage(SET_SECURITY_PREPARE);
					}
				}
			});
		}
	}
	
	
	private void regFilter(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welteren.gcd10000.RET_MODIFY_PWD");
		
		mAcitivity.registerReceiver(receiver,  filter);
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String result = intent.getStringExtra("result");
			intent.getStringExtra("mode");
			switch (intent.getAction()){
			case "com.welteren.gcd10000.RET_MODIFY_PWD":
				// The dialog is dismissed for every reply, whatever the result.
				exitDialog.dismiss();
				if ("ok".equals(result)) {
					savePassword();
					ToastUtil.showToast(mAcitivity, getString(R.string.modify_success));
					mAcitivity.finish();
				} else {
					// Any result other than "ok" keeps the screen open so the fields can be
					// corrected and applied again.
					ToastUtil.showToast(mAcitivity, getString(R.string.modify_error));
				}
				break;

			}
			
		}
	};
	
	/** The app's stored password (FList, and the phone's database or the account) follows the camera's new one. */
	private void savePassword() {
		// The in-memory device from FList is updated before either branch below, even if the
		// account request later fails.
		dev.setPassWord(password_new);
		// A device not found in the cloud list lives in the local database, so only its row is
		// rewritten; cloud devices are updated on the account instead.
		if (!DeviceFragment.cloudDevices.contains(dev)) {
			new DatabaseManager(mAcitivity).updateDevice(dev.DBID, dev.getNickName(), dev.getDid(), dev.getUserName(),
					password_new, dev.EventNotification, dev.getChannelIndex());
			return;
		}
		try {
			JSONObject json = new JSONObject();
			json.put("id", dev.DBID);
			json.put("sn", ErpConstants.WELTEREN_APPKEY);
			// The account falls back to "" when none is stored.
			json.put("account", PreferenceManager.getDefaultSharedPreferences(mAcitivity).getString("account", ""));
			json.put("did", dev.getDid());
			json.put("username", dev.getUserName());
			json.put("pwd", password_new);
			json.put("alias", dev.getNickName());
			MyHttpOperate.request(new Handler(), ErpConstants.MODIFY_DEVICE, MyHttpOperate.METHOD_POST, json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what){
			case SET_SECURITY_PREPARE: 
				// Shows the dialog already raised by checkPasswd, then arms the 10 s timeout.
				exitDialog.show();
				
			    handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (exitDialog.isShowing()) {
							handler.sendEmptyMessage(TIME_OUT);
						}
					}
				}, 10000);
				break;
			case TIME_OUT:
				// A timeout closes the screen without saving the new password anywhere in the app.
				ToastUtil.showToast(mAcitivity, getString(R.string.channel_request_timeout));
		    	exitDialog.dismiss();
		    	mAcitivity.finish();
				break;
			}
		};
	};


	public int getPosition() {
		return position;
	}


	public void setPosition(int position) {
		this.position = position;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Otherwise pending timeouts would call dismiss and finish after the fragment is
		// destroyed.
		handler.removeCallbacksAndMessages(null);
		if (receiver != null) {
			getActivity().unregisterReceiver(receiver);
		}
	}
}
