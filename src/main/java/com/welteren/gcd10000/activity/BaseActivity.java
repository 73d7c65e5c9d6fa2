package com.welteren.gcd10000.activity;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.gcd10000.R;

/**
 * Base of the older screens: the title bar every layout holds (the same ids as BaseFragment's);
 * its left operation closes the screen.
 */
public class BaseActivity extends FragmentActivity {

	protected LinearLayout left_operate;
	protected TextView tv_page_title;
	protected TextView right_operate;
	protected TextView right_cut_operate;

	/** Finds the title bar; call after setContentView. */
	protected void initTitleView() {
		left_operate = (LinearLayout) findViewById(R.id.left_operate);
		tv_page_title = (TextView) findViewById(R.id.tv_page_title);
		right_operate = (TextView) findViewById(R.id.right_operate);
		right_cut_operate = (TextView) findViewById(R.id.right_cut_operate);
		left_operate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void showLeftOpreate() {
		left_operate.setVisibility(View.VISIBLE);
	}

	public void hideRightOperate() {
		right_operate.setVisibility(View.GONE);
	}

	public void showRightCutOperate() {
		right_cut_operate.setVisibility(View.VISIBLE);
	}

	public void modifyRightImage(int iconId) {
		right_operate.setBackgroundResource(iconId);
	}
}
