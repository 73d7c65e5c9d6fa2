/*
 * Drives the last step of sign-up or of a password change, chosen by whether the "auth" extra is
 * empty. With no auth it counts down a resend window on a once-a-second Timer, lets the user ask
 * for a new code when the window ends, and submits phone, password and code. With auth it hides
 * the code section and submits auth and the new password. Each request goes through HttpOperate
 * with a Handler, and the result code from DataUtils.alert picks a toast. Success stores the phone
 * as "account" and opens LoginActivity, while verifyTimerOut is shared by the timer tick, the
 * resend click and the code-sent reply.
 */
package com.welteren.gcd10000.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.utils.DataUtils;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 类功能描述-电话验证页
 * 
 */
public class PhoneVerifyActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = PhoneVerifyActivity.class
			.getSimpleName();
	private Context mContext;
	private Button btn_register;// 注册按钮
	private EditText et_pwd;// 密码
	private EditText et_verify_code;// 验证码
	private EditText et_confirm_pwd;// 确认密码
	private TextView tv_phone;// 手机号码
	private TextView tv_verify_info;// 验证描述
	private LinearLayout ll_verify_code;// 验证码布局
	private Button btn_verify_code;// 验证码倒计时

	private Timer mtimer;
	/**
	 * Seconds left before a new code may be requested; 180 is restored whenever a request is sent
	 * or acknowledged, and the value rests at 0 once the countdown ends.
	 */
	private int verifyTimerOut = 180;

	private Handler registerHandler;
	private Handler verifyHandler;
	private Handler timerHandler;
	private String countryCode;
	private String phone;
	private String auth;
	private SharedPreferences session;
	/**
	 * Makes registerHandler dismiss the loading dialog only once per submission; register() sets
	 * it back to true.
	 */
	private boolean progressShow = true;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_phone_verify);
		mContext = this;
		session = PreferenceManager.getDefaultSharedPreferences(this);

		// countryCode and phone are used for display and requests; auth decides the flow in
		// setUpView and register.
		Intent intent = getIntent();
		countryCode = intent.getStringExtra("countryCode");
		phone = intent.getStringExtra("phone");
		auth = intent.getStringExtra("auth");

		initTitleView();
		initView();
		// initHandler must run before setUpView, whose timer posts to timerHandler straight away.
		initHandler();
		setUpView();
	}

	/**
	 * 初始化handler
	 */
	@SuppressLint("HandlerLeak")
	private void initHandler() {
		registerHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (progressShow) {
					progressShow = false;
					pd.dismiss();
				}
				// DataUtils.alert turns the reply into a result code string: "1" is success and
				// "2" to "5" map to specific failure toasts, while any other value gets no toast
				// from this handler.
				String taskId = DataUtils.alert(mContext, msg);
				if ("2".equals(taskId)) {
					Toast.makeShort(mContext, getString(R.string.phone_format_error));
				} else if ("3".equals(taskId)) {
					Toast.makeShort(mContext, getString(R.string.phone_exist));
				} else if ("4".equals(taskId)) {
					Toast.makeShort(mContext, getString(R.string.phone_number_used));
				} else if ("5".equals(taskId)) {
					Toast.makeShort(mContext, getString(R.string.vfcode_error));
				} else if ("1".equals(taskId)) {
					Toast.makeShort(mContext,
							getString(Tools.isEmpty(auth) ? R.string.registersuccess
									: R.string.modify_pwd_success));
					// The phone is saved under "account" in the default preferences before
					// LoginActivity opens, then this screen finishes so Back does not return to
					// it.
					session.edit().putString("account", phone).commit();
					startActivity(new Intent(mContext, LoginActivity.class));
					finish();
				}
			};
		};
		verifyHandler = new Handler() {
			public void handleMessage(Message msg) {
				String taskId = DataUtils.alert(mContext, msg);
				if ("2".equals(taskId)) {
					Toast.makeShort(mContext, getString(R.string.phone_format_error));
				} else if ("3".equals(taskId)) {
					Toast.makeShort(mContext, getString(R.string.phone_number_used));
				} else if ("4".equals(taskId)) {
					Toast.makeShort(mContext, getString(R.string.phone_minute_sended));
				} else if ("5".equals(taskId)) {
					Toast.makeShort(mContext, getString(R.string.get_phone_code_too_times));
				} else if ("1".equals(taskId)) {
					// A confirmed send restarts the 180-second countdown, matching what
					// repeatVerify already set.
					verifyTimerOut = 180;
					Toast.makeShort(
							mContext,
							getString(R.string.verify_code_content, "+" + countryCode + " " + phone));
				}
			};
		};
		timerHandler = new Handler() {
			public void handleMessage(Message msg) {
				// Post-decrement: i is the value shown this tick. Starting at 180 the button reads
				// 180s, 179s, ... 1s. On the tick where i is 0 the field has dropped to -1, so it
				// is pinned back to 0 and the button offers resend on every later tick.
				int i = verifyTimerOut--;
				if (i == 0) {
					verifyTimerOut = 0;
					btn_verify_code.setText(getString(R.string.resend));
				} else {
					btn_verify_code.setText(i + "s");
				}
			};
		};
	}

	/**
	 * 初始化组件
	 */
	protected void initView() {
		showLeftOpreate();
		tv_page_title.setText(getString(R.string.wizard));

		hideRightOperate();

		ll_verify_code = (LinearLayout) findViewById(R.id.ll_verify_code);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		tv_verify_info = (TextView) findViewById(R.id.tv_verify_info);

		et_pwd = (EditText) findViewById(R.id.et_pwd);
		et_confirm_pwd = (EditText) findViewById(R.id.et_confirm_pwd);
		et_verify_code = (EditText) findViewById(R.id.et_verify_code);

		btn_register = (Button) findViewById(R.id.btn_register);
		btn_verify_code = (Button) findViewById(R.id.btn_verify_code);

		btn_register.setOnClickListener(this);
		btn_verify_code.setOnClickListener(this);
	}

	/**
	 * 给组件填充数据
	 */
	protected void setUpView() {
		// For example, countryCode 44 and phone 7000 give "+44 7000".
		String mobile = "+" + countryCode + " " + phone;
		tv_phone.setText(mobile);
		tv_verify_info.setText(getString(R.string.verify_code_content, mobile));
		if (Tools.isEmpty(auth)) {
			// The countdown runs only in the sign-up flow. The first tick fires at once (delay 0)
			// and then every 1000 ms, posting to timerHandler so the button text changes on the
			// main thread.
			mtimer = new Timer("timer_verify_code");
			mtimer.schedule(new TimerTask() {
				@Override
				public void run() {
					Message message = new Message();
					timerHandler.sendMessage(message);
				}
			}, 0, 1000);
		} else {
			ll_verify_code.setVisibility(View.GONE);
			tv_verify_info.setVisibility(View.GONE);
			btn_register.setText(getString(R.string.ok));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_register:
			register();
			break;
		case R.id.btn_verify_code:
			repeatVerify();
			break;
		}
	}

	/**
	 * 重复验证
	 */
	private void repeatVerify() {
		// Clicks during the countdown are ignored. Setting 180 right after sending blocks a second
		// request before the reply arrives.
		if (verifyTimerOut <= 0) {
			StringBuffer url = new StringBuffer();
			url.append(ErpConstants.QUERY_CODE)
					.append("/").append(ErpConstants.WELTEREN_APPKEY);
			JSONObject jsonData = new JSONObject();
			try {
				jsonData.accumulate("phone", phone);
			} catch (Exception e) {
				Log.e(TAG, e.toString(), e);
			}
			HttpOperate.request(verifyHandler, url.toString(), 1, jsonData.toString());
			verifyTimerOut = 180;
		}
	}

	/**
	 * 注册
	 */
	private void register() {
		String pwd = et_pwd.getText().toString();
		String confirmPwd = et_confirm_pwd.getText().toString();
		String code = et_verify_code.getText().toString();

		// Checks run in this order and stop at the first failure: empty password, more than 27
		// characters, empty confirmation, mismatch. The code field is not checked here.
		if ((pwd == null || "".equals(pwd))) {
			Toast.makeShort(mContext, R.string.inputpassword);
		} else if (pwd.length() > 27) {
			Toast.makeShort(mContext, R.string.password_length_error);
		} else if (confirmPwd == null || "".equals(confirmPwd)) {
			Toast.makeShort(mContext, R.string.reinputpassword);
		} else if (!pwd.equals(confirmPwd)) {
			Toast.makeShort(mContext, R.string.differentpassword);
		} else {
			// Re-armed so registerHandler dismisses this new dialog.
			progressShow = true;
			pd = Utils.loading(mContext, getString(R.string.registering));

			StringBuffer url = new StringBuffer();
			JSONObject jsonData = new JSONObject();
			try {
				// Sign-up posts phone, password and code to the CHECK_CODE path; a password change
				// posts only auth and password to MODIFY_PWD_CODE. Both paths end with the app
				// key.
				if (Tools.isEmpty(auth)) {
					url.append(ErpConstants.CHECK_CODE).append("/")
							.append(ErpConstants.WELTEREN_APPKEY);
					jsonData.accumulate("phone", phone);
					jsonData.accumulate("password", String.valueOf(pwd));
					jsonData.accumulate("code", String.valueOf(code));
				} else {
					url.append(ErpConstants.MODIFY_PWD_CODE)
							.append("/").append(ErpConstants.WELTEREN_APPKEY);
					jsonData.accumulate("auth", auth);
					jsonData.accumulate("password", pwd);
				}
			} catch (Exception e) {
				// A JSON error is only logged; the request below is still sent with whatever
				// fields were added.
				Log.e(TAG, e.toString(), e);
			}
			HttpOperate.request(registerHandler, url.toString(), 1, jsonData.toString());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The Timer exists only in the sign-up flow, so it may be null; cancelling it stops ticks
		// after the screen is gone.
		if(mtimer!=null){
			mtimer.cancel();
		}
	}
}
