/*
 * Shows each camera found on the LAN as one list row whose only text is its DID, formatted through
 * the device_id_info string. The list widget calls getCount, getItem and getView, and update swaps
 * in a new list and redraws.
 */
package com.welteren.gcd10000.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.entity.DeviceVO;

import java.util.List;

/**
 * The cameras the LAN search found and the list does not hold yet.
 */
public class LanScanAdapter extends BaseAdapter {

	private Context context;
	private List<DeviceVO> list;

	public LanScanAdapter(Context context, List<DeviceVO> list) {
		this.context = context;
		this.list = list;
	}

	/**
	 * Keeps the given list by reference instead of copying it, so later edits to it appear after
	 * the next notifyDataSetChanged. A null list makes getCount throw.
	 */
	public void update(List<DeviceVO> list) {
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
			convertView = LayoutInflater.from(context).inflate(R.layout.item_lan_scan_list, parent, false);
		}
		String did = list.get(position).getDid();
		((TextView) convertView.findViewById(R.id.tv_device_id)).setText(context.getString(R.string.device_id_info, did));
		return convertView;
	}
}
