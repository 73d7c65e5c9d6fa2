/*
 * Builds each row in code instead of inflating a layout, and reuses rows that the list passes back
 * through a ViewHolder tag. The highlight comes from the row background reacting to the list's
 * activated state, so the adapter keeps no selection of its own.
 */
package com.welteren.c365.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.c365.model.MenuModel;

import java.util.List;

/**
 * Side-menu rows, icon then title. The row the list marks checked is shown highlighted.
 */
public class MenuAdapter extends BaseAdapter {

	private Context mContext;
	private List<MenuModel> menuModels;

	public MenuAdapter(Context context, List<MenuModel> menuModels) {
		this.mContext = context;
		this.menuModels = menuModels;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return menuModels == null ? 0 : menuModels.size();
	}

	@Override
	public Object getItem(int position) {
		return menuModels.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position is used as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			int pad = dp(16);
			LinearLayout row = new LinearLayout(mContext);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(pad, pad, pad, pad);
			row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
			StateListDrawable bg = new StateListDrawable();
			// The first matching state wins, so an activated row keeps its 20% black even while
			// pressed. The empty state set comes last, matches every other row, and is
			// transparent.
			bg.addState(new int[]{android.R.attr.state_activated}, new ColorDrawable(0x33000000));
			// Pressed rows get about 10% black (alpha 0x1A).
			bg.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0x1A000000));
			bg.addState(new int[]{}, new ColorDrawable(0x00000000));
			row.setBackgroundDrawable(bg);

			holder = new ViewHolder();
			holder.icon = new ImageView(mContext);
			row.addView(holder.icon, new LinearLayout.LayoutParams(dp(24), dp(24)));
			holder.title = new TextView(mContext);
			holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.leftMargin = pad;
			row.addView(holder.title, lp);
			row.setTag(holder);
			convertView = row;
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MenuModel model = menuModels.get(position);
		if (model.getIconRes() > 0) {
			holder.icon.setImageResource(model.getIconRes());
		} else {
			// Clears the image so a reused row doesn't keep the previous item's icon.
			holder.icon.setImageDrawable(null);
		}
		holder.title.setText(model.getTitle());
		return convertView;
	}

	private int dp(int value) {
		// Rounds to the nearest pixel: dp(24) at density 1.33 is 31.92, plus 0.5 is 32.42, which
		// is cast to 32.
		return (int) (value * mContext.getResources().getDisplayMetrics().density + 0.5f);
	}

	private static class ViewHolder {
		ImageView icon;
		TextView title;
	}
}
