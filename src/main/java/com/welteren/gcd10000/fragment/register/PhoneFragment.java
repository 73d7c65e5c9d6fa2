/*
 * First step of phone registration. The country code shown defaults from the locale and is updated
 * by mReceiver when an ACTION_COUNTRY_CHOOSE broadcast carries a chosen country. getPhoneCode
 * validates the number, shows a loading dialog and runs GetPhoneCodeTask. Result "1" or "4" opens
 * PhoneVerifyActivity with the phone and country code. The receiver is registered in onCreateView
 * and unregistered in onDestroy when the flag shows it was registered.
 */
package com.welteren.gcd10000.fragment.register;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.erp.operate.HttpOperate;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.PhoneVerifyActivity;
import com.welteren.gcd10000.activity.SearchListActivity;
import com.welteren.gcd10000.utils.DataUtils;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.module.fragment.BaseFragment;

import org.json.JSONObject;

public class PhoneFragment extends BaseFragment implements View.OnClickListener {

	private static final String TAG = PhoneFragment.class.getSimpleName();
	private Context mContext;
	private RelativeLayout choose_country;
	private EditText phoneNum;
	private Button mNext;
	/**
	 * Holds "+<code>"; getPhoneCode strips the leading "+" before use.
	 */
	private TextView dfault_name;
	private TextView dfault_count;
	private ProgressDialog pd;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_register_phone, container, false);
		mContext = getActivity();
		initCompent(view);
		regFilter();
		return view;
	}

	public void initCompent(View view) {
		mNext = (Button) view.findViewById(R.id.next);
		phoneNum = (EditText) view.findViewById(R.id.account_name);
		choose_country = (RelativeLayout) view.findViewById(R.id.country);
		dfault_name = (TextView) view.findViewById(R.id.name);
		dfault_count = (TextView) view.findViewById(R.id.count);
		// Country TW defaults to 886 and CN to 86; every other locale gets 1. The name comes from
		// SearchListActivity.getNameByCode.
		if (getResources().getConfiguration().locale.getCountry().equals("TW")) {
			dfault_count.setText("+" + 886);// 默认台湾
			String name = SearchListActivity.getNameByCode(mContext, 886);
			dfault_name.setText(name);
		} else if (getResources().getConfiguration().locale.getCountry().equals("CN")) {
			dfault_count.setText("+" + 86);// 默认中国
			String name = SearchListActivity.getNameByCode(mContext, 86);
			dfault_name.setText(name);
		} else {
			dfault_count.setText("+" + 1);// 默认美国
			String name = SearchListActivity.getNameByCode(mContext, 1);
			dfault_name.setText(name);
		}
		mNext.setOnClickListener(this);
		choose_country.setOnClickListener(this);
	}

	/**
	 * Set by regFilter and checked in onDestroy, so unregisterReceiver is only called after a
	 * registration.
	 */
	boolean myreceiverIsReg = false;

	public void regFilter() {
		myreceiverIsReg = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welteren.gcd10000.ACTION_COUNTRY_CHOOSE");
		mContext.registerReceiver(mReceiver, filter);
	}

	@Override
	public void onClick(View v) {
		int iViewId = v.getId();
		switch (iViewId) {
		case R.id.next:// 下一步
			getPhoneCode();
			break;

		case R.id.country:// 选择国家
			Intent i = new Intent(mContext, SearchListActivity.class);
			startActivity(i);
			break;
		}
	}

	private boolean progressShow = true;

	private void getPhoneCode() {
		String phone = phoneNum.getText().toString();
		if (phone == null || "".equals(phone)) {
			Toast.makeShort(mContext, R.string.input_phone);
			return;
		}
		// Only length is checked, 6 to 15 characters inclusive: "12345" is rejected and "123456"
		// accepted. Non-digit characters are not checked here.
		if (phone.length() < 6 || phone.length() > 15) {
			Toast.makeShort(mContext, R.string.phone_too_long);
			return;
		}

		progressShow = true;
		pd = Utils.loading(mContext, getString(R.string.waiting_verify_code));
		String count = dfault_count.getText().toString();
		// For "+886", substring(1) gives "886". The request itself sends only the phone; the
		// country code is passed on to PhoneVerifyActivity.
		new GetPhoneCodeTask(count.substring(1, count.length()), phone).execute();
	}

	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Expects info[0] to be the country name and info[1] the numeric code, so the array
			// needs at least two elements.
			if (action.equals("com.welteren.gcd10000.ACTION_COUNTRY_CHOOSE")) {
				String[] info = intent.getStringArrayExtra("info");
				dfault_name.setText(info[0]);
				dfault_count.setText("+" + info[1]);
			}
		}
	};

	class GetPhoneCodeTask extends AsyncTask {
		String countryCode;
		String phoneNO;

		public GetPhoneCodeTask(String countryCode, String phoneNO) {
			this.countryCode = countryCode;
			this.phoneNO = phoneNO;
		}

		@Override
		protected Object doInBackground(Object... params) {
			// One-second pause on the background thread before the request.
			Utils.sleepThread(1000);
			StringBuffer url = new StringBuffer();
			url.append(ErpConstants.QUERY_CODE).append("/").append(ErpConstants.WELTEREN_APPKEY);

			JSONObject jsonData = new JSONObject();
			try {
				jsonData.accumulate("phone", phoneNO);
				jsonData.accumulate("type", 1);
			} catch (Exception e) {
				Log.e(TAG, e.toString(), e);
			}

			// Sends the JSON string with a GET request; the raw response, possibly null, becomes
			// the task result.
			String requestGet = HttpOperate.requestGet(url.toString(), jsonData.toString());

			return requestGet;
		}

		@Override
		protected void onPostExecute(Object object) {
			// Dismisses the dialog once and clears the flag; unlike EmailFragment, the result is
			// processed even when the flag is already false.
			if (progressShow) {
				progressShow = false;
				pd.dismiss();
			}
			if (object == null) {
				Toast.makeShort(mContext, mContext.getString(R.string.server_data_exception));
			} else {

				Message msg = new Message();
				msg.what = 1;
				msg.obj = object;

				// "2", "3" and "5" show toasts, while "1" and "4" both open the verify screen with
				// the same extras. Any other value gives no feedback.
				String data = DataUtils.alert(mContext, msg);
				if ("2".equals(data)) {// 手机号码格式不正确
					Toast.makeShort(mContext, mContext.getString(R.string.phone_format_error));
				} else if ("3".equals(data)) {// 手机号码已注册
					Toast.makeShort(mContext, mContext.getString(R.string.phone_exist));
				} else if ("4".equals(data)) {// 验证码已发出
					Intent intent = new Intent(mContext, PhoneVerifyActivity.class);
					intent.putExtra("phone", phoneNO);
					intent.putExtra("countryCode", countryCode);
					mContext.startActivity(intent);
				} else if ("5".equals(data)) {// 已达获取验证码次数上限
					Toast.makeShort(mContext, mContext.getString(R.string.get_phone_code_too_times));
				} else if ("1".equals(data)) {// 正确发出验证码
					Intent intent = new Intent(mContext, PhoneVerifyActivity.class);
					intent.putExtra("phone", phoneNO);
					intent.putExtra("countryCode", countryCode);
					mContext.startActivity(intent);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters on the same activity context used in regFilter.
		if (myreceiverIsReg) {
			mContext.unregisterReceiver(mReceiver);
		}
	}

}
