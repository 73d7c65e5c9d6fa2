/*
 * Shows the help menu as nine clickable rows, each of which opens HelpInformation with a topic
 * index and a title. The index sent for a row is also the index into helpList, whose order is
 * fixed in initList. The row-to-index table in onClick, the order of helpList and
 * HelpInformation's index-to-page table must therefore change together. onCreate binds the views
 * and their click listeners first, then fills helpList and locks the screen to portrait.
 */
package com.welteren.c365.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.c365.R;
import com.welteren.c365.util.DoubleClickAble;
import com.welteren.c365.widget.XListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HelpAssetsActivity extends Activity implements View.OnClickListener, XListView.IXListViewListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private ImageView backBtn;
	private TextView mTitle;
	private RelativeLayout announce, live, icon, playBack, device, picture, video, system, account;
	/**
	 * Holds the localized topic titles and is filled once by initList. start2Activity reads the
	 * title at the same index it sends, so an index of 9 or more would throw
	 * IndexOutOfBoundsException from ArrayList.get.
	 */
	private List<String> helpList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_assets);
		initViews();
		initDatas();
	}

	private void initDatas() {
		initList();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	private void initList() {
		// The order of this array defines the topic indexes 0 to 8, and onClick and
		// HelpInformation both rely on that order.
		String[] helpString = { getString(R.string.announce), getString(R.string.icon), getString(R.string.device_equipment), getString(R.string.real_preview), getString(R.string.playback), getString(R.string.image_manager), getString(R.string.video_manager), getString(R.string.system_setting), getString(R.string.login_manager) };
		Collections.addAll(helpList, helpString);
	}

	private void initViews() {
		backBtn = (ImageView) findViewById(R.id.iv_left_back);
		mTitle = (TextView) findViewById(R.id.tv_top_title);
		backBtn.setBackgroundResource(R.drawable.top_back_left_selector);
		mTitle.setText(R.string.help);
		backBtn.setOnClickListener(this);
		announce = (RelativeLayout) findViewById(R.id.announce);
		live = (RelativeLayout) findViewById(R.id.live);
		icon = (RelativeLayout) findViewById(R.id.icon);
		playBack = (RelativeLayout) findViewById(R.id.playBack);
		device = (RelativeLayout) findViewById(R.id.device);
		picture = (RelativeLayout) findViewById(R.id.picture);
		video = (RelativeLayout) findViewById(R.id.video);
		system = (RelativeLayout) findViewById(R.id.system);
		account = (RelativeLayout) findViewById(R.id.account);
		announce.setOnClickListener(this);
		live.setOnClickListener(this);
		icon.setOnClickListener(this);
		playBack.setOnClickListener(this);
		device.setOnClickListener(this);
		picture.setOnClickListener(this);
		video.setOnClickListener(this);
		system.setOnClickListener(this);
		account.setOnClickListener(this);
		live.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Clicks that DoubleClickAble.isFastDoubleClick flags are dropped without any action.
		if (!DoubleClickAble.isFastDoubleClick()) {
			switch (v.getId()) {
			// Row ids map to helpList indexes, not to their order on screen. For example, the live
			// row sends 3, the index of the real_preview title, and the icon row sends 1.
			case R.id.icon:
				start2Activity(HelpInformation.class, 1);
				break;
			case R.id.iv_left_back:
				finish();
				break;
			case R.id.announce:
				start2Activity(HelpInformation.class, 0);
				break;
			case R.id.device:
				start2Activity(HelpInformation.class, 2);
				break;
			case R.id.live:
				start2Activity(HelpInformation.class, 3);
				break;
			case R.id.playBack:
				start2Activity(HelpInformation.class, 4);
				break;
			case R.id.picture:
				start2Activity(HelpInformation.class, 5);
				break;
			case R.id.video:
				start2Activity(HelpInformation.class, 6);
				break;
			case R.id.system:
				start2Activity(HelpInformation.class, 7);
				break;
			case R.id.account:
				start2Activity(HelpInformation.class, 8);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is skipped and later positions shift down by one, so list position 1 opens
		// topic 0 (announce) and position 9 opens topic 8.
		if (position != 0) {
			start2Activity(HelpInformation.class, position - 1);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning false leaves the long press unconsumed.
		return false;
	}

	/**
	 * Required by XListView.IXListViewListener; both refresh callbacks are left empty.
	 */
	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
	}

	/**
	 * Sends the index under "position" and its title under "positionTitle", which are the keys
	 * HelpInformation reads.
	 */
	private void start2Activity(Class clazz, int position) {
		Intent intent = new Intent(this, clazz);
		intent.putExtra("position", position);
		intent.putExtra("positionTitle", helpList.get(position));
		startActivity(intent);
	}

}
