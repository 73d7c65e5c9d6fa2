/*
 * Lists the files in the screenshot directory grouped by a ten-character key cut from each path,
 * and lets the user select, share, delete or export them. checkImages reads the directory, sorts
 * it newest first and folds each group into one ImageBean whose path is its members' full paths
 * joined by '#'. The adapter shows that shared mPhotos list. The selection is kept in selectedImg
 * as single file paths and is filled by RET_GET_IMAFE_CHECKED_SUCCESS broadcasts from other
 * components; edit mode and reloads are also driven by broadcasts, which regFilter registers and
 * onDestroy unregisters. Export copies files on a worker thread and reports back through handler,
 * which runs on the thread that created the fragment.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welteren.c365.MyApplication;
import com.welteren.c365.R;
import com.welteren.c365.adapter.FileAdapter;
import com.welteren.c365.model.ImageBean;
import com.welteren.c365.util.DoubleClickAble;
import com.welteren.c365.util.MediaManager;
import com.welteren.c365.util.ToastUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileManagerByTimesFragment extends BaseFragment implements
		View.OnClickListener {
	/**
	 * Action broadcast after a delete removes the last group, with "mPhotosSize" set to 0, so
	 * listeners can leave edit mode.
	 */
	public static String SET_IMAFE_DELETED_SUCCESS = "FileManagerByTimesFragment_SET_IMAFE_DELETED_SUCCESS";
	/**
	 * Action broadcast after every checkImages reload, with "mPhotosSize" holding the number of
	 * groups, not the number of files.
	 */
	public static String GET_IMAFE_TOTAL_SUCCESS = "FileManagerByTimesFragment_GET_IMAFE_TOTAL_SUCCESS";

	private ListView mGroupListView;
	private LinearLayout bottomFrame;
	private LinearLayout ll_share_photo;
	private LinearLayout ll_del_photo;
	private LinearLayout ll_multi_photo;
	private LinearLayout ll_export_photo;
	private RelativeLayout noImageLayout;

	private FileAdapter fileAdapter;

	/**
	 * One entry per group, whose imagePath holds the group's full paths joined by '#', newest
	 * first; checkImages and the delete handler change it in place.
	 */
	private List<ImageBean> mPhotos = new ArrayList<ImageBean>();
	private boolean isEditPhoto = false;
	private boolean isRegFilter = false;

	private String SET_IMAFE_CHECKED_SUCCESS = "FileManagerByTimesFragment_SET_IMAFE_CHECKED_SUCCESS";
	private String GET_IMAFE_CHECKED_SUCCESS = "ImageGridAdapter_GET_IMAFE_CHECKED_SUCCESS";
	private String RET_GET_IMAFE_CHECKED_SUCCESS = "ImageGridAdapter_RET_GET_IMAFE_CHECKED_SUCCESS";

	private String SET_TYPE_CHANGE_SUCCESS = "FileManagerFragment_SET_TYPE_CHANGE_SUCCESS";
	private String SET_IMAGE_SELECTALL_SUCCESS = "FileManagerByTimesFragment_SET_IMAGE_SELECTALL_SUCCESS";
	private String SET_IMAGE_INVERSEALL_SUCCESS = "FileManagerByTimesFragment_SET_IMAGE_INVERSEALL_SUCCESS";
	private String DEL_VIDEO_SUCCESS = "MP4PlayActivity_DEL_VIDEO_SUCCESS";
	/**
	 * The distinct group keys in the order they first appear in the newest-first list, so the
	 * group holding the newest file comes first.
	 */
	private List<String> times = new ArrayList<String>();
	/**
	 * Progress dialog for export; it is built on first use, kept for later exports, and cannot be
	 * cancelled, so only the export callback or the timeout closes it.
	 */
	private Dialog exitDialog;
	private ImageView iv_multi_photo;
	/**
	 * Single file paths, never '#'-joined groups; share, delete and export all work from this
	 * list.
	 */
	private List<String> selectedImg = new ArrayList<String>();

	private boolean isHide = false;
	/**
	 * Written by the export thread and read on the main thread, so it is volatile; copyFile sets
	 * it on any exception.
	 */
	private volatile boolean exportFailed = false;

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_file_manager_by_times,
				container, false);
		mGroupListView = (ListView) view.findViewById(R.id.datalist);
		noImageLayout = (RelativeLayout) view
				.findViewById(R.id.no_photo_layout);
		bottomFrame = (LinearLayout) view.findViewById(R.id.fl_bottom);
		ll_share_photo = (LinearLayout) view.findViewById(R.id.ll_share_photo);
		ll_del_photo = (LinearLayout) view.findViewById(R.id.ll_del_photo);
		ll_multi_photo = (LinearLayout) view.findViewById(R.id.ll_multi_photo);
		ll_export_photo = (LinearLayout) view.findViewById(R.id.ll_export_photo);
		iv_multi_photo = (ImageView) view.findViewById(R.id.iv_multi_photo);
		return view;
	}

	@Override
	protected void initData() {
		// Fills mPhotos before the adapter is created, so the adapter starts with the current
		// groups.
		checkImages();

		fileAdapter = new FileAdapter(getActivity(), mPhotos, false);
		mGroupListView.setAdapter(fileAdapter);

		// The receiver is registered only after the adapter exists, because the
		// SET_TYPE_CHANGE_SUCCESS and DEL_VIDEO_SUCCESS handlers use fileAdapter.
		regFilter();

		ll_share_photo.setOnClickListener(this);
		ll_del_photo.setOnClickListener(this);
		ll_multi_photo.setOnClickListener(this);
		ll_export_photo.setOnClickListener(this);

	};

	@Override
	public void onClick(View v) {
		// Taps that DoubleClickAble reports as too fast are dropped, so a button cannot act twice
		// on the same selection.
		if (!DoubleClickAble.isFastDoubleClick()) {
			int clickId = v.getId();
			switch (clickId) {
			case R.id.ll_multi_photo:
				// Toggle: every listed path not yet selected is added. If any was added,
				// everything is now selected and select-all is broadcast; if none was added,
				// everything was already selected, so the selection is cleared and the inverse is
				// broadcast. With a:x and b:y#z and only y selected, x and z are added and the
				// button shows pressed.
				if (mPhotos != null && mPhotos.size() > 0) {
					boolean isSelected = false;
					for (ImageBean imageBean : mPhotos) {
						String paths[] = imageBean.getImagePath().split("#");
						for (String path : paths) {
							if (!selectedImg.contains(path)) {
								selectedImg.add(path);
								isSelected = true;
							}
						}

					}
					if (isSelected) {
						iv_multi_photo
						.setBackgroundResource(R.drawable.multi_select_press);
						selectOrInverseAll(true);
					} else {
						selectOrInverseAll(false);
						selectedImg.clear();
						iv_multi_photo
						.setBackgroundResource(R.drawable.multi_select_unpress);
					}

				}
				break;

			case R.id.ll_del_photo:
				Intent mIntent = new Intent();
				// Asks the list items to report their checked images; replies arrive at the
				// receiver as RET_GET_IMAFE_CHECKED_SUCCESS and toggle entries in selectedImg.
				mIntent.setAction(GET_IMAFE_CHECKED_SUCCESS);
				MyApplication.app.sendBroadcast(mIntent);
				if (selectedImg != null && selectedImg.size() > 0) {
					new android.app.AlertDialog.Builder(
							getActivity())
							.setMessage(R.string.sure_to_delete)
							.setPositiveButton(R.string.confirm,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											List<String> mPaths = new ArrayList<String>();
											for (String fileInfo : selectedImg) {
												for (int i = 0; i < mPhotos
														.size(); i++) {
													String path = mPhotos.get(i)
															.getImagePath();
													// contains matches a substring of the joined group
													// string, so the exact split comparison below
													// decides which member is actually dropped.
													if (path.contains(fileInfo)) {
														String[] paths = path
																.split("#");
														mPaths.clear();
														for (String path1 : paths) {
															if (!path1
																	.equals(fileInfo)) {
																mPaths.add(path1);
															}
														}
														// The remaining members are joined back with '#';
														// deleting b from "a#b#c" leaves "a#c", and deleting
														// a from "a" leaves an empty string, so that group
														// is removed.
														String imgPath = "";
														if (mPaths.size() != 0) {
															for (String mPath : mPaths) {
																if (imgPath
																		.equals("")) {
																	imgPath += mPath;
																} else {
																	imgPath = imgPath
																			+ "#"
																			+ mPath;
																}
															}
														}

														if (imgPath.length() != 0) {
															mPhotos.get(i)
															.setImagePath(
																	imgPath);
														} else {
															mPhotos.remove(i);
														}
														deleteImageByPath(fileInfo);
														// A name containing "video" is a thumbnail, so the
														// recorded video it names is deleted too.
														// "…/video_clip.mp4.jpg" gives "clip.mp4", the text
														// between the last "video_" and the last dot.
														if (fileInfo
																.contains("video")) {
															String videoPath = fileInfo
																	.substring(
																			fileInfo.lastIndexOf("video_") + 6,
																			fileInfo.lastIndexOf("."));
															MediaManager.delSelectVideo(videoPath);
														}
													}
												}
											}
											fileAdapter
											.setPhotoData(mPhotos);
											selectedImg.clear();
											iv_multi_photo
											.setBackgroundResource(R.drawable.multi_select_unpress);
											// When nothing is left, edit mode ends and the empty
											// view replaces the list, and listeners are told the
											// count is now zero.
											if (mPhotos != null
													&& mPhotos.size() == 0) {
												isEditPhoto = false;
												bottomFrame
												.setVisibility(View.GONE);
												Intent mIntent = new Intent();
												mIntent.putExtra(
														"mPhotosSize",
														mPhotos.size());
												mIntent.setAction(SET_IMAFE_DELETED_SUCCESS);
												MyApplication.app
												.sendBroadcast(mIntent);
												noImageLayout
												.setVisibility(View.VISIBLE);
												mGroupListView
												.setVisibility(View.GONE);
											}
											dialog.dismiss();
										}
									})
									.setNegativeButton(
											R.string.btnCancel,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											}).show();

				} else {
					ToastUtil.showToast(mActivity,
							getString(R.string.pleaseselectfile));
				}
				break;

			case R.id.ll_share_photo:
				if (selectedImg != null && selectedImg.size() > 0) {
					// A selected video thumbnail is shared as the recorded video in
					// RECORD_VIDEO_PATH, not as the thumbnail image.
					ArrayList<Uri> uriList = new ArrayList<Uri>();  
					boolean isAllImage = true;
					for (String videoPath : selectedImg) {
						if(videoPath.contains("video")){
							// the thumbnail name embeds the recorded video's file name
							videoPath = MediaManager.RECORD_VIDEO_PATH + videoPath.substring(
									videoPath.lastIndexOf("video_") + 6,
									videoPath.lastIndexOf("."));
							isAllImage = false;
						}
						uriList.add(Uri.fromFile(new File(videoPath)));
					}
					Intent shareIntent = new Intent();
					shareIntent.setAction(Intent.ACTION_SEND);
					shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
					shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
					if(isAllImage){
						shareIntent.setType("image/*");
					}else{
						shareIntent.setType("*/*");
					}
					startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
				} else {
					ToastUtil.showToast(mActivity,
							getString(R.string.pleaseselectfile));
				}
				break;
			case R.id.ll_export_photo:
				if (selectedImg != null && selectedImg.size() > 0) {
					new android.app.AlertDialog.Builder(getActivity())
					.setMessage(R.string.export_files)
					.setPositiveButton(R.string.confirm, new
							android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// The progress dialog is shown before the copy starts, and
									// SEARCH_PREPARE starts a five-second timeout on it.
									if(exitDialog == null){
										exitDialog = new Dialog(getActivity(),R.style.CommonDialogStyle);
										exitDialog.setContentView(R.layout.dialog_layout);
										exitDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
										exitDialog.setCancelable(false);
									}
									exitDialog.show();
									handler.sendEmptyMessage(SEARCH_PREPARE);
									exportFile();
								}
							}).setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
							}).show();
				} else {
					ToastUtil.showToast(mActivity,
							getString(R.string.pleaseselectfile));
				}
				break;
			default:
				break;
			}
		}
	}

	private void checkImages() {
		String imagePath = MediaManager.SCREEN_SHOT_PATH;
		File file1 = new File(imagePath);
		// list returns null when the directory is missing or unreadable, which is handled here the
		// same as an empty directory.
		String images[] = file1.list();

		// Both lists are cleared first because this runs again on every reload (show, type change,
		// video deletion).
		mPhotos.clear();
		times.clear();
		List<ImageBean> myPhotos = new ArrayList<ImageBean>();
		if (images != null && images.length > 0) {
			for (String path : images) {
				String fullPath = imagePath + path;
				// The key is the ten characters after the first underscore in the full path,
				// directory included; a path with fewer than ten characters after that underscore
				// makes substring throw.
				String mPhotosTimes = fullPath.substring(
						fullPath.indexOf("_") + 1, fullPath.indexOf("_") + 11);
				boolean isVideo = false;
				if(fullPath.contains("video")){
					isVideo = true;
				}
				long lastModified = new File(fullPath).lastModified();
				myPhotos.add(new ImageBean(fullPath, mPhotosTimes, isVideo, lastModified));
			}
		}

		// Sorting before grouping makes the key order and the order of paths inside each joined
		// group newest first.
		Collections.sort(myPhotos, new FileComparatorUp());
		for (ImageBean imageBean : myPhotos) {
			String mPhotosTimes = imageBean.getImageTimes();
			if (!times.contains(mPhotosTimes)) {
				times.add(mPhotosTimes);
			}
		}

		for (String time : times) {
			String imagePahts = "";
			for (ImageBean imageBean : myPhotos) {
				if (time.equals(imageBean.getImageTimes())) {
					if (imagePahts.equals("")) {
						imagePahts += imageBean.getImagePath();
					} else {
						imagePahts = imagePahts + "#" + imageBean.getImagePath();
					}
				}
			}
			if (!imagePahts.equals("")) {
				// Group entries carry no video flag and a zero timestamp; only their joined path
				// and key are used.
				mPhotos.add(new ImageBean(imagePahts, time, false, 0l));
			}
		}

		if (mPhotos != null && mPhotos.size() > 0) {
			noImageLayout.setVisibility(View.GONE);
			mGroupListView.setVisibility(View.VISIBLE);
		} else {
			noImageLayout.setVisibility(View.VISIBLE);
			mGroupListView.setVisibility(View.GONE);
		}
		Intent mIntent = new Intent();
		mIntent.putExtra("mPhotosSize", mPhotos.size());
		mIntent.setAction(GET_IMAFE_TOTAL_SUCCESS);
		MyApplication.app.sendBroadcast(mIntent);
	}

	/**
	 * Orders by lastModified descending, so newer files come first; equal times compare as 0.
	 */
	private static class FileComparatorUp implements Comparator<ImageBean>{

		@Override
		public int compare(ImageBean file1, ImageBean file2) {
			long time1 = file1.getLastModified();
			long time2 = file2.getLastModified();
			return time1 == time2 ? 0 : (time1 < time2 ? 1 : -1);
		}
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is ignored while the fragment is hidden; onHiddenChanged reloads the
			// list when it is shown again.
			if (isHide) {
				return;
			}
			String action = intent.getAction();
			if (action.equals(SET_IMAFE_CHECKED_SUCCESS)) {
				if (mPhotos == null || mPhotos.size() == 0) {
					return;
				}
				// Entering or leaving edit mode clears selectedImg, so a selection never outlives
				// the mode it was made in.
				isEditPhoto = intent.getBooleanExtra("isEditPhoto", false);

				if (isEditPhoto) {
					bottomFrame.setVisibility(View.VISIBLE);
				} else {
					bottomFrame.setVisibility(View.GONE);
					iv_multi_photo.setBackgroundResource(R.drawable.multi_select_unpress);
				}
				if(fileAdapter!=null)
					fileAdapter.setEditAble(isEditPhoto);
				selectedImg.clear();
			}

			if (action.equals(RET_GET_IMAFE_CHECKED_SUCCESS)) {
				String imagePath = intent.getStringExtra("mSelectedImg");
				// Paths are accepted only if they are a member of a current group, and each reply
				// toggles that path in or out of the selection.
				if (imagePath != null && isListedImage(imagePath)) {
					if (!selectedImg.contains(imagePath)) {
						selectedImg.add(imagePath);
					} else {
						selectedImg.remove(imagePath);
					}
				}
			}
			// A type change reloads the groups and always leaves edit mode with an empty
			// selection.
			if (action.equals(SET_TYPE_CHANGE_SUCCESS)) {
				checkImages();
				isEditPhoto = false;
				bottomFrame.setVisibility(View.GONE);
				if(fileAdapter!=null)
					fileAdapter.setEditAble(isEditPhoto);
				selectedImg.clear();
			}
			if(action.equals(DEL_VIDEO_SUCCESS)){
				checkImages();
				fileAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * isRegFilter records the registration so onDestroy unregisters only when a registration
	 * happened, and only once.
	 */
	public void regFilter() {
		isRegFilter = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction(SET_IMAFE_CHECKED_SUCCESS);
		filter.addAction(RET_GET_IMAFE_CHECKED_SUCCESS);
		filter.addAction(SET_TYPE_CHANGE_SUCCESS);
		filter.addAction(DEL_VIDEO_SUCCESS);
		getActivity().registerReceiver(receiver, filter);
	}

	/**
	 * Compares against each '#'-separated member exactly, so part of a path never counts as a
	 * match.
	 */
	private boolean isListedImage(String imagePath) {
		for (ImageBean imageBean : mPhotos) {
			for (String path : imageBean.getImagePath().split("#")) {
				if (path.equals(imagePath)) {
					return true;
				}
			}
		}
		return false;
	}

	private void deleteImageByPath(String path) {
		new File(path).delete();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (isRegFilter) {
			isRegFilter = false;
			getActivity().unregisterReceiver(receiver);
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Reloads only when the fragment becomes visible; isHide is cleared afterwards so the
		// receiver resumes handling broadcasts.
		if (!hidden) {
			checkImages();
		}
		isHide = hidden;
	}

	/**
	 * true broadcasts select-all to the list items and false broadcasts their inverse; neither
	 * changes selectedImg here.
	 */
	private void selectOrInverseAll(boolean select) {
		if (select) {
			selectAll();
		} else {
			inverseAll();
		}

	}

	private void selectAll() {
		Intent mIntent = new Intent();
		mIntent.setAction(SET_IMAGE_SELECTALL_SUCCESS);
		MyApplication.app.sendBroadcast(mIntent);
	}

	private void inverseAll() {
		Intent mIntent = new Intent();
		mIntent.setAction(SET_IMAGE_INVERSEALL_SUCCESS);
		MyApplication.app.sendBroadcast(mIntent);
	}

	/**
	 * 复制单个文件
	 *
	 * @param oldPath
	 *            String 原文件路径
	 * @param newPath
	 *            String 复制后路径
	 */
	public void copyFile(String oldPath, String newPath) {
		// Copies in 5 KB chunks. A missing source is skipped without setting exportFailed, while
		// any exception sets it. The finally block closes the underlying streams again and ignores
		// errors there.
		InputStream inStream = null;
		FileOutputStream fs = null;
		try {
			File oldfile = new File(oldPath);
			if (oldfile.exists()) { // 文件存在时
				inStream = new FileInputStream(oldPath); // 读入原文件
				BufferedInputStream inBuff = new BufferedInputStream(inStream);

				fs = new FileOutputStream(newPath);
				BufferedOutputStream outBuff = new BufferedOutputStream(fs);

				byte[] buffer = new byte[5 * 1024];
				int len;
				while ((len = inBuff.read(buffer)) != -1) {
					outBuff.write(buffer, 0, len);
				}
				outBuff.flush();

				// 关闭流
				inBuff.close();
				outBuff.close();
				inStream.close();
				fs.close();

			}
		} catch (Exception e) {
			exportFailed = true;
			System.out.println("复制单个文件操作出错");
			e.printStackTrace();
		} finally {
			try {
				if (inStream != null) {
					inStream.close();
				}
			} catch (Exception e) {
			}
			try {
				if (fs != null) {
					fs.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Asks the media scanner to index a file that exists, so exported copies show up in gallery
	 * apps.
	 */
	private static void scanFile(Context context, String filePath) {
		File file = new File(filePath);
		if (file.exists()) {
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			intent.setData(Uri.fromFile(new File(filePath)));
			context.sendBroadcast(intent);
		}
	}

	private void exportFile() {
		final List<String> mExportImageFiles = new ArrayList<String>();
		final List<String> mExportVideoFiles = new ArrayList<String>();
		// Video thumbnails are exported as the recorded video named inside them, resolved under
		// RECORD_VIDEO_PATH as in sharing.
		for (String exportFile : selectedImg) {
			if (exportFile.contains("video")) {
				exportFile = exportFile.substring(
						exportFile.lastIndexOf("video_") + 6,
						exportFile.lastIndexOf("."));
				exportFile = MediaManager.RECORD_VIDEO_PATH + exportFile;
				mExportVideoFiles.add(exportFile);
			}else{
				mExportImageFiles.add(exportFile);
			}
		}
		// The activity is captured on the main thread, so the worker and the completion callback
		// use it without calling getActivity again.
		final Context context = getActivity();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Cleared at the start of each run, so one failed export does not hide the success
				// toast of the next one.
				exportFailed = false;
				if(mExportImageFiles.size()>0) {
					for (String oldPath : mExportImageFiles) {
						String newPath = MediaManager.ALBUM_PATH
								+ oldPath.substring(oldPath.indexOf("screenshot") + 11);
						copyFile(oldPath, newPath);
						scanFile(context, newPath);
					}
				}
				if(mExportVideoFiles.size()>0) {
					for (String oldPath : mExportVideoFiles) {
						String newPath = MediaManager.ALBUM_PATH
								+ oldPath.substring(oldPath.indexOf("videos") + 7);
						copyFile(oldPath, newPath);
						scanFile(context, newPath);
					}
				}
				// The completion runs on the handler's thread; the success toast appears only if
				// no copy threw.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(exitDialog.isShowing()){
							exitDialog.dismiss();
						}
						if (!exportFailed) {
							ToastUtil.showToast(context, context.getString(R.string.export_files_success));
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Message codes for the export timeout handled below.
	 */
	private final int SEARCH_PREPARE = 100;
	private final int SEARCH_FINISHED = 120;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

				case SEARCH_PREPARE:
					// After five seconds, a dialog that is still showing means the export has not
					// finished, so SEARCH_FINISHED is sent.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(exitDialog.isShowing()) {
								handler.sendEmptyMessage(SEARCH_FINISHED);
							}
						}
					}, 5000);

					break;
				case SEARCH_FINISHED:
					// Checked again because the export may have closed the dialog between the
					// timer firing and this message; only a dialog still open gets the timeout
					// toast.
					if(exitDialog.isShowing()) {
						Toast.makeText(getActivity(), R.string.channel_request_timeout, Toast.LENGTH_LONG).show();
						exitDialog.dismiss();
					}

					break;
				default:
					break;
			}
		}

	};
}
