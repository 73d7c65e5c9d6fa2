/*
 * Lists the files in the screenshot folder grouped by device id, then opens one device's files
 * grouped by a time key, and lets the user select, delete, share or export them. checkAllVideos
 * builds the device list from file names, and a tap on a device swaps to the detail layout, which
 * initVideoDetailData and checkImages fill. Much of the coordination uses application-wide
 * broadcasts: this fragment sends title, selection and count updates, and its receiver reacts to
 * edit, selection, close, menu and video-deletion actions. Exports copy files into the album
 * folder on a background thread, while a main-thread Handler closes the progress dialog on timeout
 * or when exportDone is posted. videoFileModels, mPhotos and selectedImg are shared by the click
 * handlers, the receiver and the export threads.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welteren.c365.MyApplication;
import com.welteren.c365.R;
import com.welteren.c365.activity.MainActivity;
import com.welteren.c365.adapter.FileAdapter;
import com.welteren.c365.adapter.VideoFileByDeviceAdapter;
import com.welteren.c365.model.DeviceInfo;
import com.welteren.c365.model.ImageBean;
import com.welteren.c365.model.VideoFileModel;
import com.welteren.c365.util.DoubleClickAble;
import com.welteren.c365.util.MediaManager;
import com.welteren.c365.util.ToastUtil;
import com.welteren.gcd10000.global.FList;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Has two levels in one layout: relative_video holds the device list, and relative_videoDetails
 * holds the per-device photo groups. Each level has its own toolbar and selection state.
 */
