package com.welteren.c365.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.welteren.c365.R;
import com.welteren.c365.model.DeviceInfo;
import com.welteren.c365.model.MonitorInfo;
import com.welteren.c365.util.MediaManager;
import com.welteren.c365.util.ToastUtil;
import com.welteren.c365.view.PageIndicatorsView;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.widget.MonitorView;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

/*
 * Live view logic for switching channel layouts, PTZ, zoom, audio, recording
 * and closing video streams.
 */
public class LiveViewFragment extends BaseFragment implements View.OnClickListener, IAVListener {
	private enum ChannelType {
		ONE, FOUR, NINE, HEX
	}

	private TextView mTitle;
	private boolean isSupportPTZ = false;// 是否支持云台
	private int channelSupportAudio = -1;// 哪个通道开启了音频传输
	/**
	 * This 1x1 bitmap is drawn into a slot when its stream closes, so the last frame does not stay
	 * on screen.
	 */
	private Bitmap initBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
	/* 控制栏切换显示 */
	private int controlBarView = 20;// 默认为20，云台视图为30，画质视图为10
	/* 录像标示 */
	private boolean isRecording = false;

	private PageIndicatorsView indicatorsView;
	private PageIndicatorsView indicatorsViewLand;

	/* 当前选中的摄像头和支持摄像头 */
	private MonitorInfo curSelectedMonitor;
	private boolean isSupportZoom = false; // 电子放大
	private boolean isSupportAudio = false;

	/**
	 * A capacity of 16 matches the largest layout, HEX.
	 */
	private ArrayList<MonitorInfo> devices = new ArrayList<MonitorInfo>(16);
	private ArrayList<MonitorInfo> playDevices;// 正在播放的摄像头
	private ArrayList<MonitorInfo> totalDevices;// 总的的通道
	private ArrayList<MonitorInfo> selectedDevices= new ArrayList<MonitorInfo>(16);// 被选上的通道
	private int channelCurSelected = 0;// 当前选择通道位置
	private int channelTotal = 4;// 总共通道数,默认为一页通道
	private ChannelType channelType, isInitMode;// 是否实时视图1,4,9,16多通道视图
	private Timer mTimer;

	private RelativeLayout showPtz;
	private RelativeLayout land_showPtz;
	private LinearLayout monitorContent;
	private MonitorView monitorView;

	private void resetPTZControl() {
		// PTZ cannot be toggled while recording.
		if (isRecording) {
			ToastUtil.showToast(mActivity, getString(R.string.record_ing));
		} else {
			// Zoom is turned off first, because entering PTZ changes the layout under it.
			if (isSupportZoom) {
				curSelectedMonitor.getMonitor().support_zoom = false;
				changeZoomStatus(false);
				isSupportZoom = false;
				mTitle.setText(R.string.real_preview);
			}
			// controlBarView toggles between 30 (PTZ) and 20. Entering PTZ from a four- or
			// nine-channel view switches to a single channel. Leaving restores the layout saved in
			// isInitMode.
			if (controlBarView != 30) {
				controlBarView = 30;
				if (channelType == ChannelType.FOUR) {
					viewOneChannel();
				} else if (channelType == ChannelType.NINE) {
					viewOneChannelbyInitMode();
				}
				curSelectedMonitor.getMonitor().isPTZCap = true;
				ptzAutoOpt();
				showPtz.setVisibility(View.VISIBLE);
				isSupportPTZ = true;
			} else {
				controlBarView = 20;
				curSelectedMonitor.getMonitor().isPTZCap = false;
				if (isInitMode == ChannelType.FOUR) {
					viewFourChannel();
				} else if (isInitMode == ChannelType.NINE) {
					viewNineChannel();
				}
				closeOperateFocus();
				isSupportPTZ = false;
			}
			resetControlBarStatus();
		}
	}

