/*
 * Lets the user pick one of ten pan-tilt speeds, kept under the "ptz_speed" key in the default
 * shared preferences. initView finds the ten clickable rows and their check marks, reads the
 * stored speed (5 when none is stored) and shows its mark through resetIvs. initData then hooks
 * the rows to onClick. A tap marks a speed from 1 to 10, stores it and closes the host activity,
 * so the choice takes effect at once with no separate save step.
 */
package com.welteren.c365.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welteren.c365.R;

public class DevicePTZSpeedFragment extends BaseFragment implements View.OnClickListener{
	/**
	 * Clickable rows, one per speed; row N stands for speed N.
	 */
	private LinearLayout layout1, layout2, layout3, layout4, layout5,
			layout6, layout7, layout8, layout9, layout10;
	private ImageView iv1, iv2, iv3, iv4, iv5, iv6, iv7, iv8, iv9, iv10;
	/**
	 * Check marks in speed order, so the mark for speed N sits at index N-1; resetIvs relies on
	 * this order.
	 */
	private ImageView[] ivs;

	/**
	 * Speed read from preferences when the view is built; clicks pass their own value to resetIvs
	 * and never update this field.
	 */
	private int curIndex = 0;
	
	private static final int TIME_OUT = 0;
	private static final int SET_INFO_PREPARE = 1;

	private SharedPreferences session;
	
	private static final String RESUME_OK = "ok";
	private static final String RESUME_NEED_REBOOT = "need_reboot";
	private static final String RESUME_OTHER_ERROR = "other error";

	
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_dev_ptz_speed, container, false);
		layout1 = (LinearLayout) v.findViewById(R.id.dev_set_ptz_speed_1);
		layout2 = (LinearLayout) v.findViewById(R.id.dev_set_ptz_speed_2);
		layout3 = (LinearLayout) v.findViewById(R.id.dev_set_ptz_speed_3);
		layout4 = (LinearLayout) v.findViewById(R.id.dev_set_ptz_speed_4);
		layout5 = (LinearLayout) v.findViewById(R.id.dev_set_ptz_speed_5);
		layout6 = (LinearLayout) v.findViewById(R.id.dev_set_ptz_speed_6);
		layout7 = (LinearLayout) v.findViewById(R.id.dev_set_ptz_speed_7);
		layout8 = (LinearLayout) v.findViewById(R.id.dev_set_ptz_speed_8);
		layout9 = (LinearLayout) v.findViewById(R.id.dev_set_ptz_speed_9);
		layout10 = (LinearLayout) v.findViewById(R.id.dev_set_ptz_speed_10);

		iv1 = (ImageView) v.findViewById(R.id.dev_set_ptz_speed_1_iv);
		iv2 = (ImageView) v.findViewById(R.id.dev_set_ptz_speed_2_iv);
		iv3 = (ImageView) v.findViewById(R.id.dev_set_ptz_speed_3_iv);
		iv4 = (ImageView) v.findViewById(R.id.dev_set_ptz_speed_4_iv);
		iv5 = (ImageView) v.findViewById(R.id.dev_set_ptz_speed_5_iv);
		iv6 = (ImageView) v.findViewById(R.id.dev_set_ptz_speed_6_iv);
		iv7 = (ImageView) v.findViewById(R.id.dev_set_ptz_speed_7_iv);
		iv8 = (ImageView) v.findViewById(R.id.dev_set_ptz_speed_8_iv);
		iv9 = (ImageView) v.findViewById(R.id.dev_set_ptz_speed_9_iv);
		iv10 = (ImageView) v.findViewById(R.id.dev_set_ptz_speed_10_iv);

		ivs = new ImageView[] { iv1, iv2, iv3, iv4, iv5, iv6, iv7, iv8, iv9,
				iv10 };
		// Must be read before resetIvs runs, since resetIvs writes back through this same
		// preferences object.
		session = PreferenceManager.getDefaultSharedPreferences(mActivity);
		curIndex = session.getInt("ptz_speed", 5);
		// Also writes the value it read back to preferences, so on first open the default 5
		// becomes the stored value.
		resetIvs(curIndex);
		return v;
	}
    
    @Override
    protected void initData() {
    	// Must follow initView, which assigns the rows this registers; before that they are null.
    	registerListener();
    }
	
	private void registerListener(){
		layout1.setOnClickListener(this);
		layout2.setOnClickListener(this);
		layout3.setOnClickListener(this);
		layout4.setOnClickListener(this);
		layout5.setOnClickListener(this);
		layout6.setOnClickListener(this);
		layout7.setOnClickListener(this);
		layout8.setOnClickListener(this);
		layout9.setOnClickListener(this);
		layout10.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each row id maps to exactly one speed; an id not listed falls through and does nothing.
		switch (v.getId()) {
		case R.id.dev_set_ptz_speed_1:
			resetIvs(1);
			// commit() in resetIvs writes synchronously, so the value is already saved when the
			// screen closes.
			mActivity.finish();
			break;
		case R.id.dev_set_ptz_speed_2:
			resetIvs(2);
			mActivity.finish();
			break;
		case R.id.dev_set_ptz_speed_3:
			resetIvs(3);
			mActivity.finish();
			break;
		case R.id.dev_set_ptz_speed_4:
			resetIvs(4);
			mActivity.finish();
			break;
		case R.id.dev_set_ptz_speed_5:
			resetIvs(5);
			mActivity.finish();
			break;
		case R.id.dev_set_ptz_speed_6:
			resetIvs(6);
			mActivity.finish();
			break;
		case R.id.dev_set_ptz_speed_7:
			resetIvs(7);
			mActivity.finish();
			break;
		case R.id.dev_set_ptz_speed_8:
			resetIvs(8);
			mActivity.finish();
			break;
		case R.id.dev_set_ptz_speed_9:
			resetIvs(9);
			mActivity.finish();
			break;
		case R.id.dev_set_ptz_speed_10:
			resetIvs(10);
			mActivity.finish();
			break;

		}
	}
	
	// Shows the check mark of the chosen speed only and stores the choice
	private void resetIvs(int index){
		// Hiding all ten first leaves exactly one mark visible after a valid index.
		for (int i = 0; i < ivs.length; i++) {
			ivs[i].setVisibility(View.GONE);
		}
		// Index must be from 0 to 10. Zero or a negative value hides every mark and stores
		// nothing, while speed 3 shows ivs[2] and stores 3.
		if (index > 0){
			ivs[index-1].setVisibility(View.VISIBLE);
			session.edit().putInt("ptz_speed", index).commit();
		}
	}
}
