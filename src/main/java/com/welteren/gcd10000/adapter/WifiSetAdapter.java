/*
 * Adapts a list of scanned access points into rows that show the SSID, a selection mark and a
 * signal-strength icon chosen from five levels. update swaps in a new list and triggers a redraw.
 */
package com.welteren.gcd10000.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.entity.APListVO;
import com.lingdian.common.tools.util.Tools;

import java.util.List;

public class WifiSetAdapter extends BaseAdapter {
    private Context context;
    private List<APListVO> list;

    public WifiSetAdapter(Context context, List<APListVO> list) {
        this.list = list;
        this.context = context;
    }

    public void update(List<APListVO> list) {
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
        // The row position doubles as the id, so ids follow row order rather than the access
        // point.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_wifi_set_list, parent, false);
            holder.tv_ssid = (TextView) convertView.findViewById(R.id.tv_ssid);
            holder.iv_selected = (ImageView) convertView.findViewById(R.id.iv_selected);
            holder.iv_image = (ImageView) convertView.findViewById(R.id.iv_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        APListVO vo = list.get(position);
        holder.tv_ssid.setText(vo.getSsid());
        // Visibility is set both ways on each bind because a recycled row may carry another
        // entry's mark.
        boolean isSel = vo.isSelected();
        if (isSel) {
            holder.iv_selected.setVisibility(View.VISIBLE);
        } else {
            holder.iv_selected.setVisibility(View.GONE);
        }

        // The signal is a numeric string split into five bands of 20: 1-20, 21-40, 41-60, 61-80
        // and 81-100 map to strength 1 to 5. Example: "55" falls in 41-60 and shows ic_strength3.
        String signal = vo.getSignal();
        // Strength 1 is also the default, used for an empty signal and for values of 0, below 0 or
        // above 100 that match no band.
        Drawable drawable = context.getResources().getDrawable(R.drawable.ic_strength1);
        if (!Tools.isEmpty(signal)) {
            // Integer.parseInt throws NumberFormatException when the signal string is not a whole
            // number.
            int sign = Integer.parseInt(signal);
            if (sign > 0 && sign <= 20) {
                drawable = context.getResources().getDrawable(R.drawable.ic_strength1);
            } else if (sign > 20 && sign <= 40) {
                drawable = context.getResources().getDrawable(R.drawable.ic_strength2);
            } else if (sign > 40 && sign <= 60) {
                drawable = context.getResources().getDrawable(R.drawable.ic_strength3);
            } else if (sign > 60 && sign <= 80) {
                drawable = context.getResources().getDrawable(R.drawable.ic_strength4);
            } else if (sign > 80 && sign <= 100) {
                drawable = context.getResources().getDrawable(R.drawable.ic_strength5);
            }
        }
        holder.iv_image.setImageDrawable(drawable);
        return convertView;
    }

    class ViewHolder {
        TextView tv_ssid;
        ImageView iv_selected;
        ImageView iv_image;
    }
}
