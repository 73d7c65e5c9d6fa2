/*
 * A full-screen dialog that pages through a device's image files, starting at a given index. The
 * title shows the position as "(n/total)". The delete button asks for confirmation, then removes
 * the file from disk and its record from the database. It also drops the entry from both lists at
 * the same index, refreshes the pager and reports the index to the delete listener. A back click
 * or the pager's destroy callback dismisses the dialog.
 */
package com.welteren.gcd10000.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.db.DBManager;
import com.welteren.gcd10000.entity.FileInfoVO;
import com.welteren.gcd10000.entity.FileVO;
import com.welteren.module.utils.PublicFunction;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyImageViewDialog extends Dialog implements View.OnClickListener {
	private onDeleteListener deleteListener ;

	private GalleryViewPager mViewPager;
	ImageView ivBack, ivDeleteOne;
	RelativeLayout rlTitle, rlDelete;
	/**
	 * Paths in the same order as imageList. Both lists must stay parallel, because a delete
	 * removes the same index from each.
	 */
	List<String> list = new ArrayList<String>();
	/**
	 * The main constructor assigns the caller's list here directly, so deletions made in the
	 * dialog also change that caller's list.
	 */
	List<FileInfoVO> imageList = new ArrayList<FileInfoVO>();
	/**
	 * Index of the page on screen. onItemChange keeps it current, and the delete step uses it as
	 * the index to remove.
	 */
	private int currentItem;
	int toatal;
	File[] files;
	boolean isFullScreen = true;
	FilePagerAdapter pagerAdapter;
	Intent mIntent;
	private Context mContext;
	private String DID;

	public MyImageViewDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * The paths are collected before initUI, because FilePagerAdapter is built from list.
	 */
	public MyImageViewDialog(Context context, int currentItem, List<FileInfoVO> imageList, String did) {
		super(context, R.style.dialog_fullscreen);
		this.currentItem = currentItem;
		this.mContext = context;
		this.DID = did;
		this.imageList = imageList;
		for (FileInfoVO fileVo : imageList) {
			list.add(fileVo.getPath());
		}
		final View view = LayoutInflater.from(mContext).inflate(R.layout.activity_imagegallay, null);
		(MyImageViewDialog.this).setContentView(view);
		Window window = MyImageViewDialog.this.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setWindowAnimations(R.style.dialog_normal); // 添加动画
		initUI(this.currentItem, view);

	}

	public MyImageViewDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	private OnImageClikListiner mOnImageClikListiner = new OnImageClikListiner() {
		@Override
		public void onPhotoClicked() {
			isFullScreen = !isFullScreen;

		}

		@Override
		public void onPagerDestroy() {
			finishActivity();
		}

	};

	private void initUI(int position, View view) {
		rlTitle = (RelativeLayout) view.findViewById(R.id.rl_title_screen);
		rlDelete = (RelativeLayout) MyImageViewDialog.this.findViewById(R.id.rl_delete);
		ivDeleteOne = (ImageView) MyImageViewDialog.this.findViewById(R.id.iv_delete_one);
		ivDeleteOne.setOnClickListener(this);
		ivBack = (ImageView) rlTitle.findViewById(R.id.iv_title_back);
		pagerAdapter = new FilePagerAdapter(mContext, list);
		pagerAdapter.setOnImageClickListeneer(mOnImageClikListiner);
		pagerAdapter.setOnItemChangeListener(new BasePagerAdapter.OnItemChangeListener() {
			@Override
			public void onItemChange(int currentPosition) {
				currentItem = currentPosition;
				updateProgress();

			}
		});
		Log.i("dxsdxs", DID + "---" + position);
		mViewPager = (GalleryViewPager) view.findViewById(R.id.viewer);
		// Keeps one page on each side of the current page loaded.
		mViewPager.setOffscreenPageLimit(1);
		mViewPager.setAdapter(pagerAdapter);
		mViewPager.setCurrentItem(position);
		ivBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int iViewId = v.getId();
		if (R.id.iv_title_back == iViewId) {
			finishActivity();
		} else if (R.id.iv_delete_one == iViewId) {
			Resources resources = mContext.getResources();
			PublicFunction.showDialog(resources.getString(R.string.alert_info),
					resources.getString(R.string.delete_device_ok), resources.getString(R.string.cancel), resources.getString(R.string.ok),
					mContext, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the positive button deletes anything; the confirmation dialog
							// is dismissed for either button.
							if (DialogInterface.BUTTON_POSITIVE == which) {
								String path = list.get(currentItem);
								File file = new File(path);
								if (file.exists())
									file.delete();
								DBManager.deleteFileInfo(mContext, new FileVO(DID, path));
								// With three images and currentItem 1, both lists shrink to two,
								// and updateProgress then shows "(2/2)".
								list.remove(currentItem);
								imageList.remove(currentItem);
								pagerAdapter.notifyDataSetChanged();
								updateProgress();
								// setOnDeleteListener must have been called before a delete is
								// confirmed, because deleteListener is used here without a null
								// check.
								deleteListener.delete(currentItem);
							}
							dialog.dismiss();
						}
					});

		}

	}

	public interface onDeleteListener {
		void delete(int currentItem);
	}

	public void setOnDeleteListener(onDeleteListener deleteListener){
		this.deleteListener = deleteListener;
	}

	/**
	 * Builds the text from a 1-based position: currentItem 0 with five paths gives "(1/5)".
	 */
	void updateProgress() {
		toatal = list.size();
		String str = "(" + (currentItem + 1) + "/" + toatal + ")";
		TextView txProgress = (TextView) rlTitle.findViewById(R.id.tx_progress);
		txProgress.setText(str);
	}

	void finishActivity() {
		// Dismisses only while showing, so repeated back clicks or destroy callbacks are harmless.
		if(isShowing())
			dismiss();
	}
}
