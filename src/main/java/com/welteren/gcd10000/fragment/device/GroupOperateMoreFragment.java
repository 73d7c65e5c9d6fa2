/*
 * Fragment for the group multi-window screen that acts on whichever device window the host
 * GroupMoreActivity has selected. The selection is its locationCurSelected index into the shared
 * devices, quality and isOpenVideo arrays. Button clicks go through onClick, which checks that the
 * selected device exists and its stream is open before passing snapshot, recording or quality
 * actions to the activity or DevicesManage. Quality and audio results come back as broadcasts to a
 * receiver registered in setUpView and unregistered in onDestroy, and they update the quality icon
 * and label. The quality popup is built from the shared quality array and rebuilt on each window
 * switch through updateQuality.
 */
package com.welteren.gcd10000.fragment.device;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welteren.core.utils.FieldUtils;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.GroupMoreActivity;
import com.welteren.gcd10000.activity.PlaybackActivity;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.core.entity.ImageQualityVO;
import com.welteren.gcd10000.entity.PopupMenuVO;
import com.welteren.gcd10000.widget.PopupMenuOperate;
import com.lingdian.common.tools.util.Tools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 分组多窗口操作界面
 */
@SuppressLint("ShowToast")
public class GroupOperateMoreFragment extends Fragment implements View.OnClickListener{
	/**
	 * Quality codes stored in activity.quality and used as popup menu tags; any value other than
	 * SD or LD is shown as HD.
	 */
	private static final int QUALITY_SD=1;//标清
	private static final int QUALITY_LD=5;//流畅
	private static final int QUALITY_HD=6;//高清
	
