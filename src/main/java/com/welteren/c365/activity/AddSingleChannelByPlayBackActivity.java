/*
 * Shows the same two-level device and channel list, but choosing a channel opens
 * ChoosePlayBackActivity with the "singleInfo" extra and then finishes this screen instead of
 * returning a result. initDevData fills the position-aligned groupInfos and childInfos once, in
 * setUpListeners, and ChannelAdapter reads them directly. There is no refresh, broadcast receiver
 * or timeout, so the list reflects device states as FList held them when the screen opened.
 */
package com.welteren.c365.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welteren.c365.R;
import com.welteren.c365.model.ChannelInfo;
import com.welteren.c365.model.DeviceInfo;
import com.welteren.c365.util.DoubleClickAble;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.global.FList;

import java.util.ArrayList;
import java.util.List;

public class AddSingleChannelByPlayBackActivity extends BaseActivity implements
        View.OnClickListener {
    private ImageView mLeftBtn, mRightBtn;
    private TextView mTitle;
    private ExpandableListView expandableListView;
    private ChannelAdapter channelAdapter;
    private List<ChannelInfo> groupInfos = new ArrayList<ChannelInfo>();
    /**
     * Parallel lists: childInfos at index i holds the channels of the device at groupInfos index
     * i; the adapter indexes both by the same group position.
     */
    private List<List<ChannelInfo>> childInfos = new ArrayList<List<ChannelInfo>>();
    @Override
    public void setContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_channel);
    }

    @Override
    public void setUpView() {

        mLeftBtn = (ImageView) findViewById(R.id.iv_left_back);
        mRightBtn = (ImageView) findViewById(R.id.iv_right_back);
        mTitle = (TextView) findViewById(R.id.tv_top_title);
        expandableListView = (ExpandableListView) findViewById(R.id.ex_listview_channels);
        // The built-in indicator is dropped; getGroupView sets its own open/closed icon.
        expandableListView.setGroupIndicator(null);
    }

    @Override
    public void setUpListeners() {
        mLeftBtn.setOnClickListener(this);
        // The refresh button is hidden because this screen never re-reads device status.
        mRightBtn.setVisibility(View.GONE);
        findViewById(R.id.bt_next_play).setVisibility(View.GONE);
        mLeftBtn.setBackgroundResource(R.drawable.top_back_left_selector);
        mTitle.setText(getString(R.string.ple_select_channel));
        // Filled before the adapter is set so the first layout sees the data.
        initDevData();
        channelAdapter = new ChannelAdapter(this);
        expandableListView.setAdapter(channelAdapter);
        expandableListView
                .setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                    @Override
                    public boolean onChildClick(ExpandableListView parent,
                                                View v, int groupPosition, int childPosition, long id) {
                        ChannelInfo channelInfo = (ChannelInfo) channelAdapter
                                .getChild(groupPosition, childPosition);
                        // The selected channel goes straight to ChoosePlayBackActivity. This
                        // screen then finishes, so going back from playback skips it.
                        Intent intent = new Intent(AddSingleChannelByPlayBackActivity.this,ChoosePlayBackActivity.class);
                        intent.putExtra("singleInfo", channelInfo);
                        startActivity(intent);
                        finish();
                        return false;
                    }
                });
    }

    /**
     * Appends one group per distinct device id, skipping the two pseudo-device ids and empty ids.
     * An invalid device gets an empty child list, and so does a valid device that is not ONLINE.
     */
    private void initDevData() {
        List<DeviceInfo> lists = FList.getInstance().list();
        String m_channel = getString(R.string.channel);
        for (DeviceInfo camera : lists) {
            if (camera.getDid().equals("cloudDevice") || camera.getDid().equals("localDevice")) {
                continue;
            }
            // Duplicate ids are detected through ChannelInfo equality with a probe built the same
            // way as the stored group entry (channel -1, name = did).
            boolean isContain = groupInfos.contains(new ChannelInfo(camera
                    .getDid(), -1, false, camera.getDid())) || camera.getDid().equals("");
            if (isContain) {
                continue;
            }
            groupInfos.add(new ChannelInfo(camera.getDid(), -1, false, camera
                    .getDid()));
            if (!camera.bIsValid) {
                // keep group and child lists aligned by position
                childInfos.add(new ArrayList<ChannelInfo>());
                continue;
            }
            List<ChannelInfo> tempInfos = new ArrayList<ChannelInfo>();
            int size = 0;
            // Only status ONLINE yields channels. Other statuses leave an empty group, drawn grey.
            if (camera.getStatus() == Constants.DeviceState.ONLINE) {
                size = camera.getChannelSize();
            }
            // Example: getChannelSize 2 on an ONLINE device gives channels 0 and 1, labelled with
            // the localized channel word followed by 1 and 2.
            for (int channel = 0; channel < size; channel++) {
                String childName = String.format("%s %d", m_channel,
                        channel + 1);
                tempInfos
                        .add(new ChannelInfo(camera.getDid(), channel, false,
                                childName, camera.getNickName(), camera
                                .getChannelSize()));
            }
            // Added even when empty, so group and child positions stay aligned.
            childInfos.add(tempInfos);
        }
    }

    @Override
    public void onClick(View v) {
        // Taps that DoubleClickAble reports as too fast are dropped; only the back button is
        // handled.
        if (DoubleClickAble.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_left_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Reads the outer lists without copying; they are never changed after setup, so no
     * notifyDataSetChanged call is needed here.
     */
    private class ChannelAdapter extends BaseExpandableListAdapter {
        private LayoutInflater inflater;

        public ChannelAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getGroupCount() {
            return groupInfos == null ? 0 : groupInfos.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Assumes a child list exists for every group position, which initDevData guarantees.
            return childInfos.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupInfos.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return childInfos.get(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Positions serve as ids, and hasStableIds reports false accordingly.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            ViewHolder groupViewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_single_ichannel, null);
                groupViewHolder = new ViewHolder();
                groupViewHolder.mTitle = (TextView) convertView.findViewById(R.id.tv_title);
                groupViewHolder.mLayout = (RelativeLayout) convertView.findViewById(R.id.rl_layout_bg);
                groupViewHolder.mImageView = (ImageView) convertView.findViewById(R.id.ib_left);
                groupViewHolder.mEquip = (ImageView) convertView.findViewById(R.id.iv_equipment);
                convertView.setTag(groupViewHolder);
            } else {
                groupViewHolder = (ViewHolder) convertView.getTag();
            }
            ChannelInfo channelInfo = groupInfos.get(groupPosition);
            // The title comes from FList by did, since the group entry itself holds only the did
            // as its name.
            groupViewHolder.mTitle.setText(FList.getInstance().getDeviceInfoById(channelInfo.getDid()).getNickName());
            // Groups with at least one channel are black; empty groups (invalid or not ONLINE) are
            // grey.
            if (childInfos.get(groupPosition)!=null && childInfos.get(groupPosition).size() > 0) {
                groupViewHolder.mTitle.setTextColor(Color.parseColor("#000000"));
            } else {
                groupViewHolder.mTitle.setTextColor(Color.parseColor("#ff888888"));
            }
            groupViewHolder.mEquip.setBackgroundResource(R.drawable.list_equipment);
            if (isExpanded) {
                groupViewHolder.mImageView.setBackgroundResource(R.drawable.list_put_open);
            } else {
                groupViewHolder.mImageView.setBackgroundResource(R.drawable.list_put_away);
            }
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            ViewHolder childViewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_single_ichannel, null);
                childViewHolder = new ViewHolder();
                childViewHolder.mTitle = (TextView) convertView.findViewById(R.id.tv_title);
                childViewHolder.mLayout = (RelativeLayout) convertView.findViewById(R.id.rl_layout_bg);
                childViewHolder.mEquip = (ImageView) convertView.findViewById(R.id.iv_equipment);
                childViewHolder.mImageView = (ImageView) convertView.findViewById(R.id.ib_left);
                convertView.setTag(childViewHolder);
            } else {
                childViewHolder = (ViewHolder) convertView.getTag();
            }
            ChannelInfo channelInfo = childInfos.get(groupPosition).get(childPosition);
            childViewHolder.mTitle.setText(channelInfo.getName());
            DeviceInfo camera = FList.getInstance().getDeviceInfoById(channelInfo.getDid());
            if (camera != null) {
                // Channels marked used on the device show in colorPrimary, others in black. If the
                // device is missing from FList, the recycled view's colour is left unchanged.
                if (camera.isChannelUsed(channelInfo.getChannel())) {
                    childViewHolder.mTitle.setTextColor(getResources().getColor(R.color.colorPrimary));
                } else {
                    childViewHolder.mTitle.setTextColor(Color.BLACK);
                }
            }
            // Child rows hide the expand icon and use a light grey background to stand apart from
            // groups.
            childViewHolder.mImageView.setVisibility(View.INVISIBLE);
            childViewHolder.mEquip.setBackgroundResource(R.drawable.list_channel);
            childViewHolder.mLayout.setBackgroundColor(Color.parseColor("#EEEEEE"));
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        private final class ViewHolder {
            TextView mTitle;
            RelativeLayout mLayout;
            ImageView mEquip, mImageView;
        }
    }

}
