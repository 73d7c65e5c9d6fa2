/*
 * Shows four live channel streams of one device in a 2x2 grid, and its public methods act on the
 * tapped channel, channelCurSelected. onCreate builds one Monitor per channel, registers each as
 * the device's frame listener, and opens every stream on a background thread. Broadcast answers
 * then update openStreamMap or dismiss the quality dialog. Frames pass from each Monitor into
 * record, which writes at most one channel at a time into the shared MP4 writer, locked together
 * with stopVideoImage. onDestroy takes this down in turn: recording, receiver, listeners, then
 * streams.
 */
package com.welteren.gcd10000.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import com.seuic.jni.AppCameraShooting;
import com.welteren.core.utils.PublicFunction;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.fragment.device.more.DeviceOperateMoreFragment;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Live view of the four channels of a recorder (extras DID, name, username, password): a tap
 * selects a channel, which the toolbar (snapshot, recording, quality, remote playback) acts on.
 */
public class DeviceMoreActivity extends BaseActivity {

	/**
	 * Quality codes sent with openVideoStream; updateVideoModeText labels 1 as SD, 5 as LD and any
	 * other value as HD.
	 */
	private static final int QUALITY_SD = 1;
	private static final int QUALITY_LD = 5;

	/**
	 * The array initializers below run after this one in declaration order, so both arrays get
	 * four slots; changing it later resizes neither.
	 */
	public int channelTotal = 4;
	public int channelCurSelected = 0;
	/** Channel to whether its stream is open. */
	public Map<Integer, Boolean> openStreamMap = new HashMap<Integer, Boolean>();
	/** Recording, per channel. */
	public boolean[] isOpenVideo = new boolean[channelTotal];
	/**
	 * Quality per channel, set to QUALITY_LD for every channel in onCreate before its stream
	 * opens.
	 */
	public int[] quality = new int[channelTotal];
	public List<Monitor> monitors = new ArrayList<Monitor>();
	/** Channels whose quality was changed beside the selected one; their streams are opened again. */
	public List<Integer> channelList = new ArrayList<Integer>();

	private String DID;
	private TextView tv_video_mode;
	private ProgressDialog progress;
	/**
	 * Channel whose MP4 file is open, or -1 when none; only record and stopVideoImage change it,
	 * both holding the activity's lock.
	 */
	private int recordingChannel = -1;

	public BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// DID is set in onCreate before regReceiver, so it is non-null here; answers for other
			// devices are ignored.
			if (!DID.equals(intent.getStringExtra("DID"))) {
				return;
			}
			String action = intent.getAction();
			if (Constants.Action.RET_OPENSTREAM.equals(action)) {
				// The channel extra arrives as a string and is parsed; any result other than "ok"
				// marks that stream closed.
				openStreamMap.put(Integer.parseInt(intent.getStringExtra("channel")), "ok".equals(intent.getStringExtra("result")));
			} else if (Constants.Action.RET_CLOSESTREAM.equals(action)) {
				// A close answer marks every known channel closed, whichever channel it came for.
				for (Integer ch : openStreamMap.keySet()) {
					openStreamMap.put(ch, false);
				}
			} else if (Constants.Action.RET_SET_DEVICEQUALITY.equals(action) && progress != null) {
				progress.dismiss();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_more);
		initTitleView();
		Intent intent = getIntent();
		DID = intent.getStringExtra("DID");
		tv_page_title.setText(intent.getStringExtra("name"));
		hideRightOperate();
		tv_video_mode = (TextView) findViewById(R.id.tv_video_mode);

