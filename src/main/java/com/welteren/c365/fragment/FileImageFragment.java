/*
 * Shows the image files found in the screenshot directory as a grid and lets the user open them in
 * a pager, or select several to share, delete or copy into the album directory. checkImages
 * rebuilds mPhotos from a directory listing, and the grid adapter and pager are fed from that
 * list. An edit mode, stored in isEditPhoto, shows the bottom action bar; it is switched by clicks
 * and by broadcasts that the registered receiver handles. Export copies files on a worker thread,
 * then posts back through handler to close the progress dialog. The same handler also arms a five
 * second timeout check on that dialog.
 */
package com.welteren.c365.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welteren.c365.MyApplication;
import com.welteren.c365.R;
import com.welteren.c365.activity.ImagePagerActivity;
import com.welteren.c365.activity.MainActivity;
import com.welteren.c365.adapter.ImageGridAdapter;
import com.welteren.c365.util.DoubleClickAble;
import com.welteren.c365.util.MediaManager;
import com.welteren.c365.util.ToastUtil;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A single onClick serves every clickable view and dispatches on the view id.
 */
public class FileImageFragment extends BaseFragment implements View.OnClickListener {
	private static final String TAG = "FileImageFragment";
	/** 主要用于判断是否从主页面返回过来 */
	private boolean returnHomeState = false;
	/**
	 * Set from the pager's result. It makes the next onResume skip one rescan but leaves
	 * returnHomeState true, so the resume after that one rescans.
	 */
	private boolean returnImageDetail = false;
	/**
	 * Request code for the image pager, matched in onActivityResult.
	 */
	private static final int REQUEST_IMAGE_DETAIL = 10;
	/** 图片的信息 */
	private List<String> mPhotos = new ArrayList<>();
	private GridView mGridView;
	private RelativeLayout noImageLayout;

	private SlidingMenu mSlidingMenu;
	/** 多图删除  分享*/
	private LinearLayout bottomFrame, ll_share_photo, ll_del_photo, ll_multi_photo,ll_export_photo;
	/** 多选按钮 */
	private ImageView iv_multi_photo;
	/** 是否处于编辑模式 */
	private boolean isEditPhoto = false;
	/** 广播接受者内的过滤器 */
	/** 更新图片整体状态的意图过滤器 */
	private String SET_IMAFE_CHECKED_SUCCESS = "FileManagerByTimesFragment_SET_IMAFE_CHECKED_SUCCESS";
	/** 更新视频状态的意图过滤器 */
	private String SET_TYPE_CHANGE_SUCCESS = "FileManagerFragment_SET_TYPE_CHANGE_SUCCESS";
	/** 设置图片大小(不包括其他模块)的意图过滤器 */
	public String SET_IMAFE_DELETED_SUCCESS = "FileManagerByTimesFragment_SET_IMAFE_DELETED_SUCCESS";
	/** 切换到图片状态时的过滤器 */
	private String SET_TYPE_CHANGED = "FileManagerByTypeFragment_SET_TYPE_CHANGE_SUCCESS";
	/** 删除视频成功时的过滤器的意图过滤器 */
	private String DEL_VIDEO_SUCCESS = "MP4PlayActivity_DEL_VIDEO_SUCCESS";
	/** 设置图片数据的意图过滤器 */
	private String SET_TYPE_CHANGED_TO_IMAGE = "FileManagerByTypeFragment_SET_TYPE_CHANGED_TO_IMAGE";

	/** 记录广播接受者是否已注册 */
	private boolean isRegFilter = false;
	/**
	 * Volatile because copyFile writes it on the export thread and the posted runnable reads it on
	 * the handler's thread. One failed copy is enough to suppress the success toast.
	 */
	private volatile boolean exportFailed = false;

	private ImageGridAdapter imageGridAdapter;
	
