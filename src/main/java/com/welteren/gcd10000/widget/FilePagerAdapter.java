/*
 * A pager of picture files. instantiateItem decodes the file at a path into a new full-size
 * ImageView, and destroyItem removes it. getItemPosition returns POSITION_NONE, so
 * notifyDataSetChanged rebuilds every page from the list. A caller therefore removes a path from
 * its list and then calls notifyDataSetChanged; when no path is left, the listener gets
 * onPagerDestroy.
 */
package com.welteren.gcd10000.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * One page per picture file; a tap on a picture and the last picture's removal go to the
 * listener.
 */
public class FilePagerAdapter extends BasePagerAdapter {

	private Context context;
	/**
	 * This is the caller's list itself, not a copy. getCount reads its current size, so every
	 * change to the list must be followed by notifyDataSetChanged.
	 */
	private List<String> paths;
	private OnImageClikListiner listener;

	public FilePagerAdapter(Context context, List<String> paths) {
		this.context = context;
		this.paths = paths;
	}

	public void setOnImageClickListeneer(OnImageClikListiner listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return paths.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView image = new ImageView(context);
		// decodeFile returns null for a file it cannot read, which leaves that page blank.
		image.setImageBitmap(BitmapFactory.decodeFile(paths.get(position)));
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onPhotoClicked();
				}
			}
		});
		container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return image;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Checked after super, so the pager has already dropped its pages when the listener is
		// told.
		if (paths.isEmpty() && listener != null) {
			listener.onPagerDestroy();
		}
	}
}
