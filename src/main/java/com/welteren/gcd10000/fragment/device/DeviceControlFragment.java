/*
 * Gives one device channel pan, tilt, zoom, focus and auto-track controls, sending each command
 * through DevicesManage. Touch events on the nine buttons record the held view in volatile fields.
 * A background thread started in onActivityCreated reads those fields and issues the matching
 * command, so the command calls come from that thread rather than from the touch handler. Device
 * replies arrive as broadcasts on a receiver that is registered with the activity and are only
 * logged. onDestroy ends the loop and unregisters the receiver.
 */
package com.welteren.gcd10000.fragment.device;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.entity.PTZInfoVO;

/**
 * PTZ panel for one device channel. Commands are sent by a background loop that repeats the held
 * button's command while a finger is down; auto is sent once per press.
 */
public class DeviceControlFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {

	private static final String TAG = DeviceControlFragment.class.getSimpleName();
	/**
	 * Device id read from the fragment arguments and passed with every command; it stays null if
	 * there are no arguments.
	 */
	private String DID;
	/**
	 * The default "0" is kept only when the fragment has no arguments; otherwise the channel is
	 * whatever the "channel" argument holds.
	 */
	private String channel = "0";
	/**
	 * Sent unchanged with every normal command; nothing in this class changes it.
	 */
	private String speed = "10";
	private ImageView iv_ptz_up;
	private ImageView iv_ptz_left;
	private ImageView iv_ptz_auto;
	private ImageView iv_ptz_right;
	private ImageView iv_ptz_down;
	private ImageView iv_zoom_reduce;
	private ImageView iv_zoom_plus;
	private ImageView iv_focus_reduce;
	private ImageView iv_focus_plus;
	/**
	 * Flipped on each auto press: true means start_run was the last track command sent, so the
	 * next press sends stop_run.
	 */
	private boolean isTrack = false;
	/**
	 * Written on the UI thread by every touch event and read by the loop thread; volatile so the
	 * loop sees the newest value.
	 */
	volatile int viewId = 0;
	/**
	 * True from ACTION_DOWN to ACTION_UP for any button except auto; while it is true, each loop
	 * pass resends the command.
	 */
	volatile boolean isPTZOpreate = false;
	/**
	 * One-shot flag set on each ACTION_DOWN, so a tap shorter than one loop pass still produces a
	 * command.
	 */
	private volatile boolean isPressPending = false;
	/**
	 * The loop runs while this is true; onDestroy clears it, and the thread ends after its current
	 * sleep.
	 */
	private volatile boolean isThreadExit = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_device_control, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		regFilter();
		// The thread starts last, after initView has read DID and channel, so the first command it
		// sends already has both values.
		threadPTZOpreate();
	}

	protected void initView() {
		iv_ptz_up = (ImageView) getView().findViewById(R.id.iv_ptz_up);
		iv_ptz_left = (ImageView) getView().findViewById(R.id.iv_ptz_left);
		iv_ptz_auto = (ImageView) getView().findViewById(R.id.iv_ptz_auto);
		iv_ptz_right = (ImageView) getView().findViewById(R.id.iv_ptz_right);
		iv_ptz_down = (ImageView) getView().findViewById(R.id.iv_ptz_down);
		iv_zoom_reduce = (ImageView) getView().findViewById(R.id.iv_zoom_reduce);
		iv_zoom_plus = (ImageView) getView().findViewById(R.id.iv_zoom_plus);
		iv_focus_reduce = (ImageView) getView().findViewById(R.id.iv_focus_reduce);
		iv_focus_plus = (ImageView) getView().findViewById(R.id.iv_focus_plus);
		// Each button gets both listeners, but touches drive the commands; see onTouch.
		loadBtn(iv_ptz_up, iv_ptz_left, iv_ptz_auto, iv_ptz_right, iv_ptz_down,  iv_focus_plus,iv_focus_reduce, iv_zoom_plus, iv_zoom_reduce);
		Bundle arguments = getArguments();
		if (arguments != null) {
			DID = arguments.getString("DID");
			channel = arguments.getString("channel");
		}
	}

	private void loadBtn(ImageView... btns) {
		for (ImageView iv : btns) {
			iv.setOnClickListener(this);
			iv.setOnTouchListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// This runs the same dispatch as the loop. Because onTouch returns true for every event, a
		// finger tap does not trigger this click handler and reaches the device only through the
		// loop.
		ptzOperate(id);
	}

	private void ptzOperate(int id) {
		if (id == R.id.iv_ptz_up) {
			ptzNormal(channel, "up");
		} else if (id == R.id.iv_ptz_left) {
			ptzNormal(channel, "left");
		} else if (id == R.id.iv_ptz_auto) {
			// Auto toggles tracking instead of sending a direction, so each auto press must reach
			// here exactly once.
			if (!isTrack) {
				isTrack = true;
				ptzTrack("start_run");
			} else {
				isTrack = false;
				ptzTrack("stop_run");
			}
		} else if (id == R.id.iv_ptz_right) {
			ptzNormal(channel, "right");
		} else if (id == R.id.iv_ptz_down) {
			ptzNormal(channel, "down");
		} else if (id == R.id.iv_zoom_reduce) {
			ptzNormal(channel, "zoomout"); // 事实是缩小
		} else if (id == R.id.iv_zoom_plus) {
			ptzNormal(channel, "zoomin"); // 事实是放大
		} else if (id == R.id.iv_focus_reduce) {
			ptzNormal(channel, "focus_near");
		} else if (id == R.id.iv_focus_plus) {
			ptzNormal(channel, "focus_far");
		}
	}

	private void ptzTrack(String cmd) {
		DevicesManage.getInstance().ptzTrack(DID, channel, cmd, "0");
	}

	private void ptzNormal(String channel, String cmd) {
		DevicesManage.getInstance().ptzNormal(DID, channel, cmd, speed, "50");
	}

	private void threadPTZOpreate() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Each pass sends the held button's command, then sleeps 550 ms, so a button held
				// for 2 s sends about four commands. A press released before the loop checks the
				// flag is still sent once, and auto is sent once per press.
				while (isThreadExit) {
						// Clearing the pending flag before the call means later passes send again
						// only while a non-auto button is still held.
						if (isPTZOpreate || isPressPending) {
							isPressPending = false;
							ptzOperate(viewId);
						}
					try {
						Thread.sleep(550);
					} catch (Exception e) {
					}
				}

			}
		}).start();

	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Set on every action, including moves, so the loop always targets the view of the latest
		// event.
		viewId = v.getId();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:// 按住事件发生后执行代码的区域
			isPressPending = true;
			// Auto is left out of the repeat so that holding it does not switch tracking on and
			// off on every pass.
			isPTZOpreate = viewId != R.id.iv_ptz_auto;
			break;
		case MotionEvent.ACTION_UP:// 抬起事件发生后执行代码的区域
			Log.e("Gview", "ACTION_UP");
			// Any release clears repeating, whichever button it comes from.
			isPTZOpreate = false;
			break;
		default:
			break;
		}
		// Consuming every event keeps the view's default touch handling, and therefore its click,
		// from running.
		return true;
	}

	private boolean isRegFilter = false;

	public void regFilter() {
		isRegFilter = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welteren.gcd10000.RET_PTZ_NORMAL");
		filter.addAction("com.welteren.gcd10000.RET_PTZ_TRACK");
		filter.addAction("com.welteren.gcd10000.RET_PTZ_CAP");
		getActivity().registerReceiver(receiver, filter);
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Normal and track replies are only logged; they do not change any state here.
			if (intent.getAction().equals("com.welteren.gcd10000.RET_PTZ_NORMAL")) {
				String result = intent.getStringExtra("result");
				Log.e(TAG, "RET_PTZ_NORMAL result:" + result);
			} else if (intent.getAction().equals("com.welteren.gcd10000.RET_PTZ_TRACK")) {
				String result = intent.getStringExtra("result");
				Log.e(TAG, "RET_PTZ_TRACK result:" + result);
			} else if (intent.getAction().equals("com.welteren.gcd10000.RET_PTZ_CAP")) {
				String result = intent.getStringExtra("result");
				// Capabilities are parsed only on an "ok" result, and the resulting object is
				// logged but not kept.
				if ("ok".equals(result)) {
					String ptzSupport = intent.getStringExtra("ptzSupport");
					String homeSupport = intent.getStringExtra("homeSupport");
					String maxPresetCnt = intent.getStringExtra("maxPresetCnt");
					String maxTrackCnt = intent.getStringExtra("maxTrackCnt");
					String maxCruiseCnt = intent.getStringExtra("maxCruiseCnt");
					PTZInfoVO ptzInfoVO = new PTZInfoVO(DID, channel,
							Boolean.valueOf(ptzSupport),
							Boolean.valueOf(homeSupport),
							Integer.valueOf(maxPresetCnt),
							Integer.valueOf(maxTrackCnt),
							Integer.valueOf(maxCruiseCnt));
					Log.e(TAG, "ptzInfoVO:" + ptzInfoVO.toString());
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the command loop; a command already in flight still completes.
		isThreadExit = false;
		if (isRegFilter)
			getActivity().unregisterReceiver(receiver);
	}
}
