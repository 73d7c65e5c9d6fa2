/*
 * Shows up to four channels of a saved group, possibly from different devices, in the same 2x2
 * layout as the single-device view. onCreate turns each of the first four members into a DeviceVO
 * with a location, builds a Monitor for it, registers it as the frame listener for its DID and
 * channel, and opens its stream on a background thread. Streams and the open-state map are keyed
 * by DID and channel, while selection, quality and recording go by location. Frames flow from each
 * Monitor into record, which shares one MP4 writer and recordingLocation with stopVideoImage under
 * the activity's lock.
 */
package com.welteren.gcd10000.activity;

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
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.entity.GroupDeviceVO;
import com.welteren.gcd10000.entity.GroupVO;
import com.welteren.gcd10000.fragment.device.GroupOperateMoreFragment;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Live view of a group (extra "group"): up to four channels of its devices side by side; a tap
 * selects one (its location), which the toolbar acts on.
 */
public class GroupMoreActivity extends BaseActivity {

	private static final int QUALITY_SD = 1;
	private static final int QUALITY_LD = 5;
	/**
	 * Grid size and the length of the per-location arrays; group members beyond it are not shown.
	 */
	private static final int LOCATIONS = 4;

	public List<DeviceVO> devices = new ArrayList<DeviceVO>();
	/** did_channel to the device shown there. */
	public Map<String, DeviceVO> deviceMap = new HashMap<String, DeviceVO>();
	public int locationCurSelected = 0;
	public int[] quality = new int[LOCATIONS];
	/** did_channel to whether its stream is open. */
	public Map<String, Boolean> openStreamMap = new HashMap<String, Boolean>();
	public boolean[] isOpenVideo = new boolean[LOCATIONS];

	private List<Monitor> monitors = new ArrayList<Monitor>();
	private TextView tv_video_mode;
	/**
	 * Location whose MP4 file is open, or -1 when none.
	 */
	private int recordingLocation = -1;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A DID d with channel 2 gives key d_2; only open-stream answers for keys shown in
			// this group are kept.
			String key = intent.getStringExtra("DID") + "_" + intent.getStringExtra("channel");
			if (Constants.Action.RET_OPENSTREAM.equals(intent.getAction()) && deviceMap.containsKey(key)) {
				openStreamMap.put(key, "ok".equals(intent.getStringExtra("result")));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_more);
		initTitleView();
		// The group extra is required; without it getName throws.
		GroupVO group = (GroupVO) getIntent().getSerializableExtra("group");
		tv_page_title.setText(group.getName());
		hideRightOperate();
		tv_video_mode = (TextView) findViewById(R.id.tv_video_mode);