	private void resetPTZControlLand() {
		if (isRecording) {
			ToastUtil.showToast(mActivity, getString(R.string.record_ing));
		} else {
			if (isSupportZoom) {
				curSelectedMonitor.getMonitor().support_zoom = false;
				changeZoomStatus(false);
				isSupportZoom = false;
				mTitle.setText(R.string.real_preview);
			}
			if (controlBarView != 30) {
				controlBarView = 30;
				if (channelType == ChannelType.FOUR) {
					viewOneChannel();
				} else if (channelType == ChannelType.NINE) {
					viewOneChannelbyInitMode();
				}
				curSelectedMonitor.getMonitor().isPTZCap = true;
				ptzAutoOptLand();
				land_showPtz.setVisibility(View.VISIBLE);
				isSupportPTZ = true;
			} else {
				controlBarView = 20;
				curSelectedMonitor.getMonitor().isPTZCap = false;
				if (isInitMode == ChannelType.FOUR) {
					viewFourChannel();
				} else if (isInitMode == ChannelType.NINE) {
					viewNineChannel();
				}
				closeOperateFocusLand();
				isSupportPTZ = false;
			}
			resetControlBarStatus();
		}
	}

	private void closeAllVideo(boolean isResetView, boolean isInitView) {
		// Any running timer is stopped before the view changes, so it cannot act on slots that are
		// being torn down.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		// The layout is forced back to four channels before any stream is closed.
		if (channelType != ChannelType.FOUR) {
			channelType = ChannelType.FOUR;
			modeChange(channelType);
		}
		// .关闭录像
		if (isRecording) {
			// The recording file is saved only if the selected monitor itself was recording. The
			// global flag is cleared either way.
			if (curSelectedMonitor.isRecording()) {
				MediaManager.saveRecordOver();
			}
			curSelectedMonitor.setRecording(false);
			changeRecordStatus(false);
			isRecording = false;
			monitorView.setViewVisibility(18000, View.GONE,
					curSelectedMonitor.getPosition());
		}
		// 取消数字放大
		if (isSupportZoom) {
			curSelectedMonitor.getMonitor().support_zoom = false;
			changeZoomStatus(false);
			isSupportZoom = false;
			mTitle.setText(R.string.real_preview);
		}
		if (controlBarView != 20) {
			controlBarView = 20;
		resetControlBarStatus();
		}
		// 取消云台
		if (isSupportPTZ) {
			curSelectedMonitor.getMonitor().isPTZCap = false;
			if (isScreenLandscape()) {
				closeOperateFocusLand();
			} else {
				closeOperateFocus();
			}
			isSupportPTZ = false;
		}

		// 取消声音传输
		if (isSupportAudio) {
			isSupportAudio = false;
			DevicesManage.getInstance().closeAudioStream(
					curSelectedMonitor.getDid(),
					String.valueOf(curSelectedMonitor.getChannel()));
			changeAudioStatus(false);
		}

		// playDevices must not be cleared inside this loop, since changing the list during a
		// for-each throws ConcurrentModificationException. It is cleared after the loop, together
		// with the other lists.
		for (MonitorInfo playDevice : playDevices) {
			String did = playDevice.getDid();
			int channel = playDevice.getChannel();
			// The frame listener is removed before the stream is closed, so no late frame can land
			// on the slot after the blank bitmap has been drawn.
			DevicesManage.getInstance().unregAVListener(did,
					channel, playDevice.getMonitor());
			unregisterDevice(did,this);
			DevicesManage.getInstance().closeVideoStream(did, String.valueOf(channel));
			playDevice.getMonitor().updateMoreVFrame(did, channel,
					initBitmap);
			// The channel is marked free so that it can be opened again later.
			FList.getInstance().setChannelIsUsed(did, channel, false);
			playDevice.clear();
		}

		if (isScreenLandscape()) {
			landscapeScreen();
		}
		if (isResetView) {
			channelCurSelected = 0;
			channelTotal = 4;
			devices.clear();
			monitorContent.removeAllViews();
			monitorView = new MonitorView(mActivity);
			// The slots are rebuilt as empty placeholders, each numbered by its position i.
			// curSelectedMonitor is then moved to the first one, so later calls never touch a
			// monitor from the old view.
			for (int i = 0; i < channelTotal; i++) {
				devices.add(new MonitorInfo("", 0, "", i));
			}
			if (isInitView) {
				openNoDataPlay();
			}
			curSelectedMonitor = devices.get(channelCurSelected);
			// With the default channelTotal of 4, 4 / 4 gives one indicator page, starting at page
			// 0.
			indicatorsView.setPageInfo(channelCurSelected, channelTotal / 4);
			indicatorsViewLand.setPageInfo(channelCurSelected, channelTotal / 4);
		}
		playDevices.clear();
		totalDevices.clear();
		selectedDevices.clear();

	}