public class FileManagerByDeviceFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "FileManagerByDeviceFragment";

    private ListView mListView;
    private LinearLayout mNothingVideo;
    private LinearLayout editToolBar;
    private VideoFileByDeviceAdapter mAdapter;
    private SlidingMenu mSlidingMenu;

    /**
     * Rows of mListView, in display order: cloud-device entries first, then local ones. The same
     * list object is handed to the adapter, so click positions index straight into it.
     */
    private List<VideoFileModel> videoFileModels;
    /**
     * Dids taken from DeviceFragment.cloudDevices. They decide whether a screenshot file goes into
     * cloudsDevices or localDevices.
     */
    private List<String> cloudsDev;
    private List<VideoFileModel> cloudsDevices;
    private List<VideoFileModel> localDevices;

    /**
     * Device-list edit state. edit() flips it, and it decides whether a row tap toggles selection
     * or opens the detail view.
     */
    private boolean editMode = false;

    private RelativeLayout relative_video;
    private RelativeLayout relative_videoDetails;

    /**
     * Public action names broadcast by this fragment, carrying the detail group count as the
     * "mPhotosSize" extra.
     */
    public static String GET_IMAFE_TOTAL_SUCCESS = "FileManagerByTimesFragment_GET_IMAFE_TOTAL_SUCCESS";
    public static String SET_IMAFE_DELETED_SUCCESS = "FileManagerByTimesFragment_SET_IMAFE_DELETED_SUCCESS";
    /**
     * One ImageBean per time group in the detail view. Its image path holds every full file path
     * of that group, joined by '#'.
     */
    private List<ImageBean> mPhotos = new ArrayList<ImageBean>();
    private FileAdapter fileAdapter;
    /**
     * Did of the device whose detail view was last opened. DEL_VIDEO_SUCCESS uses it to reload
     * that device's groups.
     */
    private String curSelectDid;
    private ListView mGroupListView;
    private RelativeLayout noImageLayout;
    private boolean isEditPhoto = false;
    private LinearLayout bottomFrame;
    /**
     * Set by regFilter so that onDestroy unregisters the receiver only once, and only if it was
     * registered.
     */
    private boolean isRegFilter = false;
    private LinearLayout ll_share_photo;
    private LinearLayout ll_del_photo;
    private LinearLayout ll_multi_photo;
    private LinearLayout ll_export_photo;

    /**
     * Action names exchanged with other screens. The first block is received (except the
     * SELECTALL, INVERSEALL and GET ones, which are sent); the TITLE_BACK and IMAGE_BY_DEVICE_TRUE
     * actions are sent.
     */
    private String SET_IMAFE_CHECKED_SUCCESS = "FileManagerByTimesFragment_SET_IMAFE_CHECKED_SUCCESS";
    private String RET_GET_IMAFE_CHECKED_SUCCESS = "ImageGridAdapter_RET_GET_IMAFE_CHECKED_SUCCESS";
    private String SET_TYPE_CHANGE_SUCCESS = "FileManagerFragment_SET_TYPE_CHANGE_SUCCESS";
    private String SET_IMAGE_BY_DEVICE_TRUE = "FileManagerByDeviceFragment_SET_IMAGE_BY_DEVICE_TRUE";
    private String SET_IMAGE_BY_DEVICE_CLOSE = "MainActivity_SET_IMAGE_BY_DEVICE_CLOSE";
    private String GET_IMAFE_CHECKED_SUCCESS = "ImageGridAdapter_GET_IMAFE_CHECKED_SUCCESS";
    private String SET_IMAGE_SELECTALL_SUCCESS = "FileManagerByTimesFragment_SET_IMAGE_SELECTALL_SUCCESS";

    private String SET_TITLE_BACK_SUCCESS = "FileManagerByDeviceFragment_SET_TITLE_BACK_SUCCESS";
    private String SET_TITLE_MENU_SUCCESS = "FileManagerByDeviceFragment_SET_TITLE_MENU_SUCCESS";

    private String SET_IMAGE_INVERSEALL_SUCCESS = "FileManagerByTimesFragment_SET_IMAGE_INVERSEALL_SUCCESS";
    private String DEL_VIDEO_SUCCESS = "MP4PlayActivity_DEL_VIDEO_SUCCESS";

    /**
     * Time keys in first-seen order, used to group detail files. Nothing here clears it, so keys
     * from earlier devices remain; checkImages skips keys with no matching file through its
     * empty-string check.
     */
    private List<String> times = new ArrayList<String>();
    /**
     * Full file paths selected in the detail view. It is filled by RET_GET_IMAFE_CHECKED_SUCCESS
     * toggles and by the multi-select button, and the detail delete, share and export read it.
     */
    private List<String> selectedImg = new ArrayList<String>();
    private LinearLayout ll_share_photo_device;
    private LinearLayout ll_del_photo_device;
    private LinearLayout ll_multi_photo_device;
    private LinearLayout ll_export_photo_device;
    private ImageView iv_multi_photo;
    private ImageView iv_multi_photo_device;

    /**
     * Mirrors the fragment's hidden state. While it is true, the receiver drops every broadcast.
     */
    private boolean isHide = false;
    /**
     * Written by copyFile on the export thread and read by exportDone on the handler thread.
     * volatile makes the write visible across those threads.
     */
    private volatile boolean exportFailed = false;
    /**
     * Non-cancelable progress dialog shown during exports. It is created lazily on first export
     * and reused afterwards.
     */
    private Dialog exitDialog;
    /**
     * Handler message codes: PREPARE schedules the timeout check, FINISHED reports the timeout.
     */
    private final int SEARCH_PREPARE = 100;
    private final int SEARCH_FINISHED = 120;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only binds views here. Click listeners for the detail toolbar are set later in
        // initVideoDetailData, and those for the device toolbar in initData.
        View view = inflater.inflate(R.layout.fragment_file_manager_by_device, container, false);
        mListView = (ListView) view.findViewById(R.id.list_view_video);
        mNothingVideo = (LinearLayout) view.findViewById(R.id.ll_nothing);
        editToolBar = (LinearLayout) view.findViewById(R.id.ll_edit_tool_bar);

        relative_video = (RelativeLayout) view.findViewById(R.id.relative_video);
        relative_videoDetails = (RelativeLayout) view.findViewById(R.id.relative_videoDetails);
        mGroupListView = (ListView) view.findViewById(R.id.datalist);
        noImageLayout = (RelativeLayout) view.findViewById(R.id.no_photo_layout);
        bottomFrame = (LinearLayout) view.findViewById(R.id.fl_bottom);
        ll_share_photo = (LinearLayout) view.findViewById(R.id.ll_share_photo);
        ll_del_photo = (LinearLayout) view.findViewById(R.id.ll_del_photo);
        ll_multi_photo = (LinearLayout) view.findViewById(R.id.ll_multi_photo);
        ll_export_photo = (LinearLayout) view.findViewById(R.id.ll_export_photo);
        ll_share_photo_device = (LinearLayout) view.findViewById(R.id.ll_share_photo_device);
        ll_del_photo_device = (LinearLayout) view.findViewById(R.id.ll_del_photo_device);
        ll_multi_photo_device = (LinearLayout) view.findViewById(R.id.ll_multi_photo_device);
        ll_export_photo_device = (LinearLayout) view.findViewById(R.id.ll_export_photo_device);
        iv_multi_photo = (ImageView) view.findViewById(R.id.iv_multi_photo);
        iv_multi_photo_device = (ImageView) view.findViewById(R.id.iv_multi_photo_device);
        return view;
    }

    @Override
    protected void initData() {
        // Casts the host activity, so this fragment only works inside MainActivity; any other host
        // throws ClassCastException.
        mSlidingMenu = ((MainActivity) mActivity).getmSlidingMenu();
        cloudsDev = new ArrayList<>();
        cloudsDevices = new ArrayList<>();
        localDevices = new ArrayList<>();
        videoFileModels = new ArrayList<>();
        // The lists above must be allocated before this call, because checkAllVideos clears and
        // refills them.
        checkAllVideos();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                // position indexes videoFileModels directly. This stays valid because
                // checkAllVideos gives the adapter the same list.
                VideoFileModel fileModel = videoFileModels.get(position);

                if (editMode) {
                    // In edit mode a tap only flips that row's selection and redraws.
                    fileModel.setSelected(fileModel.isSelected() ? false : true);
                    mAdapter.notifyDataSetChanged();
                } else {
                    // Swaps to the detail layout and broadcasts that the title should show a back
                    // control and the image bar. It then loads the tapped device's files and
                    // remembers its did for later refreshes.
                    relative_video.setVisibility(View.GONE);
                    relative_videoDetails.setVisibility(View.VISIBLE);
                    setTitleBack(true);
                    setImageTrue(true);
                    initVideoDetailData(fileModel.getDid());
                    curSelectDid = fileModel.getDid();
                }
            }
        });
        // Registers against the host activity. onDestroy undoes this when isRegFilter is set.
        regFilter();

        // Device-level toolbar buttons. All of them go through onClick, which dispatches on the
        // view id.
        ll_share_photo_device.setOnClickListener(this);
        ll_del_photo_device.setOnClickListener(this);
        ll_multi_photo_device.setOnClickListener(this);
        ll_export_photo_device.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Rebuilds the device list from the screenshot folder, one entry per file. Example:
     * "CAM1_x_imageNameFront.jpg" gives did "CAM1" and device name "Front".
     */
    private void checkAllVideos() {
        cloudsDevices.clear();
        localDevices.clear();
        cloudsDev.clear();
        videoFileModels.clear();
        for (DeviceInfo deviceInfo : DeviceFragment.cloudDevices) {
            cloudsDev.add(deviceInfo.getDid());
        }
        String imagePath = MediaManager.SCREEN_SHOT_PATH;
        // File.list returns null when the path is not a readable directory, so a null result
        // leaves both groups empty.
        String[] paths = new File(imagePath).list();

        if (paths != null && paths.length > 0) {
            for (String path : paths) {
                VideoFileModel fileModel = new VideoFileModel();
                // The folder constant is joined directly to the name, so it must end with a
                // separator for this path to point at the file.
                fileModel.setLastModified(new File(imagePath + path).lastModified());
                // The did is the text before the first '_'. A name without '_' makes indexOf
                // return -1, and substring(0, -1) throws.
                fileModel.setDid(path.substring(0, path.indexOf("_")));
                if (path.contains("_imageName")) {
                    // The device name runs from just after "_imageName" up to the last '.', so the
                    // extension is dropped.
                    fileModel.setDeviceName(path.substring(path.indexOf("_imageName") + "_imageName".length(),
                            path.lastIndexOf(".")));
                }
                // Cloud membership is an exact did match against cloudsDev. The contains checks
                // rely on VideoFileModel's equals to skip repeats.
                if (cloudsDev.contains(fileModel.getDid())) {
                    if (!cloudsDevices.contains(fileModel))
                        cloudsDevices.add(fileModel);
                } else {
                    if (!localDevices.contains(fileModel))
                        localDevices.add(fileModel);
                }

            }
        }
        // Each group is sorted on its own by MediaManager.FileComparatorUp before appending, so
        // cloud entries always come before local ones.
        if (cloudsDevices.size() > 0) {
            Collections.sort(cloudsDevices, new MediaManager.FileComparatorUp());
            videoFileModels.addAll(cloudsDevices);
        }

        if (localDevices.size() > 0) {
            Collections.sort(localDevices, new MediaManager.FileComparatorUp());
            videoFileModels.addAll(localDevices);
        }

        // Entries whose file name carried no device name get the nickname of the first FList
        // device whose did matches, ignoring case. Entries with no match keep a null or empty
        // name.
        for (VideoFileModel videoFileModel : videoFileModels) {
            if (videoFileModel.getDeviceName() == null || videoFileModel.getDeviceName().equals("")) {
                String dev_uid = videoFileModel.getDid();
                List<DeviceInfo> list = FList.getInstance()
                        .list();
                for (DeviceInfo camera : list) {
                    if (dev_uid.equalsIgnoreCase(camera.getDid())) {
                        videoFileModel.setDeviceName(camera.getNickName());
                        break;
                    }
                }
            }
        }

        // Shows the empty-state layout only when the rebuilt list has no entries.
        if (mNothingVideo != null) {
            mNothingVideo.setVisibility(View.GONE);
            if (videoFileModels == null || videoFileModels.size() <= 0) {
                mNothingVideo.setVisibility(View.VISIBLE);
            }
        }

        // A fresh adapter is built on every rebuild, so any edit mode held in the previous adapter
        // does not carry over.
        mAdapter = new VideoFileByDeviceAdapter(mActivity, videoFileModels);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // When the fragment is shown again it returns to the device list and rescans the folder.
        // When it is hidden it broadcasts that the back title and image bar should be cleared.
        super.onHiddenChanged(hidden);

        if (!hidden) {
            if (relative_video.getVisibility() == View.GONE) {
                relative_video.setVisibility(View.VISIBLE);
                relative_videoDetails.setVisibility(View.GONE);
                setTitleBack(false);
            }
            checkAllVideos();
        } else {
            setImageTrue(false);
            setTitleBack(false);
        }
        // Set last, so the receiver still ignores broadcasts during the calls above while the
        // fragment is hidden.
        isHide = hidden;
    }

    @Override
    public void onClick(View v) {
        // Clicks that DoubleClickAble reports as a fast double click are dropped entirely.
        if (!DoubleClickAble.isFastDoubleClick()) {

            if (v.getId() == R.id.ll_del_photo_device) {
                del();
            } else if (v.getId() == R.id.ll_multi_photo_device) {
                // isSelected becomes true as soon as one row is unselected. Example: 3 rows with 2
                // selected selects all three and shows the pressed icon; if all are selected, or
                // the list is empty, everything is cleared.
                boolean isSelected = false;
                for (VideoFileModel model : videoFileModels) {
                    if (!model.isSelected()) {
                        isSelected = true;
                        break;
                    }
                }
                if (isSelected) {
                    iv_multi_photo_device.setBackgroundResource(R.drawable.multi_select_press);
                    selectOrInverseAll(true);
                } else {
                    selectOrInverseAll(false);
                    iv_multi_photo_device.setBackgroundResource(R.drawable.multi_select_unpress);
                }
            } else if (v.getId() == R.id.ll_share_photo_device) {
                share();
            } else if (v.getId() == R.id.ll_export_photo_device) {
                // Export needs at least one selected device; otherwise only the "please select"
                // toast appears.
                boolean hasDel = false;
                for (VideoFileModel model : videoFileModels) {
                    if (model.isSelected()) {
                        hasDel = true;
                        break;
                    }
                }
                if (hasDel) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.export_files)
                            .setPositiveButton(R.string.confirm,
                                    new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The progress dialog is shown before the worker starts.
                                    // SEARCH_PREPARE arms a 5000 ms timeout, and export() posts
                                    // exportDone back to the handler when it finishes.
                                    dialog.dismiss();
                                    if (exitDialog == null) {
                                        exitDialog = new Dialog(getActivity(), R.style.CommonDialogStyle);
                                        exitDialog.setContentView(R.layout.dialog_layout);
                                        exitDialog.getWindow().setBackgroundDrawableResource(
                                                R.color.cache);
                                        exitDialog.setCancelable(false);
                                    }
                                    exitDialog.show();
                                    handler.sendEmptyMessage(SEARCH_PREPARE);
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            export();
                                        }
                                    }).start();
                                }
                            })
                            .setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();

                } else {
                    ToastUtil.showToast(mActivity, getString(R.string.pleaseselectfile));
                }
            } else if (v.getId() == R.id.ll_del_photo) {
                // Asks the photo adapter to report its checked items. Broadcast delivery is
                // asynchronous, so the check below sees selectedImg as earlier
                // RET_GET_IMAFE_CHECKED_SUCCESS toggles left it.
                Intent mIntent = new Intent();
                mIntent.setAction(GET_IMAFE_CHECKED_SUCCESS);

                MyApplication.app.sendBroadcast(mIntent);

                if (selectedImg != null && selectedImg.size() > 0) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.sure_to_delete)
                            .setPositiveButton(R.string.confirm,
                                    new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // delete the photos accord to the path

                                    List<String> mPaths = new ArrayList<String>();
                                    // For each selected path, every group whose joined path
                                    // contains it is rebuilt without that path. Example: group
                                    // "a.jpg#b.jpg" with "a.jpg" selected becomes "b.jpg"; a group
                                    // left with no paths is removed.
                                    for (String fileInfo : selectedImg) {
                                        for (int i = 0; i < mPhotos.size(); i++) {
                                            String path = mPhotos.get(i).getImagePath();
                                            if (path.contains(fileInfo)) {
                                                String[] paths = path.split("#");
                                                // mPaths is reused for every matching group, so it
                                                // is emptied before collecting that group's
                                                // remaining paths.
                                                mPaths.clear();
                                                for (String path1 : paths) {
                                                    if (!path1.equals(fileInfo)) {
                                                        mPaths.add(path1);
                                                    }
                                                }
                                                // Rejoins the remaining paths with '#' so that an
                                                // empty result means the group lost its last file.
                                                String imgPath = "";
                                                if (mPaths.size() != 0) {
                                                    for (String mPath : mPaths) {
                                                        if (imgPath.equals("")) {
                                                            imgPath = imgPath + mPath;
                                                        } else {
                                                            imgPath = imgPath + "#" + mPath;
                                                        }
                                                    }
                                                }
                                                if (imgPath.length() != 0) {
                                                    mPhotos.get(i).setImagePath(imgPath);
                                                } else {
                                                    mPhotos.remove(i);
                                                }
                                                // Deletes the file itself. When a video thumbnail is
                                                // removed, the recording named between the last
                                                // "video_" and the last '.' is also passed to
                                                // MediaManager.delSelectVideo; for example
                                                // "CAM1_video_clip.mp4.jpg" yields "clip.mp4".
                                                deleteImageByPath(fileInfo);

                                                if (fileInfo.contains("video")) {
                                                    String videoPath = fileInfo.substring(
                                                            fileInfo.lastIndexOf("video_") + 6,
                                                            fileInfo.lastIndexOf("."));
                                                    MediaManager.delSelectVideo(videoPath);
                                                }
                                            }
                                        }
                                    }
                                    // Refreshes the grid and clears the selection.
                                    fileAdapter.setPhotoData(mPhotos);
                                    selectedImg.clear();
                                    iv_multi_photo.setBackgroundResource(R.drawable.multi_select_unpress);
                                    // When no groups remain, it leaves photo edit mode, hides the
                                    // toolbar, broadcasts a count of 0 and shows the empty layout.
                                    if (mPhotos != null && mPhotos.size() == 0) {
                                        isEditPhoto = false;
                                        bottomFrame.setVisibility(View.GONE);
                                        Intent mIntent = new Intent();
                                        mIntent.putExtra("mPhotosSize", mPhotos.size());
                                        mIntent.setAction(SET_IMAFE_DELETED_SUCCESS);
                                        MyApplication.app.sendBroadcast(mIntent);
                                        noImageLayout.setVisibility(View.VISIBLE);
                                        mGroupListView.setVisibility(View.GONE);
                                    }
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                } else {
                    ToastUtil.showToast(mActivity, getString(R.string.pleaseselectfile));
                }

            } else if (v.getId() == R.id.ll_share_photo) {
                // Sends the selected files through one ACTION_SEND_MULTIPLE chooser. Video
                // thumbnails are swapped for the recording under RECORD_VIDEO_PATH, whose name is
                // cut from between "video_" and the last '.'.
                if (selectedImg != null && selectedImg.size() > 0) {
                    ArrayList<Uri> uriList = new ArrayList<>();
                    boolean isAllImage = true;
                    for (String videoPath : selectedImg) {
                        if (videoPath.contains("video")) {
                            videoPath = MediaManager.RECORD_VIDEO_PATH + videoPath.substring(videoPath.lastIndexOf("video_") + 6,
                                    videoPath.lastIndexOf("."));
                            isAllImage = false;
                        }
                        uriList.add(Uri.fromFile(new File(videoPath)));
                    }
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                    if (isAllImage) {
                        shareIntent.setType("image/*");
                    } else {
                        shareIntent.setType("*/*"); // 分享图片或文件
                    }
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
                } else {
                    ToastUtil.showToast(mActivity, getString(R.string.pleaseselectfile));
                }
            } else if (v.getId() == R.id.ll_multi_photo) {
                // Adds every path of every group to selectedImg. If at least one was missing, it
                // broadcasts select-all; if all were already present, it clears the selection and
                // broadcasts inverse-all. Nothing happens when there are no groups.
                if (mPhotos != null && mPhotos.size() > 0) {
                    boolean isSelected = false;
                    for (ImageBean bean : mPhotos) {
                        String[] paths = bean.getImagePath().split("#");
                        for (String path : paths) {
                            if (!selectedImg.contains(path)) {
                                selectedImg.add(path);
                                isSelected = true;
                            }
                        }
                    }
                    if (isSelected) {
                        iv_multi_photo.setBackgroundResource(R.drawable.multi_select_press);
                        selectOrInverseAllByDetail(true);
                    } else {
                        selectOrInverseAllByDetail(false);
                        selectedImg.clear();
                        iv_multi_photo.setBackgroundResource(R.drawable.multi_select_unpress);
                    }
                }
            } else if (v.getId() == R.id.ll_export_photo) {
                // Same confirm, dialog and timeout flow as the device export above, but exportFile
                // copies only the paths in selectedImg.
                if (selectedImg != null && selectedImg.size() > 0) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.export_files)
                            .setPositiveButton(R.string.confirm,
                                    new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (exitDialog == null) {
                                        exitDialog = new Dialog(getActivity(), R.style.CommonDialogStyle);
                                        exitDialog.setContentView(R.layout.dialog_layout);
                                        exitDialog.getWindow().setBackgroundDrawableResource(
                                                R.color.cache);
                                        exitDialog.setCancelable(false);
                                    }
                                    exitDialog.show();
                                    handler.sendEmptyMessage(SEARCH_PREPARE);
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            exportFile();
                                        }
                                    }).start();
                                }
                            })
                            .setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();

                } else {
                    ToastUtil.showToast(mActivity, getString(R.string.pleaseselectfile));
                }
            }
        }
    }

    /**
     * Milliseconds the progress dialog may stay up before the timeout toast replaces it.
     */
    private final int SEARCH_PREPARE_TIME = 5000;
    /**
     * Uses the no-argument constructor, so messages run on the looper of the thread that
     * constructs the fragment. exportDone is posted here so that UI work happens off the copy
     * threads.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                // Checks once, after SEARCH_PREPARE_TIME, whether the dialog is still open. If it
                // is, SEARCH_FINISHED shows the timeout toast and dismisses it. exitDialog is
                // never null here, because the click handlers create it before sending
                // SEARCH_PREPARE.
                case SEARCH_PREPARE:
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (exitDialog.isShowing()) {
                                handler.sendEmptyMessage(SEARCH_FINISHED);
                            }
                        }
                    }, SEARCH_PREPARE_TIME);
                    break;
                // A copy still running when this fires keeps going, and the exportDone it posts
                // later can still show the success toast.
                case SEARCH_FINISHED:
                    if (exitDialog.isShowing()) {
                        Toast.makeText(getActivity(),
                                R.string.channel_request_timeout, Toast.LENGTH_LONG)
                                .show();
                        exitDialog.dismiss();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     *
     * @Description init the data for device detail
     */
    protected void initVideoDetailData(String did) {
        // checkImages must fill mPhotos before the adapter is built from it. The detail toolbar
        // listeners are re-set on each call, replacing the earlier ones.
        checkImages(did);
        fileAdapter = new FileAdapter(getActivity(),
                mPhotos, false);
        fileAdapter.setShowDeviceName(true);
        mGroupListView.setAdapter(fileAdapter);
        ll_share_photo.setOnClickListener(this);
        ll_del_photo.setOnClickListener(this);
        ll_multi_photo.setOnClickListener(this);
        ll_export_photo.setOnClickListener(this);
    }

    /**
     *
     * @Description get the photo show for device detail
     * @param did
     */
    private void checkImages(String did) {
        // Gathers every screenshot file whose name contains the did anywhere, not just as a
        // prefix; for example did "CAM1" also matches "CAM10_x.jpg". The files are then grouped by
        // time key.
        String imagePath = MediaManager.SCREEN_SHOT_PATH;
        String[] paths = new File(imagePath).list();
        // mPhotos is emptied in place, so an adapter already holding this list sees the refill.
        mPhotos.clear();
        List<ImageBean> myPhotos = new ArrayList<ImageBean>();
        if (paths != null && paths.length > 0) {
            for (String path : paths) {

                if (path.contains(did)) {
                    String mPhotosPath = imagePath + path;
                    // indexOf runs on the full path, so the key is the 10 characters after the
                    // first '_' anywhere in the folder path or name. Example:
                    // "CAM1_ABCDEFGHIJ_x.jpg" under a folder without '_' gives "ABCDEFGHIJ". Fewer
                    // than 10 trailing characters makes substring throw.
                    String mPhotosTimes = mPhotosPath.substring(
                            mPhotosPath.indexOf("_") + 1,
                            mPhotosPath.indexOf("_") + 11);

                    boolean isVideo = false;

                    // Any "video" in the full path marks the entry as a video thumbnail.
                    if (mPhotosPath.contains("video")) {
                        isVideo = true;
                    }
                    long lastModified = new File(mPhotosPath).lastModified();

                    myPhotos.add(new ImageBean(mPhotosPath, mPhotosTimes,
                            isVideo, lastModified));
                    if (!times.contains(mPhotosTimes)) {
                        times.add(mPhotosTimes);
                    }
                }

            }
        }
        // Sorting newest first before grouping makes each group's joined paths run newest to
        // oldest.
        Collections.sort(myPhotos, new FileComparatorUp());
        // Groups follow the first-seen order of times. Each group becomes one ImageBean with
        // '#'-joined paths, not marked as video, with lastModified 0.
        for (String time : times) {
            String imagePahts = "";
            for (ImageBean imageBean : myPhotos) {
                if (time.equals(imageBean.getImageTimes())) {
                    if (imagePahts.equals("")) {
                        imagePahts = imagePahts + imageBean.getImagePath();
                    } else {
                        imagePahts = imagePahts + "#" + imageBean.getImagePath();
                    }
                }

            }
            if (!imagePahts.equals(""))
                mPhotos.add(new ImageBean(imagePahts, time, false, 0L));
        }

        // Toggles the empty layout against the group list based on the group count.
        if (mPhotos != null && mPhotos.size() > 0) {
            noImageLayout.setVisibility(View.GONE);
            mGroupListView.setVisibility(View.VISIBLE);
        } else {
            noImageLayout.setVisibility(View.VISIBLE);
            mGroupListView.setVisibility(View.GONE);
        }

        // Reports the group count (not the file count) to listeners of GET_IMAFE_TOTAL_SUCCESS.
        Intent mIntent = new Intent();
        mIntent.putExtra("mPhotosSize", mPhotos.size());
        mIntent.setAction(GET_IMAFE_TOTAL_SUCCESS);
        MyApplication.app.sendBroadcast(mIntent);
    }

    /**
     * Needs an attached activity, because getActivity() supplies the registering context.
     */
    public void regFilter() {
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(SET_IMAFE_CHECKED_SUCCESS);
        filter.addAction(RET_GET_IMAFE_CHECKED_SUCCESS);
        filter.addAction(SET_TYPE_CHANGE_SUCCESS);
        filter.addAction(SET_IMAGE_BY_DEVICE_CLOSE);
        filter.addAction(SET_TITLE_MENU_SUCCESS);
        filter.addAction(DEL_VIDEO_SUCCESS);
        getActivity().registerReceiver(receiver, filter);
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action is ignored while the fragment is hidden, so selection toggles and
            // refreshes sent meanwhile are lost.
            if (isHide) {
                return;
            }
            String action = intent.getAction();

            // In the detail view this reads photo edit mode from the "isEditPhoto" extra and
            // resets the selection; it returns early when there are no groups. In the device view
            // it flips device edit mode through edit().
            if (action.equals(SET_IMAFE_CHECKED_SUCCESS)) {
                if (relative_videoDetails.getVisibility() == View.VISIBLE) {
                    if (mPhotos == null || mPhotos.size() == 0)
                        return;
                    isEditPhoto = intent.getBooleanExtra("isEditPhoto", false);
                    if (isEditPhoto) {
                        bottomFrame.setVisibility(View.VISIBLE);
                    } else {
                        bottomFrame.setVisibility(View.GONE);
                    }
                    if (fileAdapter != null)
                        fileAdapter.setEditAble(isEditPhoto);
                    selectedImg.clear();
                    iv_multi_photo.setBackgroundResource(R.drawable.multi_select_unpress);
                } else {
                    edit();
                    iv_multi_photo_device.setBackgroundResource(R.drawable.multi_select_unpress);
                }
            }

            // Toggles one path in or out of selectedImg. A path is accepted only if
            // isScreenShotFile confirms it sits directly in the screenshot folder.
            if (action.equals(RET_GET_IMAFE_CHECKED_SUCCESS)) {
                String imagePath = intent.getStringExtra("mSelectedImg");
                if (imagePath != null && isScreenShotFile(imagePath)) {
                    if (!selectedImg.contains(imagePath)) {
                        selectedImg.add(imagePath);
                    } else {
                        selectedImg.remove(imagePath);
                    }
                }
            }
            // Returns to the device list, clears the back title and rescans.
            if (action.equals(SET_IMAGE_BY_DEVICE_CLOSE)) {
                if (relative_video.getVisibility() == View.GONE) {
                    relative_video.setVisibility(View.VISIBLE);
                    relative_videoDetails.setVisibility(View.GONE);
                    setTitleBack(false);
                }
                checkAllVideos();
            }
            // Sets editMode to true only for edit() to flip it back to false and hide the toolbar.
            // When the list is empty, edit() returns early and editMode stays true until the next
            // flip.
            if (action.equals(SET_TYPE_CHANGE_SUCCESS)) {

                editMode = true;
                edit();
                checkAllVideos();
            }

            // Same return as the close action, but without broadcasting the title change.
            if (action.equals(SET_TITLE_MENU_SUCCESS)) {
                if (relative_video.getVisibility() == View.GONE) {
                    relative_video.setVisibility(View.VISIBLE);
                    relative_videoDetails.setVisibility(View.GONE);
                }
                checkAllVideos();
            }

            // Reloads the open device's groups after a video was deleted elsewhere, then redraws
            // the current adapter. This is skipped if no detail view has been opened yet.
            if (action.equals(DEL_VIDEO_SUCCESS)) {
                if (curSelectDid != null) {
                    checkImages(curSelectDid);
                    fileAdapter.notifyDataSetChanged();
                }
            }
        }

    };

    @Override
    public void onDestroy() {
        // The flag is cleared before unregistering, so a second call never unregisters again.
        super.onDestroy();
        if (isRegFilter) {
            isRegFilter = false;
            getActivity().unregisterReceiver(receiver);
        }
    }

    /**
     *
     * @Description: set image and title show or hide accord to
     * level
     * @param isVisibity
     */
    private void setImageTrue(boolean isVisibity) {
        // Broadcasts whether the image bar should show: true when entering the detail view, false
        // when the fragment is hidden.
        Intent mIntent = new Intent();
        mIntent.putExtra("isImageTrue", isVisibity);
        mIntent.setAction(SET_IMAGE_BY_DEVICE_TRUE);
        MyApplication.app.sendBroadcast(mIntent);
    }

    /**
     *
     * delete the file by file path
     *
     */
    private void deleteImageByPath(String path) {
        // The boolean result of delete is ignored, so a missing or locked file is skipped without
        // notice.
        new File(path).delete();
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing, so only files whose parent
     * is exactly the screenshot folder pass. Files in subfolders are rejected, and an IOException
     * counts as not matching.
     */
    private boolean isScreenShotFile(String path) {
        try {
            File base = new File(MediaManager.SCREEN_SHOT_PATH).getCanonicalFile();
            File parent = new File(path).getCanonicalFile().getParentFile();
            return base.equals(parent);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Does nothing while the list is empty. Otherwise it flips editMode, shows or hides the
     * toolbar, and clears every row's selection, so each change of mode starts with nothing
     * selected.
     */
    private void edit() {
        if (videoFileModels.size() == 0)
            return;
        editMode = !editMode;

        if (editMode) {
            editToolBar.setVisibility(View.VISIBLE);
        } else {
            editToolBar.setVisibility(View.GONE);
        }
        mAdapter.setEditMode(editMode);
        for (VideoFileModel videoFileModel : videoFileModels) {
            videoFileModel.setSelected(false);
        }
        mAdapter.update(videoFileModels);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * For each selected device, deletes every screenshot-folder file whose name contains its did.
     * For video thumbnails it also passes the recording name cut from "video_" to the last '.' to
     * MediaManager.delSelectVideo, then rebuilds the list.
     */
    private void del() {
        boolean hasDel = false;
        for (VideoFileModel model : videoFileModels) {
            if (model.isSelected()) {
                hasDel = true;
                break;
            }
        }
        if (!hasDel) {
            ToastUtil.showToast(mActivity, getString(R.string.pleaseselectfile));
            return;
        }
        new AlertDialog.Builder(mActivity).setTitle(R.string.app_name)
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(R.string.confirm_delete)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                for (VideoFileModel model : videoFileModels) {
                    if (model.isSelected()) {
                        String imagePath = MediaManager.SCREEN_SHOT_PATH;
                        // The folder is listed again for each selected device, so files deleted
                        // for an earlier device no longer appear.
                        String[] paths = new File(imagePath).list();
                        String did = model.getDid();

                        if (paths != null && paths.length > 0) {
                            for (String path : paths) {

                                if (path.contains(did)) {
                                    String fileInfo = imagePath + path;
                                    deleteImageByPath(fileInfo);

                                    if (fileInfo.contains("video")) {
                                        String videoPath = fileInfo;
                                        videoPath = videoPath
                                                .substring(
                                                        videoPath
                                                                .lastIndexOf("video_") + 6,
                                                        videoPath.lastIndexOf("."));
                                        MediaManager.delSelectVideo(videoPath);
                                    }
                                }

                            }
                        }

                    }
                }

                // Rebuilding builds a new adapter, which redraws the list without the deleted
                // devices.
                checkAllVideos();

                iv_multi_photo_device.setBackgroundResource(R.drawable.multi_select_unpress);

                // With no devices left, it leaves edit mode and shows the empty layout. Otherwise
                // editMode stays set while the toolbar remains visible.
                if (videoFileModels.size() == 0) {
                    editToolBar.setVisibility(View.GONE);
                    editMode = false;

                    mNothingVideo.setVisibility(View.VISIBLE);
                }

                dialog.dismiss();

            }
        })
                .show();
    }

    /**
     * Sets every row's selection to the select value and pushes the list to the adapter.
     */
    private void selectOrInverseAll(boolean select) {
        for (VideoFileModel model : videoFileModels) {
            if (select) {
                model.setSelected(select);
            } else {
                model.setSelected(false);
            }
        }
        mAdapter.update(videoFileModels);
    }

    /**
     * Only broadcasts select-all or inverse-all. The photo adapter that receives the broadcast
     * changes its own check marks; selectedImg is maintained by the caller.
     */
    private void selectOrInverseAllByDetail(boolean select) {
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
     * Collects the same files del would remove for each selected device. Video thumbnails are
     * mapped to the recording under RECORD_VIDEO_PATH, and everything is shared through one
     * ACTION_SEND_MULTIPLE chooser.
     */
    private void share() {
        boolean hasDel = false;
        for (VideoFileModel model : videoFileModels) {
            if (model.isSelected()) {
                hasDel = true;
                break;
            }
        }
        if (!hasDel) {
            ToastUtil.showToast(mActivity, getString(R.string.pleaseselectfile));
        } else {
            ArrayList<Uri> uriList = new ArrayList<>();
            boolean isAllImage = true;

            String imagePath = MediaManager.SCREEN_SHOT_PATH;
            String[] paths = new File(imagePath).list();

            for (VideoFileModel model : videoFileModels) {
                if (model.isSelected()) {
                    String did = model.getDid();
                    if (paths != null && paths.length > 0) {
                        for (String path : paths) {
                            if (path.contains(did)) {
                                String fileInfo = imagePath + path;
                                if (fileInfo.contains("video")) {
                                    fileInfo = MediaManager.RECORD_VIDEO_PATH + fileInfo.substring(
                                            fileInfo.lastIndexOf("video_") + 6,
                                            fileInfo.lastIndexOf("."));
                                    isAllImage = false;
                                }
                                uriList.add(Uri.fromFile(new File(fileInfo)));
                            }

                        }
                    }
                }
            }

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);

            if (isAllImage) {
                shareIntent.setType("image/*");
            } else {
                shareIntent.setType("*/*"); // 分享图片或文件
            }
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
        }
    }

    /**
     * Runs on a worker thread and reads videoFileModels and their selection from there. Image
     * files and recordings are gathered separately because their destination names are cut after
     * different folder names.
     */
    private void export() {
        List<String> mExportImageFiles = new ArrayList<String>();
        List<String> mExportVideoFiles = new ArrayList<String>();

        for (VideoFileModel model : videoFileModels) {
            if (model.isSelected()) {
                String imagePath = MediaManager.SCREEN_SHOT_PATH;
                String[] paths = new File(imagePath).list();
                String did = model.getDid();
                if (paths != null && paths.length > 0) {
                    for (String path : paths) {
                        if (path.contains(did)) {
                            String exportFile = imagePath + path;
                            if (exportFile.contains("video")) {
                                // Keeps the text between the last "video_" and the last '.' as the
                                // recording name, then prefixes RECORD_VIDEO_PATH.
                                exportFile = exportFile.substring(exportFile
                                                .lastIndexOf("video_") + 6,
                                        exportFile.lastIndexOf("."));
                                exportFile = MediaManager.RECORD_VIDEO_PATH
                                        + exportFile;
                                mExportVideoFiles.add(exportFile);
                            } else {
                                mExportImageFiles.add(exportFile);
                            }
                        }
                    }
                }
            }
        }
        // Reset before copying so that exportDone reports only this run's failures.
        exportFailed = false;
        if (mExportImageFiles.size() > 0) {
            for (String oldPath : mExportImageFiles) {
                // The name is what follows "screenshot" plus one character: 10 letters and the
                // separator. Example: ".../screenshot/CAM1_a.jpg" becomes ALBUM_PATH +
                // "CAM1_a.jpg". The path must contain that folder name.
                String newPath = MediaManager.ALBUM_PATH
                        + oldPath.substring(oldPath.indexOf("screenshot") + 11);
                copyFile(oldPath, newPath);
                scanFile(MyApplication.app, newPath);
            }
        }
        if (mExportVideoFiles.size() > 0) {
            for (String oldPath : mExportVideoFiles) {
                // Same rule as for images, using "videos" (6 letters) plus the separator, so 7
                // characters are skipped.
                String newPath = MediaManager.ALBUM_PATH
                        + oldPath.substring(oldPath.indexOf("videos") + 7);
                copyFile(oldPath, newPath);
                scanFile(MyApplication.app, newPath);
            }
        }
        // Hands completion back to the handler's thread, where the dialog and toast can be
        // touched.
        handler.post(exportDone);
    }

    /** Posted by export and exportFile when their copies end: closes the dialog and reports. */
    private final Runnable exportDone = new Runnable() {
        @Override
        public void run() {
            // A fragment that has been detached by then skips the UI work.
            if (getActivity() == null) {
                return;
            }
            if (exitDialog.isShowing()) {
                exitDialog.dismiss();
            }
            // Only success gets a toast. A run with any failed copy closes the dialog silently.
            if (!exportFailed) {
                ToastUtil.showToast(getActivity(), getActivity().getString(R.string.export_files_success));
            }
        }
    };

    /**
     * Like export(), but it works from the detail view's selectedImg paths instead of whole
     * devices. It runs on a worker thread while the main thread may still change selectedImg.
     */
    private void exportFile() {
        List<String> mExportImageFiles = new ArrayList<String>();
        List<String> mExportVideoFiles = new ArrayList<String>();
        for (String exportFile : selectedImg) {
            if (exportFile.contains("video")) {
                exportFile = exportFile
                        .substring(exportFile.lastIndexOf("video_") + 6,
                                exportFile.lastIndexOf("."));
                exportFile = MediaManager.RECORD_VIDEO_PATH
                        + exportFile;
                mExportVideoFiles.add(exportFile);
            } else {
                mExportImageFiles.add(exportFile);
            }

        }
        exportFailed = false;
        if (mExportImageFiles.size() > 0) {
            for (String oldPath : mExportImageFiles) {
                String newPath = MediaManager.ALBUM_PATH
                        + oldPath.substring(oldPath.indexOf("screenshot") + 11);
                copyFile(oldPath, newPath);
                scanFile(MyApplication.app, newPath);
            }
        }
        if (mExportVideoFiles.size() > 0) {
            for (String oldPath : mExportVideoFiles) {
                String newPath = MediaManager.ALBUM_PATH
                        + oldPath.substring(oldPath.indexOf("videos") + 7);
                copyFile(oldPath, newPath);
                scanFile(MyApplication.app, newPath);
            }
        }

        handler.post(exportDone);
    }

    /**
     * Copies a single file from oldPath to newPath if the source exists.
     */
    public void copyFile(String oldPath, String newPath) {
        // Copies through a 5 KB buffer. A missing source does nothing and does not set
        // exportFailed, and an existing destination is overwritten.
        InputStream inStream = null;
        BufferedOutputStream outBuff = null;
        try {
            File oldfile = new File(oldPath);
            if (oldfile.exists()) {
                inStream = new FileInputStream(oldPath); // 读入原文件
                BufferedInputStream inBuff = new BufferedInputStream(inStream);
                FileOutputStream fs = new FileOutputStream(newPath);
                outBuff = new BufferedOutputStream(fs);
                byte[] b = new byte[1024 * 5];
                int len;
                while ((len = inBuff.read(b)) != -1) {
                    outBuff.write(b, 0, len);
                }
                // 刷新此缓冲的输出流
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
            // Closes the outer streams again so they are released even when the copy throws
            // partway. closeQuietly ignores null and swallows close errors.
            closeQuietly(inStream);
            closeQuietly(outBuff);
        }
    }

    /**
     * Closes c unless it is null, discarding any IOException so cleanup cannot replace the
     * original failure.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Asks the media scanner to index the file if it exists.
     */
    private void scanFile(Context context, String filePath) {
        // Scans only files that exist, so a skipped or failed copy that left no file produces no
        // scan request.
        File file = new File(filePath);
        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(new File(filePath));
            intent.setData(uri);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts whether the title should show its back control: true on entering the detail view,
     * false when returning or hiding.
     */
    private void setTitleBack(boolean isShow) {
        Intent mIntent = new Intent();
        mIntent.putExtra("isShow", isShow);
        mIntent.setAction(SET_TITLE_BACK_SUCCESS);
        MyApplication.app.sendBroadcast(mIntent);
    }

    /**
     *
     * @Description Comparator file by last modified time, newest first
     *
     */
    private class FileComparatorUp implements Comparator<ImageBean> {
        /**
         * Orders by lastModified, newest first. It compares instead of subtracting, so large long
         * differences cannot overflow. Example: 200 vs 100 returns -1, which puts 200 first.
         */
        @Override
        public int compare(ImageBean file1, ImageBean file2) {

            return file1.getLastModified() < file2.getLastModified() ? 1
                    : (file1.getLastModified() > file2.getLastModified() ? -1 : 0);
        }
    }
}
