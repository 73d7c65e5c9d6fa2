/*
 * Lists every camera from FList as an expandable group whose children are its channels, lets the
 * user tick channels, and returns the ticked ones to the caller. setUpListeners builds the two
 * parallel lists with initDevData, counts ticks with updateChannelNum, and hands both lists to
 * ChannelAdapter, which draws them and flips tick state on taps. The count reaches the button
 * label through mHandler. The refresh button shows a blocking dialog through handler, starts a 5
 * second timeout and broadcasts a status request. When the reply broadcast arrives, receiver
 * rebuilds the lists from FList. groupInfos and childInfos must always stay index-aligned, because
 * every adapter method indexes both with the same group position.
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
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welteren.c365.MyApplication;
import com.welteren.c365.R;
import com.welteren.c365.model.ChannelInfo;
import com.welteren.c365.model.DeviceInfo;
import com.welteren.c365.util.DoubleClickAble;
import com.welteren.c365.util.ToastUtil;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.global.FList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AddMoreChannelActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Message codes for the handler field, not for mHandler. The two handlers switch on different
     * codes.
     */
    private static final int SEARCH_PREPARE = 100;
    private static final int SEARCH_FINISHED = 120;


    private ExpandableListView expandableListView;
    private ChannelAdapter channelAdapter;

    private ImageView mLeftBtn;
    private Button mStartLiveView;
    private TextView mTitle;

    /**
     * Entry i of groupInfos is device i's group row, marked by channel -1. Entry i of childInfos
     * holds that device's channel rows. selectedInfos is rebuilt from childInfos by
     * updateChannelNum and is what gets returned.
     */
    private List<ChannelInfo> groupInfos = new ArrayList<>();
    private List<List<ChannelInfo>> childInfos = new ArrayList<>();
    private List<ChannelInfo> selectedInfos = new ArrayList<>();

    private static final int UPDATE_START_LIVEVIEW_TEXT = 1;

    /**
     * The outgoing request action is sent by refreshDeviceStatus; the reply action below is the
     * only one regFilter listens for.
     */
    private String UPDATE_ALLDEVICE_STATUS_SUCCESS = "AddSingleChannelActivity_UPDATE_ALLDEVICE_STATUS_SUCCESS";
    private String RET_UPDATE_ALLDEVICE_STATUS_SUCCESS = "DeviceFragment_RET_UPDATE_ALLDEVICE_STATUS_SUCCESS";

    /**
     * Relabels the play button with the ticked count: arg1 of 3 gives the label followed by "(3)",
     * and 0 gives the bare label. It is created without a Looper, so it runs on the thread that
     * built the activity.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_START_LIVEVIEW_TEXT:
                    int num = msg.arg1;
                    if (num > 0) {
                        mStartLiveView.setText(AddMoreChannelActivity.this.getString(R.string.begin_live_view) + "(" + num + ")");
                    } else {
                        mStartLiveView.setText(AddMoreChannelActivity.this.getString(R.string.begin_live_view));
                    }
                    break;
            }
        }
    };

    /**
     * On a status reply, dismisses the refresh dialog and cancels the pending timeout, then
     * rebuilds both lists. Both are cleared first because initDevData appends and skips devices
     * already in groupInfos, so without the clear nothing would be refreshed. Ticks come back from
     * isChannelUsed, so unsaved taps are dropped.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(RET_UPDATE_ALLDEVICE_STATUS_SUCCESS)) {
                if (AddMoreChannelActivity.this.exitDialog.isShowing()) {
                    exitDialog.dismiss();
                    handler.removeCallbacks(runnable);
                }
                groupInfos.clear();
                childInfos.clear();
                initDevData();
                updateChannelNum();
                channelAdapter.notifyDataSetChanged();
            }
        }
    };
    private LinearLayout mRightBtn_ll;
    private ImageView mRightBtn;

    @Override
    public void setContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_channel);
    }

    @Override
    public void setUpView() {
        // setUpListeners uses every view found here, so this must run before it.
        mLeftBtn = (ImageView) findViewById(R.id.iv_left_back);
        mRightBtn = (ImageView) findViewById(R.id.iv_right_back);
        mStartLiveView = (Button) findViewById(R.id.bt_next_play);
        mTitle = (TextView) findViewById(R.id.tv_top_title);
        expandableListView = (ExpandableListView) findViewById(R.id.ex_listview_channels);
        expandableListView.setGroupIndicator(null);
        mRightBtn_ll = (LinearLayout) findViewById(R.id.ll_right_back);

    }

    @Override
    public void setUpListeners() {
        mLeftBtn.setOnClickListener(this);
        mStartLiveView.setOnClickListener(this);
        mRightBtn.setOnClickListener(this);
        mRightBtn_ll.setOnClickListener(this);

        // Besides listeners, this loads the data, attaches the adapter and registers the receiver.
        // The adapter is created after initDevData so its first draw already has rows.
        mLeftBtn.setBackgroundResource(R.drawable.top_back_left_selector);
        mTitle.setText(getString(R.string.channel_list));
        mRightBtn.setBackgroundResource(R.drawable.title_refresh_selector);

        initDevData();

        // Sets the initial button count from channels that initDevData pre-ticked because they are
        // already in use.
        updateChannelNum();

        channelAdapter = new ChannelAdapter(this);
        expandableListView.setAdapter(channelAdapter);
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning false leaves the click unconsumed, so the list still expands or
                // collapses the group by default.
                return false;
            }
        });
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Toggles the tapped channel, then ticks the group only if every sibling is
                // ticked. For example, with 4 channels and 3 ticked, ticking the fourth ticks the
                // group, and unticking any one unticks it.
                ChannelInfo channelInfo = (ChannelInfo) channelAdapter.getChild(groupPosition, childPosition);
                channelInfo.setIsCheck(!channelInfo.isCheck());
                //判断 是否全选 了这个DID
                boolean allCheckTag = true;
                List<ChannelInfo> channelInfos = childInfos.get(groupPosition);
                for (ChannelInfo channelInfo1 : channelInfos) {
                    if (!channelInfo1.isCheck()) {
                        allCheckTag = false;
                        break;
                    }
                }
                if (allCheckTag) {
                    groupInfos.get(groupPosition).setIsCheck(true);
                } else {
                    groupInfos.get(groupPosition).setIsCheck(false);
                }
                updateChannelNum();
                channelAdapter.notifyDataSetChanged();
                return false;
            }
        });

        // Paired with unregisterReceiver in onDestroy.
        regFilter();
    }

    /**
     * Appends one group and one child list per eligible device. The "cloudDevice" and
     * "localDevice" IDs, empty IDs, and devices already present in groupInfos are skipped.
     */
    private void initDevData() {
        List<DeviceInfo> lists = FList.getInstance().list();
        String m_channel = getString(R.string.channel);
        for (DeviceInfo camera : lists) {
            if (camera.getDid().equals("cloudDevice")) {
                continue;
            }
            if (camera.getDid().equals("localDevice")) {
                continue;
            }
            if (groupInfos.contains(new ChannelInfo(camera.getDid(), -1, false, camera.getDid())) || camera.getDid().equals("")) {
                continue;
            }
            boolean flag = true;
            // Only valid devices get channel rows, and only while ONLINE. Every other device still
            // gets an empty child list so indexes stay paired.
            if (camera.bIsValid) {
                List<ChannelInfo> tempInfos = new ArrayList<>();
                int size = 0;
                // Channels are listed only when status is ONLINE. Any other status leaves the device
                // with zero children, so its group is drawn grey and can never be checked.
                if (camera.getStatus() == Constants.DeviceState.ONLINE)
                    size = camera.getChannelSize();
                for (int channel = 0; channel < size; channel++) {
                    // Channel indexes are zero-based but shown one-based, so channel 0 is labelled
                    // with the channel string followed by " 1".
                    String childName = String.format("%s %d", m_channel, channel + 1);
                    ChannelInfo tempInfo = new ChannelInfo(camera.getDid(), channel, false, childName, camera.getNickName(), camera.getChannelSize());
                    // Channels the device already reports as used start out ticked.
                    if (camera.isChannelUsed(channel)) {
                        tempInfo.setIsCheck(true);
                    }
                    tempInfos.add(tempInfo);
                }
                childInfos.add(tempInfos);
                // A group starts ticked only when it has at least one channel and all of them are
                // ticked. Two channels both in use give a ticked group, while zero channels always
                // give an unticked one.
                if (tempInfos == null || tempInfos.size() < 1) {
                    flag = false;
                } else {
                    for (ChannelInfo channelInfo : tempInfos) {
                        if (!channelInfo.isCheck()) {
                            flag = false;
                            break;
                        }
                    }
                }
            } else {
                // keep childInfos aligned with groupInfos
                childInfos.add(new ArrayList<ChannelInfo>());
                flag = false;
            }
            // The group is added after its child list, and both are added once per loop pass, so
            // their indexes match.
            groupInfos.add(new ChannelInfo(camera.getDid(), -1, flag, camera.getDid()));

        }
    }

    /**
     * Rebuilds the selection from scratch on every change rather than adjusting it, so group and
     * child toggles can never double-count. The label is changed through a posted message, so it
     * updates after the current click handling returns.
     */
    private void updateChannelNum() {
        selectedInfos.clear();
        for (List<ChannelInfo> m_channelInfos : childInfos) {
            for (ChannelInfo channelInfo : m_channelInfos) {
                if (channelInfo.isCheck()) {
                    selectedInfos.add(channelInfo);
                }
            }
        }
        int num = 0;
        if (selectedInfos != null && selectedInfos.size() > 0) {
            num = selectedInfos.size();
        }
        Message msg = Message.obtain();
        msg.what = UPDATE_START_LIVEVIEW_TEXT;
        msg.arg1 = num;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onClick(View v) {
        // Clicks that DoubleClickAble flags as a fast double click are ignored entirely.
        if (!DoubleClickAble.isFastDoubleClick()) {
            switch (v.getId()) {
                case R.id.iv_left_back:
                    //返回
                    finish();
                    break;
                case R.id.iv_right_back:
                case R.id.ll_right_back:
                    // The dialog and its 5 second timeout are started before the request goes out,
                    // so a reply always finds the dialog showing.
                    handler.sendEmptyMessage(SEARCH_PREPARE);
                    //刷新
                    refreshDeviceStatus(true);
                    break;
                case R.id.bt_next_play:

                    //下一步
                    if (selectedInfos == null || selectedInfos.size() <= 0) {
                        ToastUtil.showToast(this, getString(R.string.ple_add_channel_at_least));
                        return;
                    }
                    if (selectedInfos.size() > 16) {
                        ToastUtil.showToast(this, getString(R.string.channels_16));
                        return;
                    }
                    // The caller receives result code 200 with the selected list under
                    // "channelInfos".
                    Intent result = new Intent();
                    result.putExtra("channelInfos", (Serializable) selectedInfos);
                    setResult(200, result);
                    finish();
                    break;
            }
        }
    }

    /**
     * Reads and mutates the activity's lists directly, so any list change must be followed by
     * notifyDataSetChanged.
     */
    private class ChannelAdapter extends BaseExpandableListAdapter {
        private LayoutInflater inflater;

        public ChannelAdapter(Context context) {
            super();
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getGroupCount() {
            return groupInfos == null ? 0 : groupInfos.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Depends on childInfos holding an entry for every group, including devices with no
            // channels.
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
            // IDs are plain positions and hasStableIds is false, because the lists are rebuilt on
            // refresh.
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
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            GroupViewHolder groupViewHolder;

            // Inflates a row only when there is no recycled view; otherwise it reuses the holder
            // stored in the tag.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.item_group_channel, null);

                groupViewHolder = new GroupViewHolder();
                groupViewHolder.mGroupText = (TextView) convertView
                        .findViewById(R.id.tv_group_title);
                groupViewHolder.mGroupIv = (ImageView) convertView
                        .findViewById(R.id.cb_group_check);
                groupViewHolder.mLeftIv = (ImageView) convertView
                        .findViewById(R.id.ib_left);

                convertView.setTag(groupViewHolder);// 将一个Object类型的对象与View对象关联，类似于key-value的key.

            } else {
                groupViewHolder = (GroupViewHolder) convertView.getTag(); // 获取View对象的的关联对象
            }

            final ChannelInfo channelInfo = groupInfos.get(groupPosition);
            // The title is the device nickname, looked up in FList by ID on every draw.
            groupViewHolder.mGroupText.setText(FList.getInstance().getDeviceInfoById(channelInfo.getDid()).getNickName());


            // Devices with no channel rows are drawn grey, which marks them as offline or invalid.
            if (childInfos.get(groupPosition) != null && childInfos.get(groupPosition).size() > 0) {
                groupViewHolder.mGroupText.setTextColor(Color.parseColor("#000000"));
            } else {
                groupViewHolder.mGroupText.setTextColor(Color.parseColor("#ff888888"));
            }

            // Recycled views keep their old background, so it is cleared before the tick state is
            // applied.
            groupViewHolder.mGroupIv.setBackgroundResource(0);

            if (isExpanded) {
                groupViewHolder.mLeftIv.setBackgroundResource(R.drawable.list_put_open);
            } else {
                groupViewHolder.mLeftIv.setBackgroundResource(R.drawable.list_put_away);
            }

            if (channelInfo.isCheck()) {
                groupViewHolder.mGroupIv.setBackgroundResource(R.drawable.list_checkbox_btn_sel);
            } else {
                groupViewHolder.mGroupIv.setBackgroundResource(R.drawable.list_checkbox_btn);
            }

            // 组头指示图片点击监听
            groupViewHolder.mGroupIv
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // 设置选中变化状态
                            channelInfo.setIsCheck(!channelInfo.isCheck());
                            // 设置组中对象的选中状态
                            boolean checkTag = channelInfo.isCheck();
                            // A group tap pushes the group's new state onto every child. For an
                            // unticked group with 4 channels, 2 of them ticked, a tap ticks all 4
                            // and raises the count by 2. A group with no channels only flips its
                            // own flag. The listener is replaced on every draw so that a recycled
                            // view acts on its current group.
                            List<ChannelInfo> m_channelInfos = childInfos.get(groupPosition);
                            for (ChannelInfo childInfo : m_channelInfos) {
                                //设置child 状态为当前的父状态
                                childInfo.setIsCheck(checkTag);
                            }

                            updateChannelNum();

                            // 刷新列表状态
                            notifyDataSetChanged();
                        }

                    });
            return convertView;
        }

        @Override
        public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ChildViewHolder childViewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_child_channel, null);

                childViewHolder = new ChildViewHolder();
                childViewHolder.mChildText = (TextView) convertView.findViewById(R.id.tv_child_title);
                childViewHolder.mChildIv = (ImageView) convertView.findViewById(R.id.cb_child_check);

                convertView.setTag(childViewHolder);
            } else {
                childViewHolder = (ChildViewHolder) convertView.getTag();
            }
            // The listener below captures this row's object, so it is rebound on each draw for the
            // same recycling reason.
            final ChannelInfo channelInfo = childInfos.get(groupPosition).get(childPosition);

            childViewHolder.mChildText.setText(channelInfo.getName());
            // Same background reset as for groups. Ticked channels also take the primary colour.
            childViewHolder.mChildIv.setBackgroundResource(0);
            if (channelInfo.isCheck()) {
                childViewHolder.mChildIv.setBackgroundResource(R.drawable.list_checkbox_btn_sel);
                childViewHolder.mChildText.setTextColor(getResources().getColor(R.color.colorPrimary));
            } else {
                childViewHolder.mChildIv.setBackgroundResource(R.drawable.list_checkbox_btn);
                childViewHolder.mChildText.setTextColor(Color.BLACK);
            }

            childViewHolder.mChildIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 改变当前点击的item的状态
                    channelInfo.setIsCheck(!channelInfo.isCheck());

                    //判断 是否全选 了这个DID
                    boolean allCheckTag = true;
                    // Same all-ticked rule as onChildClick, so tapping the checkbox and tapping
                    // the row keep the group tick consistent.
                    List<ChannelInfo> m_channelInfos = childInfos.get(groupPosition);
                    for (ChannelInfo channelInfo1 : m_channelInfos) {
                        if (!channelInfo1.isCheck()) {
                            allCheckTag = false;
                            break;
                        }
                    }
                    if (allCheckTag) {
                        groupInfos.get(groupPosition).setIsCheck(true);
                    } else {
                        groupInfos.get(groupPosition).setIsCheck(false);
                    }

                    // 更新通道的个数
                    updateChannelNum();

                    // 更新列表的显示
                    notifyDataSetChanged();
                }
            });

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Must return true, otherwise the list does not deliver row taps to onChildClick.
            return true;
        }

        /**
         * Holders cache the found views so recycled rows skip findViewById.
         */
        private final class GroupViewHolder {
            TextView mGroupText;
            ImageView mGroupIv;
            ImageView mLeftIv;
        }

        private final class ChildViewHolder {
            ImageView mChildIv;
            TextView mChildText;
        }

    }

    /**
     * Created on the first refresh and reused afterwards. It is not cancelable, so only a reply or
     * the timeout closes it.
     */
    private Dialog exitDialog;
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            switch (msg.what) {
                case SEARCH_PREPARE:
                    if (exitDialog == null) {
                        exitDialog = new Dialog(AddMoreChannelActivity.this,
                                R.style.CommonDialogStyle);
                        exitDialog.setContentView(R.layout.dialog_layout);
                        exitDialog.getWindow()
                                .setBackgroundDrawableResource(R.color.cache);
                        exitDialog.setCancelable(false);
                    }
                    exitDialog.show();
                    // If no reply arrives within 5000 ms, runnable posts SEARCH_FINISHED, which
                    // shows a timeout toast and closes the dialog.
                    handler.postDelayed(runnable, 5000);
                    break;
                case SEARCH_FINISHED:
                    // Toasts only if the dialog is still open, so a timeout that races a reply
                    // stays silent.
                    if (exitDialog.isShowing()) {
                        Toast.makeText(AddMoreChannelActivity.this, R.string.channel_request_timeout, Toast.LENGTH_LONG).show();
                        exitDialog.dismiss();
                    }
                    break;
            }
        }

    };

    /**
     * Reports a timeout only while the dialog is showing. A reply normally removes this callback
     * first, in the receiver.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (exitDialog.isShowing()) {
                handler.sendEmptyMessage(SEARCH_FINISHED);
            }
        }
    };


    private void regFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(RET_UPDATE_ALLDEVICE_STATUS_SUCCESS);
        // Listens only for the reply action, not the request action that this screen sends itself.
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        // On close, sends the request action again with isSendStatus false.
        refreshDeviceStatus(false);
    }

    /**
     * Broadcasts through the application object. The isSendStatus extra is true for a user refresh
     * and false on destroy.
     */
    private void refreshDeviceStatus(boolean isSendStatus) {
        Intent mIntent = new Intent();
        mIntent.putExtra("isSendStatus", isSendStatus);
        mIntent.setAction(UPDATE_ALLDEVICE_STATUS_SUCCESS);
        MyApplication.app.sendBroadcast(mIntent);
    }
}
