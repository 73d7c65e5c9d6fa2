/*
 * Shows a grid of video thumbnails found in the screenshot directory and lets the user play,
 * share, delete or export the recordings behind them. checkImages fills the shared mPhotos list,
 * which the grid adapter, the click handlers and the broadcast receiver all read. Each thumbnail
 * name holds its recording's file name after "video_", and every action derives the recording path
 * from it in the same way. Edit mode is toggled by taps or by broadcasts from elsewhere in the
 * app, and it shows a bottom bar whose buttons act on the adapter's selection. Export copies files
 * on a worker thread while a modal dialog and a 5-second timeout run through the handler, and item
 * counts go back out as app-wide broadcasts.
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
import android.widget.Toast;

import com.welteren.c365.MyApplication;
import com.welteren.c365.R;
import com.welteren.c365.activity.MP4PlayActivity;
import com.welteren.c365.activity.MainActivity;
import com.welteren.c365.adapter.ImageGridAdapter;
import com.welteren.c365.util.DoubleClickAble;
import com.welteren.c365.util.MediaManager;
import com.welteren.c365.util.ToastUtil;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the thumbnail list, the edit state and the export state; initData and the handlers use the
 * views that initView assigns, so initView must run first.
 */
public class FileVideoFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "FileVideoFragment";
    private LinearLayout noImageLayout;
    private GridView mGridView;
    /**
     * Request code that onActivityResult checks for; the result of that request sets
     * returnImageDetail.
     */
    private static final int REQUEST_IMAGE_DETAIL = 10;
    /**
     * Set on every pause so that the next resume knows it follows a pause and may rescan.
     */
    private boolean returnHomeState = false;

    /**
     * Message codes for the export timeout: SEARCH_PREPARE schedules the 5-second check, and
     * SEARCH_FINISHED reports the timeout.
     */
    private static final int SEARCH_PREPARE = 100;
    private static final int SEARCH_FINISHED = 120;
    private boolean returnImageDetail = false;
    /**
     * Absolute thumbnail paths; checkImages fills this list, and the adapter, the delete handler,
     * the item taps and setVideoSize all read it.
     */
    private List<String> mPhotos = new ArrayList<String>();
    private SlidingMenu mSlidingMenu;
    private ImageGridAdapter imageGridAdapter;
    private LinearLayout bottomFrame;
    private LinearLayout ll_share_photo, ll_del_photo, ll_multi_photo,
            ll_export_photo;
    /**
     * When true, the bottom action bar is visible and tapping a grid item does not open the
     * player.
     */
    private boolean isEditPhoto = false;
    private ImageView iv_multi_photo;
    /**
     * The two public actions are broadcast by this fragment; the private ones are the actions the
     * receiver listens for.
     */
    public String GET_IMAFE_TOTAL_SUCCESS = "FileManagerByTimesFragment_GET_IMAFE_TOTAL_SUCCESS";
    public String SET_IMAFE_DELETED_SUCCESS = "FileManagerByTimesFragment_SET_IMAFE_DELETED_SUCCESS";
    private String SET_IMAFE_CHECKED_SUCCESS = "FileManagerByTimesFragment_SET_IMAFE_CHECKED_SUCCESS";
    private String SET_TYPE_CHANGE_SUCCESS = "FileManagerFragment_SET_TYPE_CHANGE_SUCCESS";
    private String SET_TYPE_CHANGED = "FileManagerByTypeFragment_SET_TYPE_CHANGE_SUCCESS";
    private String DEL_VIDEO_SUCCESS = "MP4PlayActivity_DEL_VIDEO_SUCCESS";
    private String SET_TYPE_CHANGED_TO_VIDEO = "FileManagerByTypeFragment_SET_TYPE_CHANGED_TO_VIDEO";
    /**
     * Export progress dialog, created lazily on first export and then reused; the handler and the
     * export completion both check isShowing on it.
     */
    private Dialog exitDialog;
    /**
     * Lets onDestroy unregister the receiver only after regFilter has run.
     */
    private boolean isRegFilter = false;
    /**
     * Written by copyFile on the export thread and read by the completion runnable on the handler
     * thread, hence volatile.
     */
    private volatile boolean exportFailed = false;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only looks up views here; listeners and data are attached later in initData.
        View view = inflater.inflate(R.layout.fragment_video_manager_file, container, false);

        noImageLayout = (LinearLayout) view.findViewById(R.id.ll_nothing);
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
     * Scans for thumbnails, wires the four bottom-bar buttons to onClick, then registers the
     * receiver. The cast to MainActivity means the fragment only works inside that activity.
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
     * Rescans only when resuming after a pause, skipping once when onActivityResult flagged a
     * return from the detail screen; in that case returnHomeState stays true, so the next resume
     * rescans.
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
     * Rescans each time the fragment is shown again, so files added or removed while it was hidden
     * appear.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            checkImages();
        }
    }

    /**
     * Only the REQUEST_IMAGE_DETAIL result is read; its returnImageDetail extra makes the next
     * onResume skip the rescan.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE_DETAIL) {
            if (data != null) {
                returnImageDetail = (Boolean) data.getExtras().get("returnImageDetail");
            }
        }
    }

    @Override
    public void onClick(View v) {

        // A fast repeated tap is dropped before any branch runs.
        if (DoubleClickAble.isFastDoubleClick()) {
            return;
        }
        int clickId = v.getId();
        switch (clickId) {
            // The left button toggles MainActivity's secondary side menu.
            case R.id.iv_left_back://返回
                if (mSlidingMenu.isSecondaryMenuShowing()) {
                    mSlidingMenu.showContent(); //关闭侧滑菜单
                } else {
                    mSlidingMenu.showSecondaryMenu();  //显示侧滑菜单
                }
                break;
            // The right button toggles edit mode and passes it to the adapter; with no thumbnails
            // it does nothing.
            case R.id.iv_right_back:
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
                if (imageGridAdapter != null) {
                    imageGridAdapter.setEditAble(isEditPhoto);
                }
                break;
            case R.id.ll_share_photo:

                List<String> selectedImgFlie = imageGridAdapter.getmSelectedImg();
                if (selectedImgFlie != null && selectedImgFlie.size() > 0) {
                    ArrayList<Uri> uriList = new ArrayList<Uri>();
                    String videoPath;
                    for (String photoPath : selectedImgFlie) {
                        videoPath = photoPath.substring(photoPath.lastIndexOf("video_") + 6, photoPath.lastIndexOf("."));
                        uriList.add(Uri.fromFile(new File(MediaManager.RECORD_VIDEO_PATH + videoPath)));
                    }

                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                    shareIntent.setType("video/*");
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
                } else {
                    ToastUtil.showToast(mActivity, getString(R.string.pleaseselectfile));
                }
                break;
            case R.id.ll_export_photo:
                selectedImgFlie = imageGridAdapter.getmSelectedImg();
                if (selectedImgFlie != null && selectedImgFlie.size() > 0) {
                    // Export asks for confirmation first. Confirming shows the non-cancelable
                    // progress dialog and starts exportFile.
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.export_files)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (exitDialog == null) {
                                        exitDialog = new Dialog(getActivity(), R.style.CommonDialogStyle);
                                        exitDialog.setContentView(R.layout.dialog_layout);
                                        exitDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
                                        exitDialog.setCancelable(false);
                                    }
                                    exitDialog.show();
                                    // The timeout is queued before the export starts, and
                                    // exportFile then runs on a worker thread.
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
                            }).show();

                } else {
                    ToastUtil.showToast(mActivity, getString(R.string.pleaseselectfile));
                }
                break;
            case R.id.ll_del_photo:
                // Final so the confirm listener can still read the selection when it is tapped.
                final List<String> selectedImg = imageGridAdapter.getmSelectedImg();
                if (selectedImg != null && selectedImg.size() > 0) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.sure_to_delete)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Each selected path still in mPhotos is removed from the list
                                    // and its thumbnail file is deleted. For names containing
                                    // "video", the recording name is derived as in sharing and
                                    // passed to MediaManager.delSelectVideo. Paths already gone
                                    // from mPhotos are skipped.
                                    for (String fileInfo : selectedImg) {
                                        if (mPhotos.contains(fileInfo)) {
                                            mPhotos.remove(fileInfo);
                                            deleteImageByPath(fileInfo);
                                            if (fileInfo.contains("video")) {
                                                String videoPath = fileInfo.substring(fileInfo.lastIndexOf("video_") + 6, fileInfo.lastIndexOf("."));
                                                MediaManager.delSelectVideo(videoPath);

                                            }
                                        }
                                    }
                                    // The adapter gets the trimmed list, and the select-all icon
                                    // resets.
                                    imageGridAdapter.setPhotoData(mPhotos);
                                    iv_multi_photo.setBackgroundResource(R.drawable.multi_select_unpress);
                                    // When the last thumbnail is gone, edit mode ends, the
                                    // placeholder replaces the grid, and SET_IMAFE_DELETED_SUCCESS
                                    // broadcasts a size of 0; a deletion that leaves items sends
                                    // no broadcast.
                                    if (mPhotos != null && mPhotos.size() == 0) {
                                        isEditPhoto = false;
                                        bottomFrame.setVisibility(View.GONE);
                                        noImageLayout.setVisibility(View.VISIBLE);
                                        mGridView.setVisibility(View.GONE);

                                        Intent mIntent = new Intent();
                                        mIntent.putExtra("mPhotosSize", mPhotos.size());
                                        mIntent.setAction(SET_IMAFE_DELETED_SUCCESS);
                                        MyApplication.app.sendBroadcast(mIntent);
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
                break;
            case R.id.ll_multi_photo:
                // Select-all toggle: with fewer items selected than exist, everything is selected
                // and the icon pressed; when the counts match, inverseAll is called and the icon
                // reset.
                if (mPhotos == null || !(mPhotos.size() > 0)) {
                    return;
                }
                if (imageGridAdapter.getmSelectedImg().size() != mPhotos.size()) {
                    imageGridAdapter.selectAll();
                    iv_multi_photo.setBackgroundResource(R.drawable.multi_select_press);
                } else {
                    imageGridAdapter.inverseAll();
                    iv_multi_photo.setBackgroundResource(R.drawable.multi_select_unpress);
                }
                break;
        }
    }

    /**
     * Deletes only the thumbnail file; the caller removes the recording separately through
     * MediaManager.
     */
    private void deleteImageByPath(String mPath) {
        File file = new File(mPath);
        file.delete();
    }

    // Collects the video thumbnails stored in the screenshot directory
    private void checkImages() {

        // File.list returns bare names, so SCREEN_SHOT_PATH must end with a separator for
        // imagePath + path to form a full path. It returns null when the directory is missing or
        // unreadable.
        String imagePath = MediaManager.SCREEN_SHOT_PATH;
        String[] paths = (new File(imagePath)).list();
        mPhotos.clear();
        if (paths != null && paths.length > 0) {
            for (String path : paths) {
                // A name containing "video" anywhere counts, not only names that start with
                // "video_".
                if (path.contains("video")) {
                    String videoPath = imagePath + path;
                    mPhotos.add(videoPath);
                }
            }
        }
        // mPhotos is never null here, so only the empty check decides. With no matches, the
        // placeholder shows and the method returns before any adapter or item listener is set.
        if (mPhotos == null || !(mPhotos.size() > 0)) {
            noImageLayout.setVisibility(View.VISIBLE);
            mGridView.setVisibility(View.GONE);
            return;
        }
        noImageLayout.setVisibility(View.GONE);
        mGridView.setVisibility(View.VISIBLE);
        // The adapter is created once with the mPhotos list object; later scans refill that same
        // object and only notify the adapter.
        if (imageGridAdapter == null) {
            imageGridAdapter = new ImageGridAdapter(getActivity(), mPhotos, false);
            mGridView.setAdapter(imageGridAdapter);
        } else {
            imageGridAdapter.notifyDataSetChanged();
        }

        // Set again on every scan. It reads mPhotos at tap time, so it uses the current list.
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (!DoubleClickAble.isFastDoubleClick()) {
                    // In edit mode a tap opens nothing here.
                    if (!isEditPhoto) {

                        String path = mPhotos.get(position);
                        // Uses the same name derivation as sharing. The player receives the
                        // recording path and the thumbnail path as extras.
                        path = path.substring(path.lastIndexOf("video_") + 6, path.lastIndexOf("."));

                        // Play the recorded video belonging to the thumbnail
                        Intent intent = new Intent(getActivity(), MP4PlayActivity.class);
                        intent.putExtra("VIDEO_URL", MediaManager.RECORD_VIDEO_PATH + path);
                        intent.putExtra("IMAGE_URL", mPhotos.get(position));
                        getActivity().startActivity(intent);
                        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                }
            }
        });
    }

    /**
     * Registers one receiver on the host activity for the five listened actions; onDestroy undoes
     * this.
     */
    public void regFilter() {
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(SET_IMAFE_CHECKED_SUCCESS);
        filter.addAction(SET_TYPE_CHANGE_SUCCESS);
        filter.addAction(SET_TYPE_CHANGED);
        filter.addAction(DEL_VIDEO_SUCCESS);
        filter.addAction(SET_TYPE_CHANGED_TO_VIDEO);
        getActivity().registerReceiver(receiver, filter);
    }

    /**
     * The branches are separate ifs, but the five action strings all differ, so each intent runs
     * exactly one branch.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            if (action.equals(SET_IMAFE_CHECKED_SUCCESS)) {

                // Edit-state broadcasts are ignored while there are no thumbnails.
                if (mPhotos == null || mPhotos.size() == 0) {
                    return;

                }
                // The edit state comes from the sender; leaving edit mode also hides the bar and
                // resets the select-all icon.
                isEditPhoto = intent.getBooleanExtra("isEditPhoto", false);
                if (isEditPhoto) {
                    bottomFrame.setVisibility(View.VISIBLE);

                } else {
                    bottomFrame.setVisibility(View.GONE);
                    iv_multi_photo.setBackgroundResource(R.drawable.multi_select_unpress);
                }
                if (imageGridAdapter != null) {
                    imageGridAdapter.setEditAble(isEditPhoto);
                }
            }

            // A type change rescans the directory and forces edit mode off.
            if (action.equals(SET_TYPE_CHANGE_SUCCESS)) {
                checkImages();
                isEditPhoto = false;
                bottomFrame.setVisibility(View.GONE);
                if (imageGridAdapter != null) {
                    imageGridAdapter.setEditAble(isEditPhoto);
                }

            }
            // Ends any edit mode, then reports the current thumbnail count through setVideoSize.
            if (action.equals(SET_TYPE_CHANGED)) {
                if (isEditPhoto) {
                    isEditPhoto = false;
                    bottomFrame.setVisibility(View.GONE);
                    if (imageGridAdapter != null) {
                        imageGridAdapter.setEditAble(isEditPhoto);
                    }
                }
                setVideoSize();
            }
            // A video deleted in the player only refreshes the adapter; mPhotos is not rescanned
            // here.
            if (action.equals(DEL_VIDEO_SUCCESS)) {
                if (imageGridAdapter != null) {
                    imageGridAdapter.notifyDataSetChanged();
                }
            }
            if (action.equals(SET_TYPE_CHANGED_TO_VIDEO)) {
                setVideoSize();
            }
        }
    };
    /**
     * Created when the fields are initialised, so it runs on the looper of the thread that builds
     * the fragment. It drives the export timeout.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SEARCH_PREPARE:

                    // After 5000 ms, if the export dialog is still showing, the export is treated
                    // as timed out.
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
                    // Shows the timeout toast and closes the dialog. The copy thread keeps
                    // running, and its completion later finds the dialog already closed.
                    if (exitDialog.isShowing()) {
                        Toast.makeText(getActivity(), R.string.channel_request_timeout, Toast.LENGTH_LONG).show();
                        exitDialog.dismiss();
                    }
                    break;
            }
        }
    };

    /**
     * Runs on the worker thread. It splits the adapter's selection into recordings and other
     * files, copies each into ALBUM_PATH, asks the media scanner to index each copy, then posts
     * completion to the handler.
     */
    private void exportFile() {

        List<String> mExportImageFiles = new ArrayList<>();
        List<String> mExportVideoFiles = new ArrayList<>();
        List<String> selectedImg = imageGridAdapter.getmSelectedImg();
        for (String exportFile : selectedImg) {
            if (exportFile.contains("video")) {
                // Maps the thumbnail to its recording path, as in sharing.
                exportFile = exportFile.substring(exportFile.lastIndexOf("video_") + 6, exportFile.lastIndexOf("."));
                exportFile = MediaManager.RECORD_VIDEO_PATH + exportFile;
                mExportVideoFiles.add(exportFile);
            } else {
                mExportImageFiles.add(exportFile);
            }
        }

        String oldpath;
        String newPath;

        // Reset before copying, so only failures from this run suppress the success toast.
        exportFailed = false;
        if (mExportImageFiles.size() > 0 ){
            for (String path : mExportImageFiles) {
                oldpath = path;
                // indexOf("screenshot") + 11 skips the word plus one separator, so
                // ".../screenshot/a.jpg" becomes ALBUM_PATH + "a.jpg".
                newPath = MediaManager.ALBUM_PATH + path.substring(path.indexOf("screenshot") + 11);
                copyFile(oldpath, newPath);
                scanFile(MyApplication.app, newPath);
            }
        }
        if (mExportVideoFiles.size() > 0){
            for (String path : mExportVideoFiles) {
                oldpath = path;
                // Likewise, indexOf("videos") + 7 turns ".../videos/abc" into ALBUM_PATH + "abc",
                // using the first occurrence of "videos".
                newPath = MediaManager.ALBUM_PATH + path.substring(path.indexOf("videos") + 7);
                copyFile(oldpath, newPath);
                scanFile(MyApplication.app, newPath);
            }
        }
        // Completion runs on the handler thread. It returns early if the fragment is detached,
        // closes the dialog unless the timeout already did, and shows the success toast only when
        // no copy failed.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                if (exitDialog.isShowing()) {
                    exitDialog.dismiss();
                }

                if (!exportFailed) {
                    ToastUtil.showToast(getActivity(), getActivity().getString(R.string.export_files_success));
                }
            }
        });

    }

    /**
     * Copies in 5120-byte chunks. A missing source is skipped without marking failure. Any
     * exception sets exportFailed and is logged, so exportFile's loop moves on to the next file.
     */
    public void copyFile(String oldPath, String newPath) {
        try {
            File oldfile = new File(oldPath);
            if (oldfile.exists()) {
                InputStream inStream = new FileInputStream(oldPath);
                BufferedInputStream inBuff = new BufferedInputStream(inStream);
                try {
                    FileOutputStream fs = new FileOutputStream(newPath);
                    BufferedOutputStream outBuff = new BufferedOutputStream(fs);
                    try {
                        byte[] b = new byte[1024 * 5];
                        int len;
                        // read returns -1 at end of stream, and only len bytes of each chunk are
                        // written.
                        while ((len = inBuff.read(b)) != -1) {
                            outBuff.write(b, 0, len);
                        }
                        outBuff.flush();
                    } finally {
                        //close the stream
                        outBuff.close();
                        fs.close();
                    }
                } finally {
                    inBuff.close();
                    inStream.close();
                }
            }
        } catch (Exception e) {
            exportFailed = true;
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();
        }
    }

    /**
     * Only existing files are announced. The ACTION_MEDIA_SCANNER_SCAN_FILE broadcast with a file
     * Uri asks the media scanner to index the copy.
     */
    private void scanFile(Context context, String filePath) {
        File scanFile = new File(filePath);
        if (scanFile.exists()) {   // 如果文件存在
            Intent intent = new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(new File(filePath));
            intent.setData(uri);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts the current thumbnail count as mPhotosSize under GET_IMAFE_TOTAL_SUCCESS.
     */
    private void setVideoSize(){
        Intent mIntent = new Intent();
        mIntent.setAction(GET_IMAFE_TOTAL_SUCCESS);
        mIntent.putExtra("mPhotosSize", mPhotos.size());
        MyApplication.app.sendBroadcast(mIntent);
    }
    /**
     * Unregisters the receiver once; clearing the flag stops a second unregister.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isRegFilter) {
            isRegFilter = false;
            getActivity().unregisterReceiver(receiver);
        }
    }
}
