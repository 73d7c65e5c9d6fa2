/*
 * Fills a list of scanned Wi-Fi access points, with each row showing the SSID, a five-level signal
 * icon, a marker for the selected network and a label for networks with a saved password. The
 * adapter keeps the list reference passed to the constructor, so changes to that list appear after
 * notifyDataSetChanged. Each row's views are cached in a ViewHolder stored as the row's tag.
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
import com.welteren.gcd10000.core.entity.APListVO;

import java.util.List;

public class WifiConfigAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater mInfalter;
    private List<APListVO> APListVOs;


    public WifiConfigAdapter(Context context, List<APListVO> devices) {
        this.context = context;
        this.APListVOs = devices;
        this.mInfalter = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return APListVOs == null ? 0 : APListVOs.size();
    }

    @Override
    public Object getItem(int position) {
        return APListVOs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = mInfalter.inflate(R.layout.item_wifi_info, null);
            viewHolder = new ViewHolder();
            viewHolder.wifiSignal = (ImageView) convertView.findViewById(R.id.iv_wifiSignal);
            viewHolder.wifName = (TextView) convertView.findViewById(R.id.tv_wifiName);
            viewHolder.wifiSelect = (ImageView) convertView.findViewById(R.id.iv_wifiSelect);

            viewHolder.saveWifiPassword = (TextView) convertView.findViewById(R.id.tv_ap_wif);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        APListVO apListVO = APListVOs.get(position);
        viewHolder.wifName.setText(apListVO.getSsid());

        // The signal arrives as a string and is parsed here. A value that is not a decimal integer
        // makes parseInt throw NumberFormatException, which propagates out of getView.
        int signal = Integer.parseInt(apListVO.getSignal());
        // Maps the signal to an icon in steps of ten: 90 to 100 gives level 5, 80 to 89 level 4,
        // 70 to 79 level 3, 60 to 69 level 2, and anything below 60, including negative values,
        // level 1. For example, 75 fails the first two tests and gets level 3.
        if (signal >= 90 && signal <= 100)
            viewHolder.wifiSignal.setImageResource(R.drawable.ic_strength5);
        else if (signal >= 80)
            viewHolder.wifiSignal.setImageResource(R.drawable.ic_strength4);
        else if (signal >= 70)
            viewHolder.wifiSignal.setImageResource(R.drawable.ic_strength3);
        else if (signal >= 60)
            viewHolder.wifiSignal.setImageResource(R.drawable.ic_strength2);
        else
            viewHolder.wifiSignal.setImageResource(R.drawable.ic_strength1);

        // Both visibility branches are set explicitly, since recycled rows keep the previous row's
        // state.
        if (apListVO.isSelected()) {
            viewHolder.wifiSelect.setVisibility(View.VISIBLE);
        } else {
            viewHolder.wifiSelect.setVisibility(View.GONE);
        }

        if (apListVO.isSavePassword()) {
            viewHolder.saveWifiPassword.setVisibility(View.VISIBLE);

        } else {
            viewHolder.saveWifiPassword.setVisibility(View.GONE);
        }


        return convertView;
    }

    private class ViewHolder {
        ImageView wifiSignal;
        TextView wifName;
        ImageView wifiSelect;
        TextView saveWifiPassword;
    }
}
