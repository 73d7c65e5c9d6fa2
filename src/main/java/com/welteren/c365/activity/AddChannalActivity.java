package com.welteren.c365.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.c365.R;
import com.welteren.c365.util.DoubleClickAble;


/**
 * Fills an empty NVR channel: by hand (AddChannalByHandActivity) or with a camera found by a LAN
 * search (DeviceLanSearchActivity, leaving out the NVR's channels in "list"). ChannelsManager gives
 * the NVR as "did" and the slot as "ch"; the form takes the NVR as "mydid" and the camera to fill
 * in as "did", or as "UID" and "IP" for a LAN-protocol camera.
 */
public class AddChannalActivity extends BaseActivity implements View.OnClickListener {

	private static final int REQUEST_LAN_SEARCH = 1;

	private ImageView ivBack, ivRight;
	private TextView tvTitle;
	private LinearLayout layoutHand, layoutLan;
	private String nvrDid;
	private String ch;

	@Override
	public void setContentView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_add_channal);
	}

	@Override
	public void setUpView() {
		ivBack = (ImageView) findViewById(R.id.iv_left_back);
		ivRight = (ImageView) findViewById(R.id.iv_right_back);
		tvTitle = (TextView) findViewById(R.id.tv_top_title);
		layoutHand = (LinearLayout) findViewById(R.id.add_channal_by_hand);
		layoutLan = (LinearLayout) findViewById(R.id.add_channal_by_lan);
		ivBack.setBackgroundResource(R.drawable.top_back_left_selector);
		ivRight.setVisibility(View.GONE);
		tvTitle.setText(R.string.channel_add_title);
		nvrDid = getIntent().getStringExtra("did");
		ch = getIntent().getStringExtra("ch");
	}

	@Override
	public void setUpListeners() {
		ivBack.setOnClickListener(this);
		layoutHand.setOnClickListener(this);
		layoutLan.setOnClickListener(this);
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
			case R.id.add_channal_by_hand:
				startActivity(byHand());
				finish();
				break;
			case R.id.add_channal_by_lan:
				Intent intent = new Intent(this, DeviceLanSearchActivity.class);
				intent.putExtra("list", getIntent().getSerializableExtra("list"));
				startActivityForResult(intent, REQUEST_LAN_SEARCH);
				break;
			default:
				break;
		}
	}

	private Intent byHand() {
		Intent intent = new Intent(this, AddChannalByHandActivity.class);
		intent.putExtra("mydid", nvrDid);
		intent.putExtra("ch", ch);
		return intent;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_LAN_SEARCH && resultCode == RESULT_OK && data != null) {
			String did = data.getStringExtra(DeviceLanSearchActivity.DID);
			Intent intent = byHand();
			if (did != null && did.startsWith("p6s---")) {
				intent.putExtra("UID", did);
				intent.putExtra("IP", data.getStringExtra(DeviceLanSearchActivity.IP));
			} else {
				intent.putExtra("did", did);
			}
			startActivity(intent);
			finish();
		}
	}
}
