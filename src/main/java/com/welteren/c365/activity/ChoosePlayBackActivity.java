/*
 * Builds the playback request from the pickers, broadcasts it through the application context with
 * PlayBackFragment.SET_PLAYBACK_TARGET, then closes; nothing goes back through setResult. The time
 * picker starts at 00:00 in 24-hour mode, so pressing OK without changing it asks for the start of
 * the day. If the intent carries no channel, OK just closes the screen.
 */
package com.welteren.c365.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.welteren.c365.MyApplication;
import com.welteren.c365.R;
import com.welteren.c365.fragment.PlayBackFragment;
import com.welteren.c365.model.ChannelInfo;
import com.welteren.c365.util.DoubleClickAble;

/**
 * Second step of picking a playback: for the channel in "singleInfo" the user picks the day and the
 * time to start from; the playback screen gets them by broadcast and plays.
 */
public class ChoosePlayBackActivity extends BaseActivity implements View.OnClickListener {

	private ImageView ivBack, ivRight;
	private TextView tvTitle, tvChannel;
	private DatePicker datePicker;
	private TimePicker timePicker;
	private Button btnOk;
	private ChannelInfo channelInfo;

	@Override
	public void setContentView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_choose_playback);
	}

	@Override
	public void setUpView() {
		ivBack = (ImageView) findViewById(R.id.iv_left_back);
		ivRight = (ImageView) findViewById(R.id.iv_right_back);
		tvTitle = (TextView) findViewById(R.id.tv_top_title);
		tvChannel = (TextView) findViewById(R.id.choose_playback_channel);
		datePicker = (DatePicker) findViewById(R.id.choose_playback_date);
		timePicker = (TimePicker) findViewById(R.id.choose_playback_time);
		btnOk = (Button) findViewById(R.id.choose_playback_ok);
		ivBack.setBackgroundResource(R.drawable.top_back_left_selector);
		ivRight.setVisibility(View.GONE);
		tvTitle.setText(R.string.playback_choose_title);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(0);
		timePicker.setCurrentMinute(0);
		// This is null when the caller passes no channel; onClick checks for that before it builds
		// the request.
		channelInfo = (ChannelInfo) getIntent().getSerializableExtra("singleInfo");
		if (channelInfo != null) {
			tvChannel.setText(channelInfo.getNickName() + " " + channelInfo.getName());
		}
	}

	@Override
	public void setUpListeners() {
		ivBack.setOnClickListener(this);
		btnOk.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (DoubleClickAble.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
			case R.id.iv_left_back:
				finish();
				break;
			case R.id.choose_playback_ok:
				if (channelInfo == null) {
					finish();
					break;
				}
				// Sixteen characters, one per channel, with '1' only at the picked channel:
				// channel 2 gives "0010000000000000". A channel outside 0..15 gives all zeros.
				StringBuilder mask = new StringBuilder();
				for (int i = 0; i < 16; i++) {
					mask.append(i == channelInfo.getChannel() ? '1' : '0');
				}
				Intent intent = new Intent(PlayBackFragment.SET_PLAYBACK_TARGET);
				intent.putExtra("did", channelInfo.getDid());
				// Both forms are sent: the number as "ichannel" and the mask as "channel".
				intent.putExtra("ichannel", channelInfo.getChannel());
				intent.putExtra("channel", mask.toString());
				intent.putExtra("year", datePicker.getYear());
				// DatePicker months are 0-based, so January is sent as 1.
				intent.putExtra("month", datePicker.getMonth() + 1);
				intent.putExtra("day", datePicker.getDayOfMonth());
				// getCurrentHour returns an Integer; the cast unboxes it so the extra is stored as
				// an int.
				intent.putExtra("hour", (int) timePicker.getCurrentHour());
				intent.putExtra("minute", (int) timePicker.getCurrentMinute());
				MyApplication.app.sendBroadcast(intent);
				finish();
				break;
			default:
				break;
		}
	}
}
