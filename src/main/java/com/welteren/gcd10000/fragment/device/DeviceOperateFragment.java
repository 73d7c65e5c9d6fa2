/*
 * Runs the media controls under the live view: snapshot, recording, audio monitoring and
 * image-quality choice, all carried out through the hosting DeviceInfoActivity or DevicesManage.
 * Every button is ignored with a toast until the activity reports an open stream. Quality changes
 * follow this path: a popup pick writes activity.quality, setImageQuality sends it to the device,
 * and an "ok" reply on the broadcast receiver updates the icon, label and popup, then restarts the
 * video. Audio works the same way, toggled by a click and confirmed by a broadcast. The receiver
 * is registered in setUpView and removed in onDestroy.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welteren.core.utils.FieldUtils;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.DeviceInfoActivity;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.entity.ImageQualityVO;
import com.welteren.gcd10000.entity.PopupMenuVO;
import com.welteren.gcd10000.widget.PopupMenuOperate;
import com.lingdian.common.tools.util.Tools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("ShowToast")
public class DeviceOperateFragment extends Fragment implements View.OnClickListener {

	private String DID;
	/**
	 * The host activity is cast to DeviceInfoActivity, so this fragment can only be placed in that
	 * activity.
	 */
	private DeviceInfoActivity activity;
	private ImageView iv_cut_photo, iv_album_video, iv_image_quality, iv_monitor;
	private TextView tv_image_quality;
	/**
	 * Created in initQualityDefault during onActivityCreated; the quality button relies on it
	 * already existing.
	 */
	public PopupMenuOperate popupMenuOperate;
	/**
	 * Last quality settings received from the device; while it is null, setImageQuality sends only
	 * the bare quality number.
	 */
	private ImageQualityVO imageQuality;
	/**
	 * Quality codes shared with the device and with activity.quality. Any value that is neither SD
	 * nor LD is shown as HD.
	 */
	private static final int QUALITY_SD = 1;
	private static final int QUALITY_LD = 5;
	private static final int QUALITY_HD = 6;
	private boolean isRegFilter = false;
	/**
	 * True means the next monitor click opens audio. The flag flips as soon as the request is
	 * sent, before any reply arrives.
	 */
	private boolean isOpenAudio = true;
	/**
	 * Time of the last recording start, in milliseconds. It starts at 0, so the first start is
	 * always allowed.
	 */
	private long timeLastOperate;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_device_operate, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (DeviceInfoActivity) getActivity();
		initView();
		setUpView();
	}

	protected void initView() {
		iv_cut_photo = (ImageView) getView().findViewById(R.id.iv_cut_photo);
		iv_album_video = (ImageView) getView().findViewById(R.id.iv_album_video);
		iv_monitor = (ImageView) getView().findViewById(R.id.iv_monitor);
		iv_monitor.setImageDrawable(getResources().getDrawable(R.drawable.monitor_close));// 设置默认的关闭监听图标
		iv_image_quality = (ImageView) getView().findViewById(R.id.iv_image_quality);
		tv_image_quality = (TextView) getView().findViewById(R.id.tv_image_quality);
		iv_image_quality.setOnClickListener(this);
		iv_monitor.setOnClickListener(this);
		iv_cut_photo.setOnClickListener(this);
		iv_album_video.setOnClickListener(this);

	}

	private void setUpView() {
		// Registering before reading DID means any later onDestroy unregisters the receiver, even
		// when the arguments are missing.
		regFilter();
		DID = getArguments().getString("DID");
		initQualityDefault();
	}

	@Override
	public void onClick(View v) {
		if (!activity.bOpenStream) {
			Toast.makeShort(getActivity(), R.string.no_video);
		} else {
			int id = v.getId();
			if (id == R.id.iv_image_quality) {
				popupMenuOperate.showLocation(iv_image_quality, -190);
			} else if (id == R.id.iv_monitor) {
				audioOperate();
			} else if (id == R.id.iv_cut_photo) { 
				activity.cutPhoto();
			} else if (id == R.id.iv_album_video) {
				if (!activity.isOpenVideo) {
					// Starts are throttled to one every 10 000 ms. For example, a start at t=0 and
					// a stop at t=3 s leave a retry at t=7 s refused with a toast, while a retry
					// at t=10 s passes. Stopping is never throttled.
					if (System.currentTimeMillis() - timeLastOperate >= 10 * 1000) { 
						timeLastOperate = System.currentTimeMillis();
						activity.startVideoImage();
					} else {
						Toast.makeShort(getActivity(), R.string.operator_too_fast);
					}
				} else { 
					activity.stopVideoImage();
				}
			}
		}
	}

	private void audioOperate() {
		if (isOpenAudio) {
			isOpenAudio = false;
			// Request only: the icon changes in openAudioResult, and a failed open resets
			// isOpenAudio there.
			DevicesManage.getInstance().openAudioStream(DID, "0");
		} else {
			isOpenAudio = true;
			DevicesManage.getInstance().closeAudioStream(DID, "0");
		}
	}

	private void setImageQuality() {
		// Quality cannot change while recording. The popup has already written activity.quality by
		// this point, so only the device request is skipped.
		if (activity.isOpenVideo) {
			Toast.makeShort(activity, getString(R.string.videoing_no_quality));
		} else {
			// With no cached settings, the payload is just the number, e.g. "6" for HD.
			String json = String.valueOf(activity.quality);
			if (imageQuality != null) {
				ImageQualityVO.VideoVO video = imageQuality.getVideo();
				video.setQuality(json);
				imageQuality.setVideo(video);
				// Removing "result" and adding channel "0" reshapes the cached reply into a
				// request. If JSON parsing throws, the unedited converted string is still sent.
				json = FieldUtils.convertObject(imageQuality);
				try {
					JSONObject jsonObj = new JSONObject(json);
					jsonObj.remove("result");
					jsonObj.accumulate("channel", "0");
					json = jsonObj.toString();
				} catch (Exception e) {
					Log.e("DeviceOperat", e.toString(), e);
				}
			}
			DevicesManage.getInstance().setDeviceImageQuality(DID, 0, json);
		}
	}

	public void regFilter() {
		isRegFilter = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welteren.gcd10000.RET_GET_DEVICEQUALITY");
		filter.addAction("com.welteren.gcd10000.RET_SET_DEVICEQUALITY"); 
		filter.addAction("com.welteren.gcd10000.RET_AUDIOSTART"); 
		filter.addAction("com.welteren.gcd10000.RET_AUDIOSTOP"); 
		getActivity().registerReceiver(receiver, filter);
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.welteren.gcd10000.RET_GET_DEVICEQUALITY".equals(action)) {
				getImageQualityResult(intent);
			} else if ("com.welteren.gcd10000.RET_SET_DEVICEQUALITY".equals(action)) {
				setImageQualityResult(intent);
			} else if ("com.welteren.gcd10000.RET_AUDIOSTART".equals(action)) {
				openAudioResult(intent);
			} else if ("com.welteren.gcd10000.RET_AUDIOSTOP".equals(action)) {
				closeAudioResult(intent);
			}
		}
	};

	private void openAudioResult(Intent intent) {
		String result = intent.getStringExtra("result");
		if ("ok".equals(result)) { 
			// Records that audio is open so onDestroy knows to close the stream.
			activity.isAudioOperate = true; 
			Toast.makeShort(getActivity(), getString(R.string.open_audio_success));
			iv_monitor.setImageDrawable(getResources().getDrawable(R.drawable.monitor));
		} else {
			// A failed open restores the flag, so the next click tries to open again.
			isOpenAudio = true;
			Toast.makeShort(getActivity(), getString(R.string.open_audio_fail));
		}
	}

	private void closeAudioResult(Intent intent) {
		String result = intent.getStringExtra("result");
		if ("ok".equals(result)) { 
			Toast.makeShort(getActivity(), getString(R.string.close_audio_success));
			iv_monitor.setImageDrawable(getResources().getDrawable(R.drawable.monitor_close));
		} else {
			Toast.makeShort(getActivity(), getString(R.string.close_audio_fail));
		}
	}

	private void getImageQualityResult(Intent intent) {
		String result = intent.getStringExtra("result");
		if ("ok".equals(result)) {
			imageQuality = (ImageQualityVO) intent.getSerializableExtra("imageQuality");
			if (!Tools.isEmpty(imageQuality) && !Tools.isEmpty(imageQuality.getVideo())) {
				ImageQualityVO.VideoVO video = imageQuality.getVideo();
				String quality = video.getQuality();
				// Codes 1 and 5 map to SD and LD; every other value falls through to the HD icon
				// and label.
				int iQuality = Integer.parseInt(quality);
				activity.setQuality(iQuality);
				if (!Tools.isEmpty(iQuality) && iQuality == QUALITY_SD) {
					iv_image_quality.setImageDrawable(getResources().getDrawable(R.drawable.sd_gray));
					tv_image_quality.setText(getString(R.string.quality_sd));
				} else if (!Tools.isEmpty(iQuality) && iQuality == QUALITY_LD) {
					iv_image_quality.setImageDrawable(getResources().getDrawable(R.drawable.ld_gray));
					tv_image_quality.setText(getString(R.string.quality_ld));
				} else {
					iv_image_quality.setImageDrawable(getResources().getDrawable(R.drawable.hd_gray));
					tv_image_quality.setText(getString(R.string.quality_hd));
				}
				activity.setQuality(iQuality);
			}
		}
	}

	private void setImageQualityResult(Intent intent) {
		// 默认为标清
		String imgQua = getString(R.string.quality_sd);
		String result = intent.getStringExtra("result");
		if ("ok".equals(result)) {
			int quality = activity.getQuality();
			if (!Tools.isEmpty(quality) && quality == QUALITY_SD) {
				iv_image_quality.setImageDrawable(getResources().getDrawable(R.drawable.sd_gray));
				imgQua = getString(R.string.quality_sd);
				tv_image_quality.setText(imgQua);
			} else if (!Tools.isEmpty(quality) && quality == QUALITY_LD) {
				iv_image_quality.setImageDrawable(getResources().getDrawable(R.drawable.ld_gray));
				imgQua = getString(R.string.quality_ld);
				tv_image_quality.setText(imgQua);
			} else {
				iv_image_quality.setImageDrawable(getResources().getDrawable(R.drawable.hd_gray));
				imgQua = getString(R.string.quality_hd);
				tv_image_quality.setText(imgQua);
			}
			// After a confirmed change, the activity label, the popup checks and the video stream
			// all follow the new quality. restartVideo runs the activity's startVideo off the UI
			// thread.
			activity.updateVideoModeText();
			popupMenuOperate.updateData(initPopupMenu());
			restartVideo();
			Toast.makeShort(getActivity(), getString(R.string.imagequality_success, imgQua));
		} else {
			int quality = activity.getQuality();
			// On failure the toast names the quality the activity currently holds, which is the
			// one that was just requested.
			if (quality == QUALITY_LD) {
				imgQua = getString(R.string.quality_ld);
			} else if (quality == QUALITY_HD) {
				imgQua = getString(R.string.quality_hd);
			}
			Toast.makeShort(getActivity(), getString(R.string.imagequality_fail, imgQua));
		}
	} 


	private void restartVideo() { 
		new Thread(activity.startVideo).start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (isRegFilter) {
			// Audio is closed only when the activity marks it as both authorised and opened.
			// Unregistering is tied to the same flag that regFilter set.
			if (activity.isAudioAuth && activity.isAudioOperate)
				DevicesManage.getInstance().closeAudioStream(DID, "0"); 
			getActivity().unregisterReceiver(receiver);
		}
	}

	public List<PopupMenuVO> initPopupMenu() {
		int hd = 0, sd = 0, ld = 0;
		// Exactly one entry gets type 1, the selected mark. An unknown code leaves all three at 0.
		if (activity.quality == QUALITY_HD) {
			hd = 1;
		} else if (activity.quality == QUALITY_SD) {
			sd = 1;
		} else if (activity.quality == QUALITY_LD) {
			ld = 1;
		}
		List<PopupMenuVO> menuList = new ArrayList<PopupMenuVO>();
		// The order is always HD, SD, LD. The popup click handler relies on this when it indexes
		// its own list by position.
		menuList.add(new PopupMenuVO(QUALITY_HD, getString(R.string.quality_hd), null, hd));
		menuList.add(new PopupMenuVO(QUALITY_SD, getString(R.string.quality_sd), null, sd));
		menuList.add(new PopupMenuVO(QUALITY_LD, getString(R.string.quality_ld), null, ld));
		return menuList;
	}

	private void initQualityDefault() {
		final List<PopupMenuVO> menuList = initPopupMenu();
		popupMenuOperate = new PopupMenuOperate(getActivity(), menuList, 80, new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// menuList is the list captured at creation. After updateData swaps in fresh
				// items, positions still map to the same tags because of the fixed order.
				PopupMenuVO menuVO = menuList.get(position);
				List<PopupMenuVO> list = new ArrayList<PopupMenuVO>();
				for (PopupMenuVO vo : menuList) {
					// This resets the captured items in place, so only the chosen item ends with
					// type 1.
					vo.setType(0);
					list.add(vo);
				}
				menuVO.setType(1);
				list.set(position, menuVO);
				Integer tag = menuVO.getTag();
				switch (tag) {
				case QUALITY_SD:
					activity.quality = QUALITY_SD;
					break;
				case QUALITY_LD:
					activity.quality = QUALITY_LD;
					break;
				case QUALITY_HD:
					activity.quality = QUALITY_HD;
					break;
				default:
					break;
				}
				// Sends the new quality right away. The icon and label change only when the device
				// answers in setImageQualityResult.
				setImageQuality();
				popupMenuOperate.hideLocation();
				popupMenuOperate.updateData(list);
			}
		});
	}
}
