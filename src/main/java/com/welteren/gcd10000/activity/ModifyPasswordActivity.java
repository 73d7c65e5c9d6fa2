/*
 * Lets the user change the login password: onClick checks the three fields locally, shows a
 * progress dialog and starts ModifyPasswordTask with the stored account. The task builds a JSON
 * body with the account and the old and new passwords, posts it off the main thread and returns
 * the raw response. onPostExecute closes the dialog and maps the response to a toast; on success
 * it removes USER_ID, opens LoginActivity and finishes. The click handler and the task share the
 * pd and progressShow fields.
 */
package com.welteren.gcd10000.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.utils.Utils;

import org.json.JSONObject;

public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener {
	private final static String TAG = ModifyPasswordActivity.class.getSimpleName();
	EditText et_old_pwd, et_new_pwd, et_re_new_pwd;
	Button btn_save;
	ProgressDialog pd;
	/**
	 * Set true before each request and false when the task dismisses pd, so one request dismisses
	 * the dialog once.
	 */
	boolean progressShow = true;
	Context mContext;
	String password_old, password_new, password_re_new;
	SharedPreferences session;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_password);
		session = PreferenceManager.getDefaultSharedPreferences(this);
		mContext = this;
		this.initTitleView();
		this.initView();
	}

	public void initView() {
		tv_page_title.setText(getString(R.string.modify_login_pwd));
		btn_save = (Button) this.findViewById(R.id.btn_save);
		et_old_pwd = (EditText) this.findViewById(R.id.old_pwd);
		et_new_pwd = (EditText) this.findViewById(R.id.new_pwd);
		et_re_new_pwd = (EditText) this.findViewById(R.id.re_new_pwd);

		// Each field masks its text as typed.
		et_old_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
		et_new_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
		et_re_new_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
		btn_save.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_save) {// save
			password_old = et_old_pwd.getText().toString();
			password_new = et_new_pwd.getText().toString();
			password_re_new = et_re_new_pwd.getText().toString();
			// Checks stop at the first failure: empty old, empty new, old over 10 chars, new over
			// 10, empty confirmation, then mismatch. Emptiness is judged after trim, so a field of
			// spaces fails, but the length counts spaces.
			if ("".equals(password_old.trim())) {
				Toast.makeShort(mContext, getString(R.string.input_old_pwd));
			} else if ("".equals(password_new.trim())) {
				Toast.makeShort(mContext, getString(R.string.input_new_pwd));
			} else if (password_old.length() > 10) {
				Toast.makeShort(mContext, getString(R.string.old_pwd_too_long));
			} else if (password_new.length() > 10) {
				Toast.makeShort(mContext, getString(R.string.new_pwd_too_long));
			} else if ("".equals(password_re_new.trim())) {
				Toast.makeShort(mContext, getString(R.string.input_re_new_pwd));
			} else {
				// Compared without trim, so "abc " and "abc" count as different.
				if (!password_re_new.equals(password_new)) {
					Toast.makeShort(mContext, getString(R.string.pwd_inconsistence));
				} else {
					progressShow = true;
					pd = Utils.loading(mContext, getString(R.string.loading));
					// An account missing from preferences is sent as an empty string.
					String account = session.getString("account", "");
					new ModifyPasswordTask(account, password_old, password_new, password_re_new)
							.execute();
				}
			}
		}
	}

	/**
	 * Raw AsyncTask, so doInBackground returns Object and onPostExecute receives it; the fields
	 * hold the values read at click time.
	 */
	class ModifyPasswordTask extends AsyncTask {
		String account, oldPwd, newPwd, rePwd;

		public ModifyPasswordTask(String account, String oldPwd, String newPwd, String rePwd) {
			this.account = account;
			this.oldPwd = oldPwd;
			this.newPwd = newPwd;
			this.rePwd = rePwd;
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Waits one second on the background thread before the request starts.
			Utils.sleepThread(1000L);
			StringBuffer url = new StringBuffer();
			// URL is the endpoint, a slash, then the app key.
			url.append(ErpConstants.MODIFY_PASSWORD).append("/");
			url.append(ErpConstants.WELTEREN_APPKEY);

			JSONObject json = new JSONObject();
			try {
				json.accumulate("account", account);
				json.accumulate("pwd", oldPwd);
				// onClick already checked that rePwd equals newPwd, so npwd carries the new
				// password.
				json.accumulate("npwd", rePwd);
			} catch (Exception e) {
				// A failure here is only logged, and the request still goes out with the fields
				// added so far.
				Log.e(TAG, e.toString(), e);
			}
			// The result can be null, "-7777" or a JSON body; onPostExecute handles each case.
			String requestPost = HttpOperate.requestPost(url.toString(), json.toString());
			return requestPost;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the main thread, so it can touch pd and the views.
			if (progressShow) {
				progressShow = false;
				pd.dismiss();
			}
			// Null goes straight to the server error toast before any parsing.
			if (result == null) {
				// 服务器数据异常
				Toast.makeShort(mContext, getString(R.string.server_data_exception));
				return;
			}
			try {
				if ("-7777".equals(result)) {
					// 服务器接口参数异常
					Toast.makeShort(mContext, getString(R.string.param_error));
					return;
				}
				// Unparsable text or a missing data or code key throws here and ends in the catch,
				// which shows the server error toast.
				JSONObject json = new JSONObject(result.toString());
				String data = json.getString("data");
				String code = json.getString("code");
				// Only three code and data pairs are handled; any other pair leaves the screen
				// open with no message.
				if ("1".equals(code) && "1".equals(data)) {
					// 参数错误
					Toast.makeShort(mContext, getString(R.string.param_error));
				} else if ("1".equals(code) && "2".equals(data)) {
					// 原密码不正确
					Toast.makeShort(mContext, getString(R.string.old_pwd_error));
				} else if ("0".equals(code) && "1".equals(data)) {
					// 修改密码成功
					Toast.makeShort(mContext, getString(R.string.modify_pwd_success));
					// commit finishes the removal before LoginActivity starts and this screen
					// closes.
					session.edit().remove("USER_ID").commit();
					startActivity(new Intent(ModifyPasswordActivity.this, LoginActivity.class));
					ModifyPasswordActivity.this.finish();
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString(), e);
				Toast.makeShort(mContext, getString(R.string.server_data_exception));
			}
		}
	}
}
