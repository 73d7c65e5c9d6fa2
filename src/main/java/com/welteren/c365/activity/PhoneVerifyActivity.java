/*
 * Completes a phone sign-up, or sets a new password when the intent carries an auth value.
 * onCreate reads countryCode, phone and auth from the intent, then initView finds the views,
 * initHandler builds three main-thread handlers, and setUpView fills the screen. In sign-up mode
 * only, setUpView also starts a once-per-second countdown. The countdown shares verifyTimerOut
 * with the resend button and with the code-request reply handler, which resets it. The register
 * button validates the passwords, shows a blocking dialog and posts the form through
 * MyHttpOperate; registerHandler turns the reply into a toast and, on success, a broadcast and the
 * login screen.
 */
package com.welteren.c365.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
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

import com.welteren.c365.MyApplication;
import com.welteren.c365.R;
import com.welteren.c365.util.DataUtils;
import com.welteren.c365.util.DoubleClickAble;
import com.welteren.c365.util.MyHttpOperate;
import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.lingdian.common.tools.util.Tools;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class PhoneVerifyActivity extends Activity implements View.OnClickListener {
	private static final String TAG = PhoneVerifyActivity.class.getSimpleName();
	
	private ImageView mLeftBtn;// 导航栏左按钮
	private ImageView mRightBtn;// 导航栏右按钮
	private TextView mTitle;// 导航栏标题
	
	private LinearLayout ll_verify_code;
	private TextView tv_phone;
	private TextView tv_verify_info;
	private EditText et_pwd;
	private EditText et_confirm_pwd;
	private EditText et_verify_code;
	private Button btn_register;
	private Button btn_verify_code;
	
	private SharedPreferences session;
	
	private Context mContext;
	private String countryCode;
	private String phone;
	private String auth;
	
	/**
	 * True while the progress dialog is up. registerHandler clears it so the dialog is dismissed
	 * once per reply, and register sets it again before each send.
	 */
	private boolean progressShow = true;
	/**
	 * 当前弹出对话框
	 */
	private Dialog exitDialog;
	private Timer mtimer;
	/**
	 * Seconds left before a new code may be requested. The timer thread decrements it and the main
	 * thread resets it, so both sides lock on the activity; repeatVerify sends only when it is
	 * zero or less.
	 */
	private volatile int verifyTimerOut = 180;
	private Handler registerHandler, verifyHandler;
	
	private Handler timerHandler;
	/**
	 * Must equal the action RegisterActivity listens for, so that screen closes when this one
	 * succeeds.
	 */
	private String REGISTER_ACTION = "RRGISTER_SUCCESS";	//注册成功广播
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_verify);
		mContext = this;
		session = PreferenceManager.getDefaultSharedPreferences(this);
		
		Intent intent = getIntent();
		countryCode = intent.getStringExtra("countryCode");
		phone = intent.getStringExtra("phone");
		auth = intent.getStringExtra("auth");
		initView();
		initHandler();
		setUpView();
	}
	
	/**
	 * 多线程之间进行通信
	 */
	@SuppressLint("HandlerLeak")
	private void initHandler() {
		registerHandler = new Handler() {

			public void handleMessage(Message msg) {
				// This dismiss relies on register having created and shown exitDialog before the
				// request went out.
				if (progressShow) {
					progressShow = false;
					exitDialog.dismiss();
				}
				String result = (String) msg.obj;
				if (result == null) {
					Toast.makeShort(mContext, getString(R.string.server_data_exception));
					return;
				}
				// Codes 2 to 5 map to error toasts and 1 to success. Any other code, including one
				// DataUtils cannot extract, leaves the screen unchanged with no message.
				String data = DataUtils.getData(result);
				if ("2".equals(data)) {
					Toast.makeShort(mContext,
							getString(R.string.phone_format_error));
				} else if ("3".equals(data)) {
					Toast.makeShort(
							mContext,
							getString(R.string.phone_exist));
				} else if ("4".equals(data)) {
					Toast.makeShort(mContext, getString(R.string.phone_number_used));
				} else if ("5".equals(data)) {
					Toast.makeShort(mContext, getString(R.string.vfcode_error));
				} else if ("1".equals(data)) {
					// Both modes share this success path; with an auth value the toast reports a
					// changed password instead of a registration.
					int reId = R.string.registersuccess;
					if(!Tools.isEmpty(auth)){
						reId = R.string.modify_pwd_success;
					}
					Toast.makeShort(mContext, 
							getString(reId));
					// The broadcast lets RegisterActivity finish itself. The login screen is then
					// opened with logOut set before this screen finishes.
					Intent mIntent = new Intent();
					mIntent.setAction(REGISTER_ACTION);
					MyApplication.app.sendBroadcast(mIntent);
					
					Intent intent = new Intent(mContext, LoginActivity.class);
					intent.putExtra("logOut", true);
					startActivity(intent);
					finish();
				}
			}
		};

		verifyHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.obj == null) {
					Toast.makeShort(mContext, getString(R.string.server_data_exception));
					return;
				}
				String data = DataUtils.getData((String) msg.obj);

				if ("2".equals(data)) {
					Toast.makeShort(mContext,
							getString(R.string.phone_format_error));

				} else if ("3".equals(data)) {
					Toast.makeShort(
							mContext,
							getString(R.string.phone_number_used));

				} else if ("4".equals(data)) {
					Toast.makeShort(mContext, 
							getString(R.string.phone_minute_sended));
				} else if ("5".equals(data)) {
					Toast.makeShort(mContext, 
							getString(R.string.get_phone_code_too_times));
				} else if ("1".equals(data)) {
					// A new code was sent, so the 180-second wait restarts; the running timer
					// reads the new value on its next tick.
					synchronized (PhoneVerifyActivity.this) {
						verifyTimerOut = 180;
					}
				}
			}
		};

		timerHandler = new Handler() {
			public void handleMessage(Message msg) {
				int what = msg.what;
				// The timer posts the value it read before decrementing, so the label runs 180s,
				// 179s … 1s, then resend. After sending 0 the counter is already -1; resetting it
				// to 0 keeps the label on resend on later ticks and keeps repeatVerify enabled.
				if(what == 0){
					synchronized (PhoneVerifyActivity.this) {
						verifyTimerOut = 0;
					}
					btn_verify_code.setText(getString(R.string.resend));
				}else{
					btn_verify_code.setText(what + "s");
				}
			}
		};
	}

	protected void initView(){
		mLeftBtn = (ImageView) findViewById(R.id.iv_left_back);
		mRightBtn = (ImageView) findViewById(R.id.iv_right_back);
		mTitle = (TextView) findViewById(R.id.tv_top_title);
		
		ll_verify_code = (LinearLayout) findViewById(R.id.ll_verify_code);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		tv_verify_info = (TextView) findViewById(R.id.tv_verify_info);
		et_pwd = (EditText) findViewById(R.id.et_pwd);
		et_pwd.setTypeface(Typeface.DEFAULT);
		et_confirm_pwd = (EditText) findViewById(R.id.et_confirm_pwd);
		et_confirm_pwd.setTypeface(Typeface.DEFAULT);
		et_verify_code = (EditText) findViewById(R.id.et_verify_code);
		btn_register = (Button) findViewById(R.id.btn_register);
		btn_verify_code = (Button) findViewById(R.id.btn_verify_code);
		btn_register.setOnClickListener(this);
		btn_verify_code.setOnClickListener(this);
	}
	
	protected void setUpView() {
		mRightBtn.setVisibility(View.GONE);
		mTitle.setText(getString(R.string.wizard));
		mLeftBtn.setBackgroundResource(R.drawable.top_back_left_selector);
		mLeftBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				finish();
			}
			
		});
		
		// For example, countryCode 44 and phone 7700 display as "+44 7700".
		String mobile = "+" + countryCode + " " + phone;
		tv_phone.setText(mobile);
		// Without auth this is sign-up: the countdown starts with no delay and a 1000 ms period,
		// so the button first reads 180s. With auth the code row and hint are hidden, and the
		// register button becomes an OK button that sets the password.
		if(Tools.isEmpty(auth)){
			mtimer = new Timer("timer_verify_code");
			mtimer.schedule(new TimerTask() {
				@Override
				public void run() {
					Message message = new Message();
					synchronized (PhoneVerifyActivity.this) {
						message.what = (verifyTimerOut--);
					}
					timerHandler.sendMessage(message);
				}
			}, 0, 1000);
		}else{
			ll_verify_code.setVisibility(View.GONE);
			tv_verify_info.setVisibility(View.GONE);
			btn_register.setText(getString(R.string.ok));
		}
		// 固定竖屏显示
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onClick(View v) {
		// Taps are ignored when DoubleClickAble flags them as a fast repeat.
		if (!DoubleClickAble.isFastDoubleClick()) {
			int id = v.getId();
			if (id == R.id.btn_register) {
				register();
			} else if (id == R.id.btn_verify_code) {
				repeatVerify();
			}
		}
	}
	
	private void repeatVerify(){
		// Taps during the countdown do nothing. Once it reaches 0, a new code is requested for the
		// same phone and verifyHandler handles the reply.
		if(verifyTimerOut <= 0){
			StringBuffer url = new StringBuffer();
			url.append(ErpConstants.QUERY_CODE).append("/").append(ErpConstants.WELTEREN_APPKEY);
			JSONObject jsonData=new JSONObject();
			try { 
				jsonData.accumulate("phone", phone);
			} catch (Exception e) {
				Log.e(TAG, e.toString(), e);
			}
			MyHttpOperate.request(verifyHandler, url.toString(), 1, jsonData.toString());
		}
	}

	private void register(){
		String pwd = et_pwd.getText().toString();
		String confirmPwd = et_confirm_pwd.getText().toString();
		String code = et_verify_code.getText().toString();
		// Checks run in order and stop at the first failure: empty, over 20 characters, under 6,
		// confirm empty, mismatch. For example, "abc" gets the too-short message before the
		// confirm field is looked at.
		if (pwd == null || "".equals(pwd)) {
			Toast.makeShort(mContext,
					R.string.inputpassword);
		} else if (pwd.length() > 20) {
			Toast.makeShort(mContext,
					R.string.password_length_error);
		} else if (pwd.length() < 6) {
			Toast.makeShort(mContext,
					R.string.password_length_short_error);
		} else if (confirmPwd == null || "".equals(confirmPwd)) {
			Toast.makeShort(mContext,
					R.string.reinputpassword);
		} else if (!pwd.equals(confirmPwd)) {
			Toast.makeShort(mContext,
					R.string.differentpassword);
		} else {
			progressShow = true;
			// The dialog is built once and reused. It cannot be cancelled, so it stays up until
			// registerHandler dismisses it on the reply.
			if (exitDialog == null) {
				exitDialog = new Dialog(this, R.style.CommonDialogStyle);
				exitDialog.setContentView(R.layout.dialog_layout);
				exitDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
				exitDialog.setCancelable(false);
			}
			exitDialog.show();
			StringBuffer url = new StringBuffer();
			JSONObject jsonData = new JSONObject();
			try {
				// Sign-up sends phone, password and the entered code to CHECK_CODE, while a
				// password change sends auth and password to MODIFY_PWD_CODE; both replies go to
				// registerHandler.
				if(Tools.isEmpty(auth)){
					url.append(ErpConstants.CHECK_CODE).append("/").append(ErpConstants.WELTEREN_APPKEY);
					jsonData.accumulate("phone", phone);
					jsonData.accumulate("password", String.valueOf(pwd));
					jsonData.accumulate("code", String.valueOf(code));
				}else{
					url.append(ErpConstants.MODIFY_PWD_CODE).append("/").append(ErpConstants.WELTEREN_APPKEY);
					jsonData.accumulate("auth", auth);
					jsonData.accumulate("password", pwd);
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString(), e);
			}
			MyHttpOperate.request(registerHandler, url.toString(), 1, jsonData.toString());
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mtimer exists only in sign-up mode. Cancelling it stops ticks from posting to
		// timerHandler after the screen is gone.
		if(mtimer != null){
			mtimer.cancel();
		}
	}
}
