/*
 * Hosts a two-tab sign-up screen: a ViewPager holding the phone form at index 0 and the email form
 * at index 1, with a header for each tab. Tapping a header or swiping a page both lead to
 * showPhone or showEmail. These recolour the header text and underline and move the pager, so
 * headers and pages stay in step. onCreate must build the fragment list before initData hands it
 * to the adapter.
 */
package com.welteren.gcd10000.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.adapter.MainFragmentAdapter;
import com.welteren.gcd10000.fragment.register.EmailFragment;
import com.welteren.gcd10000.fragment.register.PhoneFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 类功能描述-注册页
 * 
 */
public class RegisterActivity extends BaseActivity implements
		View.OnClickListener, ViewPager.OnPageChangeListener {
	RelativeLayout phone_register, email_register;
	Context mcontext = this;
	
	private ViewPager viewPager;
	private LinearLayout ll_phone, ll_email;
	private TextView tv_phone, tv_email;
	private View v_phone_line, v_email_line;
	private List<Fragment> fragments;
	private PhoneFragment phoneFragment;
	private EmailFragment emailFragment;
	private FragmentManager fragmentManager;

	/** 初始化界面-开始 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initTitleView();
		initComponent();
		initViewPager();
		initData();
	}

	public void initComponent() {
		hideRightOperate();
		tv_page_title.setText(getString(R.string.wizard));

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
		// Swipes are reported to onPageSelected, which keeps the headers matched to the visible
		// page.
		viewPager.setOnPageChangeListener(this);

		fragments = new ArrayList<Fragment>();

		phoneFragment = new PhoneFragment();
		emailFragment = new EmailFragment();

		// List order fixes the page indexes used by showBtn, showPhone and showEmail: phone 0,
		// email 1.
		fragments.add(phoneFragment);
		fragments.add(emailFragment);
	}

	private void initData() {
		fragmentManager = getSupportFragmentManager();
		MainFragmentAdapter adpter = new MainFragmentAdapter(fragmentManager,fragments);
		viewPager.setAdapter(adpter);

		// Starts on the phone tab with its header highlighted.
		showPhone();
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		showBtn(position);
	}

	/**
	 * Positions other than 0 and 1 change nothing.
	 */
	private void showBtn(int position) {
		switch (position) {
		case 0:
			showPhone();
			break;
		case 1:
			showEmail();
			break;
		}
	}

	private void showEmail() {
		phoneChangeGray();
		emailChangeRed();
		viewPager.setCurrentItem(1);
	}

	private void showPhone() {
		phoneChangeRed();
		emailChangeGray();

		// A header tap can also reach onPageSelected once the page moves. The colour helpers set
		// fixed colours, so that second pass leaves the same state.
		viewPager.setCurrentItem(0);
	}

	 /**
	  * The active look is the reg_tab colour on both the label and its underline; the gray helpers
	  * use radar_hui for the label and white to hide the underline.
	  */
	 void emailChangeRed() {
		tv_email.setTextColor(getResources().getColor(R.color.reg_tab));
		v_email_line.setBackgroundColor(getResources().getColor(R.color.reg_tab));
	}

	 void emailChangeGray() {
		tv_email.setTextColor(getResources().getColor(R.color.radar_hui));
		v_email_line.setBackgroundColor(getResources().getColor(R.color.white));
	}

	 void phoneChangeRed() {
		tv_phone.setTextColor(getResources().getColor(R.color.reg_tab));
		v_phone_line.setBackgroundColor(getResources().getColor(R.color.reg_tab));
	}

	 void phoneChangeGray() {
		tv_phone.setTextColor(getResources().getColor(R.color.radar_hui));
		v_phone_line.setBackgroundColor(getResources().getColor(R.color.white));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_phone:
			showPhone();
			break;

		case R.id.ll_email:
			showEmail();
			break;

		}

	}
}
