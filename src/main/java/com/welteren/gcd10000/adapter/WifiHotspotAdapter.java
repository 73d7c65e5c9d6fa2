/*
 * Shows each scanned SSID string as the only text of one row. The list is held by reference and
 * replaced through update, which redraws. A null list would make getCount throw.
 */
package com.welteren.gcd10000.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welteren.gcd10000.R;

import java.util.List;

/**
 * The camera hotspots (SSIDs) found by the Wi-Fi scan.
 */
public class WifiHotspotAdapter extends BaseAdapter {

	private Context context;
	private List<String> list;

	public WifiHotspotAdapter(Context context, List<String> list) {
		this.context = context;
		this.list = list;
	}

	public void update(List<String> list) {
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
		// Ids equal positions, so they do not stay with an SSID across update calls.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_wifi_hotspot_list, parent, false);
		}
		((TextView) convertView.findViewById(R.id.tv_ssid)).setText(list.get(position));
		return convertView;
	}
}
