/*
 * Lets the user pick one camera channel and hands it back to the caller as the "singleInfo" extra
 * with RESULT_OK. initDevData builds two position-aligned lists from FList: one group entry per
 * distinct device id, and for each group a list of its channels. ChannelAdapter reads both lists
 * directly by group position. The refresh button shows a blocking dialog, broadcasts a status
 * request and arms a 5-second timeout. A reply broadcast on the RET action rebuilds both lists and
 * closes the dialog; otherwise the timeout closes it with a toast.
 */
package com.welteren.c365.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welteren.c365.MyApplication;
import com.welteren.c365.R;
import com.welteren.c365.model.ChannelInfo;
import com.welteren.c365.model.DeviceInfo;
import com.welteren.c365.util.DoubleClickAble;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.global.FList;

import java.util.ArrayList;
import java.util.List;

public class AddSingleChannelActivity extends BaseActivity implements
        View.OnClickListener {
    /**
     * Message codes for handler: SEARCH_PREPARE shows the waiting dialog and starts the timeout,
     * and SEARCH_FINISHED reports that the timeout expired while the dialog was still up.
     */
    private final static int SEARCH_PREPARE = 0x64;
    private final static int SEARCH_FINISHED = 0x78;
    private ImageView mLeftBtn, mRightBtn;
    private LinearLayout mRightBtn_ll;
    private TextView mTitle;
    private ExpandableListView expandableListView;
    private ChannelAdapter channelAdapter;
    private Dialog exitDialog;
    /**
     * Parallel lists: childInfos at index i holds the channels of the device at groupInfos index
     * i, so every group added needs exactly one child list added with it.
     */
    private List<ChannelInfo> groupInfos = new ArrayList<ChannelInfo>();
    private List<List<ChannelInfo>> childInfos = new ArrayList<List<ChannelInfo>>();
    /**
     * Action broadcast to ask for a status update of all devices; the reply is expected on
     * RET_UPDATE_ALLDEVICE_STATUS_SUCCESS, the only action receiver listens for.
     */
    private String UPDATE_ALLDEVICE_STATUS_SUCCESS = "AddSingleChannelActivity_UPDATE_ALLDEVICE_STATUS_SUCCESS";
    private String RET_UPDATE_ALLDEVICE_STATUS_SUCCESS = "DeviceFragment_RET_UPDATE_ALLDEVICE_STATUS_SUCCESS";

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
        // The default indicator is removed because getGroupView draws its own open/closed icon in
        // ib_left.
        expandableListView.setGroupIndicator(null);
        mRightBtn_ll = (LinearLayout) findViewById(R.id.ll_right_back);
    }

    @Override
    public void setUpListeners() {
        mLeftBtn.setOnClickListener(this);
        mRightBtn.setOnClickListener(this);
        mRightBtn_ll.setOnClickListener(this);
        // The shared activity_add_channel layout has a next button that this screen does not use.
        findViewById(R.id.bt_next_play).setVisibility(View.GONE);
        mLeftBtn.setBackgroundResource(R.drawable.top_back_left_selector);
        mTitle.setText(getString(R.string.ple_select_channel));
        mRightBtn.setBackgroundResource(R.drawable.title_refresh_selector);
        // Both lists must be filled before the adapter is attached, because the adapter reads them
        // on its first layout.
        initDevData();
        channelAdapter = new ChannelAdapter(this);
        expandableListView.setAdapter(channelAdapter);
        expandableListView
                .setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                    @Override
                    public boolean onChildClick(ExpandableListView parent,
                                                View v, int groupPosition, int childPosition, long id) {
                        // Only child clicks are handled, so tapping a group just expands or
                        // collapses it; the channel is looked up by the same positions the adapter
                        // drew.
                        ChannelInfo channelInfo = (ChannelInfo) channelAdapter
                                .getChild(groupPosition, childPosition);
                        Intent intent = new Intent();
                        intent.putExtra("singleInfo", channelInfo);
                        setResult(RESULT_OK, intent);
                        finish();
                        return false;
                    }
                });
        // Registered here and unregistered in onDestroy.
        regFilter();
    }

    /**
     * Only appends to the lists, so a rebuild must clear both first, as receiver does. The ids
     * "cloudDevice" and "localDevice", empty ids and ids already present are skipped, so a device
     * listed twice in FList yields one group. Group entries use channel -1 and carry the did as
     * their name.
     */
    private void initDevData() {
        List<DeviceInfo> lists = FList.getInstance().list();
        String m_channel = getString(R.string.channel);
        for (DeviceInfo camera : lists) {
            if (camera.getDid().equals("cloudDevice") || camera.getDid().equals("localDevice")) {
                continue;
            }
            // The duplicate test relies on ChannelInfo equality against a probe built exactly like
            // the stored group entry.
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
            // Only status ONLINE yields channels. Any other status leaves the group with no children,
            // and it is drawn grey.
            if (camera.getStatus() == Constants.DeviceState.ONLINE) {
                // Example: an ONLINE device whose getChannelSize is 4 gives channels 0 to 3,
                // labelled with the localized channel word followed by 1 to 4.
                size = camera.getChannelSize();
            }
            for (int channel = 0; channel < size; channel++) {
                String childName = String.format("%s %d", m_channel,
                        channel + 1);
                tempInfos
                        .add(new ChannelInfo(camera.getDid(), channel, false,
                                childName, camera.getNickName(), camera
                                .getChannelSize()));
            }
            // Added even when size is 0, so a valid but offline device still has its matching
            // child slot.
            childInfos.add(tempInfos);
        }
    }

    @Override
    public void onClick(View v) {
        // A tap that DoubleClickAble reports as too soon after the previous one is ignored, so a
        // quick double tap does not send two refresh requests.
        if (DoubleClickAble.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_left_back:
                finish();
                break;
            case R.id.ll_right_back:
            case R.id.iv_right_back:
                // The icon and its enclosing layout trigger the same refresh: show the dialog with
                // its timeout, then send the request with isSendStatus true.
                handler.sendEmptyMessage(SEARCH_PREPARE);
                refreshDeviceStatus(true);
                break;
            default:
                break;
        }
    }

    private void regFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(RET_UPDATE_ALLDEVICE_STATUS_SUCCESS);
        registerReceiver(receiver, filter);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // On a reply, the pending timeout is removed only when the dialog is still showing.
            // Both lists are cleared before initDevData because it only appends. Otherwise every
            // device would appear twice in the child lists while its group was skipped.
            if (action.equals(RET_UPDATE_ALLDEVICE_STATUS_SUCCESS)) {
                if (exitDialog != null && exitDialog.isShowing()) {
                    exitDialog.dismiss();
                    handler.removeCallbacks(runnable);
                }
                groupInfos.clear();
                childInfos.clear();
                initDevData();
                // Called once, after both lists are rebuilt, so the adapter never sees them out of
                // step.
                channelAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        // Sends the same request with isSendStatus false when the screen closes; the flag's
        // meaning is up to whoever receives the broadcast.
        refreshDeviceStatus(false);
    }

    /**
     * Broadcasts through MyApplication.app, so the request doesn't depend on this activity's
     * context.
     */
    private void refreshDeviceStatus(boolean isSendStatus) {
        Intent mIntent = new Intent();
        mIntent.putExtra("isSendStatus", isSendStatus);
        mIntent.setAction(UPDATE_ALLDEVICE_STATUS_SUCCESS);
        MyApplication.app.sendBroadcast(mIntent);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SEARCH_PREPARE:
                    // The dialog is built once and reused on later refreshes. It is not
                    // cancelable, so only a reply or the timeout closes it.
                    if (exitDialog == null) {
                        exitDialog = new Dialog(AddSingleChannelActivity.this,
                                R.style.CommonDialogStyle);
                        // 設置它的ContentView
                        exitDialog.setContentView(R.layout.dialog_layout);
                        exitDialog.getWindow().setBackgroundDrawableResource(
                                R.color.cache);
                        exitDialog.setCancelable(false);
                    }
                    exitDialog.show();
                    // time out the refresh after 5 seconds
                    handler.postDelayed(runnable, 5000);
                    break;
                case SEARCH_FINISHED:
                    // The toast appears only if the dialog is still up. When a reply has already
                    // dismissed it, the late timeout does nothing.
                    if (exitDialog.isShowing()) {
                        Toast.makeText(AddSingleChannelActivity.this,
                                R.string.channel_request_timeout,
                                Toast.LENGTH_LONG).show();
                        exitDialog.dismiss();
                    }
                    break;
            }
        }
    };
    /**
     * Posted 5000 ms after the dialog is shown. It does no work itself: it checks the dialog and
     * routes the timeout through handler as SEARCH_FINISHED.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (exitDialog.isShowing()) {
                handler.sendEmptyMessage(SEARCH_FINISHED);
            }
        }
    };

    /**
     * Holds no copy of the data: it indexes the outer groupInfos and childInfos directly, so any
     * change to them must be followed by notifyDataSetChanged.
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
            // Relies on childInfos having an entry for every group index, which initDevData keeps.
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
            // Ids are plain positions, so they change when the lists are rebuilt; hasStableIds
            // returning false matches that.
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
            // Group and child rows inflate the same item layout and cache their views in a
            // ViewHolder tag for reuse.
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
            // The title is the device's current nickname from FList, looked up by did, because the
            // stored group entry holds only the did as its name.
            groupViewHolder.mTitle.setText(FList.getInstance().getDeviceInfoById(channelInfo.getDid()).getNickName());
            // Black when the group has channels; grey when it has none, which covers invalid and
            // not-ONLINE devices.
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
                // Channels that isChannelUsed reports for this device are drawn in colorPrimary,
                // others in black. If the device is no longer in FList, the recycled view keeps
                // its previous colour.
                if (camera.isChannelUsed(channelInfo.getChannel())) {
                    childViewHolder.mTitle.setTextColor(getResources().getColor(R.color.colorPrimary));
                } else {
                    childViewHolder.mTitle.setTextColor(Color.BLACK);
                }
            }
            // Child rows hide the expand icon and use a light grey background to set them apart
            // from device rows.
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
