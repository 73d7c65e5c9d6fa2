/*
 * Lists FileInfoVO recordings by the last segment of their path; for example, "/rec/cam/a.mp4"
 * shows as "a.mp4". The isRemove flag is given at construction and again with each update, and it
 * decides for all rows at once whether the pick mark is shown.
 */
package com.welteren.gcd10000.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.entity.FileInfoVO;

import java.io.File;
import java.util.List;

/**
 * The recordings of a device by file name; while removing, each row shows whether it is picked.
 */
public class VideoRecodeAdapter extends BaseAdapter {

	private Context context;
	private List<FileInfoVO> list;
	/**
	 * True while the screen is in remove mode. getView reads it for every row, so changing it
	 * takes effect only through update, which redraws.
	 */
	private boolean isRemove;

	public VideoRecodeAdapter(Context context, List<FileInfoVO> list, boolean isRemove) {
		this.context = context;
		this.list = list;
		this.isRemove = isRemove;
	}

	public void update(List<FileInfoVO> list, boolean isRemove) {
		this.list = list;
		this.isRemove = isRemove;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_video_recode, parent, false);
		}
		FileInfoVO vo = list.get(position);
		((TextView) convertView.findViewById(R.id.tv_name)).setText(new File(vo.getPath()).getName());
		ImageView selected = (ImageView) convertView.findViewById(R.id.iv_selected);
		selected.setVisibility(isRemove ? View.VISIBLE : View.GONE);
		// The selected state is set even while the mark is hidden, so it is already correct when
		// remove mode turns on and the list is redrawn.
		selected.setSelected(vo.getIsSelected());
		return convertView;
	}
}
