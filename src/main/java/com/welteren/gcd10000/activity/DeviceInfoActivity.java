/*
 * Plays one camera channel in a Monitor and hosts the operate and control fragments, which both
 * receive DID and channel as arguments. onCreate registers the monitor for the channel's frames,
 * asks for the device's capabilities and image quality, and opens the stream on a worker thread.
 * Broadcasts then set bOpenStream and isAudioAuth. Every frame the monitor receives also goes to
 * record, which writes to an MP4 only while isOpenVideo is set. record and stopVideoImage are
 * synchronized on the activity, so closing the file cannot overlap packing a frame.
 */
package com.welteren.gcd10000.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.seuic.jni.AppCameraShooting;
import com.welteren.core.utils.PublicFunction;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.fragment.device.DeviceControlFragment;
import com.welteren.gcd10000.fragment.device.DeviceOperateFragment;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.utils.Utils;

/**
 * Live view of one camera channel (extras DID, name, username, password, channel): the picture,
 * the toolbar (snapshot, recording, quality, audio) and the PTZ panel. Snapshots and recordings
 * go to the device's album folders.
 */
public class DeviceInfoActivity extends BaseActivity {

	/** Stream quality codes the device takes: 1 SD, 5 LD, 6 HD. */
	private static final int QUALITY_SD = 1;
	private static final int QUALITY_LD = 5;

	/** The device answered the stream request with "ok". */
	public boolean bOpenStream;
	/** Recording. */
	public boolean isOpenVideo;
	/**
	 * The stream starts at LD. setQuality only stores a new code; startVideo sends whatever code
	 * is stored when it next runs.
	 */
	public int quality = QUALITY_LD;
	/** Audio was opened from the toolbar. */
	public boolean isAudioOperate;
	/** The device has audio (its capabilities say so). */
	public boolean isAudioAuth;

	protected String DID;
	protected int channel;
	protected Monitor monitor;
	private TextView tv_video_mode;
	/** Frames are being written to the recording (it starts at a key frame). */
	private boolean recording;

	/**
	 * channel and quality are read when the runnable runs, not when it is created.
	 */
	public Runnable startVideo = new Runnable() {
		@Override
		public void run() {
			DevicesManage.getInstance().openVideoStream(DID, String.valueOf(channel), String.valueOf(quality));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_info);
		initTitleView();
		Intent intent = getIntent();
		DID = intent.getStringExtra("DID");
		String ch = intent.getStringExtra("channel");
		// A missing channel extra means channel 0. A non-numeric one throws NumberFormatException
		// here.
		channel = ch == null ? 0 : Integer.parseInt(ch);
		tv_page_title.setText(intent.getStringExtra("name"));
		hideRightOperate();
		tv_video_mode = (TextView) findViewById(R.id.tv_video_mode);

		// Each frame the monitor receives is passed to record, together with its flag and frame
		// size.
		monitor = new Monitor(this) {
			@Override
			public void updateMoreDataAVInfo(String did, int ch, byte[] datas, int size, int flag, int width,
					int height, int fps, int codec) {
				record(datas, size, flag, width, height);
			}
		};
		monitor.setDID(DID);
		monitor.setMchannel(channel);
		((FrameLayout) findViewById(R.id.fl_monitor)).addView(monitor);

		Bundle args = new Bundle();
		args.putString("DID", DID);
		args.putString("channel", String.valueOf(channel));
		DeviceOperateFragment operate = new DeviceOperateFragment();
		operate.setArguments(args);
		DeviceControlFragment control = new DeviceControlFragment();
		control.setArguments(args);
		getSupportFragmentManager().beginTransaction().add(R.id.fl_device_operate, operate)
				.add(R.id.fl_device_control, control).commit();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.Action.RET_OPENSTREAM);
		filter.addAction(Constants.Action.RET_DEVICECAP);
		registerReceiver(receiver, filter);

		// The monitor is registered before the stream request is sent.
		DevicesManage.getInstance().regAVListener(DID, channel, monitor);
		DevicesManage.getInstance().getDeviceCap(DID);
		DevicesManage.getInstance().getDeviceImageQuality(DID, String.valueOf(channel));
		new Thread(startVideo).start();
		updateVideoModeText();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!DID.equals(intent.getStringExtra("DID"))) {
				return;
			}
			if (Constants.Action.RET_OPENSTREAM.equals(intent.getAction())) {
				bOpenStream = "ok".equals(intent.getStringExtra("result"));
				if (!bOpenStream) {
					Utils.errorMessage(context, intent.getStringExtra("result"));
				}
			} else if (Constants.Action.RET_DEVICECAP.equals(intent.getAction())) {
				isAudioAuth = "yes".equals(intent.getStringExtra("audio"));
			}
		}
	};

	/** Writes a video frame to the recording; the file starts at a key frame (flag 1). */
	private synchronized void record(byte[] data, int size, int flag, int width, int height) {
		if (!isOpenVideo) {
			return;
		}
		// Nothing is written until the first key frame after recording is switched on. With flags
		// 0, 0, 1, 0 the file opens at the third frame, and the first two frames are dropped.
		if (!recording && flag == 1) {
			String dir = Utils.getImageOrVideoPath(this, "Video", DID);
			PublicFunction.createPath(dir);
			// The file name is the DID with ':' turned into '-', then the channel and the time in
			// milliseconds, in the same form cutPhoto uses.
			AppCameraShooting.mp4init(dir + DID.replace(':', '-') + "_" + channel + "_" + System.currentTimeMillis()
					+ ".mp4", 1, width, height, 90000, 10);
			recording = true;
		}
		if (recording) {
			// Key frames are passed as 1, and every other flag as 0.
			AppCameraShooting.mp4packVideo(data, size, flag == 1 ? 1 : 0);
		}
	}

	public void cutPhoto() {
		String name = DID.replace(':', '-') + "_" + channel + "_" + System.currentTimeMillis() + ".jpg";
		if (monitor.saveCutPicture(this, name)) {
			Toast.makeShort(this, R.string.cut_photo_success);
		} else {
			Toast.makeShort(this, R.string.cut_photo_fail);
		}
	}

	public void startVideoImage() {
		isOpenVideo = true;
		Toast.makeShort(this, R.string.video_start);
		updateVideoModeText();
	}

	public synchronized void stopVideoImage() {
		isOpenVideo = false;
		// The MP4 is closed only if a key frame had opened one. Once isOpenVideo is false, later
		// calls to record return before touching the file.
		if (recording) {
			AppCameraShooting.mp4close();
			recording = false;
		}
		Toast.makeShort(this, R.string.video_stop);
		updateVideoModeText();
	}

	public void setQuality(int quality) {
		this.quality = quality;
	}

	public int getQuality() {
		return quality;
	}

	/** Shows the stream's quality, and REC while recording. */
	public void updateVideoModeText() {
		// Code 1 shows SD, 5 shows LD, and every other code shows HD.
		int text = quality == QUALITY_SD ? R.string.quality_sd : quality == QUALITY_LD ? R.string.quality_ld
				: R.string.quality_hd;
		tv_video_mode.setText(getString(text) + (isOpenVideo ? "  " + getString(R.string.video_rec) : ""));
	}

	@Override
	protected void onDestroy() {
		// A recording in progress is closed first, so the MP4 is finished before the stream is
		// closed.
		if (isOpenVideo) {
			stopVideoImage();
		}
		unregisterReceiver(receiver);
		DevicesManage.getInstance().unregAVListener(DID, channel, monitor);
		DevicesManage.getInstance().closeVideoStream(DID, String.valueOf(channel));
		super.onDestroy();
	}
}
