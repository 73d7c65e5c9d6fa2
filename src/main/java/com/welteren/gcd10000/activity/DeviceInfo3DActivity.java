/*
 * Shows one camera's live picture in a Monitor3D view and saves snapshots. onCreate registers the
 * monitor as the listener for DID on channel 0, listens for RET_OPENSTREAM and requests the stream
 * on a worker thread. The receiver sets bOpenStream from the answer, and cutPhoto checks that flag
 * before saving. onDestroy undoes the registrations and closes the stream.
 */
package com.welteren.gcd10000.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.device.custom.Monitor3D;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.utils.Utils;

import java.io.File;

/**
 * Live view of a 3D (fisheye, DID type "Q") camera (extras DID, name, username, password): its
 * picture on a half-sphere, with a snapshot to the device's album.
 */
public class DeviceInfo3DActivity extends BaseActivity {

	private String DID;
	private Monitor3D monitor;
	public boolean bOpenStream;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_info_3d);
		initTitleView();
		hideRightOperate();
		DID = getIntent().getStringExtra("DID");
		tv_page_title.setText(getIntent().getStringExtra("name"));
		monitor = new Monitor3D(this, null);
		monitor.DID = DID;
		((FrameLayout) findViewById(R.id.fl_monitor)).addView(monitor);
		findViewById(R.id.iv_cut_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cutPhoto();
			}
		});
		// The receiver is registered before the stream is requested, so a quick answer is not
		// missed.
		registerReceiver(receiver, new IntentFilter(Constants.Action.RET_OPENSTREAM));
		DevicesManage.getInstance().regAVListener(DID, 0, monitor);
		// The request runs on a worker thread so onCreate does not wait for the call.
		new Thread(new Runnable() {
			@Override
			public void run() {
				DevicesManage.getInstance().openVideoStream(DID, "0", "5");
			}
		}).start();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts for other DIDs are ignored. Any result other than "ok" leaves bOpenStream
			// false and is shown as an error.
			if (DID.equals(intent.getStringExtra("DID"))) {
				bOpenStream = "ok".equals(intent.getStringExtra("result"));
				if (!bOpenStream) {
					Utils.errorMessage(context, intent.getStringExtra("result"));
				}
			}
		}
	};

	private void cutPhoto() {
		if (!bOpenStream) {
			Toast.makeShort(this, R.string.no_video);
			return;
		}
		String dir = Utils.getImageOrVideoPath(this, "Image", DID);
		String name = DID + "_0_" + System.currentTimeMillis() + ".jpg";
		monitor.saveCutPicture(this, dir, name);
		// Success is judged by whether dir/name exists after the save call.
		Toast.makeShort(this, new File(dir, name).exists() ? R.string.cut_photo_success : R.string.cut_photo_fail);
	}

	@Override
	protected void onDestroy() {
		// Teardown runs in the reverse order of onCreate: receiver, then listener, then stream.
		unregisterReceiver(receiver);
		DevicesManage.getInstance().unregAVListener(DID, 0, monitor);
		DevicesManage.getInstance().closeVideoStream(DID, "0");
		super.onDestroy();
	}
}
