/*
 * Signs the user in against a remote login endpoint, or lets them skip to MainActivity without an
 * account. Credentials come from the text fields, from values saved in the default
 * SharedPreferences, or from a third-party auth callback that derives them from the returned uid.
 * login() posts them through MyHttpOperate with mhandler as the callback target, and mhandler
 * reads the server code from the response. On success it stores the user data, broadcasts
 * LOGIN_ACTION and opens MainActivity. If a third-party login is rejected, QQRegisterTask
 * registers the derived account and then calls login() again with the same fields.
 */
package com.welteren.c365.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welteren.c365.MyApplication;
import com.welteren.c365.R;
import com.welteren.c365.util.DataUtils;
import com.welteren.c365.util.DoubleClickAble;
import com.welteren.c365.util.LanguageTypeUtils;
import com.welteren.c365.util.MyHttpOperate;
import com.welteren.c365.util.NetworkUtils;
import com.welteren.c365.util.ToastUtil;
import com.welteren.core.utils.Toast;
import com.welteren.core.utils.ValidateUtil;
import com.welteren.erp.constants.ErpConstants;
import com.lingdian.common.tools.util.Tools;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {
	/**
	 * Broadcast action sent on every path that leaves this screen for the main app: login success,
	 * the ZWAP_ Wi-Fi shortcut, the local-device button and a confirmed back exit.
	 */
	public static final String LOGIN_ACTION = "LOGIN_SUCCESS";
	private static final String TAG = LoginActivity.class.getSimpleName();
	/**
	 * Non-cancelable progress dialog created lazily in login() and dismissed by mhandler, so
	 * login() must run before the handler can touch it.
	 */
	private Dialog exitDialog;
	private Dialog exitDialogback;

	private EditText et_login;
	private EditText et_password;
	private Handler mhandler;
	private Button btn_login;
	private Button btnWeixin, btnQQ, btnTwitter;
	/**
	 * Set by login(); mhandler ignores every message until then.
	 */
	private boolean progressShow = false;
	private ProgressDialog pd;
	private Context mContext;
	private TextView ll_forget_pwd;
	private TextView tv_local_device;

	private String account, password;

	/**
	 * Selects the delayed (500 ms) branch in mhandler and the saved mid in login(); the shown code
	 * only reads it.
	 */
	boolean isNotFirst = false;
	boolean isLogOut = false;
	/**
	 * From the "logIn" extra; when true, onKeyDown skips the exit confirmation and uses default
	 * key handling.
	 */
	boolean isLogin = false;

	private SharedPreferences session;

	private ImageView iv_remember_pwd, iv_pwd_visiable;
	/**
	 * Records that regFilter() registered the receiver, so onDestroy unregisters only when needed.
	 */
	private boolean isRegFilter = false;
	private String REGISTER_ACTION = "RRGISTER_SUCCESS";

	private LanguageTypeUtils.LanguageType languageType;
	private Dialog authDialog;
	/**
	 * Set by a completed third-party auth; while true, login() uses the account and password
	 * fields as given instead of reading the text fields.
	 */
	private boolean thirdPartyLogin = false;
	private String thirdPartyName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		mContext = this;
		// 生成一个SharedPreference 来保存登录用户信息
		session = PreferenceManager.getDefaultSharedPreferences(this);
		// Order matters: initHandler and initData rely on the views, and initData may call
		// login(), which needs mhandler.
		initView();
		initHandler();
		initData();
	}

	/**
	 * Reads the launch extras; unless the screen was opened for logout, it either skips login or
	 * restores saved credentials and logs in automatically.
	 */
	private void initData() {
		isLogOut = getIntent().getBooleanExtra("logOut", false);
		isLogin = getIntent().getBooleanExtra("logIn", false);
		if (!isLogOut) {
			String wifiName = NetworkUtils.getWifiName(getApplicationContext());
			// On a Wi-Fi network whose name starts with "ZWAP_", the user goes straight to
			// MainActivity with isLogin stored as false, bypassing credentials.
			if (wifiName.startsWith("ZWAP_")) {
				Intent mIntent = new Intent();
				mIntent.setAction(LOGIN_ACTION);
				MyApplication.app.sendBroadcast(mIntent);
				startActivity(new Intent(this, MainActivity.class));
				session.edit().putBoolean("isLogin", false).commit();
				finish();
			} else {
				account = session.getString("account", "");
				et_login.setText(account);
				// rememberPwd defaults to true, so the saved password is restored unless it was
				// explicitly stored as false.
				boolean rememberPwd = session.getBoolean("rememberPwd", true);
				if (rememberPwd) {
					password = session.getString("password", "");
					et_password.setText(password);
				}
				// Auto-login only when both saved values are non-empty; e.g. a saved account with
				// an empty password leaves the form filled and waits for a tap.
				if (!account.equals("") && !password.equals("")) {
					login();
				}
			}

		}
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		if (authDialog == null) {
			authDialog = new Dialog(LoginActivity.this, R.style.CommonDialogStyle);
			authDialog.setContentView(R.layout.dialog_layout);
			authDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
			authDialog.setCancelable(true);
			authDialog.setCanceledOnTouchOutside(true);
		}
	}

	@SuppressLint("HandlerLeak")
	private void initHandler() {
		mhandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				// Server codes handled below, after DataUtils.getData extracts the payload: null
				// result means no response; "2" is a wrong user or password; "0" is a failure; any
				// other payload of one character or less is ignored; anything longer is parsed as
				// the user JSON.
				if (progressShow) {
					try {
						String result = (String) msg.obj;
						if (result == null) {
							exitDialog.dismiss();
							Toast.makeShort(LoginActivity.this, getString(R.string.check_network));
							return;
						} else {
							String data = DataUtils.getData(result);
							// Dismisses the progress dialog for every short reply, including "2"
							// and "0", which are one character long; only the success path
							// dismisses it later.
							if (data == null || data.length() <= 1) {
								exitDialog.dismiss();
							}
							if ("2".equals(data)) {
								Toast.makeShort(LoginActivity.this, getString(R.string.user_pwd_error));
								// A rejected third-party login is treated as a missing account: it
								// is registered with the same derived account and password, then
								// retried.
								if (thirdPartyLogin) {
									new QQRegisterTask(account, password).execute();
								}
								return;
							} else if ("0".equals(data)) {
								Toast.makeShort(LoginActivity.this, getString(R.string.login_fail));
								return;
							} else if (data == null || data.length() <= 1) {
								return;
							}
							if (isNotFirst) {
								// Same persistence as the else branch, but run 500 ms later on a
								// new main-thread Handler.
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										try {
											// The payload must be JSON with string fields userId
											// and cid; if either is missing, the exception is
											// printed and the user stays on this screen.
											JSONObject json = new JSONObject(data);
											String userId = json.getString("userId");
											String cid = json.getString("cid");
											session.edit().putString("USER_ID", userId).commit();
											session.edit().putString("cid", cid).commit();
											session.edit().putString("account", account).commit();
											session.edit().putString("password", password).commit();
											session.edit().putBoolean("isNotfirst", true).commit();
											session.edit().putString("mid", ErpConstants.WELTEREN_MID).commit();
											session.edit().putBoolean("isLogin", true).commit();
											if (thirdPartyLogin) {
												session.edit().putBoolean("thirdPartyLogin", true).commit();
												session.edit().putString("thirdPartyName",
														thirdPartyName.length() > 0 ? thirdPartyName : "").commit();
											}

											Intent mIntent = new Intent();
											mIntent.setAction(LOGIN_ACTION);
											MyApplication.app.sendBroadcast(mIntent);
											exitDialog.dismiss();
											startActivity(new Intent(LoginActivity.this, MainActivity.class));
											finish();
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}, 500);
							} else {
								// Stores the session keys that later screens read, broadcasts
								// LOGIN_ACTION, then replaces this activity with MainActivity.
								JSONObject json = new JSONObject(data);
								String userId = json.getString("userId");
								String cid = json.getString("cid");
								session.edit().putString("USER_ID", userId).commit();
								session.edit().putString("cid", cid).commit();
								session.edit().putString("account", account).commit();
								session.edit().putString("password", password).commit();
								session.edit().putBoolean("isNotfirst", true).commit();
								session.edit().putString("mid", ErpConstants.WELTEREN_MID).commit();
								session.edit().putBoolean("isLogin", true).commit();
								if (thirdPartyLogin) {
									session.edit().putBoolean("thirdPartyLogin", true).commit();
									session.edit().putString("thirdPartyName",
											thirdPartyName.length() > 0 ? thirdPartyName : "").commit();
								}
								Intent mIntent = new Intent();
								mIntent.setAction(LOGIN_ACTION);
								MyApplication.app.sendBroadcast(mIntent);
								exitDialog.dismiss();
								startActivity(new Intent(LoginActivity.this, MainActivity.class));
								finish();
							}
						}
					} catch (Exception e) {
						Log.e(TAG, e.toString(), e);
					}
				}
			}

		};

	}

	private void initView() {
		btn_login = (Button) findViewById(R.id.btn_login);
		iv_remember_pwd = (ImageView) findViewById(R.id.iv_remember_pwd);
		ll_forget_pwd = (TextView) findViewById(R.id.forget_Password);
		et_login = (EditText) findViewById(R.id.et_login);
		et_password = (EditText) findViewById(R.id.et_password);
		et_password.setTypeface(Typeface.DEFAULT);
		tv_local_device = (TextView) findViewById(R.id.tv_local_device);
		iv_pwd_visiable = (ImageView) findViewById(R.id.login_iv_pwd_visible);
		btn_login.setOnClickListener(this);
		iv_remember_pwd.setOnClickListener(this);
		ll_forget_pwd.setOnClickListener(this);
		tv_local_device.setOnClickListener(this);
		iv_pwd_visiable.setOnClickListener(this);
		findViewById(R.id.register_new_user).setOnClickListener(this);
		// The language type decides which register and forgot-password screens onClick opens.
		languageType = LanguageTypeUtils.initLanguageActivity(getApplicationContext());
	}

	@Override
	public void onClick(View arg0) {
		// Every click is dropped when DoubleClickAble reports a fast double click, so a double tap
		// cannot send two login requests.
		if (!DoubleClickAble.isFastDoubleClick()) {
			int id = arg0.getId();
			if (id == R.id.btn_login) {
				login();
			} else if (id == R.id.iv_remember_pwd) {
				if (session.getBoolean("rememberPwd", true)) {
				}
			} else if (id == R.id.register_new_user) {
				// Registers the receiver before opening the register screen so that
				// REGISTER_ACTION can close this activity.
				regFilter();
				// RegisterActivity for simplified Chinese, RegisterByEmaliActivity for any other
				// language; the forgot-password branch below splits the same way.
				if (languageType == LanguageTypeUtils.LanguageType.SIMPLIFIED_CHINESE) {
					startActivity(new Intent(this, RegisterActivity.class));
				} else {
					startActivity(new Intent(this, RegisterByEmaliActivity.class));
				}
			} else if (id == R.id.forget_Password) {
				regFilter();
				if (languageType == LanguageTypeUtils.LanguageType.SIMPLIFIED_CHINESE) {
					startActivity(new Intent(this, ForgetPasswordActivity.class));
				} else {
					startActivity(new Intent(this, ForgetPasswordByEmailActivity.class));
				}
			} else if (id == R.id.tv_local_device) {
				// Enters MainActivity without an account: isNotfirst is true, isLogin is false.
				Intent mIntent = new Intent();
				mIntent.setAction(LOGIN_ACTION);
				MyApplication.app.sendBroadcast(mIntent);
				session.edit().putBoolean("isNotfirst", true).commit();
				session.edit().putBoolean("isLogin", false).commit();
				startActivity(new Intent(this, MainActivity.class));
				finish();
			} else if (id == R.id.login_iv_pwd_visible) {
				pwdVisiable = !pwdVisiable;
				iv_pwd_visiable.setSelected(pwdVisiable);
				if (pwdVisiable) {
					et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
				// Moves the cursor back to the end of the text after the transformation method is
				// swapped.
				et_password.setSelection(et_password.getText().length());
			}
		}
	}

	/**
	 * Validates the credentials, shows the progress dialog and posts the login request; the reply
	 * arrives in mhandler.
	 */
	private void login() {
		// 账号,密码控制是否为空
		if (!thirdPartyLogin) {
			account = et_login.getText().toString();
			password = et_password.getText().toString();
		}
		// The account must match either a digit pattern (11 digits, or landline forms with
		// optional area code and extension) or an email pattern; for example "abc" fails both
		// checks and shows user_format.
		if (Tools.isEmpty(account)) {
			Toast.makeShort(this, getString(R.string.user_null));
			return;
		} else if (!ValidateUtil.check("((\\d{11})|^((\\d{7,8})|(\\d{4}|\\d{3})-(\\d{7,8})|(\\d{4}|\\d{3})-(\\d{7,8})-(\\d{4}|\\d{3}|\\d{2}|\\d{1})|(\\d{7,8})-(\\d{4}|\\d{3}|\\d{2}|\\d{1}))$)", account)
				&& !ValidateUtil.check("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$", account)) {
			Toast.makeShort(this, getString(R.string.user_format));
			return;
		} else if (Tools.isEmpty(password)) {
			Toast.makeShort(this, getString(R.string.pwd_null));
			return;
		}
		progressShow = true;
		if (exitDialog == null) {
			exitDialog = new Dialog(this, R.style.CommonDialogStyle);
			exitDialog.setContentView(R.layout.dialog_login_layout);
			exitDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
			exitDialog.setCancelable(false);
		}
		exitDialog.show();
		// 提交服务器校验账号密码
		JSONObject jsonData = new JSONObject();
		try {
			jsonData.accumulate("account", account);
			jsonData.accumulate("password", password);
			// After a first login, the mid stored in the session is sent, defaulting to
			// WELTEREN_MID.
			if (isNotFirst) {
				String mid = session.getString("mid", ErpConstants.WELTEREN_MID);
				jsonData.accumulate("mid", mid);
			} else {
				jsonData.accumulate("mid", ErpConstants.WELTEREN_MID);
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		// The endpoint is TERMINAL_LOGIN followed by "/" and the app key.
		String url = ErpConstants.TERMINAL_LOGIN + "/" + ErpConstants.WELTEREN_APPKEY;
		MyHttpOperate.request(mhandler, url, 1, jsonData.toString());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When started with the "logIn" extra, back and all other keys get default handling.
		if (isLogin) {
			return super.onKeyDown(keyCode, event);
		}

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(LoginActivity.this).setTitle(R.string.app_name).setIcon(android.R.drawable.ic_lock_power_off)
					.setMessage(getResources().getString(R.string.confirm_exit))
					.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (exitDialogback == null) {
								exitDialogback = new Dialog(LoginActivity.this, R.style.CommonDialogStyle);
								exitDialogback.setContentView(R.layout.dialog_layout);
								exitDialogback.getWindow().setBackgroundDrawableResource(R.color.cache);
								exitDialogback.setCancelable(false);
							}
							// Shows a blocking dialog for 500 ms, then broadcasts LOGIN_ACTION and
							// finishes.
							exitDialogback.show();
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									if (exitDialogback != null) {
										exitDialogback.dismiss();
										Intent mIntent = new Intent();
										mIntent.setAction(LOGIN_ACTION);
										MyApplication.app.sendBroadcast(mIntent);
										finish();
									}
								}
							}, 500);

						}
					}).setNegativeButton(R.string.btnCancel, new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Each call registers the receiver; isRegFilter lets onDestroy unregister it once.
	 */
	public void regFilter() {
		isRegFilter = true;
		// 注册成功后，关闭当前登录页面
		IntentFilter filter = new IntentFilter();
		filter.addAction(REGISTER_ACTION);
		registerReceiver(receiver, filter);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Closes this login screen when registration reports success.
			if (action.equals(REGISTER_ACTION)) {
				// 注册成功后，关闭当前登录页面
				finish();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isRegFilter) {
			isRegFilter = false;
			unregisterReceiver(receiver);
		}
	}

	private UMAuthListener umAuthListener = new UMAuthListener() {
		@Override
		public void onStart(SHARE_MEDIA platform) {
			Log.e(TAG, "auth start.......");
		}

		@Override
		public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
			authDialog.dismiss();
			ToastUtil.showToast(LoginActivity.this, getString(R.string.license_success));
			String uid = data.get("uid");
			String unionID = data.get("unionid");
			String accessToken = data.get("accessToken");
			thirdPartyName = data.get("name");
			String iconUrl = data.get("iconurl");
			
			if (unionID != null && unionID.length() > 0) {
				account = unionID + "@qq.com";
				if (unionID.length() > 16)
					password = unionID.substring(0, 16);
				else
					password = unionID;
			} else {
				account = uid + "@qq.com";
				if (uid.length() > 16)
					password = uid.substring(0, 16);
				else
					password = uid;
			}
			// Must be set before login() so it keeps these derived values instead of reading the
			// text fields.
			thirdPartyLogin = true;
			login();
		}

		@Override
		public void onError(SHARE_MEDIA platform, int action, Throwable t) {
			authDialog.dismiss();
			ToastUtil.showToast(LoginActivity.this, getString(R.string.license_fail));
			// Cleared so the next login() reads the text fields again.
			thirdPartyLogin = false;
		}

		@Override
		public void onCancel(SHARE_MEDIA platform, int action) {
			authDialog.dismiss();
			ToastUtil.showToast(LoginActivity.this, getString(R.string.license_cancel));
			thirdPartyLogin = false;
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the result to UMShareAPI, which needs it to deliver the auth outcome to its
		// listener.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}

	private boolean pwdVisiable = false;

	/**
	 * Registers the derived third-party account; the constructor shows a progress dialog, so the
	 * task must be created on the UI thread.
	 */
	class QQRegisterTask extends AsyncTask {
		String email, pwd;

		public QQRegisterTask(String email, String pwd) {
			pd = ProgressDialog.show(mContext, null, getString(R.string.automatic_register), true, false);
			this.email = email;
			this.pwd = pwd;
		}

		@Override
		protected Object doInBackground(Object... params) {
			String url = ErpConstants.TERMINAL_REGISTER + "/" + ErpConstants.WELTEREN_APPKEY;
			JSONObject jsonData = new JSONObject();
			try {
				jsonData.accumulate("account", email);
				jsonData.accumulate("email", email);
				jsonData.accumulate("pwd", pwd);
				// The request carries the derived account both as account and as email, with
				// source "1".
				jsonData.accumulate("source", "1");
			} catch (Exception e) {
			}
			return MyHttpOperate.requestPost(url, jsonData.toString());
		}

		@Override
		protected void onPostExecute(Object object) {
			pd.dismiss();
			String result = (String) object;
			String data = DataUtils.getData(result);

			// A null response or the raw string "-1" means the server was unreachable or errored,
			// so no code is checked.
			if (object == null || "-1".equals(object)) {
				Toast.makeShort(mContext, getString(R.string.server_data_exception));
				return;
			}
			Message msg = new Message();
			msg.what = 1;
			msg.obj = object;
			try {
				// Registration codes: "1" succeeded; "2" and "3" show the serial and email-used
				// errors; any other value is a general failure.
				if ("2".equals(data)) {
					Toast.makeShort(mContext, getString(R.string.enterprise_serial_error));
					return;
				} else if ("3".equals(data)) {
					Toast.makeShort(mContext, getString(R.string.email_used));
					return;
				} else if (!"1".equals(data)) {
					Toast.makeShort(mContext, getString(R.string.register_fail));
					return;
				} else {
					Toast.makeShort(mContext, getString(R.string.email_registe_success));
					session.edit().putString("account", email).commit();
					// Retries the login; thirdPartyLogin is still true, so login() resends the
					// same account and password fields that built this task.
					login();
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString(), e);
			}
		}
	}

}