		GridLayout grid = (GridLayout) findViewById(R.id.gl_monitors);
		List<GroupDeviceVO> members = group.getDevices();
		// The group needs at least one member, since updateVideoModeText reads the device at
		// location 0.
		for (int i = 0; i < members.size() && i < LOCATIONS; i++) {
			final int location = i;
			GroupDeviceVO member = members.get(i);
			// The member's alias becomes the device name that updateVideoModeText shows.
			DeviceVO vo = new DeviceVO(null, member.getDid(), member.getAlias(), member.getUsername(), member.getPwd());
			vo.setChannel(member.getChannel());
			vo.setLocation(i);
			devices.add(vo);
			// Two members with the same DID and channel would share one key here and in
			// openStreamMap.
			deviceMap.put(vo.getDid() + "_" + vo.getChannel(), vo);
			quality[i] = QUALITY_LD;

			Monitor monitor = new Monitor(this) {
				@Override
				public void updateMoreDataAVInfo(String did, int channel, byte[] datas, int size, int flag, int width,
						int height, int fps, int codec) {
					// Frames are recorded by location, not by the callback's channel, because
					// members from different devices can carry the same channel number.
					record(location, datas, size, flag, width, height);
				}
			};
			monitor.setDID(vo.getDid());
			// The channel is stored as a string and has to parse as an integer.
			monitor.setMchannel(Integer.parseInt(vo.getChannel()));
			monitor.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					locationCurSelected = location;
					updateVideoModeText();
				}
			});
			GridLayout.LayoutParams lp = new GridLayout.LayoutParams(GridLayout.spec(i / 2, 1f), GridLayout.spec(i % 2, 1f));
			lp.width = 0;
			lp.height = 0;
			grid.addView(monitor, lp);
			monitors.add(monitor);
		}

		getSupportFragmentManager().beginTransaction().add(R.id.fl_device_operate, new GroupOperateMoreFragment()).commit();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.Action.RET_OPENSTREAM);
		registerReceiver(receiver, filter);
		for (int i = 0; i < devices.size(); i++) {
			// Each monitor is registered for its own DID and channel before its stream is opened.
			DevicesManage.getInstance().regAVListener(devices.get(i).getDid(), monitors.get(i).getMchannel(), monitors.get(i));
			openVideo(i);
		}
		updateVideoModeText();
	}

	private void openVideo(final int location) {
		final DeviceVO vo = devices.get(location);
		String key = vo.getDid() + "_" + vo.getChannel();
		if (!openStreamMap.containsKey(key)) {
			openStreamMap.put(key, false); // until the stream answers
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// quality[location] is read when the thread runs.
				DevicesManage.getInstance().openVideoStream(vo.getDid(), vo.getChannel(), String.valueOf(quality[location]));
			}
		}).start();
	}

	private synchronized void record(int location, byte[] data, int size, int flag, int width, int height) {
		if (!isOpenVideo[location]) {
			return;
		}
		DeviceVO vo = devices.get(location);
		// A file opens only on a flag-1 frame of a flagged location; it is named from that
		// member's DID and channel, for example d_2_<millis>.mp4 in the Video folder of d.
		if (recordingLocation != location && flag == 1) {
			String dir = Utils.getImageOrVideoPath(this, "Video", vo.getDid());
			PublicFunction.createPath(dir);
			AppCameraShooting.mp4init(dir + vo.getDid() + "_" + vo.getChannel() + "_" + System.currentTimeMillis() + ".mp4",
					1, width, height, 90000, 10);
			recordingLocation = location;
		}
		if (recordingLocation == location) {
			AppCameraShooting.mp4packVideo(data, size, flag == 1 ? 1 : 0);
		}
	}

	public void cutPhoto() {
		DeviceVO vo = devices.get(locationCurSelected);
		String name = vo.getDid() + "_" + vo.getChannel() + "_" + System.currentTimeMillis() + ".jpg";
		if (monitors.get(locationCurSelected).saveCutPicture(this, name)) {
			Toast.makeShort(this, R.string.cut_photo_success);
		} else {
			Toast.makeShort(this, R.string.cut_photo_fail);
		}
	}

	/** Records the selected location; one records at a time. */
	public synchronized void startVideoImage() {
		// Closes the open file, if any, with the stop toast; if recording was started but no
		// flag-1 frame came yet, the old flag is just cleared below with no toast.
		if (recordingLocation >= 0) {
			stopVideoImage();
		}
		// Clearing every flag keeps at most one location flagged, which record relies on to open
		// one file at a time.
		for (int i = 0; i < LOCATIONS; i++) {
			isOpenVideo[i] = false;
		}
		isOpenVideo[locationCurSelected] = true;
		Toast.makeShort(this, R.string.video_start);
		updateVideoModeText();
	}

	public synchronized void stopVideoImage() {
		for (int i = 0; i < LOCATIONS; i++) {
			isOpenVideo[i] = false;
		}
		if (recordingLocation >= 0) {
			AppCameraShooting.mp4close();
			recordingLocation = -1;
		}
		Toast.makeShort(this, R.string.video_stop);
		updateVideoModeText();
	}

	/** The selected device's name and quality, and REC while it records. */
	public void updateVideoModeText() {
		int q = quality[locationCurSelected];
		int text = q == QUALITY_SD ? R.string.quality_sd : q == QUALITY_LD ? R.string.quality_ld : R.string.quality_hd;
		tv_video_mode.setText(devices.get(locationCurSelected).getName() + "  " + getString(text)
				+ (isOpenVideo[locationCurSelected] ? "  " + getString(R.string.video_rec) : ""));
	}

	public void restartVideo() {
		// Reopens the selected location's stream at its stored quality.
		openVideo(locationCurSelected);
	}

	@Override
	protected void onDestroy() {
		// Recording stops first, so the file is closed before listeners and streams go.
		if (recordingLocation >= 0) {
			stopVideoImage();
		}
		unregisterReceiver(receiver);
		for (int i = 0; i < devices.size(); i++) {
			DeviceVO vo = devices.get(i);
			// Each member's listener is removed before its stream is closed.
			DevicesManage.getInstance().unregAVListener(vo.getDid(), monitors.get(i).getMchannel(), monitors.get(i));
			DevicesManage.getInstance().closeVideoStream(vo.getDid(), vo.getChannel());
		}
		super.onDestroy();
	}
}
