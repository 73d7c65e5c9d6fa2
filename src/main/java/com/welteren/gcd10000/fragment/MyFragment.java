/*
 * Builds the "my" page. initView binds the menu rows, shows or hides the demo-center and mall rows
 * from boolean flags read through SessionManager, and sends every row click to onClick. A click
 * opens the account, about, mall web page or demo center screen, asks to log out, or requests
 * version info. The version request passes mhandler, created in setUpView, to MyHttpOperate; the
 * reply reaches that handler, which either shows a toast or shows the app version in a dialog.
 * Logout clears the saved credentials and the FList device list, then opens LoginActivity.
 */
package com.welteren.gcd10000.fragment;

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
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.utils.DataUtils;
import com.welteren.module.activity.WebViewActivity;
import com.welteren.module.utils.PublicFunction;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 我的 界面
 */
public class MyFragment extends BaseFragment implements View.OnClickListener {

	private static final String TAG = MyFragment.class.getSimpleName();
	// 声明Layout的控件
	private LinearLayout ll_account_set, ll_about_us, ll_version_info,ll_demo_center,ll_logout;
	
	private LinearLayout ll_dd_mall;
	private TextView tv_demo_center,tv_dd_mall;
	
	/**
	 * Receives the version-info reply; it is assigned only in initHandler, so versionData relies
	 * on setUpView having run first.
	 */
	private Handler mhandler;
	
