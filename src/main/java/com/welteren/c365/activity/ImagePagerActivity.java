/*
 * Full-screen image browser that pages through ImageDetailFragment pages built from a list of file
 * paths in the launching intent. It shows an "n / total" indicator and offers share, export and
 * delete actions. The path list urls is the same object the adapter holds, so a delete removes the
 * path from that list and then rebuilds the adapter to refresh the pages. Export copies the
 * current file into MediaManager.ALBUM_PATH on the main thread behind a non-cancelable dialog,
 * while the handler schedules a five-second check that reports a timeout if that dialog is still
 * up. Landscape hides the title and bottom bars, shows the landscape action bar and goes full
 * screen, and portrait reverses this.
 */
package com.welteren.c365.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welteren.c365.MyApplication;
import com.welteren.c365.R;
import com.welteren.c365.fragment.ImageDetailFragment;
import com.welteren.c365.util.DoubleClickAble;
import com.welteren.c365.util.MediaManager;
import com.welteren.c365.util.ToastUtil;
import com.welteren.c365.view.HackyViewPager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class ImagePagerActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Handler message codes: SEARCH_PREPARE schedules the five-second export timeout check, and
	 * SEARCH_FINISHED reports the timeout.
	 */
	private static final int SEARCH_PREPARE = 100;
	private static final int SEARCH_FINISHED = 120;
	private static final String STATE_POSITION = "STATE_POSITION";
	public static final String EXTRA_IMAGE_INDEX = "image_index";
	public static final String EXTRA_IMAGE_URLS = "image_urls";
	private HackyViewPager mPager;
	private int pagerPosition;
	private TextView indicator;
	private ArrayList<String> urls;
	private ImagePagerAdapter mAdapter;
	private TextView mTitle;
	private ImageView mLeftBtn, mRightBtn;
	private RelativeLayout mHeaderBar, land_fl_mode_change;
	private LinearLayout ll_share_photo, ll_del_photo, ll_export_photo, fl_bottom, land_ll_share_photo, land_ll_del_photo, land_ll_export_photo;
	/**
	 * Export progress dialog, created on the first export and reused afterward. The handler reads
	 * it without a null check, which holds because SEARCH_PREPARE is only sent after the dialog
	 * has been created.
	 */
	private Dialog exitDialog;
	/**
	 * Set by copyFile when an exception is thrown. exportFile clears it before each copy and reads
	 * it afterward to decide on the media scan and the success toast.
	 */
	private boolean copyFailed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail_pager);
		pagerPosition = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);
		// May be null, in which case the adapter reports zero pages.
		urls = getIntent().getStringArrayListExtra(EXTRA_IMAGE_URLS);

		mPager = (HackyViewPager) findViewById(R.id.pager);
		mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), urls);
		mPager.setAdapter(mAdapter);

		indicator = (TextView) findViewById(R.id.indicator);
		// The indicator is 1-based and starts at 1. When setCurrentItem below moves to a different
		// page, the listener registered next rewrites it; for example, index 2 of 5 shows 3 with a
		// total of 5.
		CharSequence text = getString(R.string.viewpager_indicator, 1, mPager.getAdapter().getCount());
		indicator.setText(text);
		// 更新下标
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				CharSequence text = getString(R.string.viewpager_indicator, arg0 + 1, mPager.getAdapter().getCount());
				indicator.setText(text);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		// A position saved before the activity was recreated overrides the index from the intent.
		if (savedInstanceState != null) {
			pagerPosition = savedInstanceState.getInt(STATE_POSITION);
		}

		mPager.setCurrentItem(pagerPosition);
		mLeftBtn = (ImageView) findViewById(R.id.iv_left_back);
		mRightBtn = (ImageView) findViewById(R.id.iv_right_back);
		mTitle = (TextView) findViewById(R.id.tv_top_title);
		mLeftBtn.setBackgroundResource(R.drawable.top_back_left_selector);
		mLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mRightBtn.setVisibility(View.GONE);
		mTitle.setText(getString(R.string.images));
		ll_share_photo = (LinearLayout) findViewById(R.id.ll_share_photo);
		ll_del_photo = (LinearLayout) findViewById(R.id.ll_del_photo);
		ll_export_photo = (LinearLayout) findViewById(R.id.ll_export_photo);
		mHeaderBar = (RelativeLayout) findViewById(R.id.image_title);
		fl_bottom = (LinearLayout) findViewById(R.id.fl_bottom);
		land_ll_share_photo = (LinearLayout) findViewById(R.id.land_ll_share_photo);
		land_ll_export_photo = (LinearLayout) findViewById(R.id.land_ll_export_photo);
		land_ll_del_photo = (LinearLayout) findViewById(R.id.land_ll_del_photo);
		land_fl_mode_change = (RelativeLayout) findViewById(R.id.land_fl_mode_change);

		ll_share_photo.setOnClickListener(this);
		ll_del_photo.setOnClickListener(this);
		ll_export_photo.setOnClickListener(this);
		land_ll_share_photo.setOnClickListener(this);
		land_ll_export_photo.setOnClickListener(this);
		land_ll_del_photo.setOnClickListener(this);

		// Applies the landscape layout at creation as well, because onConfigurationChanged only
		// handles later orientation changes.
		if (isScreenChange()) {
			mHeaderBar.setVisibility(View.GONE);
			fl_bottom.setVisibility(View.GONE);
			land_fl_mode_change.setVisibility(View.VISIBLE);
			MyApplication.showOrHideFullScreen(this, true);
			// In landscape the indicator is pinned to the bottom edge, since fl_bottom, which it
			// normally sits above, is hidden.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			indicator.setLayoutParams(lp);
		}
	}

	@Override
	public void onBackPressed() {
		// Tells the caller the viewer was closed with back by returning RESULT_OK with
		// returnImageDetail set to true.
		Intent intent = new Intent();
		intent.putExtra("returnImageDetail", true);
		setResult(Activity.RESULT_OK, intent);
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the page being shown so that onCreate can restore it after recreation.
		outState.putInt(STATE_POSITION, mPager.getCurrentItem());
	}

	/**
	 * Creates one ImageDetailFragment per path on demand in getItem.
	 */
	private class ImagePagerAdapter extends FragmentStatePagerAdapter {

		public ArrayList<String> fileList;

		public ImagePagerAdapter(FragmentManager fm, ArrayList<String> fileList) {
			super(fm);
			this.fileList = fileList;
		}

		@Override
		public int getCount() {
			// A null list counts as empty instead of throwing.
			return fileList == null ? 0 : fileList.size();
		}

		@Override
		public Fragment getItem(int position) {
			String url = fileList.get(position);
			return ImageDetailFragment.newInstance(url);
		}

	}

	@Override
	public void onClick(View v) {
		if (!DoubleClickAble.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.ll_share_photo:
			case R.id.land_ll_share_photo:
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.setAction(Intent.ACTION_SEND);
				// Shares the current page's file as a file Uri with a generic image type, using
				// the system chooser.
				String imageUrl = mAdapter.fileList.get(mPager.getCurrentItem());
				// 添加分享内容
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageUrl)));
				shareIntent.setType("image/*");
				// 创建分享的Dialog
				startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
				break;
			case R.id.ll_export_photo:
			case R.id.land_ll_export_photo:
				new AlertDialog.Builder(this).setMessage(R.string.export_files).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (exitDialog == null) {
							exitDialog = new Dialog(ImagePagerActivity.this, R.style.CommonDialogStyle);
							exitDialog.setContentView(R.layout.dialog_layout);
							exitDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
							exitDialog.setCancelable(false);
						}
						exitDialog.show();
						// Schedules the five-second timeout check first, then copies the current
						// file.
						handler.sendEmptyMessage(SEARCH_PREPARE);
						exportFile();
					}
				}).setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();

				break;
			case R.id.ll_del_photo:
			case R.id.land_ll_del_photo:
				new AlertDialog.Builder(this).setMessage(R.string.sure_to_delete).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// The current index is captured before the list shrinks, so the pager can
						// return to the same slot afterward.
						int position = mPager.getCurrentItem();
						String imageUrl = mAdapter.fileList.get(mPager.getCurrentItem());
						if (imageUrl != null) {
							deleteImageByPath(imageUrl);
							delVideoSuccess();
							// urls is the adapter's own list, so this also removes the path from
							// mAdapter.fileList. A new adapter is then set so the pager drops its
							// existing pages.
							urls.remove(imageUrl);
							mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), urls);
							mPager.setAdapter(mAdapter);
							// ViewPager clamps an index past the end. Deleting the last of 3
							// images (index 2) leaves 2 items and shows index 1, so the indicator
							// reads 2 of 2.
							mPager.setCurrentItem(position);
							CharSequence text = getString(R.string.viewpager_indicator, mPager.getCurrentItem() + 1, mPager.getAdapter().getCount());
							indicator.setText(text);
							// Closes the viewer once no images remain.
							if (urls.size() == 0) {
								finish();
							}
						}
						dialog.dismiss();
					}

				}).setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The result of delete is not checked, and the caller removes the path from the list either
	 * way.
	 */
	private void deleteImageByPath(String path) {
		File imgFile = new File(path);
		imgFile.delete();
	}

	private String DEL_VIDEO_SUCCESS = "MP4PlayActivity_DEL_VIDEO_SUCCESS";

	/**
	 * Sent through the application context after each image deletion.
	 */
	private void delVideoSuccess() {
		Intent mIntent = new Intent();
		mIntent.setAction(DEL_VIDEO_SUCCESS);
		MyApplication.app.sendBroadcast(mIntent);
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SEARCH_PREPARE:
				// Five seconds later, an export dialog that is still showing is treated as a
				// timeout.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (exitDialog.isShowing()) {
							handler.sendEmptyMessage(SEARCH_FINISHED);
						}
					}
				}, 5000);
				break;
			case SEARCH_FINISHED:
				// Acts only while the dialog is still showing, so an export whose dialog was
				// already dismissed gets no timeout toast.
				if (exitDialog.isShowing()) {
					Toast.makeText(ImagePagerActivity.this, R.string.channel_request_timeout, Toast.LENGTH_LONG).show();
					exitDialog.dismiss();
				}
				break;
			default:
				break;
			}
		}
	};

	private void exportFile() {
		String oldPath = mAdapter.fileList.get(mPager.getCurrentItem());
		// Keeps what follows "screenshot" plus one more character, because "screenshot" is 10
		// characters. For a path ending in screenshot/a.jpg, the index plus 11 lands on a.jpg, so
		// the target becomes ALBUM_PATH followed by a.jpg.
		String newPath = MediaManager.ALBUM_PATH + oldPath.substring(oldPath.indexOf("screenshot") + 11);
		copyFailed = false;
		copyFile(oldPath, newPath);
		// copyFile runs synchronously, so the media scan and the success toast only follow a copy
		// that threw nothing.
		if (!copyFailed) {
			scanFile(this, newPath);
		}
		if (exitDialog.isShowing()) {
			exitDialog.dismiss();
		}
		if (!copyFailed) {
			ToastUtil.showToast(this, getString(R.string.export_files_success));
		}
	}

	// 复制文件
	public void copyFile(String oldPath, String newPath) {
		try {
			File oldfile = new File(oldPath);
			// If the source file is absent, nothing is written and copyFailed stays false.
			if (oldfile.exists()) { // 文件存在时
				InputStream inStream = new FileInputStream(oldPath); // 读入原文件
				BufferedInputStream inBuff = new BufferedInputStream(inStream);
				FileOutputStream fs = null;
				BufferedOutputStream outBuff = null;
				try {
					fs = new FileOutputStream(newPath);
					outBuff = new BufferedOutputStream(fs);
					// Streams the file through a 5120-byte buffer; read returns -1 at end of file.
					byte[] b = new byte[1024 * 5];
					int len;
					while ((len = inBuff.read(b)) != -1) {
						outBuff.write(b, 0, len);
					}
					outBuff.flush();
				} finally {
					// Output is closed first, and the inner finally closes the input even if
					// closing the output throws.
					try {
						if (outBuff != null) {
							outBuff.close();
						}
						if (fs != null) {
							fs.close();
						}
					} finally {
						inBuff.close();
						inStream.close();
					}
				}
			}
		} catch (Exception e) {
			// Any failure while opening, copying or closing ends up here and sets copyFailed for
			// exportFile.
			copyFailed = true;
			System.out.println("复制单个文件操作出错");
			e.printStackTrace();

		}

	}

	/**
	 * Asks the media scanner to index the copied file, and sends nothing if the file does not
	 * exist.
	 */
	private static void scanFile(Context context, String filePath) {
		File file = new File(filePath);
		if (file.exists()) {
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			intent.setData(Uri.fromFile(new File(filePath)));
			context.sendBroadcast(intent);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Repeats the landscape setup from onCreate. The portrait branch shows both bars again,
		// leaves full screen and places the indicator above fl_bottom.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mHeaderBar.setVisibility(View.GONE);
			fl_bottom.setVisibility(View.GONE);
			land_fl_mode_change.setVisibility(View.VISIBLE);
			MyApplication.showOrHideFullScreen(this, true);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			indicator.setLayoutParams(lp);
		} else {
			mHeaderBar.setVisibility(View.VISIBLE);
			fl_bottom.setVisibility(View.VISIBLE);
			land_fl_mode_change.setVisibility(View.GONE);
			MyApplication.showOrHideFullScreen(this, false);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ABOVE, R.id.fl_bottom);
			indicator.setLayoutParams(lp);
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Returns true only for landscape; portrait and any other orientation value give false.
	 */
	public boolean isScreenChange() {
		boolean res = false;
		// 获取屏幕方向，判断横竖屏
		Configuration mConfiguration = this.getResources().getConfiguration();
		int ori = mConfiguration.orientation; // 获取屏幕方向

		if (ori == mConfiguration.ORIENTATION_LANDSCAPE) {
			res = true;
		} else if (ori == mConfiguration.ORIENTATION_PORTRAIT) {
			res = false;
		}
		return res;
	}

}
