/*
 * Supplies a fixed run of 192 cells in which every eighth cell is an hour label and the seven
 * after it are record cells, giving 24 labels from 00:00 to 23:00. Record cells always get a white
 * background, so no per-cell recording state is drawn.
 */
package com.welteren.c365.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welteren.c365.R;

public class WeekRecordAdapter_1 extends BaseAdapter {
    private LayoutInflater mInflater;

    public WeekRecordAdapter_1(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // 24 hours times 8 cells per hour: one label plus seven record cells.
        return 192;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHoler viewHoler = null;
        if (convertView == null) {
            viewHoler = new ViewHoler();
            convertView = mInflater.inflate(R.layout.item_grid_record, null);
            viewHoler.tvTime = (TextView) convertView.findViewById(R.id.item_gv_record_tv);
            viewHoler.ivRecord = (ImageView) convertView.findViewById(R.id.item_gv_record_iv);
            convertView.setTag(viewHoler);
        } else {
            viewHoler = (ViewHoler) convertView.getTag();
        }
        if (position % 8 == 0) {
        	viewHoler.tvTime.setVisibility(View.VISIBLE);
        	viewHoler.ivRecord.setVisibility(View.GONE);
        	// Hour from position; for example, position 80 gives 10 and position 72 gives 9.
        	int h = position/8;
        	// Pads single-digit hours with a leading zero, so 9 becomes 09:00 while 10 stays
        	// 10:00.
        	if(h > 9) {
        		String s = h+":00";
        		viewHoler.tvTime.setText(s);
        	} else {
        		String s = "0"+h+":00";
        		viewHoler.tvTime.setText(s);
        	}
        } else {
        	// Both branches set the visibility of both views, because a recycled cell may come
        	// from the other kind.
        	viewHoler.tvTime.setVisibility(View.GONE);
        	viewHoler.ivRecord.setVisibility(View.VISIBLE);
        	viewHoler.ivRecord.setBackgroundResource(R.color.white);
        }
        return convertView;
    }

    class ViewHoler {
        public TextView tvTime;
        public ImageView ivRecord;
    }

}
