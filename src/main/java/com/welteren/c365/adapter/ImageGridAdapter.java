/*
 * Shows one set of media file paths as thumbnails loaded through Universal Image Loader and puts a
 * play icon on videos. In edit mode, tapping a thumbnail toggles its path in mSelectedImg, redraws
 * only that cell and broadcasts the path so a parent list can mirror the selection. While a grid
 * shows this adapter, a receiver answers select-all and clear broadcasts by filling or emptying
 * the selection and redrawing.
 */
package com.welteren.c365.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welteren.c365.MyApplication;
import com.welteren.c365.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 媒体文件列表
 */
public class ImageGridAdapter extends BaseAdapter {

    private List<String> mImgPaths;
    private LayoutInflater mInfalter;
    /**
     * Selected paths. setmSelectedImg replaces the whole list, and setEditAble and setPhotoData
     * clear it.
     */
    private List<String> mSelectedImg = new ArrayList<>();
    private boolean isEdit = false;
    private Context context;

    /**
     * These action strings must equal the ones FileAdapter filters on, or the parent list loses
     * track of toggles.
     */
    private String RET_GET_IMAFE_CHECKED_SUCCESS = "ImageGridAdapter_RET_GET_IMAFE_CHECKED_SUCCESS";
    private String SET_IMAGE_SELECTALL_SUCCESS = "FileManagerByTimesFragment_SET_IMAGE_SELECTALL_SUCCESS";
    private String SET_IMAGE_INVERSEALL_SUCCESS = "FileManagerByTimesFragment_SET_IMAGE_INVERSEALL_SUCCESS";

    private boolean isShowTime = true;
    private boolean isShowDeviceName = false;

    public ImageGridAdapter(Context context, List<String> mImgPaths,
                            boolean isEdit) {
        super();
        this.mImgPaths = mImgPaths;
        this.isEdit = isEdit;
        mInfalter = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    /**
     * The receiver is registered while a grid shows this adapter: from setAdapter or its attach to
     * the window, until another adapter replaces it or the grid is detached.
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
        return mImgPaths == null ? 0 : mImgPaths.size();
    }

    @Override
    public Object getItem(int position) {
        return mImgPaths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mInfalter.inflate(R.layout.item_images_gridview,
                    null);
            holder = new ViewHolder();
            holder.mCheck = (ImageView) convertView
                    .findViewById(R.id.id_item_select);
            holder.mImg = (ImageView) convertView
                    .findViewById(R.id.id_item_image);
            holder.play = (ImageView) convertView
                    .findViewById(R.id.id_item_image_Play);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ImageLoader.getInstance().displayImage("file://" + mImgPaths.get(position), holder.mImg);

        final String filePath = mImgPaths.get(position);
        // Final copy so the click listener can repaint this one cell without redrawing the whole
        // grid.
        final ViewHolder holder1 = holder;
        if (isEdit) {
            holder.mCheck.setVisibility(View.VISIBLE);
            // Reset first, because a recycled view may still carry the previous cell's tint.
            holder.mImg.setColorFilter(null);

            if (mSelectedImg.contains(filePath)) {
                holder.mImg.setColorFilter(Color.parseColor("#77000000"));
                holder.mCheck.setBackgroundResource(R.drawable.image_choose);
            } else {
                holder.mImg.setColorFilter(null);
                holder.mCheck.setBackgroundResource(R.drawable.image_not_chose);
            }
            // A new listener is set on every bind, so each tap acts on the path bound to this view
            // right now.
            holder.mImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSelectedImg.contains(filePath)) {
                        mSelectedImg.remove(filePath);
                        holder1.mImg.setColorFilter(null);
                        holder1.mCheck.setBackgroundResource(R.drawable.image_not_chose);
                    } else {
                        mSelectedImg.add(filePath);
                        holder1.mImg.setColorFilter(Color.parseColor("#77000000"));
                        holder1.mCheck.setBackgroundResource(R.drawable.image_choose);
                    }
                    // Sent on every toggle, both add and remove. FileAdapter flips its own copy on
                    // each such broadcast, so both lists change together.
                    Intent mIntent = new Intent();
                    mIntent.putExtra("mSelectedImg", filePath);
                    mIntent.setAction(RET_GET_IMAFE_CHECKED_SUCCESS);
                    MyApplication.app.sendBroadcast(mIntent);
                }
            });
        } else {
            // Making the image non-clickable lets taps fall through to the grid's item click
            // handling.
            holder.mImg.setColorFilter(null);
            holder.mCheck.setVisibility(View.GONE);
            holder.mImg.setClickable(false);

        }

        // Any path containing "video" gets the play overlay. FileAdapter uses the same test when
        // it decides to start playback.
        if (mImgPaths.get(position).contains("video")) {
            holder.play.setVisibility(View.VISIBLE);
        } else {
            holder.play.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Switching mode in either direction clears the selection and redraws every cell.
     */
    public void setEditAble(boolean isEdit) {

        mSelectedImg.clear();
        this.isEdit = isEdit;
        notifyDataSetChanged();
    }

    public void setPhotoData(List<String> mPhotoData) {
        mSelectedImg.clear();
        this.mImgPaths = mPhotoData;
        notifyDataSetChanged();
    }

    public List<String> getmSelectedImg() {
        return mSelectedImg;
    }

    /**
     * Keeps the caller's list object itself and does not redraw; FileAdapter calls
     * notifyDataSetChanged afterwards.
     */
    public void setmSelectedImg(List<String> mSelectedImg) {
        this.mSelectedImg = mSelectedImg;
    }

    private class ViewHolder {
        ImageView mImg;
        ImageView mCheck, play;
        TextView imageTime;
    }


    /**
     * Adds only paths not yet selected, so repeated select-all leaves no duplicates.
     */
    public void selectAll() {
        for (String filePath : mImgPaths) {
            if (!mSelectedImg.contains(filePath)) {
                mSelectedImg.add(filePath);
            }
        }
        notifyDataSetChanged();
    }

    public void inverseAll() {
        mSelectedImg.clear();
        notifyDataSetChanged();
    }

    /**
     * Handles only select-all and clear. This grid has already applied its own toggles before
     * broadcasting them.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context receiverContext, Intent intent) {

            String action = intent.getAction();

            if (action.equals(SET_IMAGE_SELECTALL_SUCCESS)) {
                selectAll();
            }
            if (action.equals(SET_IMAGE_INVERSEALL_SUCCESS)) {
                inverseAll();
            }
        }
    };

    public boolean isShowTime() {
        return isShowTime;
    }

    public void setShowTime(boolean showTime) {
        isShowTime = showTime;
    }

    public boolean isShowDeviceName() {
        return isShowDeviceName;
    }

    public void setShowDeviceName(boolean showDeviceName) {
        isShowDeviceName = showDeviceName;
    }

    /**
     * Registers on the constructor's context; unregisterDataSetObserver removes it.
     */
    public void regFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(SET_IMAGE_SELECTALL_SUCCESS);
        filter.addAction(SET_IMAGE_INVERSEALL_SUCCESS);
        context.registerReceiver(receiver, filter);
    }

}
