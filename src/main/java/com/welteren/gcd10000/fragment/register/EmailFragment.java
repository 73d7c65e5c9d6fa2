/*
 * Registers an account by email. register() checks the email length, password, confirmation and
 * match in that order and stops with a toast at the first failure, then shows a loading dialog and
 * runs RegisterTask. The task waits one second, posts the email and password as JSON and returns
 * the raw response. onPostExecute maps the result code to a toast and, on success, saves the email
 * as "account" in default preferences and finishes the host activity.
 */
package com.welteren.gcd10000.fragment.register;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.utils.DataUtils;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.module.fragment.BaseFragment;

import org.json.JSONObject;

public class EmailFragment extends BaseFragment implements View.OnClickListener {

	private static final String TAG = PhoneFragment.class.getSimpleName();
	private EditText email;
	private EditText pwd;
	private EditText confirm_pwd;
	/**
	 * Host activity captured in onCreateView; onPostExecute later casts it to Activity to finish
	 * it.
	 */
	private Context mContext;
	private ProgressDialog pd;
	private SharedPreferences session;
	Button register;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_register_email, container, false);
		
		mContext = getActivity();

		session = PreferenceManager.getDefaultSharedPreferences(mContext);
		initCompent(view);

		return view;
	}

	private void initCompent(View view) {
		email = (EditText) view.findViewById(R.id.email);
		pwd = (EditText) view.findViewById(R.id.pwd);
		confirm_pwd = (EditText) view.findViewById(R.id.confirm_pwd);
		register = (Button) view.findViewById(R.id.register);
		register.setOnClickListener(this);
	}

	/**
	 * Set true before each task starts; onPostExecute handles the result, including dismissing pd,
	 * only while it is true.
	 */
	private boolean progressShow = true;

	@Override
	public void onClick(View v) {
		int iViewId = v.getId();
		switch (iViewId) {
		case R.id.register:
			register();
			break;
		}
	}

	private void register() {

		String email_str = email.getText().toString();
		String pwd_str = pwd.getText().toString();
		String confirm_pwd_str = confirm_pwd.getText().toString();

		if (email_str.length() > 31||email_str.length()<5) {
			Toast.makeShort(mContext, R.string.email_too_long);
			return;
		}
		
		// getText().toString() does not return null here, so the empty check is the one that
		// matters.
		if (pwd_str == null || "".equals(pwd_str)) {
			Toast.makeShort(mContext, R.string.inputpassword);
			return;
		}
		// Password length is 1 to 27 characters: the empty case was rejected above and 28 or more
		// is rejected here.
		if (pwd_str.length() > 27) {
			Toast.makeShort(mContext, R.string.password_length_error);
			return;
		}
		if (confirm_pwd_str == null || "".equals(confirm_pwd_str)) {
			Toast.makeShort(mContext, R.string.reinputpassword);
			return;
		}

		// The comparison is exact and case-sensitive, so "Abc" and "abc" count as different.
		if (!pwd_str.equals(confirm_pwd_str)) {
			Toast.makeShort(mContext, R.string.differentpassword);
			return;
		} else {
			progressShow = true;
			// pd is assigned before the task starts, so onPostExecute can dismiss it.
			pd = Utils.loading(mContext, getString(R.string.registering));
			new RegisterTask(email_str, pwd_str).execute();
		}
	}

	/**
	 * Raw AsyncTask with Object parameters and result, started by execute() with no arguments.
	 */
	class RegisterTask extends AsyncTask {
		String email;
		String pwd;

		public RegisterTask(String email, String pwd) {
			this.email = email;
			this.pwd = pwd;
		}

		@Override
		protected Object doInBackground(Object... params) {

			// One-second pause on the background thread before the request.
			Utils.sleepThread(1000);
			StringBuffer url = new StringBuffer();
			url.append(ErpConstants.TERMINAL_REGISTER).append("/").append(ErpConstants.WELTEREN_APPKEY);

			JSONObject jsonData = new JSONObject();
			try {
				// The email is sent both as the account name and as the email, and "source" is
				// fixed at "1". A JSONException is swallowed, leaving only the fields added before
				// it.
				jsonData.accumulate("account", email);
				jsonData.accumulate("email", email);
				jsonData.accumulate("pwd", pwd);
				jsonData.accumulate("source", "1");
			} catch (Exception e) {

			}

			// The raw response string is the task result; onPostExecute checks it for null.
			String requestPost = HttpOperate.requestPost(url.toString(), jsonData.toString());

			return requestPost;
		}

		@Override
		protected void onPostExecute(Object object) {
			// Runs on the UI thread after doInBackground.
			if (progressShow) {
				pd.dismiss();

				if (object == null) {
					Toast.makeShort(mContext, mContext.getString(R.string.server_data_exception));
				} else {
					// Wraps the response in a Message with what = 1 so it can go through
					// DataUtils.alert.
					Message msg = new Message();
					msg.what = 1;
					msg.obj = object;
					try {
						String data = DataUtils.alert(mContext, msg);
						// Only "1" counts as success; "2" and "3" have their own toasts, and any
						// other value shows the generic failure toast.
						if ("2".equals(data)) {// 企业编号无效或企业编号不存在
							Toast.makeShort(mContext, mContext.getString(R.string.enterprise_serial_error));
						} else if ("3".equals(data)) {// 邮箱已被抢注
							Toast.makeShort(mContext, mContext.getString(R.string.email_used));
						} else if (!"1".equals(data)) {
							Toast.makeShort(mContext, mContext.getString(R.string.registerfail));
						} else {
							Toast.makeShort(mContext, mContext.getString(R.string.email_registe_success));
							// Stores the email under "account", the same key MyLocalFragment's
							// logout removes.
							session.edit().putString("account", email).commit();
							((Activity) mContext).finish();
						}
					} catch (Exception e) {
						Log.e(TAG, e.toString(), e);
					}
				}
			}
		}
	}

}