	private void openNoDataPlay() {
		if(devices.isEmpty()){
			return;
		}
		// Monitors are created only when the first slot has none. The list returned must hold at
		// least channelTotal entries.
		if (devices.get(0).getMonitor() == null) {
			List<Monitor> monitorList = monitorView.createFourMonitor(
					monitorContent, devices, channelCurSelected, channelTotal);
			for (int i = 0; i < channelTotal; i++) {
				devices.get(i).setMonitor(monitorList.get(i));
			}
			Monitor[] monitors = monitorList.toArray(new Monitor[0]);
			touchOperateListener(monitors);
		}

	}

	private void closeAllVideoByInitMode(boolean isResetView,
			ChannelType initMode, boolean isInitView) {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		// isInitMode is updated only when the mode actually changes. It records the layout to
		// restore after a single-channel view.
		if (channelType != initMode) {
			modeChange(initMode);
			channelType = initMode;
			// 记录保存初始最初始的模式,根据这个变量来还原以前界面
			isInitMode = initMode;
		}
		if (isRecording) {
			if (curSelectedMonitor.isRecording()) {
				MediaManager.saveRecordOver();
			}
			curSelectedMonitor.setRecording(false);
			changeRecordStatus(false);
			isRecording = false;
			monitorView.setViewVisibility(18000, View.GONE,
					curSelectedMonitor.getPosition());
		}
		if (isSupportZoom) {
			curSelectedMonitor.getMonitor().support_zoom = false;
			changeZoomStatus(false);
			isSupportZoom = false;
			mTitle.setText(R.string.real_preview);
		}
		if (controlBarView != 20) {
			controlBarView = 20;
			resetControlBarStatus();
		}
		// 取消云台
		if (isSupportPTZ) {
			curSelectedMonitor.getMonitor().isPTZCap = false;
			if (isScreenLandscape()) {
				closeOperateFocusLand();
			} else {
				closeOperateFocus();
			}
			isSupportPTZ = false;
		}
		// 取消声音传输
		if (isSupportAudio) {
			isSupportAudio = false;
			DevicesManage.getInstance().closeAudioStream(
					curSelectedMonitor.getDid(),
					String.valueOf(curSelectedMonitor.getChannel()));
			changeAudioStatus(false);
		}
		for (MonitorInfo playDevice : playDevices) {
			String did = playDevice.getDid();
			int channel = playDevice.getChannel(); 
			DevicesManage.getInstance().unregAVListener(did,
					channel, playDevice.getMonitor());		
			unregisterDevice(did,this);
			DevicesManage.getInstance().closeVideoStream(did,  String.valueOf(channel));
			playDevice.getMonitor().updateMoreVFrame(did, channel,
					initBitmap);
			FList.getInstance().setChannelIsUsed(did, channel, false);
			playDevice.clear();
		}

		if (isResetView) {
			channelCurSelected = 0;
			// For ONE or FOUR, channelTotal keeps whatever value it already had.
			if (initMode == ChannelType.NINE) {
				channelTotal = 9;
			} else if (initMode == ChannelType.HEX) {
				channelTotal = 16;
			}
			devices.clear();
			monitorContent.removeAllViews();
			monitorView = new MonitorView(mActivity);
			for (int i = 0; i < channelTotal; i++) {
				devices.add(new MonitorInfo("", 0, "", i));
			}
			if (isInitView) {
				openNoDataPlayByInitMode(initMode);
			}
			curSelectedMonitor = devices.get(channelCurSelected);
			// The page index is 0 / channelTotal = 0 and the page count is channelTotal /
			// channelTotal = 1. For 9 or 16 channels the indicator always shows a single page.
			indicatorsView.setPageInfo(channelCurSelected / channelTotal,  channelTotal / channelTotal);
			indicatorsViewLand.setPageInfo(channelCurSelected/ channelTotal, channelTotal / channelTotal);
		}

		playDevices.clear();
		totalDevices.clear();
		selectedDevices.clear();

	}

