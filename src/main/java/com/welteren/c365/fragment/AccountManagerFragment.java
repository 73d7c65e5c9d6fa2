/*
 * Shows the signed-in account name, or the stored third-party name with the password row hidden,
 * and handles three taps: the back icon toggles the secondary sliding menu, the password row opens
 * ModifyPasswordActivity, and the log-out button asks for confirmation. On confirmation it deletes
 * the account's sub-account file, removes DPS_TOKEN from the P6SPro preferences, stops the DPS
 * service, clears the login keys from the default preferences and opens LoginActivity with a
 * logOut flag. initData uses the views found in initView, so initView must run first, and the host
 * activity must be a MainActivity to supply the sliding menu.
 */
package com.welteren.c365.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.c365.R;
import com.welteren.c365.activity.LoginActivity;
import com.welteren.c365.activity.MainActivity;
import com.welteren.c365.activity.ModifyPasswordActivity;
import com.welteren.c365.util.DoubleClickAble;
import com.welteren.c365.util.FileOperation;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.File;

/**
 * Shows the logged-in account and offers password change and log out.
 *
 */
public class AccountManagerFragment extends BaseFragment implements View.OnClickListener {
	private Activity context;
	private ImageView mLeftBtn;
	private ImageView mRightBtn;
	private SlidingMenu mSlidingMenu;
	private TextView mTitle;
	private LinearLayout btnAccountManager;
	private RelativeLayout rl_password_change;
	private SharedPreferences session;
	private TextView accountTxt;
	private String account;

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.fragment_account_manager, container, false);
		mLeftBtn = (ImageView) mView.findViewById(R.id.iv_left_back);
		mRightBtn = (ImageView) mView.findViewById(R.id.iv_right_back);
		mTitle = (TextView) mView.findViewById(R.id.tv_top_title);

		btnAccountManager = (LinearLayout) mView.findViewById(R.id.btnAccountManager);
		rl_password_change = (RelativeLayout) mView.findViewById(R.id.rl_password_change);
		accountTxt = (TextView) mView.findViewById(R.id.account);

		return mView;
	}

	@Override
	protected void initData() {
		setUpListener();
		mLeftBtn.setBackgroundResource(R.drawable.top_menu_left_selector);
		mRightBtn.setVisibility(View.GONE);
		mTitle.setText(getString(R.string.login_manager));
		// The cast throws ClassCastException if any other activity hosts this fragment.
		this.mSlidingMenu = ((MainActivity) mActivity).getmSlidingMenu();

		btnAccountManager.setOnClickListener(this);
		rl_password_change.setOnClickListener(this);

		context = getActivity();
		session = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Missing keys fall back to an empty account and to a non-third-party login.
		account = session.getString("account", "");
		if(session.getBoolean("thirdPartyLogin",false)){
			// Third-party accounts show the stored display name, or a fixed fallback label when
			// none is saved, and get no password-change row.
			accountTxt.setText(session.getString("thirdPartyName","三方账号"));
			rl_password_change.setVisibility(View.GONE);
		}else{
			accountTxt.setText(account);
		}
	}

	private void setUpListener() {
		mRightBtn.setVisibility(View.GONE);
		mLeftBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		// DoubleClickAble rejects taps that come too soon after the previous one, which keeps a
		// double tap from opening two dialogs or activities.
		if (!DoubleClickAble.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.iv_left_back:
				if (mSlidingMenu.isSecondaryMenuShowing()) {
					mSlidingMenu.showContent();
				} else {
					mSlidingMenu.showSecondaryMenu();
				}
				break;
			case R.id.btnAccountManager:
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getText(R.string.tips_log_out_confirm));
				builder.setTitle(getText(R.string.tips_warning));
				builder.setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 清除子账户
						clearSubData();

						// clearSubData must run before these removals because it builds its file
						// name from the stored account key. Each key is removed with its own
						// synchronous commit.
						session.edit().remove("USER_ID").commit();
						session.edit().remove("cid").commit();
						session.edit().remove("account").commit();
						session.edit().remove("password").commit();
						session.edit().remove("isLogin").commit();
						session.edit().remove("thirdPartyLogin").commit();
						session.edit().remove("thirdPartyName").commit();

						Intent intent = new Intent(mActivity, LoginActivity.class);
						intent.putExtra("logOut", true);
						startActivity(intent);
						mActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

						dialog.dismiss();
					}
				});
				builder.setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
				break;
			case R.id.rl_password_change:
				startActivity(new Intent(getActivity(), ModifyPasswordActivity.class));
				break;
			default:
				break;
			}
		}
	}

	private void clearSubData() {
		// The file name is FileOperation.SubFile followed by the account and .txt, so account
		// user1 gives SubFile + user1.txt. With no stored account, the name is just the prefix
		// plus .txt.
		File sub = new File(mActivity.getFilesDir(), FileOperation.SubFile + session.getString("account", "") + ".txt");
		if (sub.exists())
			sub.delete();

		SharedPreferences settings = mActivity.getSharedPreferences("P6SPro", Context.MODE_PRIVATE);
		settings.edit().remove("DPS_TOKEN").commit();

		Intent service = new Intent();
		service.setAction("com.torbemex.ppcs.api.DPS_Service.START_SERVICE");
		// Setting the package scopes the service intent to this app, which newer Android versions
		// require for service intents.
		service.setPackage(mActivity.getPackageName());
		mActivity.stopService(service);
	}

}