	/**
	 * Built on the first export confirm and reused after that; exportFile's posted runnable and
	 * the timeout handler both read it.
	 */
	private Dialog exitDialog;
	/**
	 * The two message codes below drive the two-step timeout in handler.
	 */
	private final int SEARCH_PREPARE = 100;
	private final int SEARCH_FINISHED = 120;

	/**
	 * Only inflates the layout and binds views; listeners and data are attached later in initData.
	 */
	@Override
	protected View initView(LayoutInflater mInflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = mInflater.inflate(R.layout.fragment_image_manager_file,
				container, false);
		noImageLayout = (RelativeLayout) view
				.findViewById(R.id.no_photo_layout);
		mGridView = (GridView) view.findViewById(R.id.gridview_photos);
		bottomFrame = (LinearLayout) view.findViewById(R.id.fl_bottom);
		ll_share_photo = (LinearLayout) view.findViewById(R.id.ll_share_photo);
		ll_del_photo = (LinearLayout) view.findViewById(R.id.ll_del_photo);
		ll_multi_photo = (LinearLayout) view.findViewById(R.id.ll_multi_photo);	
		ll_export_photo = (LinearLayout) view.findViewById(R.id.ll_export_photo);	
		iv_multi_photo = (ImageView) view.findViewById(R.id.iv_multi_photo);
		return view;
	}

	/**
	 * The host must be a MainActivity for the cast to succeed. checkImages runs here after the
	 * views are bound, and regFilter registers the receiver, which onDestroy later unregisters.
	 */
	@Override
	protected void initData() {
		mSlidingMenu = ((MainActivity) mActivity).getmSlidingMenu();
		checkImages();
		ll_share_photo.setOnClickListener(this);
		ll_del_photo.setOnClickListener(this);
		ll_multi_photo.setOnClickListener(this);
		ll_export_photo.setOnClickListener(this);
		regFilter();

	}

