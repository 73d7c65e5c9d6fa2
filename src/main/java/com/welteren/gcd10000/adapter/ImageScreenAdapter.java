/*
 * Shows each FileInfoVO as an image decoded from its path, with a selection mark that follows its
 * isSelected flag. update swaps in a new list and redraws the grid.
 */
package com.welteren.gcd10000.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.entity.FileInfoVO;

import java.util.List;

/**
 * The snapshots of a device as a grid; picked ones carry a mark.
 */
public class ImageScreenAdapter extends BaseAdapter {

	private Context context;
	private List<FileInfoVO> list;

	public ImageScreenAdapter(Context context, List<FileInfoVO> list) {
		this.context = context;
		this.list = list;
	}

	public void update(List<FileInfoVO> list) {
		// The adapter now holds the given list itself; the old one is dropped, not merged.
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
			convertView = LayoutInflater.from(context).inflate(R.layout.item_image_screen, parent, false);
		}
		FileInfoVO vo = list.get(position);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size of 4 keeps every fourth pixel each way, so a 1280x720 picture decodes to
		// 320x180, a sixteenth of the pixels.
		options.inSampleSize = 4;
		((ImageView) convertView.findViewById(R.id.iv_image)).setImageBitmap(BitmapFactory.decodeFile(vo.getPath(), options));
		// The mark is set on every bind, so a recycled row never keeps an earlier item's mark.
		convertView.findViewById(R.id.iv_selected).setVisibility(vo.getIsSelected() ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