	private void openNoDataPlayByInitMode(ChannelType initMode) {
		if(devices.isEmpty()){
			return;
		}
		if (devices.get(0).getMonitor() == null) {
			List<Monitor> monitors = null;
			// Only NINE and HEX build monitors here. For any other mode, monitors stays null and
			// the loop below cannot run, so callers must pass one of these two.
			if (initMode == ChannelType.NINE) {
				monitors = monitorView.createNineMonitor(monitorContent,
						devices, channelCurSelected, channelTotal);
			} else if (initMode == ChannelType.HEX) {
				monitors = monitorView.createHexMonitor(monitorContent, devices,
						channelCurSelected, channelTotal);
			}
			for (int i = 0; i < channelTotal; i++) {
				devices.get(i).setMonitor(monitors.get(i));
			}
			// Touch handling is attached to the newly created monitors.
			touchOperateListener(monitors.toArray(new Monitor[0]));
		}

	}

	
	
	private void closeSingleVideo( MonitorInfo curSelinfo,boolean isAddChannel) {
			// Placeholder slots have an empty did, so closing one does nothing.
			if(curSelinfo==null||TextUtils.isEmpty(curSelinfo.getDid())){
				return;
			}
			if (isRecording) {
				if (curSelinfo.isRecording()) {
					MediaManager.saveRecordOver();
				}
				curSelinfo.setRecording(false);
				changeRecordStatus(false);
				isRecording = false;
				monitorView.setViewVisibility(18000, View.GONE,
						curSelinfo.getPosition());
			}
			
			if (controlBarView != 20) {
				controlBarView = 20;
				resetControlBarStatus();
			}
			// 如果已经开启数字放大
			if (isSupportZoom) {
				curSelinfo.getMonitor().support_zoom = false;
				changeZoomStatus(false);
				isSupportZoom = false;
				mTitle.setText(R.string.real_preview);
			}
			// 如果已经开启ptz
			if (isSupportPTZ) {
				curSelinfo.getMonitor().isPTZCap = false;
				if (isScreenLandscape()) {
					closeOperateFocusLand();
				} else {
					closeOperateFocus();
				}
				isSupportPTZ = false;
			}
							
			// 取消数字双向语音传输
			String did=curSelinfo.getDid();
			int channel=curSelinfo.getChannel();
			DeviceInfo deviceInfo = curSelinfo.getDeviceInfo();
			String channelStr = String.valueOf(channel);
			DevicesManage.getInstance().unregAVListener(did,
					channel, curSelinfo.getMonitor());

			// deviceInfo must not be null at this point.
			if (deviceInfo.getChannelSize() > 1 && deviceInfo.isOpenMask()) {
				ArrayList<Integer> temp = new ArrayList<Integer>();
				temp.add(channel);
				// Masked devices with more than one channel close the video stream with a channel
				// string built from the channel size. The audio stream below still uses the plain
				// channel number.
				channelStr = getChannel(temp, deviceInfo.getChannelSize());
			}
			if (isSupportAudio) {
				isSupportAudio = false;
				changeAudioStatus(false);
				DevicesManage.getInstance().closeAudioStream(did,
						String.valueOf(channel));
			}
			DevicesManage.getInstance().closeVideoStream(did, channelStr);
			
			// The blank frame replaces the last image in this slot.
			curSelinfo.getMonitor().updateMoreVFrame(did, channel, initBitmap);
			if (playDevices.contains(curSelinfo)) {
				playDevices.remove(curSelinfo);
			}
			monitorView.setViewVisibility(15000, View.VISIBLE,
					curSelinfo.getPosition());
			monitorView.setViewVisibility(16000, View.GONE,
					curSelinfo.getPosition());
			monitorView.setViewVisibility(19000, View.GONE,
					curSelinfo.getPosition());
			monitorView.setTextTitle(curSelinfo.getPosition(), "");
			FList.getInstance().setChannelIsUsed(did, channel, false);
			curSelinfo.clear();
			boolean hasOne=false;
			if(playDevices.size()>0){hasOne=true;}
			// The default four-slot layout is rebuilt only when no stream is left playing, this is
			// not part of adding a channel, and at least four slots exist.
			if(!hasOne){//if all close opendefault layout
			if (devices.size() >= 4&&!isAddChannel) { 
			channelCurSelected = 0;
			channelTotal = 4;
			devices.clear();
			monitorContent.removeAllViews();
			monitorView = new MonitorView(mActivity);
			for (int i = 0; i < channelTotal; i++) {
				devices.add(new MonitorInfo("", 0, "", i));
			}
			List<Monitor> monitorList = monitorView.createFourMonitor(monitorContent, devices,
					channelCurSelected, channelTotal);
			for (int i = 0; i < channelTotal; i++) {
				devices.get(i).setMonitor(monitorList.get(i));
			}
			Monitor[] monitors = monitorList.toArray(new Monitor[0]);
			touchOperateListener(monitors);

			indicatorsView.setPageInfo(channelCurSelected, channelTotal / 4);
			indicatorsViewLand.setPageInfo(channelCurSelected, channelTotal / 4);
			
			if (channelType != ChannelType.FOUR) {
				channelType = ChannelType.FOUR;
				isInitMode = ChannelType.FOUR;
				modeChange(channelType);
			}
			totalDevices.clear();
			selectedDevices.clear();
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			if (isScreenLandscape()) {
				landscapeScreen();
			}
			
		}}}

