/*
 * Shows the settings menu for one device, named by the "DID" extra, and opens the chosen setting
 * page in DeviceSetFragActivity. On create it fills the header with the device id, its name and a
 * cached screenshot. It then registers a receiver for capability and factory-reset replies, shows
 * a loading dialog, and starts a one-second timer whose first tick asks DevicesManage for the
 * device capabilities. The capability reply stops the timer and hides the SD card and network rows
 * the device lacks; if no reply comes, the timer closes the dialog after five ticks. The receiver,
 * the timer and onDestroy each check and clear progressShow before dismissing the dialog.
 */
package com.welteren.gcd10000.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.global.NpcCommon;
import com.welteren.gcd10000.utils.Utils;
import com.lingdian.common.tools.util.Tools;

import java.util.Timer;
import java.util.TimerTask;

public class DeviceSetActivity extends BaseActivity implements View.OnClickListener {
	
	private TextView tv_device_id, tv_device_name;
	private String DID;
	/**
	 * Channel part of the cached screenshot file name read by initData.
	 */
	private String currentChannel = "0";
	private DeviceVO deviceVO;
	private ImageView iv_device_image;
	private LinearLayout ll_set_time, ll_set_security, ll_set_network,
			ll_set_mirror, ll_set_video, ll_set_email, ll_check_device_update,
			ll_set_ircut, ll_set_sdcard,ll_set_reboot_reset,ll_set_wifi;
	private TextView tv_set_time_line, tv_set_security_line,
			tv_set_network_line, tv_set_mirror_line, tv_set_video_line,
			tv_set_email_line, tv_check_device_update_line, tv_set_ircut_line,tv_set_reboot_reset_line,
			tv_set_sdcard_line,tv_set_wifi_line;
	private ProgressDialog pd;
	/**
	 * isRegFilter lets onDestroy unregister only a receiver that was registered; progressShow is
	 * true while the loading dialog is open.
	 */
	private boolean isRegFilter = false,progressShow = false;
	private Timer timerClose;
	private Context mcontext;
	private int longest = 5;// 设置超时时长,单位：秒
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Either reply action closes the loading dialog, whichever one arrives first.
			if(progressShow){
				progressShow = false;
				pd.dismiss();
			}
			String action = intent.getAction();
			if("com.welteren.gcd10000.RET_RESUME_FACTORY".equals(action)){
				String result = intent.getStringExtra("result");
				// Anything other than exactly "ok", including a missing extra (null), is passed to
				// Utils.errorMessage as the error text.
				if("ok".equals(result)){
					Toast.makeShort(mcontext, getString(R.string.resume_factory_success));
				}else{
					Utils.errorMessage(mcontext, result);
				}
				
			}else if("com.welteren.gcd10000.RET_DEVICECAP".equals(action)){
				// The capabilities have arrived, so the timeout timer is no longer needed;
				// cancelling a Timer that has already been cancelled has no effect.
				if(timerClose != null){
					timerClose.cancel();
				}
				String sd = intent.getStringExtra("sd");
				String hdd = intent.getStringExtra("hdd");
				String wifi = intent.getStringExtra("wifi");
				String audio = intent.getStringExtra("audio");
				String two_way_audio = intent.getStringExtra("two_way_audio");
				String alarmin = intent.getStringExtra("alarmin");
				String alarmout = intent.getStringExtra("alarmout");
				String other = intent.getStringExtra("other");
				
				// The SD card row is hidden only for an explicit "no"; a missing sd extra keeps it
				// visible.
				if("no".equals(sd)){
					ll_set_sdcard.setVisibility(View.GONE);
					tv_set_sdcard_line.setVisibility(View.GONE);
				}
				
				// The network row, by contrast, stays only for an explicit "yes"; a missing wifi
				// extra hides it.
				if(!"yes".equals(wifi)){
					ll_set_network.setVisibility(View.GONE);
					tv_set_network_line.setVisibility(View.GONE);
				}
			}
			
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_set);
		mcontext = this;
		initTitleView();
		tv_page_title.setText(getString(R.string.device_set));
		Intent intent = getIntent();
		DID = intent.getStringExtra("DID");
		deviceVO = (DeviceVO) intent.getSerializableExtra("deviceVO");
		// initView must run before setUpView, which writes into the views it looks up.
		initView();
		setUpView();
	}

	private void setUpView() {
		// The receiver is registered before the timer starts, so the reply to the capability
		// request sent on the timer's first tick can be received.
		regFilter();
		// 设备ID
		String deviceID = getString(R.string.device_id_info, DID);
		tv_device_id.setText(deviceID);
		// 设备名称
		String deviceName = getString(R.string.device_name_info,
				deviceVO.getName());
		tv_device_name.setText(deviceName);
		// pd is assigned before timeOutLoadOperate, because from then on the timer or the receiver
		// may dismiss it.
		progressShow = true;
		pd = Utils.loading(mcontext, getString(R.string.loading));
		timeOutLoadOperate();
		initData();
	}

	// loadimage
	private void initData() {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 1;
		// With DID "1234567" and channel "0" the file read is SCREENSHOT_DIR + user id +
		// "/1234567_0.jpg"; inSampleSize 1 decodes it at full size.
		Bitmap tempBitmap = BitmapFactory.decodeFile(Constants.SCREENSHOT_DIR
				+ NpcCommon.getUserID(DeviceSetActivity.this) + "/"
				+ DID + "_" + currentChannel + ".jpg", opts);
		// decodeFile returns null when the file is missing or cannot be decoded, and then the
		// image view keeps what it showed before.
		if (tempBitmap != null) {
			iv_device_image.setImageBitmap(tempBitmap);
		}
	}

	@SuppressLint("NewApi")
	private void initView() {
		tv_device_id = (TextView) findViewById(R.id.tv_device_id);
		tv_device_name = (TextView) findViewById(R.id.tv_device_name);
		iv_device_image = (ImageView) findViewById(R.id.iv_device_image);
		ll_set_time = (LinearLayout) findViewById(R.id.ll_set_time);
		ll_set_security = (LinearLayout) findViewById(R.id.ll_set_security);
		ll_set_network = (LinearLayout) findViewById(R.id.ll_set_network);
		ll_set_wifi = (LinearLayout) findViewById(R.id.ll_set_wifi);
		ll_set_mirror = (LinearLayout) findViewById(R.id.ll_set_mirror);
		ll_set_video = (LinearLayout) findViewById(R.id.ll_set_video);
		ll_set_email = (LinearLayout) findViewById(R.id.ll_set_email);
		ll_set_reboot_reset = (LinearLayout) findViewById(R.id.ll_set_reboot_reset);
		ll_check_device_update = (LinearLayout) findViewById(R.id.ll_check_device_update);
		ll_set_ircut = (LinearLayout) findViewById(R.id.ll_set_ircut);
		ll_set_sdcard = (LinearLayout) findViewById(R.id.ll_set_sdcard);

		tv_set_time_line = (TextView) findViewById(R.id.tv_set_time_line);
		tv_set_security_line = (TextView) findViewById(R.id.tv_set_security_line);
		tv_set_network_line = (TextView) findViewById(R.id.tv_set_network_line);
		tv_set_wifi_line = (TextView) findViewById(R.id.tv_set_wifi_line);
		tv_set_mirror_line = (TextView) findViewById(R.id.tv_set_mirror_line);
		tv_set_video_line = (TextView) findViewById(R.id.tv_set_video_line);
		tv_set_email_line = (TextView) findViewById(R.id.tv_set_email_line);
		tv_set_reboot_reset_line = (TextView) findViewById(R.id.tv_set_reboot_reset_line);
		tv_check_device_update_line = (TextView) findViewById(R.id.tv_check_device_update_line);
		tv_set_ircut_line = (TextView) findViewById(R.id.tv_set_ircut_line);
		tv_set_sdcard_line = (TextView) findViewById(R.id.tv_set_sdcard_line);

		// Every row, including those hidden below, gets this activity as its click listener;
		// onClick tells the rows apart by view id.
		initClickOperate(ll_set_time, ll_set_security, ll_set_network,
				ll_set_wifi,ll_set_mirror, ll_set_video, ll_set_email,
				ll_set_reboot_reset,ll_check_device_update, ll_set_ircut, ll_set_sdcard);
		// The email and Wi-Fi rows, with their divider lines, are always hidden on this screen.
		ll_set_email.setVisibility(View.GONE);
		tv_set_email_line.setVisibility(View.GONE);
		ll_set_wifi.setVisibility(View.GONE);
		tv_set_wifi_line.setVisibility(View.GONE);
		//checkIRCut
		if(!Tools.isEmpty(DID)){
			// Mirror and IR-cut rows are hidden when the sixth character of DID (index 5) is "N",
			// e.g. for a DID "ABCDEN12"; an empty DID skips the check.
			if("N".equals(DID.substring(5, 6))){
				ll_set_mirror.setVisibility(View.GONE);
				tv_set_mirror_line.setVisibility(View.GONE);
				ll_set_ircut.setVisibility(View.GONE);
				tv_set_ircut_line.setVisibility(View.GONE);
			}
		}
	}

	private void hideOperate() {
		ll_set_time.setVisibility(View.GONE);
		ll_set_security.setVisibility(View.GONE);
		ll_set_network.setVisibility(View.GONE);
		ll_set_wifi.setVisibility(View.GONE);
		ll_set_mirror.setVisibility(View.GONE);
		ll_set_video.setVisibility(View.GONE);
		ll_set_email.setVisibility(View.GONE);
		ll_check_device_update.setVisibility(View.GONE);
		ll_set_ircut.setVisibility(View.GONE);
		ll_set_sdcard.setVisibility(View.GONE);
		ll_set_reboot_reset.setVisibility(View.GONE);
		tv_set_time_line.setVisibility(View.GONE);
		tv_set_security_line.setVisibility(View.GONE);
		tv_set_network_line.setVisibility(View.GONE);
		tv_set_wifi_line.setVisibility(View.GONE);
		tv_set_mirror_line.setVisibility(View.GONE);
		tv_set_video_line.setVisibility(View.GONE);
		tv_set_email_line.setVisibility(View.GONE);
		tv_check_device_update_line.setVisibility(View.GONE);
		tv_set_ircut_line.setVisibility(View.GONE);
		tv_set_sdcard_line.setVisibility(View.GONE);
		tv_set_reboot_reset_line.setVisibility(View.GONE);
	}

	private void initClickOperate(View... views) {
		int length = views.length;
		for (int i = 0; i < length; i++) {
			View v = views[i];
			v.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		// The row's view id travels as "type", and DeviceSetFragActivity compares it to the same
		// R.id constants to pick a fragment, so a changed row id must be changed there too.
		Intent intent = new Intent(this, DeviceSetFragActivity.class);
		intent.putExtra("type", id);
		intent.putExtra("DID", DID);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This also runs right after onCreate, so the screenshot is decoded a second time on first
		// show; on later resumes it refreshes deviceVO from FList and reloads the screenshot.
		FList flist = FList.getInstance();
		if (flist != null) {
			deviceVO = flist.getDeviceVOById(DID);
			initData();
		}
	}

	public void regFilter() {
		isRegFilter = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welteren.gcd10000.RET_DEVICECAP");
		filter.addAction("com.welteren.gcd10000.RET_RESUME_FACTORY");
		mcontext.registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (isRegFilter) {
			unregisterReceiver(receiver);
		}
		if (timerClose != null) {
			timerClose.cancel();
		}
		// Closes a still-open loading dialog so that it does not stay up after the activity is
		// destroyed.
		if (progressShow) {
			progressShow = false;
			pd.dismiss();
		}
	}

	private void timeOutLoadOperate() {
		// The task fires at once and then every 1000 ms on the Timer's own thread.
		timerClose = new Timer("time_out_load_operate");
		timerClose.schedule(new TimerTask() {
			@Override
			public void run() {
				// request the device capabilities on the first tick only
				if(longest-- == 5){
					DevicesManage.getInstance().getDeviceCap(DID);
				}
				// longest starts at 5; the first tick, at 0 ms, leaves it at 4, and the ticks at
				// 1, 2, 3 and 4 s count it down to 0. It is then reset to 5, so a later call to
				// timeOutLoadOperate would send the request again.
				if (longest == 0) {
					longest = 5;
					timerClose.cancel();
					// Dismisses the dialog only if neither the receiver nor onDestroy has already
					// done so.
					if(progressShow){
						progressShow = false;
						pd.dismiss();
					}
				}
			}
		}, 0, 1000);
	}

}