	private TextView tv_image_quality;
	private ImageQualityVO imageQuality;
	private GroupMoreActivity activity;
	private PopupMenuOperate popupMenuOperate;
	private ImageView iv_cut_photo, iv_album_video,
			iv_image_quality;
	private boolean isRegFilter = false;
	ProgressDialog loading;
	/**
	 * Dismisses the loading dialog if one exists, then for message 1 opens PlaybackActivity with
	 * the selected device's DID, credentials and channel, using request code 1.
	 */
	@SuppressLint("HandlerLeak")
	Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {

			if (loading != null)
				loading.dismiss();

			switch (msg.what) {
			case 1:
				// The device is read when the message is handled, so a window switch between
				// posting and handling changes which device is played back.
				DeviceVO vo = activity.devices.get(activity.locationCurSelected);
				Intent intent = new Intent(getActivity(),
						PlaybackActivity.class);
				intent.putExtra("DID", vo.getDid());
				intent.putExtra("username", vo.getUsername());
				intent.putExtra("password", vo.getPassword());
				intent.putExtra("channel", vo.getChannel());
				startActivityForResult(intent, 1);
				break;
			default:
				break;
			}
		};
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_group_operate_more,
				container,false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast requires the host to be GroupMoreActivity, and every later method reads shared
		// state from this field, so it must be set before initView and setUpView.
		activity=(GroupMoreActivity) getActivity();
		initView();
		setUpView();
	}
	protected void initView() {
		iv_cut_photo = (ImageView) getView().findViewById(R.id.iv_cut_photo);
		iv_album_video = (ImageView) getView().findViewById(R.id.iv_album_video);
		iv_image_quality = (ImageView) getView().findViewById(R.id.iv_image_quality);
		tv_image_quality = (TextView) getView().findViewById(R.id.tv_image_quality);
		iv_image_quality.setOnClickListener(this);
		iv_cut_photo.setOnClickListener(this);
		iv_album_video.setOnClickListener(this);
	}
	private void setUpView() {
		// initQualityDefault creates popupMenuOperate, which updateQuality dereferences, so
		// updateQuality must not run before setUpView.
		regFilter();
		initQualityDefault();
		
	}
	/**
	 * 用户在左右切换时更新画面质量的UI控件
	 */
	public void updateQuality(){
		// Example: quality 5 picks ld_gray and the quality_ld text; 6, or an unset 0, falls
		// through to the HD branch.
		int quality=activity.quality[activity.locationCurSelected];
		int quaImg;
		String quaText;
		if (!Tools.isEmpty(quality)&&quality==QUALITY_SD) {
			quaText=getString(R.string.quality_sd);
			quaImg=R.drawable.sd_gray;
		}else if (!Tools.isEmpty(quality)&&quality==QUALITY_LD) {
			quaImg=R.drawable.ld_gray;
			quaText=getString(R.string.quality_ld);
		}else{
			quaImg=R.drawable.hd_gray;
			quaText=getString(R.string.quality_hd);
		}
		// Gray icons are used here, while getImageQualityResult sets the colored ones.
		iv_image_quality.setImageDrawable(getResources().getDrawable(quaImg));
		tv_image_quality.setText(quaText);
		activity.updateVideoModeText();
		// Rebuilding the list moves the checked mark (type 1) to the newly selected window's
		// quality.
		popupMenuOperate.updateData(initPopupMenu());
	}
	@Override
	public void onClick(View v) {
		// Guards windows without a device, e.g. 3 devices and locationCurSelected 3 shows the
		// device_not_exsit toast.
		int size=activity.devices.size();
		if (size<=activity.locationCurSelected) {
			Toast.makeShort(getActivity(), getString(R.string.device_not_exsit));
			return;
		}
		DeviceVO vo=activity.devices.get(activity.locationCurSelected);
		String did=vo.getDid();
		String channel=vo.getChannel();
		// Streams are keyed as "did_channel", e.g. DID abc on channel 0 looks up "abc_0"; every
		// button needs that stream open.
		if (activity.openStreamMap==null||activity.openStreamMap.size()<=0||!activity.openStreamMap.get(did+"_"+channel)) {
			Toast.makeShort(getActivity(), R.string.no_video);
			return;
		}
		switch (v.getId()) {
		case R.id.iv_image_quality:
			// Quality can't be changed while this window is recording; the popup appears only
			// otherwise.
			if(activity.isOpenVideo[activity.locationCurSelected]){
				Toast.makeShort(activity, getString(R.string.videoing_no_quality));
			}else{
				popupMenuOperate.showLocation(iv_image_quality);
			}
			break;
		case R.id.iv_monitor:
			audioOperate();
			break;
		case R.id.iv_cut_photo:
			activity.cutPhoto();
			break;
		case R.id.iv_album_video:
			if (!activity.isOpenVideo[activity.locationCurSelected]) {// 没有录像进入
				// Starting a recording is limited to once per 10000 ms, while stopping is not.
				// Example: start at t, stop at t+3 s, start again at t+5 s gives
				// operator_too_fast, since only 5000 ms passed since the last accepted start.
				if (System.currentTimeMillis()-timeLastOperate>=10000) {
					timeLastOperate=System.currentTimeMillis();
					activity.startVideoImage();
				}else {
					Toast.makeShort(getActivity(), R.string.operator_too_fast);
				}
			}else {//正在录像就会停止
				activity.stopVideoImage();
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Time in ms of the last accepted recording start; it begins at 0, so the first start always
	 * passes the check.
	 */
	private long timeLastOperate;
	/**
	 * True means the next audioOperate call opens audio. The flag flips when the request is sent,
	 * and the RET_AUDIOSTART and RET_AUDIOSTOP handlers only show toasts without changing it.
	 */
	private boolean isOpenAudio=true;
	private void audioOperate(){
		DeviceVO vo=activity.devices.get(activity.locationCurSelected);
		if (isOpenAudio) {
			isOpenAudio=false;
			// Audio is requested on channel string "0" whatever the device's own channel is.
			DevicesManage.getInstance().openAudioStream(vo.getDid(), "0");
			
		} else {
			isOpenAudio=true;
			DevicesManage.getInstance().closeAudioStream(vo.getDid(),"0");
		}
	}
	/**
	 * 设置画面质量
	 */
	private void setImageQuality(){
		// Sends the quality that the popup click has already written into activity.quality for the
		// selected window.
		DeviceVO vo=activity.devices.get(activity.locationCurSelected);
		if(activity.isOpenVideo[activity.locationCurSelected]){
			Toast.makeShort(activity, getString(R.string.videoing_no_quality));
			return;
		}
		int quality=activity.quality[activity.locationCurSelected];
		// Without an earlier RET_GET_DEVICEQUALITY result, the request carries only the bare code,
		// e.g. "6".
		String json=quality+"";
		if (imageQuality != null) {
			ImageQualityVO.VideoVO video = imageQuality.getVideo();
			video.setQuality(json);
			imageQuality.setVideo(video);
			// With a received quality object, its video quality is overwritten and the object
			// serialized; "result" is dropped and the channel added. If JSON parsing fails, the
			// FieldUtils string is sent unchanged.
			json = FieldUtils.convertObject(imageQuality);
			try {
				JSONObject mJSON = new JSONObject(json);
				mJSON.remove("result");
				mJSON.accumulate("channel", vo.getChannel());
				json=mJSON.toString();
			} catch (Exception e) {
				Log.e("DeviceOperat", e.toString(),e);
			}
		}
		// The channel string is parsed to an int here; a non-numeric channel throws
		// NumberFormatException.
		DevicesManage.getInstance().setDeviceImageQuality(vo.getDid(), Integer.parseInt(vo.getChannel()), json);
	}
	
	public void regFilter() {
		// Set so onDestroy knows a receiver is registered and must be unregistered.
		isRegFilter=true;
		final IntentFilter filter = new IntentFilter();
		filter.addAction("com.welteren.gcd10000.RET_GET_DEVICEQUALITY");
		filter.addAction("com.welteren.gcd10000.RET_SET_DEVICEQUALITY");
		filter.addAction("com.welteren.gcd10000.RET_AUDIOSTART");
		filter.addAction("com.welteren.gcd10000.RET_AUDIOSTOP");
		// Registered on the host activity, the same context used to unregister it in onDestroy.
		getActivity().registerReceiver(receiver, filter);
	}
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each handler reads the "result" extra, where "ok" means success.
			String action = intent.getAction();
			if ("com.welteren.gcd10000.RET_GET_DEVICEQUALITY".equals(action)) {
				getImageQualityResult(intent);
			} else if ("com.welteren.gcd10000.RET_SET_DEVICEQUALITY".equals(action)) {
				setImageQualityResult(intent);
			}else if ("com.welteren.gcd10000.RET_AUDIOSTART".equals(action)) {
				openAudioResult(intent);
			} else if ("com.welteren.gcd10000.RET_AUDIOSTOP".equals(action)) {
				closeAudioResult(intent);
			}
		}
	};
	private void openAudioResult(Intent intent) {
		String result = intent.getStringExtra("result");
		if ("ok".equals(result)) {
			/**
			 * 申请打开音频成功
			 */
			Toast.makeShort(getActivity(), getString(R.string.open_audio_success));
		} else {
			Toast.makeShort(getActivity(), getString(R.string.open_audio_fail));
		}
	}
	private void closeAudioResult(Intent intent) {
		String result = intent.getStringExtra("result");
		if ("ok".equals(result)) {
			/**
			 * 关闭音频成功
			 */
			Toast.makeShort(getActivity(), getString(R.string.close_audio_success));
		} else {
			Toast.makeShort(getActivity(), getString(R.string.close_audio_fail));
		}
	}
	private void getImageQualityResult(Intent intent) {
		String result = intent.getStringExtra("result");
		if ("ok".equals(result)) {
			// Kept as the template that setImageQuality fills for the next set request.
			imageQuality = (ImageQualityVO) intent.getSerializableExtra("imageQuality");
			if (!Tools.isEmpty(imageQuality)&&!Tools.isEmpty(imageQuality.getVideo())) {
				ImageQualityVO.VideoVO video=imageQuality.getVideo();
				String imgQuality=video.getQuality();
				// The code arrives as a string and is stored in the slot of whichever window is
				// selected when the broadcast arrives; non-numeric text throws
				// NumberFormatException.
				int quality=Integer.parseInt(imgQuality);
				activity.quality[activity.locationCurSelected]=quality;
				// Colored icons are used here, unlike the gray ones in updateQuality and
				// setImageQualityResult.
				if (!Tools.isEmpty(quality)&&quality==QUALITY_LD) {
					iv_image_quality.setImageDrawable(getResources().getDrawable(R.drawable.ld));
					tv_image_quality.setText(
							getString(R.string.quality_ld));
				}else if (!Tools.isEmpty(quality)&&quality==QUALITY_SD) {
					iv_image_quality.setImageDrawable(getResources().getDrawable(R.drawable.sd));
					tv_image_quality.setText(getString(R.string.quality_sd));
				}else {
					iv_image_quality.setImageDrawable(getResources().getDrawable(R.drawable.hd));
					tv_image_quality.setText(getString(R.string.quality_hd));
				}
				activity.quality[activity.locationCurSelected] = quality;
			}
		} 
	}
	private void setImageQualityResult(Intent intent) {
		String result = intent.getStringExtra("result");
		String imgQua="";
		if ("ok".equals(result)) {
			String did=intent.getStringExtra("DID");
			String channel=intent.getStringExtra("channel");
			// The reply is matched to a device through the did_channel key, and selection moves to
			// that device's location before the UI updates, so the label describes the device that
			// answered.
			DeviceVO vo=activity.deviceMap.get(did+"_"+channel);
			if (vo!=null) {
				activity.locationCurSelected=vo.getLocation();
				int quality=activity.quality[activity.locationCurSelected];
				int imgId;
				if (!Tools.isEmpty(quality)&&quality==QUALITY_SD) {
					imgId=R.drawable.sd_gray;
					imgQua=getString(R.string.quality_sd);
				}else if (!Tools.isEmpty(quality)&&quality==QUALITY_LD) {
					imgId=R.drawable.ld_gray;
					imgQua=getString(R.string.quality_ld);
					tv_image_quality.setText(imgQua);
				}else{
					imgId=R.drawable.hd_gray;
					imgQua=getString(R.string.quality_hd);
				}
				iv_image_quality.setImageDrawable(getResources().getDrawable(imgId));
				tv_image_quality.setText(imgQua);
				activity.updateVideoModeText();
				// The activity is asked to restart video after a successful change.
				activity.restartVideo();
				Toast.makeShort(getActivity(), getString(R.string.imagequality_success, imgQua));
			}
		} else {
			// On failure the toast names the requested quality, which the popup click already
			// wrote to activity.quality.
			int quality=activity.quality[activity.locationCurSelected];
			imgQua=getString(quality==QUALITY_SD?R.string.quality_sd:quality==QUALITY_LD?R.string.quality_ld:R.string.quality_hd);
			Toast.makeShort(getActivity(), getString(R.string.imagequality_fail, imgQua));
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (isRegFilter) {
			// Unregisters only if regFilter ran, as indicated by isRegFilter.
			getActivity().unregisterReceiver(receiver);
		}
	}
	/**
	 * Builds HD, SD, LD in that fixed order, each tagged with its code; type 1 marks the current
	 * one, e.g. quality 1 yields types 0, 1, 0, and an unknown value leaves all three at 0.
	 */
	private List<PopupMenuVO> initPopupMenu(){
		int hd=0;
		int sd=0;
		int ld=0;
		if (activity.quality[activity.locationCurSelected]==QUALITY_HD) {
			hd=1;
		}else if (activity.quality[activity.locationCurSelected]==QUALITY_SD) {
			sd=1;
		}else if (activity.quality[activity.locationCurSelected]==QUALITY_LD) {
			ld=1;
		}
		List<PopupMenuVO> menuList=new ArrayList<PopupMenuVO>();
		menuList.add(new PopupMenuVO(QUALITY_HD,getString(R.string.quality_hd), null,hd));
		menuList.add(new PopupMenuVO(QUALITY_SD,getString(R.string.quality_sd), null,sd));
		menuList.add(new PopupMenuVO(QUALITY_LD,getString(R.string.quality_ld), null,ld));
		return menuList;
	}
	private void initQualityDefault(){
		// The listener captures this list, so a clicked position maps to the entry at that index
		// and its quality tag.
		final List<PopupMenuVO> menuList=initPopupMenu();
		popupMenuOperate=new PopupMenuOperate(getActivity(),menuList, Gravity.BOTTOM,new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				PopupMenuVO menuVO=menuList.get(position);
				//取消其他按钮的选中
				List<PopupMenuVO> list=new ArrayList<PopupMenuVO>();
				// The new list holds the same objects, so resetting each to 0 and marking the
				// clicked one 1 also changes menuList.
				for (PopupMenuVO vo : menuList) {
					vo.setType(0);
					list.add(vo);
				}
				menuVO.setType(1);
				list.set(position, menuVO);
				Integer tag=menuVO.getTag();
				// The tag is stored in the selected window's slot before setImageQuality reads it.
				switch (tag) {
				case QUALITY_HD:
					activity.quality[activity.locationCurSelected]=QUALITY_HD;
					break;
				case QUALITY_SD:
					activity.quality[activity.locationCurSelected]=QUALITY_SD;
					break;
				case QUALITY_LD:
					activity.quality[activity.locationCurSelected]=QUALITY_LD;
					break;
				default:
					break;
				}
				setImageQuality();
				popupMenuOperate.hideLocation();
				// The popup is refreshed with the new checked state after hiding.
				popupMenuOperate.updateData(list);
			}
		});
	}
}
