/*
 * Lists the devices held in FList by id and name and opens VideoActivity for the tapped one.
 * setUpView fills the list and binds a VideoAdapter to it. onResume clears and refills the same
 * list and pushes it to the adapter, so the entries follow changes in FList each time the page
 * returns.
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

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.VideoActivity;
import com.welteren.gcd10000.adapter.VideoAdapter;
import com.welteren.gcd10000.entity.DevListVO;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.global.FList;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备fragment
 * 说明: 用于显示设备信息
 */
public class VideoFragment extends BaseFragment implements View.OnClickListener,AdapterView.OnItemClickListener{
	// 参数
	private VideoAdapter videoAdapter;
	/**
	 * Shared with the adapter and read by position in onItemClick.
	 */
	private List<DevListVO> list = new ArrayList<DevListVO>();
	private Integer start = 0,limit = 10;
	
	// 声明控件
	/**
	 * 本地listView
	 */
	private ListView lv_video_device; // 设备listView
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_video, container, false);
	}
	
	@Override
	protected void initView() {
		hideLeftOperate();
		tv_page_title.setText(getString(R.string.my_video));
		hideRightOperate();
		// 初始化X界面控件
		lv_video_device = (ListView) getView().findViewById(R.id.lv_video_device);
		// 设置监听
		lv_video_device.setOnItemClickListener(this);
	}

	@Override
	protected void setUpView() {
		// loadDevInfo only appends, so each caller clears the list first; unlike the playback
		// page, the list is filled here even before the adapter exists.
		list.clear();
		loadDevInfo(start,limit);
		videoAdapter = new VideoAdapter(getActivity(), list);
		lv_video_device.setAdapter(videoAdapter);
	}
	
	/**
	 * 延迟2秒后刷新列表
	 */
	public void initTask(String text){
		// Runs after 2000 ms; start becomes limit+1, 11 with the default limit, and the adapter
		// must already exist when it fires.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				start = limit+1;
				videoAdapter.update(list);;	
			}
		}, 2000);
	}

	/**
	 * 从设备列表加载全部设备信息
	 * @param i  未使用
	 * @param j  未使用
	 */
	@SuppressLint("DefaultLocale")
	private void loadDevInfo(int i, int j) {
		List<DeviceVO> devices = FList.getInstance().list();
		// Each entry carries only the device id and name; online and password state are not
		// copied, and onItemClick opens VideoActivity for any tapped entry without further checks.
		for(DeviceVO vo : devices){
			String did = vo.getDid();
			String id;
			// substring(5, 6) needs a did of at least six characters.
			if (did.substring(5, 6).toUpperCase().equals("N")) { // 云设备
				id = did+"_"+(int)(Math.random()*4);
			}else
				id = did;
			DevListVO videoVO = new DevListVO();
			videoVO.setId(vo.getDid());
			videoVO.setName(vo.getName());
			list.add(videoVO);
		}
	}
	
	@Override
	public void onClick(View v) {
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1,
			int index, long arg3) {
		DevListVO vo = list.get(index);
		String devId = vo.getId();
		String name = vo.getName();
		Intent intent=new Intent(getActivity(), VideoActivity.class);
		intent.putExtra("DID", devId);
		intent.putExtra("name", name);
		getActivity().startActivity(intent);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Skipped until setUpView has created the adapter; at that point the list has just been
		// filled.
		if(videoAdapter!=null){
			list.clear();
			loadDevInfo(0, 10);
			videoAdapter.update(list);
		}
	}
}
