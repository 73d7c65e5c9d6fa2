/*
 * Shows a two-tab video page, "other" and "alarm", with an AlarmFragment hosted as a child
 * fragment. setUpView adds the child and marks tab 0 as selected. onClick moves the selection and
 * swaps the underline between the old and new tab. Once the child is added, it also sets the
 * iv_alarm background according to the chosen tab. tv_tabs and tv_tabs_line are parallel arrays
 * indexed by tab number, and currentTabIndex records which entry is selected.
 */
package com.welteren.gcd10000.fragment;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.fragment.video.AlarmFragment;

/**
 * 智能视频
 */
public class VideoFragment_History extends BaseFragment implements View.OnClickListener {

	/* 声明Layout的控件 */ 
	private LinearLayout ll_video_other,ll_video_alarm; //其他，报警
	private TextView[] tv_tabs; //tab 记录
	private TextView[] tv_tabs_line; //tab 记录
	
	/**
	 * Tab chosen by the latest click; a click from any other view keeps the previous value.
	 */
	private int index;
	/**
	 * Index of the tab shown as selected; it starts at 0, so the "other" tab is highlighted first.
	 */
	private int currentTabIndex = 0;
	
	/* 声明变量 */
	private AlarmFragment alarmFragment;
	private FragmentTransaction transaction;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_video, container, false);
	}
	
	@Override
	protected void initView() {
		hideLeftOperate();
		tv_page_title.setText(getString(R.string.video_title));
		hideRightOperate();
		
		ll_video_other = (LinearLayout) getView().findViewById(R.id.ll_video_other);
		ll_video_alarm = (LinearLayout) getView().findViewById(R.id.ll_video_alarm);
		ll_video_other.setOnClickListener(this);
		ll_video_alarm.setOnClickListener(this);
		tv_tabs = new TextView[]{
			(TextView) getView().findViewById(R.id.tv_video_other),
			(TextView) getView().findViewById(R.id.tv_video_alarm)
		};
		tv_tabs_line = new TextView[]{
			(TextView) getView().findViewById(R.id.tv_video_other_line),
			(TextView) getView().findViewById(R.id.tv_video_alarm_line)
		};
		
	}
	
	@SuppressLint("NewApi")
	protected void setUpView(){
		// Only AlarmFragment is ever added, whichever tab is selected; its tag is the video_alarm
		// string.
		alarmFragment = new AlarmFragment();
		//获取管理对象
		transaction = getChildFragmentManager().beginTransaction();
		transaction.add(R.id.ll_video_frag_container, alarmFragment, getString(R.string.video_alarm));
		transaction.show(alarmFragment).commit();
		tv_tabs[currentTabIndex].setSelected(true);
		tv_tabs_line[currentTabIndex].setBackground(getResources().getDrawable(R.drawable.title_line));
	}


	//切换tab，并按所选tab设置报警背景图片
	@SuppressLint("NewApi") @Override
	public void onClick(View view) {
		Integer viewID = view.getId();
		// 判断点击的tab
		if (viewID == R.id.ll_video_other) {
			index = 0;
		} else if (viewID == R.id.ll_video_alarm) {
			index = 1;
		} 
	
		//设置背景图片
		if(alarmFragment.isAdded()){
			ImageView iv_alarm = ((ImageView) getView().findViewById(R.id.iv_alarm));
			Drawable drawable = getResources().getDrawable(R.drawable.image_nodevice);
			if(index == 1){
				drawable =getResources().getDrawable(R.drawable.info_backgound);
			}
			iv_alarm.setBackground(drawable);
		}
		//设置tab选中状态和下划线
		tv_tabs[currentTabIndex].setSelected(false);
		tv_tabs_line[currentTabIndex].setBackground(new ColorDrawable(getResources().getColor(R.color.gray_middle)));
		tv_tabs[index].setSelected(true);
		tv_tabs_line[index].setBackground(getResources().getDrawable(R.drawable.title_line));
		currentTabIndex = index;
	}
	
	
}