		GridLayout grid = (GridLayout) findViewById(R.id.gl_monitors);
		for (int i = 0; i < channelTotal; i++) {
			final int ch = i;
			quality[i] = QUALITY_LD;
			Monitor monitor = new Monitor(this) {
				@Override
				public void updateMoreDataAVInfo(String did, int channel, byte[] datas, int size, int flag, int width,
						int height, int fps, int codec) {
					// Frames for this monitor go to record with the callback's channel, which
					// indexes isOpenVideo.
					record(channel, datas, size, flag, width, height);
				}
			};
			monitor.setDID(DID);
			monitor.setMchannel(i);
			monitor.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					channelCurSelected = ch;
					updateVideoModeText();
				}
			});
			// Row i / 2 and column i % 2 put channels 0 and 1 on the top row and 2 and 3 below;
			// zero width and height with weight 1 make the cells share the grid equally.
			GridLayout.LayoutParams lp = new GridLayout.LayoutParams(GridLayout.spec(i / 2, 1f), GridLayout.spec(i % 2, 1f));
			lp.width = 0;
			lp.height = 0;
			grid.addView(monitor, lp);
			monitors.add(monitor);
		}

		Bundle args = new Bundle();
		args.putString("DID", DID);
		args.putString("username", intent.getStringExtra("username"));
		args.putString("password", intent.getStringExtra("password"));
		DeviceOperateMoreFragment operate = new DeviceOperateMoreFragment();
		operate.setArguments(args);
		getSupportFragmentManager().beginTransaction().add(R.id.fl_device_operate, operate).commit();

		// The receiver and each monitor's listener are in place before its stream is opened, so
		// the answers and frames that follow have somewhere to go.
		regReceiver();
		for (int i = 0; i < channelTotal; i++) {
			DevicesManage.getInstance().regAVListener(DID, i, monitors.get(i));
			openVideo(i);
		}
		updateVideoModeText();
	}

	private void regReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.Action.RET_OPENSTREAM);
		filter.addAction(Constants.Action.RET_CLOSESTREAM);
		filter.addAction(Constants.Action.RET_SET_DEVICEQUALITY);
		registerReceiver(receiver, filter);
	}

	private void openVideo(final int ch) {
		if (!openStreamMap.containsKey(ch)) {
			openStreamMap.put(ch, false); // until the stream answers
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// quality[ch] is read when the thread runs, so the value stored before the call is
				// the one sent.
				DevicesManage.getInstance().openVideoStream(DID, String.valueOf(ch), String.valueOf(quality[ch]));
			}
		}).start();
	}

	/**
	 * Synchronized because it shares recordingChannel and the single writer in AppCameraShooting
	 * with stopVideoImage; frames of channels not flagged for recording return at once.
	 */
	private synchronized void record(int channel, byte[] data, int size, int flag, int width, int height) {
		if (!isOpenVideo[channel]) {
			return;
		}
		// A file opens only on a frame with flag 1 for a flagged channel not yet recording.
		// Example: after recording starts on channel 2, frames with flag 0 are dropped until the
		// first flag-1 frame opens DID_2_<millis>.mp4 in the device's Video folder.
		if (recordingChannel != channel && flag == 1) {
			String dir = Utils.getImageOrVideoPath(this, "Video", DID);
			PublicFunction.createPath(dir);
			AppCameraShooting.mp4init(dir + DID + "_" + channel + "_" + System.currentTimeMillis() + ".mp4", 1, width,
					height, 90000, 10);
			recordingChannel = channel;
		}
		if (recordingChannel == channel) {
			// Flag 1 is passed on as 1 and any other flag as 0.
			AppCameraShooting.mp4packVideo(data, size, flag == 1 ? 1 : 0);
		}
	}

	public void cutPhoto() {
		String name = DID + "_" + channelCurSelected + "_" + System.currentTimeMillis() + ".jpg";
		if (monitors.get(channelCurSelected).saveCutPicture(this, name)) {
			Toast.makeShort(this, R.string.cut_photo_success);
		} else {
			Toast.makeShort(this, R.string.cut_photo_fail);
		}
	}

	/** Records the selected channel; one channel records at a time. */
	public void startVideoImage() {
		// stopVideoImage clears every flag, so it runs at most once here, closing any open file
		// and showing the stop toast before the start toast.
		for (int i = 0; i < channelTotal; i++) {
			if (isOpenVideo[i]) {
				stopVideoImage();
			}
		}
		// Only the flag is set; record opens the file when the next flag-1 frame of this channel
		// arrives.
		isOpenVideo[channelCurSelected] = true;
		Toast.makeShort(this, R.string.video_start);
		updateVideoModeText();
	}

	public synchronized void stopVideoImage() {
		for (int i = 0; i < channelTotal; i++) {
			isOpenVideo[i] = false;
		}
		// If recording was started but no flag-1 frame came yet, no file is open and only the
		// flags are cleared.
		if (recordingChannel >= 0) {
			AppCameraShooting.mp4close();
			recordingChannel = -1;
		}
		Toast.makeShort(this, R.string.video_stop);
		updateVideoModeText();
	}

	public void closeAllStream() {
		for (int i = 0; i < channelTotal; i++) {
			// Asks to close all four channels by index, whether or not their streams opened.
			DevicesManage.getInstance().closeVideoStream(DID, String.valueOf(i));
		}
	}

	/** The selected channel's quality, and REC while it records. */
	public void updateVideoModeText() {
		// Example: channel index 1 selected at quality 5 while recording gives the channel_no text
		// for 2, then the LD text, then the REC text, joined by two spaces.
		int q = quality[channelCurSelected];
		int text = q == QUALITY_SD ? R.string.quality_sd : q == QUALITY_LD ? R.string.quality_ld : R.string.quality_hd;
		tv_video_mode.setText(getString(R.string.channel_no, channelCurSelected + 1) + "  " + getString(text)
				+ (isOpenVideo[channelCurSelected] ? "  " + getString(R.string.video_rec) : ""));
	}

	/** A wait dialog until the device answers the quality change. */
	public void currentProgressShow() {
		progress = Utils.loading(this, getString(R.string.loading));
	}

	/** Opens a channel's stream again at its (changed) quality. */
	public void openQualityMoreVideo(int channel) {
		// openVideo reads quality[channel], so the new quality has to be stored before this call.
		openVideo(channel);
	}

	public void restartVideo() {
		openVideo(channelCurSelected);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Back from the remote playback, which stopped the streams and this receiver.
		if ((requestCode & 0xffff) == 1) {
			regReceiver();
			for (int i = 0; i < channelTotal; i++) {
				DevicesManage.getInstance().regAVListener(DID, i, monitors.get(i));
				openVideo(i);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// stopVideoImage clears the flags under the lock, so later frames return from record at
		// once and the file is closed before the streams go.
		if (recordingChannel >= 0) {
			stopVideoImage();
		}
		try {
			unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			// already taken off for the remote playback
		}
		for (int i = 0; i < channelTotal; i++) {
			// Listeners are removed before the streams close, and super.onDestroy runs last.
			DevicesManage.getInstance().unregAVListener(DID, i, monitors.get(i));
		}
		closeAllStream();
		super.onDestroy();
	}
}