	/**
	 * Default SharedPreferences of the host activity, set in initView and used by logout to remove
	 * the saved user id, account and password.
	 */
	private SharedPreferences session;
	

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_my, container, false);
	}

	@Override
	protected void initView() {
		hideLeftOperate();
		hideRightOperate();
		tv_page_title.setText(getString(R.string.my));
		session = PreferenceManager.getDefaultSharedPreferences(getActivity());
		ll_account_set = (LinearLayout) getView().findViewById(R.id.ll_account_set);
		ll_about_us = (LinearLayout) getView().findViewById(R.id.ll_about_us);
		ll_version_info = (LinearLayout) getView().findViewById(R.id.ll_version_info);
		ll_demo_center = (LinearLayout) getView().findViewById(R.id.ll_demo_center);
		tv_demo_center = (TextView) getView().findViewById(R.id.tv_demo_center);
		boolean demoCenterHide = SessionManager.getInstance().getBooleanValue(getActivity(), "demoCenterHide");
		// The demo-center row and its label are hidden only when the flag is true; otherwise the
		// layout's own visibility is left as is.
		if(demoCenterHide){
			ll_demo_center.setVisibility(View.GONE);
			tv_demo_center.setVisibility(View.GONE);
		}
		
		ll_dd_mall = (LinearLayout) getView().findViewById(R.id.ll_dd_mall);
		tv_dd_mall = (TextView) getView().findViewById(R.id.tv_dd_mall);
		boolean booleanValue = SessionManager.getInstance().getBooleanValue(getActivity(), "ddmall");
		// The mall row is only ever switched to VISIBLE here; when the flag is false it keeps
		// whatever visibility the layout gives it.
		if(booleanValue){
			ll_dd_mall.setVisibility(View.VISIBLE);
			tv_dd_mall.setVisibility(View.VISIBLE);
		}
		
		ll_logout = (LinearLayout) getView().findViewById(R.id.ll_logout);
		
		ll_account_set.setOnClickListener(this);
		ll_about_us.setOnClickListener(this);
		ll_version_info.setOnClickListener(this);
		
		ll_logout.setOnClickListener(this);
		ll_demo_center.setOnClickListener(this);

		ll_dd_mall.setOnClickListener(this);
	}

	@Override
	protected void setUpView() {
		initHandler();
	}

	@SuppressLint("ShowToast")
	@Override
	public void onClick(View v) {
		// Dispatch is by view id; a view with any other id does nothing.
		int id = v.getId();
		if (id == R.id.ll_account_set) {
			startActivity(new Intent(getActivity(), AccountInfoActivity.class));
		}else if (id == R.id.ll_about_us) {
			startActivity(new Intent(getActivity(), AboutUsActivity.class));
		}else if (id == R.id.ll_version_info) {
			versionData();
		}else if (id == R.id.ll_dd_mall) {
			Intent intent = new Intent(getActivity(), WebViewActivity.class);
			intent.putExtra("url", "http://shop.example/wap/");
			intent.putExtra("title", getString(R.string.dd_mall));
			startActivity(intent);
		}else if (id == R.id.ll_demo_center) {
			// 当进入展厅的时候将已经连接的设备断开连接
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Disconnecting runs on a worker thread, and DemoCenterActivity is started
					// right away without waiting for it; the keys of the FList map are the device
					// ids passed to disconnectDevice.
					HashMap<String, DeviceVO> map = FList.getInstance().map();
					// The size check keeps disconnectDevice from being called with an empty id
					// array.
					if(map.size()>0){
						DevicesManage.getInstance().disconnectDevice(map.keySet().toArray(new String[]{}));
					}
				}
			}).start();
			
			startActivity(new Intent(getActivity(),DemoCenterActivity.class));
		}else if (id == R.id.ll_logout) {
			logout();
		}
	}


	private void logout() {
		PublicFunction.showDialog(getResources().getString(R.string.alert_info),getResources().getString(R.string.logout_alert_info),getResources().getString(R.string.cancel),getResources().getString(R.string.ok),getActivity(),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button logs out; the dialog is dismissed whichever button was
				// pressed.
				if (DialogInterface.BUTTON_POSITIVE == which) {
					// Each key is removed in its own edit and committed synchronously, so all
					// three removals are written before LoginActivity starts.
					session.edit().remove("USER_ID").commit();
					session.edit().remove("account").commit();
					session.edit().remove("password").commit();
					// Clearing FList drops the in-memory device list, so none of this session's
					// devices remain in it.
					FList.getInstance().clear();
					startActivity(new Intent(getActivity(), LoginActivity.class));
					// Finishing the host activity removes this page from the back stack, so Back
					// from the login screen does not return here.
					getActivity().finish();
				}
				dialog.dismiss();
			}
		});
	}
	
	private void versionData() {
		// 服务器url
		String url  = ErpConstants.ENTERPRISE_INFO + "/" + ErpConstants.WELTEREN_APPKEY;
		// The request body is an empty JSON object, serialized as {}; the url ends with the app
		// key as its last path segment.
		JSONObject jsonData = new JSONObject();
		// 请求
		MyHttpOperate.request(mhandler, url, 1, jsonData.toString());
	}

	
	@SuppressLint("HandlerLeak")
    private void initHandler(){
    	// Created without an explicit Looper, so the Handler is bound to the looper of the thread
    	// that runs initHandler, and handleMessage runs on that thread.
    	mhandler = new Handler(){
		    public void handleMessage(Message msg) {
		    	try{	
		    		// DataUtils.alert turns the message into a reply string. The value "2" gets
		    		// the enterprise_exist toast; any other value is parsed as JSON and must hold
		    		// an appversion string.
		    		String data = DataUtils.alert(getActivity(), msg);
					if("2".equals(data)){
						Toast.makeShort(getActivity(), getString(R.string.enterprise_exist));
					}else{
						String appversion = new JSONObject(data).getString("appversion");
						// Unlike logout, a null cancel label is passed here, so only an OK label
						// is supplied.
						PublicFunction.showDialog(getResources().getString(R.string.version_info), appversion, null, getResources().getString(R.string.ok), getActivity(),new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// 点击确定按钮，关闭对话框
								dialog.dismiss();
							}
						});
					}
		    	}catch (Exception e) {
		    		// JSON parse failures or a missing appversion key end up here and are only
		    		// logged; the user sees nothing.
		    		Log.e(TAG, e.toString(), e);
				}
		    }
    	};
    }
}
