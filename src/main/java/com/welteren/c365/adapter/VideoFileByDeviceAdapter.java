/*
 * Binds a list of device video-file entries to list rows, each showing the device ID, an optional
 * device name, a delete checkbox visible only in edit mode, and one of two icons. The icon depends
 * on a set of device IDs copied from DeviceFragment.cloudDevices when the adapter is built, so
 * later changes to that list are not seen. update swaps in a new list and redraws the rows.
 */
package com.welteren.c365.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.welteren.c365.R;
import com.welteren.c365.fragment.DeviceFragment;
import com.welteren.c365.model.DeviceInfo;
import com.welteren.c365.model.VideoFileModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备视频文件
 * */

public class VideoFileByDeviceAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private boolean editMode;

	/**
	 * IDs of the devices in DeviceFragment.cloudDevices at construction time; filled once and
	 * never refreshed by update.
	 */
	private List<String> cloudsDev = new ArrayList<String>();

	private List<VideoFileModel> videoFileModels;

	public VideoFileByDeviceAdapter(Context context, List<VideoFileModel> videoFileModels) {
		super();
		this.mContext = context;
		this.videoFileModels = videoFileModels;
		mInflater = LayoutInflater.from(mContext);
		List<DeviceInfo> clouds = DeviceFragment.cloudDevices;
		for(DeviceInfo one:clouds) {
			cloudsDev.add(one.getDid());
		}
	}

	public void update(List<VideoFileModel> videoFileModels) {
		this.videoFileModels = videoFileModels;
		notifyDataSetChanged();
	}

	public boolean isEditMode() {
		return editMode;
	}

	/**
	 * Only stores the flag; the caller must call notifyDataSetChanged afterwards so that visible
	 * rows show or hide their checkboxes.
	 */
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	@Override
	public int getCount() {
		return videoFileModels == null ? 0:videoFileModels.size();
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
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = mInflater.inflate(R.layout.item_video_by_device, null);
			holder.tvDid = (TextView) view.findViewById(R.id.tv_video_did);
			holder.tvName = (TextView) view.findViewById(R.id.tv_video_name);
			holder.cbDel = (CheckBox) view.findViewById(R.id.cb_delete);
			holder.ivIcon = (ImageView) view.findViewById(R.id.iv_dev_icon);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		VideoFileModel videoFileModel = videoFileModels.get(position);
		holder.tvDid.setText(videoFileModel.getDid());
		
		// A null or empty name hides the name view, so a recycled row does not keep an earlier
		// row's text.
		if (videoFileModel.getDeviceName() != null&&!videoFileModel.getDeviceName().equals("")) {
			holder.tvName.setVisibility(View.VISIBLE);
			holder.tvName.setText(videoFileModel.getDeviceName());
		} else {
			holder.tvName.setVisibility(View.GONE);
		}

		holder.cbDel.setChecked(videoFileModel.isSelected());
		holder.cbDel.setVisibility(editMode ?View.VISIBLE:View.GONE);

		// Devices whose ID is in the cloud list get the network icon; every other device gets the
		// plain icon.
		if (cloudsDev.contains(videoFileModel.getDid())) {
			holder.ivIcon.setImageResource(R.drawable.list_network_equipment);
		} else {
			holder.ivIcon.setImageResource(R.drawable.list_equipment);
		}
		
		return view;
	}

	private class ViewHolder {
		public TextView tvDid;
		public TextView tvName;
		public CheckBox cbDel;
		private ImageView ivIcon;
	}
}
