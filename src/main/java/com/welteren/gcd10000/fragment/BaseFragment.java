/*
 * Base class for fragments whose layout contains a shared page header. onActivityCreated looks up
 * the header views, sets the default title, makes the left button finish the host activity, and
 * then calls initView and setUpView in that order. Subclasses use the show, hide and modify
 * helpers to adjust parts of the header. Each helper checks its view for null first, so it does
 * nothing if called before onActivityCreated or when the layout lacks that view.
 */
package com.welteren.gcd10000.fragment;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.gcd10000.R;

public abstract class BaseFragment extends Fragment {

	/**
	 * These stay null until onActivityCreated runs, and stay null afterwards if the subclass
	 * layout lacks the matching id.
	 */
	protected LinearLayout ll_page_header;
	protected LinearLayout ll_page_title;
	protected TextView tv_page_title;
	protected TextView tv_page_device;
	protected TextView tv_page_group;
	protected LinearLayout left_operate;
	protected ImageView left_operate_reflush;
	protected ImageView left_operate_img;
	protected TextView right_operate;
	protected TextView right_cut_operate;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getView() is non-null here because the subclass's onCreateView has already returned its
		// inflated layout.
		ll_page_header = (LinearLayout)getView().findViewById(R.id.ll_page_header);
		ll_page_title = (LinearLayout)getView().findViewById(R.id.ll_page_title);
		tv_page_title = (TextView)getView().findViewById(R.id.tv_page_title);
		tv_page_device = (TextView)getView().findViewById(R.id.tv_page_device);
		tv_page_group = (TextView)getView().findViewById(R.id.tv_page_group);
		left_operate = (LinearLayout)getView().findViewById(R.id.left_operate);
		left_operate_reflush = (ImageView)getView().findViewById(R.id.left_operate_reflush);
		left_operate_img = (ImageView)getView().findViewById(R.id.left_operate_img);
		right_operate = (TextView)getView().findViewById(R.id.right_operate);
		right_cut_operate = (TextView)getView().findViewById(R.id.right_cut_operate);
		// Subclasses may overwrite this default title in initView; AlbumFragment replaces it when
		// it selects a tab.
		tv_page_title.setText(getString(R.string.title));
		left_operate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				getActivity().finish();
			}
		});
		// initView must find the views before setUpView binds data to them, so this order matters.
		initView();
		setUpView();
	}
	
	protected abstract void initView();
	
	protected abstract void setUpView();
	
	/**
	 * 显示标题栏
	 */
	public void showTitle() {
		if(ll_page_header != null){
			ll_page_header.setVisibility(View.VISIBLE);
		}	
	}
	
	/**
	 * 隐藏标题栏
	 */
	public void hideTitle() {
		if(ll_page_header != null){
			ll_page_header.setVisibility(View.GONE);
		}
	}

	/**
	 * 显示左边的操作
	 */
	public void showLeftOperate() {
		if(left_operate != null){
			left_operate.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 隐藏左边的操作
	 */
	public void hideLeftOperate() {
		if(left_operate != null){
			left_operate.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 显示右边的操作
	 */
	public void showRightOperate() {
		if(right_operate != null){
			right_operate.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 隐藏右边的操作
	 */
	public void hideRightOperate() {
		if(right_operate != null){
			right_operate.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 修改左边按钮的图片
	 */
	public void modifyLeftImage(int iconId) {
		if(left_operate_img != null){
			// The drawable is replaced on the image only; the size and visibility of the button
			// stay as they are.
			Drawable drawable = getResources().getDrawable(iconId);
			left_operate_img.setImageDrawable(drawable);
		}
	}
	
	/**
	 * 修改左边刷新按钮的图片
	 */
	public void modifyLeftReflush(int iconId) {
		if(left_operate_reflush != null){
			Drawable drawable = getResources().getDrawable(iconId);
			left_operate_reflush.setImageDrawable(drawable);
		}
	}
	
	/**
	 * 修改右边按钮的图片
	 */
	@SuppressLint("NewApi")
	public void modifyRightImage(int iconId,String...params) {
		if(right_operate != null){
			Drawable drawable = getResources().getDrawable(iconId);
			// setBackground needs API 16, hence the NewApi suppression.
			right_operate.setBackground(drawable);
			// params[0], if given, becomes the button text; when more than one param is given,
			// params[1] and params[2] are parsed as the pixel width and height, so ("", "120",
			// "60") gives a 120 by 60 button.
			if(params != null && params.length > 0){
				right_operate.setText(params[0]);
			}
			if(params != null && params.length > 1){
				LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams)right_operate.getLayoutParams();
				layout.width = Integer.parseInt(params[1]);
				layout.height = Integer.parseInt(params[2]);
			}
		}
	}
	
	/**
	 * 修改右边按钮的图片
	 */
	@SuppressLint("NewApi")
	public void modifyRightCutImage(int iconId) {
		if(right_cut_operate != null){
			Drawable drawable = getResources().getDrawable(iconId);
			// The cut button gets only a new background; its text and size are left unchanged.
			right_cut_operate.setBackground(drawable);
		}
	}

	/**
	 * 显示右边按钮
	 */
	public void showRightCutOperate() {
		if(right_cut_operate != null){
			right_cut_operate.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 隐藏右边按钮
	 */
	public void hideRightCutOperate() {
		if(right_cut_operate != null){
			right_cut_operate.setVisibility(View.GONE);
		}
	}

}
