/*
 * Lists the channel names it is given, one text row each; the list reference is kept as passed.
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
 * The channel names of the channel popup, one a row.
 */
public class ChannelListAdapter extends BaseAdapter {

	private Context context;
	private List<String> list;

	public ChannelListAdapter(Context context, List<String> list) {
		this.context = context;
		this.list = list;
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
		// A recycled row is reused and only its text is set again, so rows stay correct when the
		// list is scrolled.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_channel_list, parent, false);
		}
		((TextView) convertView.findViewById(R.id.tv_name)).setText(list.get(position));
		return convertView;
	}
}
