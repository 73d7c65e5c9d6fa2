/*
 * Builds the "my" settings page: initView looks up the rows, shows or hides them from session
 * flags and routes their clicks to onClick. The version row calls versionData, which sends a
 * request through MyHttpOperate with mhandler as the callback, and the reply is turned into a
 * version dialog. mhandler is only assigned in setUpView, so the version request depends on
 * setUpView having run before the row is tapped. Logout clears stored login keys and the FList
 * device list, then replaces the host activity with LoginActivity.
 */
package com.welteren.gcd10000.fragment.local;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.c365.util.MyHttpOperate;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.AboutUsActivity;
import com.welteren.gcd10000.activity.AccountInfoActivity;
import com.welteren.gcd10000.activity.DemoCenterActivity;
import com.welteren.c365.activity.LoginActivity;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.data.SessionManager;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.fragment.BaseFragment;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.utils.DataUtils;
import com.welteren.module.activity.WebViewActivity;
import com.welteren.module.utils.PublicFunction;

import java.util.HashMap;

import org.json.JSONObject;

public class MyLocalFragment extends BaseFragment implements View.OnClickListener {

	private static final String TAG = MyLocalFragment.class.getSimpleName();
	private LinearLayout ll_account_set;
	private LinearLayout ll_about_us;
	private LinearLayout ll_logout;
	private LinearLayout ll_version_info;
	/**
	 * Default SharedPreferences of the host activity, used by logout to remove the stored user id,
	 * account and password.
	 */
	private SharedPreferences session;
	private LinearLayout ll_demo_center;
	private LinearLayout ll_dd_mall;
	/**
	 * Receives the reply to versionData's request; null until initHandler runs from setUpView.
	 */
	private Handler mhandler;
	private TextView tv_demo_center;
	private TextView tv_dd_mall;
	private TextView tv_logout;
	private TextView tv_account_set;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false so the inflated layout is returned, not added to container.
		return inflater.inflate(R.layout.fragment_my, container, false);
	}

	@Override
	protected void initView() {
		hideLeftOperate();
		hideRightOperate();
		tv_page_title.setText(getString(R.string.my));
		session = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Relies on getView() returning the layout inflated in onCreateView; called before that,
		// these lookups would throw a NullPointerException.
		ll_account_set = (LinearLayout) this.getView().findViewById(R.id.ll_account_set);
		ll_about_us = (LinearLayout) this.getView().findViewById(R.id.ll_about_us);
		ll_version_info = (LinearLayout) this.getView().findViewById(R.id.ll_version_info);
		ll_demo_center = (LinearLayout) this.getView().findViewById(R.id.ll_demo_center);
		tv_demo_center = (TextView) this.getView().findViewById(R.id.tv_demo_center);
		tv_logout = (TextView) this.getView().findViewById(R.id.tv_logout);
		tv_account_set = (TextView) this.getView().findViewById(R.id.tv_account_set);
		
		// When the "demoCenterHide" session flag is true, both the demo-center row and its label
		// are removed from the layout.
		boolean demoCenterHide = SessionManager.getInstance().getBooleanValue(getActivity(), "demoCenterHide");
		
		if(demoCenterHide){
			ll_demo_center.setVisibility(View.GONE);
			tv_demo_center.setVisibility(View.GONE);
		}
		
		ll_dd_mall = (LinearLayout) this.getView().findViewById(R.id.ll_dd_mall);
		tv_dd_mall = (TextView) this.getView().findViewById(R.id.tv_dd_mall);
		
		// The "ddmall" flag can only make the mall row and label visible; when false, the
		// visibility set in the layout stays.
		boolean booleanValue = SessionManager.getInstance().getBooleanValue(getActivity(), "ddmall");
		
		if(booleanValue){
			ll_dd_mall.setVisibility(View.VISIBLE);
			tv_dd_mall.setVisibility(View.VISIBLE);
		}
		ll_logout = (LinearLayout) this.getView().findViewById(R.id.ll_logout);
		// Listeners are attached even to rows hidden below; GONE views receive no clicks, so their
		// onClick cases are unreachable while hidden.
		ll_account_set.setOnClickListener(this);
		ll_about_us.setOnClickListener(this);
		ll_version_info.setOnClickListener(this);
		ll_logout.setOnClickListener(this);
		ll_demo_center.setOnClickListener(this);
		ll_dd_mall.setOnClickListener(this);
		// 屏蔽修改密码 注销
		ll_account_set.setVisibility(View.GONE);
		ll_demo_center.setVisibility(View.GONE);
		ll_logout.setVisibility(View.GONE);
		tv_account_set.setVisibility(View.GONE);
		tv_logout.setVisibility(View.GONE);
		ll_demo_center.setVisibility(View.GONE);
	}

	@Override
	protected void setUpView() {
		initHandler();
	}

	@SuppressLint("ShowToast")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_account_set:
			startActivity(new Intent(getActivity(), AccountInfoActivity.class));
			break;
		case R.id.ll_about_us:
			startActivity(new Intent(getActivity(), AboutUsActivity.class));
			break;
		case R.id.ll_version_info:
			versionData();
			break;
		case R.id.ll_dd_mall:
			Intent intent = new Intent(getActivity(), WebViewActivity.class);
			intent.putExtra("url", "http://shop.example/wap/");
			intent.putExtra("title", getString(R.string.dd_mall));
			startActivity(intent);
			break;
		case R.id.ll_demo_center:
			
			// Disconnecting every device in FList runs on a new background thread while
			// DemoCenterActivity is started at once, so the new screen can open before the
			// disconnects finish.
			new Thread(new Runnable() {

				@Override
				public void run() {
					HashMap<String, DeviceVO> map = FList.getInstance().map();

					// Skips the call on an empty map; otherwise all map keys are passed as one
					// array of device keys.
					if (map.size() > 0) {
						DevicesManage.getInstance().disconnectDevice(map.keySet().toArray(new String[0]));
					}
				}
			}).start();
			
			
			
			startActivity(new Intent(getActivity(), DemoCenterActivity.class));
			break;
		case R.id.ll_logout:
			logout();
			break;
		}
	}

	/**
	 * Shows a cancel/OK confirmation; only the positive button logs out, and any button closes the
	 * dialog.
	 */
	private void logout() {
		PublicFunction.showDialog(getResources().getString(R.string.alert_info), getResources().getString(
				R.string.logout_alert_info), getResources().getString(R.string.cancel), getResources().getString(
				R.string.ok), getActivity(), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (DialogInterface.BUTTON_POSITIVE == which) {
					// Each key is removed in its own synchronous commit, so all three are written
					// before LoginActivity is started.
					session.edit().remove("USER_ID").commit();
					session.edit().remove("account").commit();
					session.edit().remove("password").commit();
					FList.getInstance().clear();
					startActivity(new Intent(getActivity(), LoginActivity.class));
					// Finishing the host removes it from the back stack, so Back from the login
					// screen does not return here.
					getActivity().finish();
				}
				dialog.dismiss();
			}
		});
	}

	/**
	 * Requests enterprise info at ENTERPRISE_INFO + "/" + app key with an empty JSON object "{}"
	 * as the body and 1 as the request code; the reply arrives in mhandler.
	 */
	private void versionData() {
		String url = ErpConstants.ENTERPRISE_INFO + "/" + ErpConstants.WELTEREN_APPKEY;

		JSONObject jsonData = new JSONObject();

		MyHttpOperate.request(mhandler, url, 1, jsonData.toString());
	}

	@SuppressLint("HandlerLeak")
	private void initHandler() {
		// A no-argument Handler binds to the Looper of the thread calling initHandler, so
		// handleMessage runs on that thread.
		mhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// "2" gets a toast; any other value is parsed as a JSON object whose
					// "appversion" is shown. Data that is not a JSON object or lacks "appversion"
					// throws, and the exception is only logged, so no dialog appears.
					String data = DataUtils.alert(getActivity(), msg);
					
					if ("2".equals(data)) {// 企业编号不存在
						Toast.makeShort(getActivity(), getString(R.string.enterprise_exist));
					} else {
						JSONObject oj = new JSONObject(data);
						String appversion = oj.getString("appversion");
						// Passes null as the cancel label, with only the OK button's listener
						// closing the dialog.
						PublicFunction.showDialog(getResources().getString(R.string.version_info), appversion, null,
								getResources().getString(R.string.ok), getActivity(), new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
					}
				} catch (Exception e) {
					Log.e(TAG, e.toString(), e);
				}
			}
		};
	}
}
