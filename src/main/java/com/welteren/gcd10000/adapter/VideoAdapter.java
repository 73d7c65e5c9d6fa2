/*
 * Builds one row per DevListVO with a name line, an id line and a status line. The wording of the
 * name and id lines depends on whether the entry is a group (type 2) or a single device. update
 * swaps the list reference and redraws. Item ids are just positions, so they change whenever the
 * list is reordered.
 */
package com.welteren.gcd10000.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.entity.DevListVO;

import java.util.List;

/**
 * The devices (and groups) whose recordings can be opened: name and id, and whether the
 * device is offline or refused its password.
 */
public class VideoAdapter extends BaseAdapter {

	private Context context;
	private List<DevListVO> list;

	public VideoAdapter(Context context, List<DevListVO> list) {
		this.context = context;
		this.list = list;
	}

	public void update(List<DevListVO> list) {
		this.list = list;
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
			convertView = LayoutInflater.from(context).inflate(R.layout.item_video_list, parent, false);
		}
		DevListVO vo = list.get(position);
		// Any type other than 2, including unknown ones, is worded as a device.
		boolean group = vo.getType() == 2;
		((TextView) convertView.findViewById(R.id.tv_name)).setText(context.getString(
				group ? R.string.group_name_info : R.string.device_name_info, vo.getName()));
		((TextView) convertView.findViewById(R.id.tv_id)).setText(context.getString(
				group ? R.string.group_id_info : R.string.device_id_info, vo.getId()));
		TextView state = (TextView) convertView.findViewById(R.id.tv_device_online);
		// isLine() is tested first, so an entry for which both checks hold shows only the offline
		// text.
		if (vo.isLine()) {
			state.setText(R.string.device_offline);
		} else if (vo.isValidPwd()) {
			state.setText(R.string.pwd_error);
		} else {
			// Recycled rows keep their previous text, so the status is cleared explicitly when
			// neither case holds.
			state.setText("");
		}
		return convertView;
	}
}
