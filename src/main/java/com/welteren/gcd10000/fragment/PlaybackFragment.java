/*
 * Lists the devices held in FList as playback entries and opens PlaybackActivity for a tapped one.
 * loadVideoInfo rebuilds the shared list from FList. It marks each entry as cloud type or not from
 * the device id, carries over its online and password flags, and pushes the list to the adapter.
 * It does nothing while the adapter is null, so entries appear only on a later call such as
 * onResume. A tap is refused with a toast when there is no network, the device is flagged offline,
 * or its validPwd flag is set.
 */
package com.welteren.gcd10000.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.PlaybackActivity;
import com.welteren.gcd10000.adapter.VideoAdapter;
import com.welteren.gcd10000.entity.DevListVO;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.global.FList;
import com.welteren.module.utils.HttpOperate;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备fragment
 * 说明: 用于显示设备信息
 */
public class PlaybackFragment extends BaseFragment implements View.OnClickListener,AdapterView.OnItemClickListener{
	// 参数
	private VideoAdapter videoAdapter;
	/**
	 * Shared with VideoAdapter; onItemClick reads entries from it by position, so it must match
	 * what the adapter shows.
	 */
	private List<DevListVO> list = new ArrayList<DevListVO>();
	private Integer start = 0,limit = 10;
	
	// 声明控件
	private ListView lv_playback_device; // 设备listView
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_playback, container, false);
	}
	
	@Override
	protected void initView() {
		hideLeftOperate();
		tv_page_title.setText(getString(R.string.remote_playback));
		hideRightOperate();
		// 初始化X界面控件
		lv_playback_device = (ListView) getView().findViewById(R.id.lv_playback_device);
		// 设置监听
		lv_playback_device.setOnItemClickListener(this);
	}

	@Override
	protected void setUpView() {
		// On this pass videoAdapter has not been created yet, so loadVideoInfo returns without
		// filling the list, and the adapter starts empty.
		list.clear();
		loadVideoInfo(start,limit);
		videoAdapter = new VideoAdapter(getActivity(), list);
		lv_playback_device.setAdapter(videoAdapter);
	}
	/**
	 * 延迟2秒后刷新列表
	 */
	public void initTask(String text){
		// The runnable runs after 2000 ms on the looper of the calling thread; it sets start to
		// limit+1, which is 11 with the default limit of 10, and it needs videoAdapter to exist by
		// then.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				start = limit+1;
				videoAdapter.update(list);;	
			}
		}, 2000);
	}
	
	/**
	 * 从设备列表加载全部设备信息并刷新适配器（适配器未创建时不做处理）
	 * @param i  未使用
	 * @param j  未使用
	 */
	@SuppressLint("DefaultLocale")
	public void loadVideoInfo(int i,int j) {
		if(videoAdapter!=null){
			// The list is cleared before it is refilled, so repeated calls such as one on every
			// resume do not duplicate entries.
			list.clear();
			List<DeviceVO> devices = FList.getInstance().list();
			for(DeviceVO vo : devices){
				String did = vo.getDid();
				int type = 0;
				// Reads the sixth character (index 5), so every did must be at least six
				// characters long; an upper- or lower-case N gives type 1.
				if (did.substring(5, 6).toUpperCase().equals("N")) { // 云设备
					type = 1;
				}
				DevListVO dev = new DevListVO();
				dev.setValidPwd(vo.isValidPwd());
				dev.setId(vo.getDid());
				dev.setDid(vo.getDid());
				dev.setName(vo.getName());
				dev.setType(type);
				// The line flag is true when the device is not online (getIsOnline() != ONLINE), and
				// onItemClick reads it that way.
				dev.setLine(Constants.DeviceState.ONLINE != vo.getIsOnline());
				list.add(dev);
			}
			videoAdapter.update(list);
		}
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
		// 判断设备是否在线以及密码是否有效，然后进入回放页面
		// 判断当前的网络环境
		if(HttpOperate.getAPNType(getActivity()) == -1){
			Toast.makeShort(getActivity(), R.string.server_data_exception);
		}else{
			DevListVO vo = list.get(index);
			if(vo.isLine()){ //不在线
				Toast.makeShort(getActivity(), getString(R.string.device_offline));
			} else {
				// A set validPwd flag shows the password-error toast; only entries with it cleared
				// open PlaybackActivity with the device id and name as extras.
				if(vo.isValidPwd()){
					Toast.makeShort(getActivity(), getString(R.string.pwd_error));
				}else{
					// 获取数据 跳转到对应的页面
					String devId = vo.getId();
					String name = vo.getName();
					Intent intent=new Intent(getActivity(), PlaybackActivity.class);
					intent.putExtra("DID", devId);
					intent.putExtra("name", name);
					getActivity().startActivity(intent);
				}
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(videoAdapter!=null){
			loadVideoInfo(0, 10);
		}
	}
}
