/*
 * Fills popup menu rows from PopupMenuVO entries kept in a replaceable list. For each row, getView
 * sets the icon resource when one is present, the name, and a selection mark. updateData swaps the
 * list and asks the view to redraw.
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
import com.welteren.gcd10000.entity.PopupMenuVO;

import java.util.List;

/**
 * The entries of a popup menu: icon (when it has one), name, and a mark on the checked one.
 */
public class PopupMenuAdapter extends BaseAdapter {

	private Context context;
	private List<PopupMenuVO> list;

	public PopupMenuAdapter(Context context, List<PopupMenuVO> list) {
		this.context = context;
		this.list = list;
	}

	public void updateData(List<PopupMenuVO> list) {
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
			convertView = LayoutInflater.from(context).inflate(R.layout.item_popup_menu, parent, false);
		}
		PopupMenuVO vo = list.get(position);
		ImageView icon = (ImageView) convertView.findViewById(R.id.iv_image);
		// A recycled row may still show another entry's icon, so an entry without an icon hides
		// the view instead of leaving the old one in place.
		if (vo.getIcon() != null) {
			icon.setImageResource(vo.getIcon());
			icon.setVisibility(View.VISIBLE);
		} else {
			icon.setVisibility(View.GONE);
		}
		((TextView) convertView.findViewById(R.id.tv_name)).setText(vo.getName());
		// Only type 1 shows the mark; any other type, such as 0 or 2, hides it, which also clears
		// a mark left on a recycled row.
		convertView.findViewById(R.id.iv_selected).setVisibility(vo.getType() == 1 ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
