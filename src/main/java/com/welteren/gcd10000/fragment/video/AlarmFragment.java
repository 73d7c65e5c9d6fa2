/*
 * Shows an alarm list under four date-range tabs. After the activity is created, the fragment
 * binds its views, marks the first tab, and fills the list with two entries. A tap on a tab
 * refills the same list with two other entries and hands it to the adapter. It then moves the
 * selected state and the bottom underline from the old tab to the new one. The fields currentIndex
 * and index carry the tab state between clicks.
 */
package com.welteren.gcd10000.fragment.video;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.adapter.AlarmAdapter;
import com.welteren.gcd10000.entity.AlarmVO;

import java.util.ArrayList;
import java.util.List;

public class AlarmFragment extends Fragment implements View.OnClickListener {

	private ImageView iv_alarm;
	private ListView lv_alarm_list;
	/**
	 * Array positions 0 to 3 are the values onClick stores in index, so this order must match the
	 * cases in the switch.
	 */
	private TextView[] tv_tabs;

	private AlarmAdapter alarmAdapter;
	/**
	 * This one list object is given to AlarmAdapter and refilled in place by every tab method
	 * before update is called.
	 */
	private List<AlarmVO> list = new ArrayList<AlarmVO>();
	/**
	 * Position in tv_tabs of the tab now drawn as selected; it starts at 0, so the first tab is
	 * selected when the view is built.
	 */
	private int currentIndex = 0;
	private int index;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View convertView = inflater.inflate(R.layout.fragment_video_alarm, container, false);

		return convertView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// initView must run before setUpView, because setUpView sets the adapter on lv_alarm_list,
		// which initView looks up.
		super.onActivityCreated(savedInstanceState);

		initView();

		setUpView();
	}

	private void initView() {
		iv_alarm = (ImageView)getView().findViewById(R.id.iv_alarm);
		iv_alarm.setOnClickListener(this);
		lv_alarm_list = (ListView)getView().findViewById(R.id.lv_alarm_list);
		tv_tabs = new TextView[] {
				(TextView)getView().findViewById(R.id.tv_last_one_day), (TextView)getView().findViewById(R.id.tv_last_three_day),
				(TextView)getView().findViewById(R.id.tv_last_one_month), (TextView)getView().findViewById(R.id.tv_custom_date)
		};
		for (TextView tv : tv_tabs) {
			tv.setOnClickListener(this);
		}

		tv_tabs[currentIndex].setSelected(true);
		convertBottomDrawable(tv_tabs[currentIndex], 1);
	}

	@SuppressLint("NewApi")
	private void setUpView() {
		// Clearing first keeps the list at two entries if setUpView runs again on a recreated
		// view.
		list.clear();
		list.add(new AlarmVO("0", getString(R.string.test_name) + 0));
		list.add(new AlarmVO("1", getString(R.string.test_name) + 1));

		alarmAdapter = new AlarmAdapter(getActivity(), list);

		lv_alarm_list.setAdapter(alarmAdapter);
	}

	@SuppressLint({"ResourceAsColor", "NewApi"})
	@Override
	public void onClick(View view) {
		// A click on iv_alarm leaves index as it was. The steps after the switch then deselect and
		// reselect the current tab, so nothing visibly changes.
		switch (view.getId()) {
		case R.id.iv_alarm:
			break;
		case R.id.tv_last_one_day:
			index = 0;
			lastOneDay();
			break;
		case R.id.tv_last_three_day:
			index = 1;
			lastThreeDay();
			break;
		case R.id.tv_last_one_month:
			index = 2;
			lastOneMonth();
			break;
		case R.id.tv_custom_date:
			index = 3;
			customDate();
			break;
		}

		// The old tab is cleared before the new one is set, so a click on the tab already selected
		// leaves it selected.
		tv_tabs[currentIndex].setSelected(false);
		convertBottomDrawable(tv_tabs[currentIndex], 0);
		tv_tabs[index].setSelected(true);
		convertBottomDrawable(tv_tabs[index], 1);
		currentIndex = index;
	}

	/**
	 * All four range methods share one pattern: they clear the shared list, add two AlarmVO
	 * entries, and call update on the adapter. They differ only in the numbers appended to
	 * test_name, here 0 and 1.
	 */
	private void lastOneDay() {
		list.clear();

		list.add(new AlarmVO("0", getString(R.string.test_name) + 0));
		list.add(new AlarmVO("1", getString(R.string.test_name) + 1));

		alarmAdapter.update(list);
	}

	private void lastThreeDay() {
		list.clear();

		list.add(new AlarmVO("0", getString(R.string.test_name) + 4));
		list.add(new AlarmVO("1", getString(R.string.test_name) + 5));

		alarmAdapter.update(list);
	}

	private void lastOneMonth() {
		list.clear();

		list.add(new AlarmVO("0", getString(R.string.test_name) + 6));
		list.add(new AlarmVO("1", getString(R.string.test_name) + 7));

		alarmAdapter.update(list);
	}

	private void customDate() {
		list.clear();

		list.add(new AlarmVO("0", getString(R.string.test_name) + 8));
		list.add(new AlarmVO("1", getString(R.string.test_name) + 9));

		alarmAdapter.update(list);
	}

	/**
	 * A selected value of 0 gives a gray ColorDrawable. Any other value keeps the title_line
	 * drawable as the underline.
	 */
	private void convertBottomDrawable(TextView tv, int selected) {
		Drawable drawable = getResources().getDrawable(R.drawable.title_line);
		int width = drawable.getMinimumWidth();
		int height = drawable.getMinimumHeight();
		if (selected == 0) {
			drawable = new ColorDrawable(getResources().getColor(R.color.gray_middle));
		}
		// setCompoundDrawables draws with the bounds as set. A ColorDrawable has no intrinsic
		// size, so both drawables take the size of title_line.
		drawable.setBounds(0, 0, width, height);
		tv.setCompoundDrawables(null, null, null, drawable);
	}
}