	private void singleRecording() {
		DeviceInfo deviceInfo = curSelectedMonitor.getDeviceInfo();
		if (deviceInfo != null) {
			int channel = curSelectedMonitor.getChannel();
			// Recording cannot start until the channel is marked in use. Until then the user only
			// sees the loading toast.
			if (!deviceInfo.isChannelUsed(channel)) {
				ToastUtil.showToast(mActivity, getString(R.string.loading));
				return;
			}
			// Zoom, the PTZ bar and the quality bar are all turned off before recording is
			// toggled.
			if (isSupportZoom) {
				curSelectedMonitor.getMonitor().support_zoom = false;
				changeZoomStatus(false);
				isSupportZoom = false;
				mTitle.setText(R.string.real_preview);
			}
			if (controlBarView != 20) {
				controlBarView = 20;
				resetControlBarStatus();
			}
			if (isSupportPTZ) {
				curSelectedMonitor.getMonitor().isPTZCap = false;
				if (isScreenLandscape()) {
					closeOperateFocusLand();
				} else {
					closeOperateFocus();
				}
				isSupportPTZ = false;
			}
			if (isRecording) {
				if (curSelectedMonitor.isRecording()) {
					MediaManager.saveRecordOver();
				}
				curSelectedMonitor.setRecording(false);
				changeRecordStatus(false);
				isRecording = false;
				monitorView.setViewVisibility(18000, View.GONE,
						curSelectedMonitor.getPosition());
			} else {
				changeRecordStatus(true);
				isRecording = true;
				monitorView.setViewVisibility(18000, View.VISIBLE,
						curSelectedMonitor.getPosition());
			}
		}
	}

	private void resetSupportZoom() {
		if (isSupportZoom) {
			curSelectedMonitor.getMonitor().setZoomOut();
			changeZoomStatus(false);
			isSupportZoom = false;
			// When PTZ is still active, the single-channel view is kept because PTZ needs it. The
			// multi-channel layout is restored only otherwise.
			if (!isSupportPTZ) {
				if (isInitMode == ChannelType.FOUR) {
					viewFourChannel();
				} else if (isInitMode == ChannelType.NINE) {
					viewNineChannel();
				} else if (isInitMode == ChannelType.HEX) {
					viewHexChannel();
				}
			}
			mTitle.setText(R.string.real_preview);
		} else {
			if (isInitMode == ChannelType.FOUR) {
				viewOneChannel();
			} else {
				viewOneChannelbyInitMode();
			}
			curSelectedMonitor.getMonitor().support_zoom = true;
			changeZoomStatus(true);
			isSupportZoom = true;
			mTitle.setText(R.string.electronic_enlargement);
		}
	}

	private void resetSupportAudio() {
		if (isSupportAudio) {
			isSupportAudio = false;
			DevicesManage.getInstance().closeAudioStream(
					curSelectedMonitor.getDid(),
					String.valueOf(curSelectedMonitor.getChannel()));
			changeAudioStatus(false);
		} else {
			isSupportAudio = true;
			DevicesManage.getInstance().openAudioStream(
					curSelectedMonitor.getDid(),
					String.valueOf(curSelectedMonitor.getChannel()));
			// This records the selected slot index when audio opens. It is not reset when audio
			// closes.
			channelSupportAudio = channelCurSelected;
			changeAudioStatus(true);
		}
	}

