/*
 * Hosts a two-tab sign-up wizard: a ViewPager holds a PhoneFragment at index 0 and an
 * EmailFragment at index 1. Header taps and swipes both go through showPhone or showEmail, which
 * keep the header colours and the shown page in step. onCreate runs initComponent before
 * setUpListeners, which uses the found views, and initViewPager before initData, which needs the
 * fragment list for the adapter. A receiver registered in initData finishes this screen when
 * PhoneVerifyActivity broadcasts success, and onDestroy unregisters it.
 */
package com.welteren.c365.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.c365.R;
import com.welteren.c365.adapter.MainFragmentAdapter;
import com.welteren.c365.fragment.EmailFragment;
import com.welteren.c365.fragment.PhoneFragment;
import com.welteren.c365.util.DoubleClickAble;

import java.util.ArrayList;
import java.util.List;

public class RegisterActivity extends FragmentActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
	
	private FragmentManager fragmentManager;
	
	private PhoneFragment phoneFragment;
	private EmailFragment emailFragment;
	
	private LinearLayout ll_phone;
	private LinearLayout ll_email;
	private TextView tv_phone;
	private TextView tv_email;
	private View v_phone_line;
	private View v_email_line;
	
	// 导航栏上的组件
	private ImageView mLeftBtn;	//左边按钮
	private ImageView mRightBtn;	//右边按钮
	private TextView mTitle;	//标题

	private ViewPager viewPager;
	private List<Fragment> fragments;
	
	/**
	 * Same action string that PhoneVerifyActivity sends on success.
	 */
	private String REGISTER_ACTION = "RRGISTER_SUCCESS";	//注册成功广播

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		initComponent();
		setUpListeners();
		initViewPager();
		initData();
	}

	/**
	 * 初始化组件
	 */
	public void initComponent() {
		mLeftBtn = (ImageView) findViewById(R.id.iv_left_back);
		mRightBtn = (ImageView) findViewById(R.id.iv_right_back);
		mTitle = (TextView) findViewById(R.id.tv_top_title);
		ll_phone = (LinearLayout) findViewById(R.id.ll_phone);
		ll_email = (LinearLayout) findViewById(R.id.ll_email);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		tv_email = (TextView) findViewById(R.id.tv_email);
		v_phone_line = findViewById(R.id.v_phone_line);
		v_email_line = findViewById(R.id.v_email_line);
		ll_phone.setOnClickListener(this);
		ll_email.setOnClickListener(this);
	}
	
	private void initViewPager() {
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setOnPageChangeListener(this);
		fragments = new ArrayList<Fragment>();
		phoneFragment = new PhoneFragment();
		emailFragment = new EmailFragment();
		fragments.add(phoneFragment);
		fragments.add(emailFragment);
	}
	
	/**
	 * 设置数据源
	 */
	private void initData() {
		fragmentManager = getSupportFragmentManager();
		MainFragmentAdapter adpter = new MainFragmentAdapter(fragmentManager, fragments);
		// The adapter must be set before showPhone calls setCurrentItem(0) and highlights the
		// phone tab.
		viewPager.setAdapter(adpter);
		showPhone();
		regFilter();//注册广播
		// 固定竖屏显示
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	/**
	 * 当页面滚动状态改变时回调
	 */
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	/**
	 * 当页面滚动时回调
	 */
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	/**
	 * 当页面选择时触发
	 */
	@Override
	public void onPageSelected(int index) {
		showBtn(index);
	}

	/**
	 * 页面切换时更新标签状态
	 */
	private void showBtn(int index) {
		// Index 0 is the phone page and 1 the email page, matching the order in initViewPager; any
		// other index changes nothing.
		switch (index) {
		case 0:
			showPhone();
			break;
		case 1:
			showEmail();
			break;
		}
	}
	
	/**
	 * Header colours and page are switched together, so a header tap and a swipe end in the same
	 * state.
	 */
	private void showEmail(){
		phoneChangeGray();
		emailChangeRed();
		viewPager.setCurrentItem(1);
	}
	
	private void showPhone(){
		phoneChangeRed();
		emailChangeGray();
		viewPager.setCurrentItem(0);
	}

	/**
	 * 设置选择的页面状态
	 */
	void emailChangeRed() {
		// The selected tab gets colorPrimary for its text and underline, and the other tab gets
		// the custom text colour and a white underline.
		tv_email.setTextColor(getResources().getColor(R.color.colorPrimary));
		v_email_line.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
	}

	void emailChangeGray() {
		tv_email.setTextColor(getResources().getColor(R.color.custom));
		v_email_line.setBackgroundColor(getResources().getColor(R.color.white));
	}

	void phoneChangeRed() {
		tv_phone.setTextColor(getResources().getColor(R.color.colorPrimary));
		v_phone_line.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
	}

	void phoneChangeGray() {
		tv_phone.setTextColor(getResources().getColor(R.color.custom));
		v_phone_line.setBackgroundColor(getResources().getColor(R.color.white));
	}

	/**
	 * 当按钮被点击时触发
	 */
	@Override
	public void onClick(View v) {
		// 外部类进行点击事件的区分
		if (!DoubleClickAble.isFastDoubleClick()) {
			int id = v.getId();
			if (id == R.id.ll_phone) {
				showPhone();
			} else if (id == R.id.ll_email) {
				showEmail();
			}
		}
	}
	
	public void setUpListeners(){
		mLeftBtn.setBackgroundResource(R.drawable.top_back_left_selector);
		mLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// 设置不显示右边按钮
		mRightBtn.setVisibility(View.GONE);
		mTitle.setText(getString(R.string.wizard));
	}
	
	//广播
	
	private boolean isRegFilter = false;

	// 广播接收
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Closes the wizard once PhoneVerifyActivity reports success; that screen then opens
			// the login screen itself.
			if(action.equals(REGISTER_ACTION)){
				finish();
			}
		}
	};

	/*
	 * 关于广播的过滤器
	 */
	public void regFilter() {
		// Recording the registration lets onDestroy unregister only when registration happened,
		// since unregistering an unknown receiver throws IllegalArgumentException.
		isRegFilter = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction(REGISTER_ACTION);
		this.registerReceiver(receiver, filter);

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(isRegFilter){
			RegisterActivity.this.unregisterReceiver(receiver); 
			isRegFilter = false;
		}
	}

}
