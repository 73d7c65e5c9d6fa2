/*
 * Adapts a list of LocationVO cells into plain text views, where each cell either shows a title or
 * is filled with a color. update replaces the list and asks for a redraw.
 */
package com.welteren.gcd10000.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.entity.LocationVO;
import com.lingdian.common.tools.util.Tools;

import java.util.List;

public class RecordAdapter extends BaseAdapter {
    private Context context;
    private List<LocationVO> list;

    public RecordAdapter(Context context, List<LocationVO> list) {
        this.list = list;
        this.context = context;
    }

    public void update(List<LocationVO> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_set_record_list, parent, false);
            holder.tv_image = (TextView) convertView.findViewById(R.id.tv_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        LocationVO location = list.get(position);
        int x = location.getX();
        Integer color = location.getColor();
        String title = location.getTitle();
        // Text and background are reset to empty and white first so a recycled cell does not keep
        // an earlier title or color.
        holder.tv_image.setText("");
        holder.tv_image.setBackgroundColor(context.getResources().getColor(R.color.white));
        // A cell at x 0 with a non-empty title becomes a top-aligned label; any other cell uses
        // its color, if present and positive, as a color resource id. Example: x 0 with a title
        // shows the text on white, while x 2 with a color resource gets that background.
        if (x == 0 && !Tools.isEmpty(title)) {
            holder.tv_image.setGravity(Gravity.TOP);
            holder.tv_image.setText(title);
        } else {
            if (!Tools.isEmpty(color) && color > 0) {
                holder.tv_image.setBackgroundColor(context.getResources().getColor(color));
            }
        }
        return convertView;
    }

    class ViewHolder {
        TextView tv_image;
    }
}