	private void screenShots(Context context, String did, int channel,
			Bitmap bitmap) {
		// Screenshots need mounted external storage. Otherwise only a toast is shown.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			ToastUtil.showToast(getActivity(),
					getText(R.string.tips_no_sdcard).toString());
		} else if (MediaManager.saveScreenShot(context, did, channel, bitmap,
				curSelectedMonitor.getNickName())) {
			ToastUtil.showToast(getActivity(),
					getText(R.string.tips_snapshot_ok).toString());
		} else {
			ToastUtil.showToast(getActivity(),
					getText(R.string.tips_snapshot_failed).toString());
		}
	}

	private void registerDevice(String did, IAVListener cb) {
		// Empty dids are skipped. The listener is registered with the fixed channel argument
		// 10000.
		if (!TextUtils.isEmpty(did)) {
			DevicesManage.getInstance().regAVListener(
					did,  10000,
					cb);
		}
	}

	private void unregisterDevice(String did, IAVListener cb) {
		// This must pass the same channel argument as registerDevice so that the same registration
		// is removed.
		if (!TextUtils.isEmpty(did)) {
			DevicesManage.getInstance().unregAVListener(
					did,  10000,
					cb
			);
		}
	}

	private void keepOnlyHigh() {
		Iterator<MonitorInfo> iterator = playDevices.iterator();
		while (iterator.hasNext()) {
			MonitorInfo playDevice = iterator.next();
			// Only the first stream found at quality 6 is lowered to 5, because the loop breaks
			// after one change. Unmasked devices reopen the stream at the new quality. Masked
			// devices send a quality setting instead.
			if (playDevice.getQuality() == 6) {
				playDevice.setQuality(5);
				DeviceInfo deviceInfo = playDevice.getDeviceInfo();
				if (!deviceInfo.isOpenMask()) {
					openVideoStream(playDevice.getDid(),
							String.valueOf(playDevice.getChannel()),
							playDevice.getQuality());
				} else {
					setImageQuality(playDevice, 5);
				}
				break;
			}
		}
	}

	private void setImageQuality(MonitorInfo playDevice, int quality) {
		String json = String.valueOf(quality);
		playDevice.setQuality(quality);
		DevicesManage.getInstance().setDeviceImageQuality(
				playDevice.getDid(), playDevice.getChannel(),
				json);
	}

	private void setImageQuality(int quality) {
		String json = String.valueOf(quality);
		// The quality is stored locally before the request is sent.
		curSelectedMonitor.setQuality(quality);
		monitorView.setViewVisibility(16000, View.VISIBLE,
				curSelectedMonitor.getPosition());
		DevicesManage.getInstance().setDeviceImageQuality(
				curSelectedMonitor.getDid(),
				curSelectedMonitor.getChannel(), json);
	}

	private void queryVideoQuality(MonitorInfo monitorInfo) {
		// The quality bar is blocked while recording, just as PTZ is.
		if (isRecording) {
			ToastUtil.showToast(mActivity, getString(R.string.record_ing));
			return;
		}
		// A first press turns PTZ off and asks the device for its current quality. A second press
		// returns the bar to the default state.
		if (controlBarView != 10) {
			curSelectedMonitor.getMonitor().isPTZCap = false;
			isSupportPTZ = false;
			if (isScreenLandscape()) {
				closeOperateFocusLand();
			} else {
				closeOperateFocus();
			}
			controlBarView = 10;
			String did = monitorInfo.getDid();
			int channel = monitorInfo.getChannel();
			DevicesManage.getInstance().getDeviceImageQuality(
					did, String.valueOf(channel));
		} else {
			controlBarView = 20;
		}
		resetControlBarStatus();
	}

	private void openVideoStream(String did, String channel, int quality) {
		// Each call starts its own thread. The caller returns before the stream opens, and two
		// calls are not ordered against each other.
		new Thread(new StartVideo(did, channel, String.valueOf(quality)))
				.start();
	}

	public final class StartVideo implements Runnable {
		private String did;
		private String channel;
		private String quality;

		public StartVideo(String did, String channel, String quality) {
			this.did = did;
			this.channel = channel;
			this.quality = quality;
		}

		@Override
		public void run() {
			DevicesManage.getInstance().openVideoStream(did,
					channel, quality);
		}
	}

	private void getVideoQuility(String did, String channel) {
		new Thread(new GetQuility(did, channel)).start();
	}

	public final class GetQuility implements Runnable {
		private String did;
		private String channel;

		public GetQuility(String did, String channel) {
			super();
			this.did = did;
			this.channel = channel;
		}

		@Override
		public void run() {
			DevicesManage.getInstance().getDeviceImageQuality(
					did,channel);
		}
	}

}
