/*
 * Shows image and video file lists as two swipeable pages and keeps a two-tab header in step with
 * the current page. initView binds the pager and header views, then initData builds the page list,
 * wires the tab clicks and locks the activity to portrait. Tab taps and swipes both go through the
 * pager, whose page-selected callback recolours the tabs and sends broadcasts that clear edit mode
 * and announce the new type. Coming back into view returns the pager to the image page.
 */
package com.welteren.c365.fragment;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welteren.c365.MyApplication;
import com.welteren.c365.R;
import com.welteren.c365.adapter.MainFragmentAdapter;
import com.welteren.c365.util.DoubleClickAble;

import java.util.ArrayList;
import java.util.List;

/**
 * Description : 按类型（图片/视频）显示的文件管理页面;
 */

public class FileManagerByTypeFragment extends BaseFragment implements
		View.OnClickListener, ViewPager.OnPageChangeListener {

	private ViewPager viewPager;

	private FileImageFragment imageFragment;
	private FileVideoFragment videoFragment;

	private LinearLayout ll_image, ll_video;
	private ImageView iv_image, iv_video;
	private View v_image_line, v_video_line;

	private FragmentManager fragmentManager;
	private List<Fragment> fragments;

	/**
	 * Sent on every page change; its value is the same string FileManagerFragment registers as
	 * SET_TYPE_CHANGED, so each page change makes that fragment leave edit mode and reset its edit
	 * icon.
	 */
	private String SET_TYPE_CHANGED = "FileManagerByTypeFragment_SET_TYPE_CHANGE_SUCCESS";
	private String SET_TYPE_CHANGED_TO_IMAGE = "FileManagerByTypeFragment_SET_TYPE_CHANGED_TO_IMAGE";
	private String SET_TYPE_CHANGED_TO_VIDEO = "FileManagerByTypeFragment_SET_TYPE_CHANGED_TO_VIDEO";

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container,
							Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_file_manager_by_type, container, false); // 加载视图
		viewPager = (ViewPager) view.findViewById(R.id.viewPager);
		ll_image = (LinearLayout) view.findViewById(R.id.ll_image);
		ll_video = (LinearLayout) view.findViewById(R.id.ll_video);

		iv_image = (ImageView) view.findViewById(R.id.iv_imageManager);
		iv_video = (ImageView) view.findViewById(R.id.iv_videoManager);
		v_image_line = view.findViewById(R.id.v_image_line);
		v_video_line = view.findViewById(R.id.v_video_line);
		return view;
	}

	@Override
	protected void initData() {

		ll_image.setOnClickListener(this);
		ll_video.setOnClickListener(this);

		initViewPager();
		fragmentManager = getChildFragmentManager();
		// initViewPager must run before the adapter is built because it fills fragments; the child
		// fragment manager ties the two pages to this fragment's lifecycle.
		MainFragmentAdapter adpter = new MainFragmentAdapter(fragmentManager,
				fragments);
		viewPager.setAdapter(adpter);
		getActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 固定为竖屏

	}

	/**
	 * @Description : 点击事件;
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		// Taps that DoubleClickAble reports as too fast are dropped; a tap only moves the pager,
		// and the header update follows from onPageSelected.
		if (!DoubleClickAble.isFastDoubleClick())
			switch (v.getId()) {
				case R.id.ll_image:
					viewPager.setCurrentItem(0);

					break;
				case R.id.ll_video:
					viewPager.setCurrentItem(1);

					break;
				default:
					break;
			}
	}

	/**
	 * The order of adding fixes what each index means everywhere else: 0 is images and 1 is
	 * videos, matching showBtn and the tab clicks.
	 */
	private void initViewPager() {
		viewPager.setOnPageChangeListener(this);
		fragments = new ArrayList<Fragment>();
		imageFragment = new FileImageFragment();
		videoFragment = new FileVideoFragment();
		fragments.add(imageFragment);
		fragments.add(videoFragment);

	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
							   int positionOffsetPixels) {

	}

	/**
	 * @Description : 滑动事件监听;
	 * @param position
	 */
	@Override
	public void onPageSelected(int position) {
		viewPager.setCurrentItem(position);
		// This is the single point where the header follows the page, so swipes and tab taps end
		// in the same state.
		showBtn(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * Each switch recolours both tabs first, then sends a broadcast that clears edit mode, then
	 * one naming the selected type.
	 */
	private void showImage() {
		imageChangeRed();
		videoChangeGray();
		setEditFalse();
		setImageSize();
	}

	private void showVideo() {
		imageChangeGray();
		videoChangeRed();
		setEditFalse();
		setVideoSize();
	}

	/**
	 * @Description : 选中图片时,改变导航栏图标颜色;
	 */
	void imageChangeRed() {
		iv_image.setBackgroundResource(R.drawable.file_picture2);
		v_image_line.setBackgroundColor(getResources().getColor(
				R.color.colorPrimary));
	}

	/**
	 * @Description : 选中其他时,改变导航栏图标颜色;
	 */
	void imageChangeGray() {
		iv_image.setBackgroundResource(R.drawable.file_picture);
		v_image_line.setBackgroundColor(getResources()
				.getColor(R.color.white));
	}

	/**
	 * @Description : 选中视频时,改变导航栏图标颜色;
	 */
	void videoChangeRed() {
		iv_video.setBackgroundResource(R.drawable.file_playback2);
		v_video_line.setBackgroundColor(getResources().getColor(
				R.color.colorPrimary));
	}

	/**
	 * @Description : 选中其他时,改变导航栏图标颜色;
	 */
	void videoChangeGray() {
		iv_video.setBackgroundResource(R.drawable.file_playback);
		v_video_line.setBackgroundColor(getResources().getColor(R.color.white));
	}

	/**
	 * @Description : 判断选中哪个item;
	 * @param position
	 */
	private void showBtn(int position) {
		// Positions other than 0 and 1 leave the header and broadcasts untouched.
		switch (position) {
			case 0:
				showImage();
				break;
			case 1:
				showVideo();
				break;
			default:
				break;
		}
	}

	/**
	 * @Description : 编辑按钮设置为初始状态;
	 */
	private void setEditFalse() {
		Intent mIntent = new Intent();
		mIntent.setAction(SET_TYPE_CHANGED);
		MyApplication.app.sendBroadcast(mIntent);
	}

	/**
	 * @Description : 切换到图片时发送广播;
	 */
	private void setImageSize() {
		Intent mIntent = new Intent();
		mIntent.setAction(SET_TYPE_CHANGED_TO_IMAGE);
		MyApplication.app.sendBroadcast(mIntent);
	}

	/**
	 * @Description : 切换到视频时发送广播;
	 */
	private void setVideoSize() {
		Intent mIntent = new Intent();
		mIntent.setAction(SET_TYPE_CHANGED_TO_VIDEO);
		MyApplication.app.sendBroadcast(mIntent);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {

		if (!hidden) {
			// Only when another page was showing does it return to page 0 and redraw the image
			// state; if page 0 was already current, nothing is resent.
			if (viewPager.getCurrentItem() != 0) {
				viewPager.setCurrentItem(0);
				showImage();
			}
		}

		super.onHiddenChanged(hidden);

	}

}
