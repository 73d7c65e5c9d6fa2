/*
 * Lists captured media in rows, one ImageBean per row, where each path string holds several files
 * joined by '#'. Each row shows its files in a nested grid backed by a fresh ImageGridAdapter. In
 * edit mode the selection lives in mSelectedImg and is kept in step by broadcasts: each nested
 * grid broadcasts every path it toggles, and select-all or clear broadcasts refill or empty the
 * list. The receiver is registered while a list observes this adapter, so the selection follows
 * broadcasts only during that time. Outside edit mode, tapping a file opens video playback or an
 * image pager over every image in all rows.
 */
package com.welteren.c365.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welteren.c365.R;
import com.welteren.c365.activity.ImagePagerActivity;
import com.welteren.c365.activity.MP4PlayActivity;
import com.welteren.c365.activity.MainActivity;
import com.welteren.c365.model.ImageBean;
import com.welteren.c365.util.DoubleClickAble;
import com.welteren.c365.util.MediaManager;
import com.welteren.c365.view.MyGridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileAdapter extends BaseAdapter {

    private LayoutInflater mInfalter;
    private List<ImageBean> mImageBean;
    private boolean isEdit = false;
    /**
     * Request code passed to startActivityForResult when the image pager is opened.
     */
    private static final int REQUEST_IMAGE_DETAIL = 10;
    private Context context;
    /**
     * Holds only the grid adapter built by the latest initInfoImages call. setEditAble can reach
     * that grid directly but not the grids of earlier rows.
     */
    private ImageGridAdapter imageGridAdapter;

    /**
     * Cleared by setEditAble and setPhotoData, and rebuilt by the receiver below.
     */
    private List<String> mSelectedImg = new ArrayList<>();
    private boolean isShowDeviceName = false;
    private boolean isRegFilter = false;

    /**
     * These action strings must equal the ones ImageGridAdapter sends and filters on, or this list
     * misses toggles, select-all and clear.
     */
    private String RET_GET_IMAFE_CHECKED_SUCCESS = "ImageGridAdapter_RET_GET_IMAFE_CHECKED_SUCCESS";
    private String SET_IMAGE_SELECTALL_SUCCESS = "FileManagerByTimesFragment_SET_IMAGE_SELECTALL_SUCCESS";
    private String SET_IMAGE_INVERSEALL_SUCCESS = "FileManagerByTimesFragment_SET_IMAGE_INVERSEALL_SUCCESS";

    /**
     * Markers used to cut the device name out of paths shaped like ".../screenshot_<name>_...".
     */
    public final String SCREEN_SHOT = "screenshot";
    public final String LINK = "_";
    public final String SPRIT = "/";

    /**
     * The list is kept as given, not copied. isEdit becomes the starting mode handed to every grid
     * adapter built later.
     */
    public FileAdapter(Context context,
                       List<ImageBean> mImageBean, boolean isEdit) {
        super();
        this.mImageBean = mImageBean;
        this.isEdit = isEdit;
        mInfalter = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    /**
     * The receiver is registered on the context passed in while a list shows this adapter: from
     * setAdapter or its attach to the window, until another adapter replaces it or the list is
     * detached.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        regFilter();
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        context.unregisterReceiver(receiver);
    }

    @Override
    public int getCount() {
        return mImageBean == null ? 0 : mImageBean.size();
    }

    @Override
    public Object getItem(int position) {
        return mImageBean.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        // View-holder pattern: child views are looked up once at inflation and then read back from
        // the recycled view's tag.
        if (convertView == null) {
            convertView = mInfalter.inflate(R.layout.item_file_gridview,
                    null);
            holder = new ViewHolder();
            holder.mTextViewTitle = (TextView) convertView
                    .findViewById(R.id.date);
            holder.mGrid = (MyGridView) convertView
                    .findViewById(R.id.gridview_photos);
            holder.deviceName = (TextView) convertView.findViewById(R.id.deviceName);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String imagePath = null;
        String time = null;

        ImageBean bean = mImageBean.get(position);
        if (bean != null) {
            imagePath = bean.getImagePath();
            time = bean.getImageTimes();
        }
        // The bean stores the time with '_' as separator and the title shows '/' instead, so
        // "x_y_z" is shown as "x/y/z".
        if (time != null && !time.equals("")) {
            time = time.replace("_", "/");
            holder.mTextViewTitle.setText(time);
        }
        // A row with no paths hides its grid and builds no adapter.
        if (imagePath != null && !imagePath.equals("")) {
            holder.mGrid.setVisibility(View.VISIBLE);
            initInfoImages(holder.mGrid, imagePath);
        } else {
            holder.mGrid.setVisibility(View.GONE);
        }

        if (imagePath != null && !imagePath.equals("") && isShowDeviceName) {
            // Takes the text between "screenshot_" and the next '_'. For
            // ".../screenshot_Cam1_0001.jpg" the name shown is "Cam1". With several '#'-joined
            // paths, only the first match counts.
            String deviceName = imagePath.substring(imagePath.indexOf(SCREEN_SHOT) + SCREEN_SHOT.length()
                    + LINK.length(), imagePath.indexOf(LINK, imagePath.indexOf(SCREEN_SHOT)
                    + SCREEN_SHOT.length() + LINK.length()));
            holder.deviceName.setVisibility(View.VISIBLE);
            holder.deviceName.setText(deviceName);
        } else {
            holder.deviceName.setVisibility(View.GONE);

        }

        return convertView;
    }

    public void initInfoImages(MyGridView gv_images, String imgspath) {
        if (imgspath != null && !imgspath.equals("")) {
            // Splits the row into cells; "a.jpg#video_b.jpg" gives two cells.
            String[] imgs = imgspath.split("#");
            final ArrayList<String> list = new ArrayList<>();
            Collections.addAll(list, imgs);
            // Each ImageGridAdapter registers its own receiver while a grid shows it.
            imageGridAdapter = new ImageGridAdapter(context, list, isEdit);
            imageGridAdapter.setShowTime(false);
            gv_images.setAdapter(imageGridAdapter);
            gv_images.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parentView, View itemView,
                                        int position, long id) {
                    if (!DoubleClickAble.isFastDoubleClick()) {

                        // In edit mode the tap is left to the grid's own thumbnail listener, which
                        // toggles the selection.
                        if (isEdit)
                            return;
                        String m_path = list.get(position);
                        // Video entries are thumbnail paths containing "video". The text between
                        // the last "video_" and the last '.' names the recording, so
                        // ".../video_abc.jpg" plays RECORD_VIDEO_PATH + "abc".
                        if (m_path.contains("video")) {
                            String path = m_path.substring(m_path
                                            .lastIndexOf("video_") + "video_".length(),
                                    m_path.lastIndexOf("."));
                            // Here context must be a MainActivity, or the casts below throw
                            // ClassCastException.
                            Intent intent = new Intent(context,
                                    MP4PlayActivity.class);
                            intent.putExtra("VIDEO_URL",
                                    MediaManager.RECORD_VIDEO_PATH + path);
                            intent.putExtra("IMAGE_URL",
                                    m_path);
                            ((MainActivity) context).startActivity(intent);
                            ((MainActivity) context).overridePendingTransition(
                                    android.R.anim.fade_in,
                                    android.R.anim.fade_out);
                        } else {
                            // The pager gets every non-video path from all rows, not just this
                            // row, and opens at the tapped one. With rows "a.jpg#video_x.jpg" and
                            // "b.jpg", tapping b.jpg sends [a.jpg, b.jpg] with index 1.
                            ArrayList<String> mImagelist = new ArrayList<>();
                            for (ImageBean imageBean : mImageBean) {
                                String[] imgs = imageBean.getImagePath().split("#");
                                for (String img : imgs) {
                                    if (!img.contains("video")) {
                                        mImagelist.add(img);
                                    }
                                }
                            }
                            Intent intent = new Intent(context,
                                    ImagePagerActivity.class);
                            intent.putExtra("image_urls",
                                    mImagelist);
                            intent.putExtra("image_index",
                                    mImagelist.indexOf(m_path));
                            ((MainActivity) context)
                                    .startActivityForResult(intent, REQUEST_IMAGE_DETAIL);
                            ((MainActivity) context).overridePendingTransition(
                                    android.R.anim.fade_in,
                                    android.R.anim.fade_out);
                        }
                    }
                }
            });

            // Gives the new grid this row's share of the shared selection, keeping only paths that
            // belong to the row. The grid keeps the list object it is given.
            if (isEdit) {
                List<String> curSelectImg = new ArrayList<>();
                for (String imgPath : mSelectedImg) {
                    if (list.contains(imgPath))
                        curSelectImg.add(imgPath);
                }
                // A new grid starts with an empty selection, so any selected path in this row
                // triggers the update. When none is selected, both sizes are already 0 and nothing
                // changes.
                if (imageGridAdapter.getmSelectedImg().size() != curSelectImg.size()) {
                    imageGridAdapter.setmSelectedImg(curSelectImg);
                    imageGridAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Clears the selection, rebinds every row so each new grid gets the mode, and also switches
     * the most recently built grid directly.
     */
    public void setEditAble(boolean isEdit) {
        mSelectedImg.clear();
        this.isEdit = isEdit;
        notifyDataSetChanged();
        if (imageGridAdapter != null)
            imageGridAdapter.setEditAble(isEdit);
    }

    /**
     * Returns the shared selection across all rows.
     */
    public List<String> getmSelectedImg() {
        return mSelectedImg;
    }

    /**
     * Replaces the rows and drops the selection, so no path from the old data stays selected.
     */
    public void setPhotoData(List<ImageBean> mPhotoData) {
        mSelectedImg.clear();
        this.mImageBean = mPhotoData;
        notifyDataSetChanged();
    }

    public boolean isShowDeviceName() {
        return isShowDeviceName;
    }

    public void setShowDeviceName(boolean showDeviceName) {
        isShowDeviceName = showDeviceName;
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context receiverContext, Intent intent) {

            String action = intent.getAction();

            // Flips one path, adding it when absent and removing it when present, which mirrors
            // the toggle the grid has just made.
            if (action.equals(RET_GET_IMAFE_CHECKED_SUCCESS)) {
                String imagePath = intent.getStringExtra("mSelectedImg");
                if (imagePath != null) {
                    if (!mSelectedImg.contains(imagePath)) {
                        mSelectedImg.add(imagePath);
                    } else {
                        mSelectedImg.remove(imagePath);
                    }
                }
            }
            // Select-all rebuilds the list from every '#'-joined path in every row, videos
            // included.
            if (action.equals(SET_IMAGE_SELECTALL_SUCCESS)) {
                mSelectedImg.clear();
                ArrayList<String> list = new ArrayList<>();
                for (ImageBean imageBean : mImageBean) {
                    String[] imgs = imageBean.getImagePath().split("#");
                    Collections.addAll(list, imgs);
                }
                mSelectedImg.addAll(list);
            }
            if (action.equals(SET_IMAGE_INVERSEALL_SUCCESS)) {
                mSelectedImg.clear();
            }
        }
    };

    /**
     * Registers on the constructor's context for all three selection actions. It is called from
     * registerDataSetObserver each time an observer is added.
     */
    public void regFilter() {
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(RET_GET_IMAFE_CHECKED_SUCCESS);
        filter.addAction(SET_IMAGE_SELECTALL_SUCCESS);
        filter.addAction(SET_IMAGE_INVERSEALL_SUCCESS);

        context.registerReceiver(receiver, filter);
    }

    private class ViewHolder {
        public TextView mTextViewTitle;
        public MyGridView mGrid;
        public TextView deviceName;
    }

}
