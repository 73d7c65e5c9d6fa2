/*
 * Lists video file entries, one row per model, showing device id, name, size, channel and time,
 * plus a delete check box in edit mode. Data arrives through the constructor or update, and update
 * redraws the list. setEditMode only stores the flag, so check boxes appear or disappear on the
 * next rebind.
 */
package com.welteren.c365.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welteren.c365.R;
import com.welteren.c365.model.VideoFileModel;

import java.util.List;

public class VideoFileAdapter extends BaseAdapter {
	private List<VideoFileModel> videoFileModels;
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Shows the delete check boxes when true; only getView reads it.
	 */
	private boolean editMode;

	public VideoFileAdapter(Context context, List<VideoFileModel> videoFileModels) {
		this.mContext = context;
		this.videoFileModels = videoFileModels;
		mInflater = LayoutInflater.from(mContext);
	}

	/**
	 * Replaces the list reference and redraws. A null list shows no rows, because getCount then
	 * returns 0.
	 */
	public void update(List<VideoFileModel> videoFileModels) {
		this.videoFileModels = videoFileModels;
		notifyDataSetChanged();
	}

	public boolean isEditMode() {
		return editMode;
	}

	/**
	 * No notifyDataSetChanged here, so rows already drawn keep their old check box visibility
	 * until they are bound again.
	 */
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	@Override
	public int getCount() {
		return videoFileModels == null ? 0 : videoFileModels.size();
	}

	@Override
	public Object getItem(int position) {
		return videoFileModels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		// View-holder pattern: the six child views are looked up once and then read back from the
		// recycled view's tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_video_playback, null);
			holder.tvFileDid = (TextView) convertView.findViewById(R.id.tv_video_file_did);
			holder.tvFileName = (TextView) convertView.findViewById(R.id.tv_video_file_name);
			holder.tvFileSize = (TextView) convertView.findViewById(R.id.tv_video_file_size);
			holder.tvFileChannel = (TextView) convertView.findViewById(R.id.tv_video_file_channel);
			holder.tvFileTime = (TextView) convertView.findViewById(R.id.tv_video_file_time);
			holder.cbDel = (CheckBox) convertView.findViewById(R.id.cb_delete);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		VideoFileModel fileModel = videoFileModels.get(position);

		holder.tvFileDid.setText(fileModel.getDid());
		holder.tvFileName.setText(fileModel.getFileName());
		holder.tvFileSize.setText(fileModel.getSize());
		// The channel label text, then ':', then the model's channel value.
		holder.tvFileChannel.setText(mContext.getResources().getString(R.string.channel) + ":" + fileModel.getChannel());
		// The time label text and the file time are joined with no separator.
		holder.tvFileTime.setText(mContext.getResources().getString(R.string.header_hint_refresh_time) + fileModel.getFileTime());
		// The check state is set from the model on every bind, so a recycled row never shows
		// another file's selection. No listener is set on the box here.
		holder.cbDel.setChecked(fileModel.isSelected());
		holder.cbDel.setVisibility(editMode ? View.VISIBLE : View.GONE);
		return convertView;
	}

	private class ViewHolder {
		public TextView tvFileDid;
		public TextView tvFileName;
		public TextView tvFileSize;
		public TextView tvFileChannel;
		public TextView tvFileTime;
        public CheckBox cbDel;
	}

}