	/**
	 * Returning from the pager: onPause set returnHomeState, then onActivityResult set
	 * returnImageDetail, so this resume only clears returnImageDetail and keeps the grid as it is.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (returnHomeState) {
			if (returnImageDetail) {
				returnImageDetail = false;
			} else {
				checkImages();
				returnHomeState = false;
			}
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		returnHomeState = true;
	}

	/**
	 * Rescans every time the fragment becomes visible again, so files changed while it was hidden
	 * are picked up.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden){
        	checkImages();
        }
        
    }
	
	/**
	 * 接受其他Activity传回的参数，在重启图片列表页面的时候不重新请求设备加载图片
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// data is null when the pager finishes without a result. When data is present, the extra
		// "returnImageDetail" is read as a Boolean.
		if (requestCode == REQUEST_IMAGE_DETAIL && data != null) {
			returnImageDetail = (Boolean) data.getExtras().get(
					"returnImageDetail");
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks that come too quickly after the previous one are ignored entirely.
		if (!DoubleClickAble.isFastDoubleClick()) {
			int clickId = v.getId();
			switch (clickId) {
			/** 点击左侧按钮时打开另一侧滑菜单 */
			case R.id.iv_left_back:
				if (mSlidingMenu.isSecondaryMenuShowing()) {
					mSlidingMenu.showContent();
				} else {
					mSlidingMenu.showSecondaryMenu();
				}
				break;
			/** 开启编辑模式按钮 */
			case R.id.iv_right_back:
				// Edit mode cannot be entered while there are no photos.
				if (mPhotos == null || mPhotos.size() == 0) {
					return;
				}
				if (isEditPhoto) {
					isEditPhoto = false;
					bottomFrame.setVisibility(View.GONE);
				} else {
					isEditPhoto = true;
					bottomFrame.setVisibility(View.VISIBLE);
				}
				// The adapter exists only after a scan has found at least one image.
				if (imageGridAdapter != null) {
					imageGridAdapter.setEditAble(isEditPhoto);
				}
				break;
			case R.id.ll_share_photo:
				// 分享图片
				List<String> selectedImgFlie = imageGridAdapter.getmSelectedImg();
				if (null != selectedImgFlie && selectedImgFlie.size() > 0) {
					ArrayList<Uri> uriList = new ArrayList<Uri>();
					for (String videoPath : selectedImgFlie) {
						uriList.add(Uri.fromFile(new File(videoPath)));
					}
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND_MULTIPLE);
					intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);

					// The image MIME type is set whatever the files' extensions are.
					intent.setType("image/*");

					startActivity(Intent.createChooser(intent,
							getString(R.string.share)));
				} else {
					ToastUtil.showToast(mActivity,
							getString(R.string.pleaseselectfile));
				}
				break;
			case R.id.ll_export_photo:
				// Export asks for confirmation, shows a non-cancelable dialog, and copies the
				// files off the main thread.
				final List<String> selectedImgFlie1 = imageGridAdapter.getmSelectedImg();
				if (null != selectedImgFlie1 && selectedImgFlie1.size() > 0) {
					new AlertDialog.Builder(getActivity())
							.setMessage(R.string.export_files)
							.setPositiveButton(R.string.confirm,
									new AlertDialog.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											// 导出文件
											dialog.dismiss();
											// The dialog is created once and reused for later
											// exports.
											if (exitDialog == null) {
												exitDialog = new Dialog(getActivity(),
														R.style.CommonDialogStyle);
												exitDialog
														.setContentView(R.layout.dialog_layout);
												exitDialog.getWindow()
														.setBackgroundDrawableResource(
																R.color.cache);
												exitDialog.setCancelable(false);
											}
											exitDialog.show();
											// exportFile runs on a worker thread and dismisses the
											// dialog when it finishes. The delayed check only
											// shows the timeout toast if the dialog is still
											// showing five seconds later.
											handler.sendEmptyMessage(SEARCH_PREPARE);
											// exportFile does blocking file I/O, so it runs on a
											// new thread.
											new Thread(new Runnable() {
												@Override
												public void run() {
													exportFile();
												}
											}).start();
										}
									})
							.setNegativeButton(R.string.btnCancel,
									new AlertDialog.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).show();

				} else {
					ToastUtil.showToast(mActivity,
							getString(R.string.pleaseselectfile));
				}
				break;
			case R.id.ll_del_photo:
				// 删除图片
				final List<String> selectedImgFlie2 = imageGridAdapter.getmSelectedImg();
				if (null != selectedImgFlie2 && selectedImgFlie2.size() > 0) {
					new AlertDialog.Builder(getActivity())
							.setMessage(R.string.sure_to_delete)
							.setPositiveButton(R.string.confirm,
									new AlertDialog.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											// 删除文件
											for (String fileInfo : selectedImgFlie2) {
												// The contains check skips paths that are not in
												// mPhotos, so deleteImageByPath runs only for paths
												// currently in the list.
												if (mPhotos.contains(fileInfo)) {
													// 移除列表数据
													mPhotos.remove(fileInfo);
													// 删除文件
													deleteImageByPath(fileInfo);
												}
											}
											// The pruned list is handed back to the adapter before
											// the multi-select icon is reset.
											imageGridAdapter.setPhotoData(mPhotos);
											// 刷新界面
											iv_multi_photo
													.setBackgroundResource(R.drawable.multi_select_unpress);

											// Only when the last image is deleted does the
											// fragment leave edit mode, show the empty layout and
											// broadcast a count of 0.
											if (mPhotos != null
													&& mPhotos.size() == 0) {
												// 将多选菜单隐藏
												isEditPhoto = false;
												bottomFrame
												.setVisibility(View.GONE);
												// 若图片没有图片显示图片无图片页面
												noImageLayout
														.setVisibility(View.VISIBLE);
												mGridView
														.setVisibility(View.GONE);
												// 设置图片数量

												Intent mIntent = new Intent();
												mIntent.putExtra("mPhotosSize",
														mPhotos.size());
												mIntent.setAction(SET_IMAFE_DELETED_SUCCESS);
												MyApplication.app
														.sendBroadcast(mIntent);
											}
											dialog.dismiss();
										}
									})
							.setNegativeButton(R.string.btnCancel,
									new AlertDialog.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).show();

				} else {
					ToastUtil.showToast(mActivity,
							getString(R.string.pleaseselectfile));
				}

				break;
			case R.id.ll_multi_photo:
				// 全选图片
				if (mPhotos == null || mPhotos.size() <= 0) {
					return;
				}
				// For example, with 3 photos and 2 selected, the sizes differ and selectAll runs;
				// with 3 of 3 selected, inverseAll runs and the icon goes back to unpressed.
				if (imageGridAdapter.getmSelectedImg().size() != mPhotos.size()) {
					imageGridAdapter.selectAll();
					iv_multi_photo
							.setBackgroundResource(R.drawable.multi_select_press);
				} else {
					imageGridAdapter.inverseAll();
					iv_multi_photo
							.setBackgroundResource(R.drawable.multi_select_unpress);
				}
				break;
			default:
				break;
			}
		}
	}
	

	/**
	 * 删除图片
	 */
	private void deleteImageByPath(String path) {
		// The return value of delete is ignored, and the path has already been removed from
		// mPhotos by the caller.
		File file = new File(path);
		file.delete();
	}

	/**
	 * Each listed name is appended straight to SCREEN_SHOT_PATH, so that path must end with a
	 * separator. The "video" test is applied to the whole joined path, not only the file name.
	 */
	private void checkImages() {
		String imagePath = MediaManager.SCREEN_SHOT_PATH;
		File screeshotFile = new File(imagePath);
		String[] paths = screeshotFile.list();
		mPhotos.clear();
		if (paths != null && paths.length > 0) {
			for (String path : paths) {
				String screenShotPath = imagePath + path;
				if (!screenShotPath.contains("video")) {
					mPhotos.add(screenShotPath);
				}
			}
		}
		// 当截图列表不为空的时候，显示图片否则显示 无图片
		if (mPhotos != null && mPhotos.size() > 0) {
			noImageLayout.setVisibility(View.GONE);
			mGridView.setVisibility(View.VISIBLE);
			// 设置适配器
			if (imageGridAdapter == null) {
				imageGridAdapter = new ImageGridAdapter(getActivity(),
						mPhotos, false);
				mGridView.setAdapter(imageGridAdapter);
			} else {
				imageGridAdapter.notifyDataSetChanged();
			}
			// 设置点击图片监听事件
			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Taps are ignored in edit mode, so the pager does not open while the user is
					// selecting.
					if (DoubleClickAble.isFastDoubleClick() || isEditPhoto) {
						return;
					}
					Intent intent = new Intent(getActivity(), ImagePagerActivity.class);
					// The pager gets the whole list plus the tapped index, so it can open at that
					// image.
					intent.putExtra("image_urls", (Serializable) mPhotos);
					intent.putExtra("image_index", position);
					startActivityForResult(intent, REQUEST_IMAGE_DETAIL);
				}
			});

		} else {
			// 没有图片的情况下
			noImageLayout.setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.GONE);
		}
	}

	/**
	 * 广播接受者，用来接收全选等操作
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Syncs edit mode with the flag carried in the broadcast, which defaults to false, and
			// ignores it while there are no photos.
			if (action.equals(SET_IMAFE_CHECKED_SUCCESS)) {
				if (mPhotos == null || mPhotos.size() == 0) {

					return;
				}
				isEditPhoto = intent.getBooleanExtra("isEditPhoto", false);
				if (isEditPhoto) {
					bottomFrame.setVisibility(View.VISIBLE);
				} else {
					bottomFrame.setVisibility(View.GONE);
					iv_multi_photo
							.setBackgroundResource(R.drawable.multi_select_unpress);
				}
				if (imageGridAdapter != null) {
					imageGridAdapter.setEditAble(isEditPhoto);
				}
			}
			// 切换标签时重新获取数据
			if (action.equals(SET_TYPE_CHANGE_SUCCESS)) {

				// Rescans the directory and forces edit mode off.
				checkImages();
				isEditPhoto = false;
				bottomFrame.setVisibility(View.GONE);
				if (imageGridAdapter != null) {
					imageGridAdapter.setEditAble(isEditPhoto);
				}
			}
			// 切换到别的标签的时候，退出编辑模式
			if (action.equals(SET_TYPE_CHANGED)) {
				if (isEditPhoto) {
					isEditPhoto = false;
					bottomFrame.setVisibility(View.GONE);
					if (imageGridAdapter != null) {
						imageGridAdapter.setEditAble(isEditPhoto);
					}
				}

			}
			// 接收到删除视频的请求
			if (action.equals(DEL_VIDEO_SUCCESS)) {

				if (imageGridAdapter != null) {
					imageGridAdapter.notifyDataSetChanged();
				}
			}
			// 重新计数图片数量
			if (action.equals(SET_TYPE_CHANGED_TO_IMAGE)) {
				setImageSize();
			}
		}

	};

	/**
	 * 过滤器初始化
	 */
	public void regFilter() {
		isRegFilter = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction(SET_IMAFE_CHECKED_SUCCESS);
		filter.addAction(SET_TYPE_CHANGE_SUCCESS);
		filter.addAction(SET_TYPE_CHANGED);
		filter.addAction(DEL_VIDEO_SUCCESS);
		filter.addAction(SET_TYPE_CHANGED_TO_IMAGE);

		getActivity().registerReceiver(receiver, filter);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters only once, guarded by the flag, and only while getActivity() still returns
		// the activity.
		if (isRegFilter) {
			isRegFilter = false;
			getActivity().unregisterReceiver(receiver);
		}
	}
	
	/**
	 * Runs on the export worker thread. Selected paths containing "video" are mapped to a file in
	 * RECORD_VIDEO_PATH, using the text between the last "video_" and the last ".". For example,
	 * "/x/video_clip1.jpg" gives RECORD_VIDEO_PATH + "clip1".
	 */
	private void exportFile(){
		List<String> mExportImageFiles = new ArrayList<String>();
		List<String> mExportVideoFiles = new ArrayList<String>();
		List<String> selectedImg = imageGridAdapter.getmSelectedImg();
		for (String exportFile : selectedImg) {
			if (exportFile.contains("video")) {
				// 获取当前文件的名称不包含后缀名
				exportFile = exportFile
						.substring(
								exportFile.lastIndexOf("video_") + 6,
								exportFile.lastIndexOf("."));
				exportFile = MediaManager.RECORD_VIDEO_PATH
						+ exportFile;
				mExportVideoFiles.add(exportFile);
			} else {
				mExportImageFiles.add(exportFile);
			}
		}
		
		// Reset before the copies so that a failure from an earlier export does not carry over.
		exportFailed = false;
		if (mExportImageFiles.size() > 0) {
			String newPath;
			for (String oldPath : mExportImageFiles) {
				// The offset 11 is the length of "screenshot" plus one separator. For example,
				// ".../screenshot/a.jpg" yields ALBUM_PATH + "a.jpg". indexOf finds the first
				// occurrence.
				newPath = MediaManager.ALBUM_PATH + oldPath.substring(oldPath
						.indexOf("screenshot") + 11);
				copyFile(oldPath, newPath);
				// The scan is sent only if the destination file exists after the copy.
				scanFile(MyApplication.app, newPath);
			}
		}
		if (mExportVideoFiles.size() > 0) {
			String newPath;
			for (String oldPath : mExportVideoFiles) {
				// The offset 7 is the length of "videos" plus one separator, applied the same way
				// as for images.
				newPath = MediaManager.ALBUM_PATH + oldPath.substring(oldPath
						.indexOf("videos") + 7);
				copyFile(oldPath, newPath);
				scanFile(MyApplication.app, newPath);
			}
		}

		// Posts to handler so the dialog is dismissed and the toast shown on the handler's looper
		// thread, not on this worker thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (exitDialog.isShowing()) {
					exitDialog.dismiss();
				}
				// getActivity() is null once the fragment is detached, and the success toast is
				// also skipped if any copy failed.
				if (getActivity() != null && !exportFailed) {
					ToastUtil.showToast(getActivity(),
							getActivity().getString(R.string.export_files_success));
				}
			}
		});
	}
	
	/**
	 * Copies in 5120-byte chunks. A missing source is skipped without setting exportFailed, and an
	 * existing destination is truncated and overwritten.
	 */
	public void copyFile(String oldPath, String newPath) {
		InputStream inStream = null;
		FileOutputStream fs = null;
		try {
			File oldfile = new File(oldPath);
			if (oldfile.exists()) { // 文件存在时
				inStream = new FileInputStream(oldPath); // 读入原文件
				BufferedInputStream inBuff = new BufferedInputStream(
						inStream);
				fs = new FileOutputStream(newPath);
				BufferedOutputStream outBuff = new BufferedOutputStream(fs);
				byte[] buffer = new byte[1024 * 5];
				int len;
				while ((len = inBuff.read(buffer)) != -1) {
					outBuff.write(buffer, 0, len);
				}
				// 刷新缓冲输出流
				outBuff.flush();
				// 关闭流
				inBuff.close();
				outBuff.close();
				inStream.close();
				fs.close();
			}
		} catch (Exception e) {
			// Marks the whole export as failed, so the posted runnable skips the success toast.
			exportFailed = true;
			// Any failure is only printed. Streams opened before the failure are closed below,
			// and nothing is rethrown.
			System.out.println("复制单个文件操作出错");
			e.printStackTrace();

		} finally {
			// Runs after both success and failure, so streams still open when an exception was
			// thrown get closed.
			closeQuietly(inStream);
			closeQuietly(fs);
		}
	}

	/**
	 * Accepts null and swallows the IOException from close.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}
	
	/**
	 * 扫描指定的文件
	 * @param context
	 * @param filePath
	 */
	private void scanFile(Context context,String filePath){
		File file = new File(filePath);
		if(file.exists()){
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			intent.setData(Uri.fromFile(new File(filePath)));
			context.sendBroadcast(intent);
		}
	}
	/**
	 * Action broadcast by setImageSize.
	 */
	public String GET_IMAFE_TOTAL_SUCCESS = "FileManagerByTimesFragment_GET_IMAFE_TOTAL_SUCCESS";
	/**
	 * Broadcasts mPhotos.size() as "mPhotosSize" through the application context.
	 */
	private void setImageSize() {
		Intent mIntent = new Intent();
		mIntent.setAction(GET_IMAFE_TOTAL_SUCCESS);
		mIntent.putExtra("mPhotosSize", mPhotos.size());
		MyApplication.app.sendBroadcast(mIntent);
	}
	
	/** 导出超时处理：5秒后对话框仍在显示则提示超时 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SEARCH_PREPARE:
				// The delayed check runs once; if the dialog has closed by then, no message is
				// sent.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (exitDialog.isShowing()) {
							handler.sendEmptyMessage(SEARCH_FINISHED);
						}
					}
				}, 5 * 1000);
				break;
			case SEARCH_FINISHED:
				// Checked again because the export may have dismissed the dialog between the
				// delayed check and this message.
				if (exitDialog.isShowing()) {
					Toast.makeText(getActivity(), R.string.channel_request_timeout,
							Toast.LENGTH_LONG).show();
					exitDialog.dismiss();

				}
				break;

			}
		}
	};
}
