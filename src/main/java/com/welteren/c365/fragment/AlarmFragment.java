/*
 * Shows the current account's alarm records as a pull-to-refresh list and lets the user delete
 * them or jump from one to live view or playback. Records come from a per-account text file, one
 * record per line in the form ID&show&time&did&channel. getListViewData rebuilds the shared list
 * from that file, and MyAdapter draws it. Deletions remove the record from the file by its ID. In
 * edit mode, a map of row index to checked state, owned by the adapter, drives select-all and
 * batch delete. Opening a playback writes the target device, channel and start time into public
 * static fields before asking the menu fragment to switch pages.
 */
package com.welteren.c365.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.c365.R;
import com.welteren.c365.activity.MainActivity;
import com.welteren.c365.activity.SubDeviceActivity;
import com.welteren.c365.model.ChannelInfo;
import com.welteren.c365.model.DeviceInfo;
import com.welteren.c365.util.DimensionConvert;
import com.welteren.c365.util.FileOperation;
import com.welteren.c365.util.NetConnUtil;
import com.welteren.c365.util.ToastUtil;
import com.welteren.c365.view.CustomDialog;
import com.welteren.c365.widget.XListView;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.global.FList;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * @ClassName: AlarmFragment
 * @Description: 报警页面布局
 */
public class AlarmFragment extends BaseFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, XListView.IXListViewListener {

    private ImageView ivLeft, ivRight;
    private TextView tvTitle;
    private Button btnSub;
    private XListView mLv;
    /**
     * Rows the adapter indexes into. It holds only lines that parsed into all five fields, in the
     * reverse of their order in the file, and getListViewData replaces its contents each time it
     * runs.
     */
    private List<AlarmInfo> list = new ArrayList<>();
    private MyAdapter adapter;

    private SlidingMenu mSlidingMenu;
    /**
     * Counts completed pull-downs so that every third one shows a tip instead of the refresh time.
     * It is reset to 0 whenever it reaches a multiple of 3.
     */
    private int showTip = 0;

    /**
     * Message code that the handler receives after a pull-down refresh, used to close the refresh
     * header.
     */
    private static final int UPDATE_PULL_DOWN = 1004;

    private LinearLayout layoutNoData;
    private LinearLayout layoutLv;

    //批量删除的布局
    private LinearLayout layoutDelete;
    //全选按钮
    private Button btnSelectAll;
    //删除按钮
    private Button btnDelete;

    //是否是编辑模式
    private boolean isEdit = true;
    /**
     * isEditAll is true while the next select-all press will check every row, and false while it
     * will uncheck them. isEdit, by contrast, is true in normal mode and false while delete mode
     * is showing.
     */
    private boolean isEditAll = true;

    /**
     * Used by the live and playback buttons to detect a mobile-data connection. It is created in
     * initData.
     */
    private NetConnUtil netConn = null;
    /**
     * Playback start time and target kept in public static fields so that other classes can read
     * them without this instance. They hold fixed defaults until switchBackView overwrites them,
     * and isPush becomes true when a playback is requested from this list.
     */
    public static int year = 2017;
    public static int month = 9;
    public static int day = 1;
    public static int hour = 13;
    public static int minute = 50;
    public static int sec = 0;
    public static String did = "BZWYZN-023604-MLMPR";
    public static int channel = 0;
    public static boolean isPush = false;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
        // Only inflates the layout and looks up views here. Listeners and data are set up later in
        // initData, which relies on these fields being non-null.
        View v = inflater.inflate(R.layout.fragment_alarm, container, false);
        ivLeft = (ImageView) v.findViewById(R.id.iv_left_back);
        ivRight = (ImageView) v.findViewById(R.id.iv_right_back);
        tvTitle = (TextView) v.findViewById(R.id.tv_top_title);
        btnSub = (Button) v.findViewById(R.id.frag_alarm_sub);
        mLv = (XListView) v.findViewById(R.id.frag_push_xlv);
        layoutNoData = (LinearLayout) v.findViewById(R.id.frag_alarm_nodata_layout);
        layoutLv = (LinearLayout) v.findViewById(R.id.frag_alarm_lv_layout);
        layoutDelete = (LinearLayout) v.findViewById(R.id.frag_alarm_delete_layout);
        btnSelectAll = (Button) v.findViewById(R.id.frag_alarm_select_all);
        btnDelete = (Button) v.findViewById(R.id.frag_alarm_select_delete);

        return v;
    }

    @Override
    protected void initData() {
        // Wires every button to this fragment's onClick, sets up the list, loads the file and
        // installs the adapter and long-press delete.
        netConn = new NetConnUtil(getActivity());
        ivLeft.setOnClickListener(this);
        ivRight.setOnClickListener(this);
        btnSub.setOnClickListener(this);
        btnSelectAll.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        ivLeft.setBackgroundResource(R.drawable.top_menu_left_selector);
        ivRight.setBackgroundResource(R.drawable.images_edit_selector);
        tvTitle.setText(getString(R.string.push_alarm));
        tvTitle.setOnClickListener(this);

        // The cast means the host activity must be MainActivity, which owns the sliding menu that
        // the left button toggles.
        mSlidingMenu = ((MainActivity) mActivity).getmSlidingMenu();

        // Only pull-down refresh is enabled, so onLoadMore is never expected to do anything.
        mLv.setPullRefreshEnable(true);
        mLv.setPullLoadEnable(false);
        mLv.setAutoLoadEnable(false);
        mLv.setXListViewListener(this);
        mLv.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.CHINA).format(new Date()));

        // The list is filled before the adapter is created, so the first layout pass already sees
        // the rows.
        getListViewData();

        adapter = new MyAdapter(getActivity());
        mLv.setAdapter(adapter);

        // 长按删除功能（列表带下拉头，所以位置要减 1）
        mLv
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                                   int position, long id) {

                        // Long-press asks for confirmation and then deletes that one record from
                        // both the file and the list.
                        new AlertDialog.Builder(getActivity())
                                .setMessage(getText(R.string.sure_to_delete))
                                .setTitle(getText(R.string.tips_warning))
                                .setPositiveButton(getText(R.string.ok),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog, int which) {
                                                // The record is removed from the account's alarm
                                                // file by its ID followed by "&", which is the start
                                                // of that record's line.
                                                FileOperation
                                                        .delete2File2(
                                                                getActivity(),
                                                                FileOperation.AlarmFile
                                                                        + PreferenceManager
                                                                        .getDefaultSharedPreferences(
                                                                                mActivity)
                                                                        .getString("account", "") + ".txt", list.get(position - 1).ID + "&");
                                                // The position is shifted down by one because the
                                                // list's pull header takes slot 0, so the tapped row
                                                // is list index position - 1.
                                                list.remove(position - 1);
                                                // Selections after the removed row move up by one position.
                                                Map<Integer, Boolean> shifted = new HashMap<>();
                                                for (Map.Entry<Integer, Boolean> e : adapter.deleteMap.entrySet()) {
                                                    // Keys below the removed index keep their index, the
                                                    // removed key is dropped, and higher keys move down
                                                    // one. For example, with selections {0,3,5} and
                                                    // index 3 removed, the map becomes {0,4}.
                                                    if (e.getKey() < position - 1) {
                                                        shifted.put(e.getKey(), e.getValue());
                                                    } else if (e.getKey() > position - 1) {
                                                        shifted.put(e.getKey() - 1, e.getValue());
                                                    }
                                                }
                                                adapter.deleteMap.clear();
                                                adapter.deleteMap.putAll(shifted);
                                                adapter.notifyDataSetChanged();
                                                dialog.dismiss();
                                            }
                                        })
                                .setNegativeButton(getText(R.string.cancel),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).create().show();
                        return false;
                    }
                });

    }

    // 监听事件
    @Override
    public void onClick(View v) {
        // Dispatches the title-bar buttons, the sub button and the two buttons of the delete bar.
        switch (v.getId()) {
            case R.id.iv_left_back:
                // The left button toggles the secondary sliding menu: it closes the menu if it is
                // open and opens it otherwise.
                if (mSlidingMenu.isSecondaryMenuShowing()) {
                    mSlidingMenu.showContent();
                } else
                    mSlidingMenu.showSecondaryMenu();
                break;
            case R.id.iv_right_back: {
                // isEdit true means the list is in normal mode, so this branch runs when delete
                // mode is being left.
                if (!isEdit) {
                    //里面的删除模式取消
                    for (int i = 0; i < list.size(); i++) {
                        list.get(i).editMode = false;
                    }
                    adapter.notifyDataSetChanged();
                    isEdit = true;
                    // Leaving delete mode throws away every selection and resets select-all, so
                    // the next time delete mode opens, no rows are checked.
                    adapter.deleteMap.clear();
                    isEditAll = true;
                    ivRight.setBackgroundResource(R.drawable.images_edit_selector);
                    layoutDelete.setVisibility(View.GONE);
                    btnSub.setVisibility(View.VISIBLE);
                } else {
                    //进入删除模式
                    for (int i = 0; i < list.size(); i++) {
                        list.get(i).editMode = true;
                    }
                    adapter.notifyDataSetChanged();
                    // Entering delete mode flags every current row and swaps the sub button for
                    // the delete bar. Existing selections in deleteMap are kept.
                    isEdit = false;
                    ivRight.setBackgroundResource(R.drawable.image_cancel);
                    layoutDelete.setVisibility(View.VISIBLE);
                    btnSub.setVisibility(View.GONE);
                }
                break;
            }
            case R.id.frag_alarm_sub:
                startActivity(new Intent(getActivity(),
                        SubDeviceActivity.class));
                break;
            case R.id.frag_alarm_select_all:
                //全选和全不选
                if (isEditAll) {
                    // Writes an entry for every index 0..size-1, so after this every row has an
                    // explicit true or false in the map.
                    for (int i = 0; i < list.size(); i++) {
                        adapter.deleteMap.put(i, true);
                    }
                    isEditAll = false;
                } else {
                    for (int i = 0; i < list.size(); i++) {
                        adapter.deleteMap.put(i, false);
                    }
                    isEditAll = true;
                }
                adapter.notifyDataSetChanged();
                break;
            case R.id.frag_alarm_select_delete:
                //删除所有选中的提醒
                new AlertDialog.Builder(getActivity())
                        .setMessage(getText(R.string.sure_to_delete))
                        .setTitle(getText(R.string.tips_warning))
                        .setPositiveButton(getText(R.string.ok),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        // Each index mapped to true is looked up in the
                                        // still-unchanged list, and its record is removed from the
                                        // file. The list itself is not edited here.
                                        for (Integer i : adapter.deleteMap.keySet()) {

                                            if (adapter.deleteMap.get(i)) {
                                                String id = list.get(i).ID;
                                                FileOperation
                                                        .delete2File2(
                                                                getActivity(),
                                                                FileOperation.AlarmFile
                                                                        + PreferenceManager
                                                                        .getDefaultSharedPreferences(
                                                                                mActivity)
                                                                        .getString("account", "") + ".txt", id + "&");
                                            }
                                        }
                                        // The list is rebuilt from the file after deleting.
                                        // AlarmInfo's constructor sees isEdit false, so the
                                        // reloaded rows stay in delete mode.
                                        getListViewData();
                                        adapter.deleteMap.clear();
                                        // Every index is reset to unchecked, and isEditAll goes
                                        // back to true so the next select-all checks everything.
                                        for (int i = 0; i < list.size(); i++) {
                                            adapter.deleteMap.put(i, false);
                                        }
                                        isEditAll = true;
                                        adapter.notifyDataSetChanged();
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(getText(R.string.cancel),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }

    @Override
    public void onDestroy() {
        // Drops any pending UPDATE_PULL_DOWN message so that the handler does not touch the list
        // view after the fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // A refresh clears all selections and reloads from the file. In delete mode, select-all is
        // reset to its "check all" state.
        adapter.deleteMap.clear();
        getListViewData();
        if (!isEdit) {
            isEditAll = true;
        }
        adapter.notifyDataSetChanged();
        // The list reloads at once, but the refresh header is closed only after a delay of 1200 ms
        // through the handler.
        handler.sendEmptyMessageDelayed(UPDATE_PULL_DOWN, 1200);
    }

    @Override
    public void onLoadMore() {
    }

    /**
     * Runs on the thread that created the fragment, which stops the pull header and then sets its
     * caption.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_PULL_DOWN:
                    mLv.stopRefresh();
                    mLv.stopLoadMore();
                    // For example, across three refreshes showTip goes 1, 2, 3: the first two show
                    // the current time, and the third shows the tip and resets the count to 0.
                    showTip++;
                    // 每刷新三次显示一次提示语，其余显示刷新时间
                    if (showTip % 3 == 0) {
                        mLv.setRefreshTime(getString(R.string.push_alarm_most));
                        showTip = 0;
                    } else
                        mLv.setRefreshTime(new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                                .format(new Date()));
                    break;
            }
        }
    };

    /**
     * Rebuilds the list from the current account's alarm file. The file name is the alarm-file
     * prefix, plus the account saved in default preferences (empty if none), plus ".txt".
     */
    private void getListViewData() {
        list.clear();
        // Splitting the file text on newlines gives one candidate record per line. Empty or
        // malformed lines are filtered out below.
        String[] array = FileOperation.readFromFile(getActivity(), FileOperation.AlarmFile + PreferenceManager.getDefaultSharedPreferences(mActivity).getString("account", "") + ".txt").split("\n");
        for (int i = 0; i < array.length; i++) {
            AlarmInfo alarm = new AlarmInfo(array[i]);
            // AlarmInfo only fills its fields when a line has exactly five "&"-separated parts, so
            // this check keeps only complete records. A second AlarmInfo is built from the same
            // line for the list.
            if (alarm.ID != null && alarm.time != null && alarm.show != null && alarm.did != null && alarm.channel != null) {

                list.add(new AlarmInfo(array[i]));
            }
        }
        // Reversing puts the lines that come last in the file at the top of the list.
        if (list.size() > 0)
            Collections.reverse(list);

    }

    /**
     * Replaces any live views with a single channel of the given device and asks the menu fragment
     * to open the play page.
     */
    private void switchLiveView(String did, int channelNo, String nickName) {
        FList.getInstance().clearLiveViews();
        // The channel number is zero-based, and the label shows it one-based. For example,
        // channelNo 0 is labelled with the channel string followed by 1.
        String name = String.format("%s %d", getString(R.string.channel), channelNo + 1);
        ChannelInfo info = new ChannelInfo(did, channelNo, false, name, nickName, channelNo + 1);
        FList.getInstance().addLiveViewData(info);
        FList.getInstance().setDeviceMenegment(true);

        // If no fragment is tagged "MENU", the live-view data is still set, but no page switch
        // happens.
        MenuFragment mf = (MenuFragment) getActivity().getSupportFragmentManager().findFragmentByTag("MENU");
        if (null != mf) {
            mf.jump2PlayItem();
        }
    }

    /**
     * Parses the alarm time into the static playback fields, records the device and channel, and
     * asks the menu fragment to open playback.
     */
    private void switchBackView(String did, int channel, String time) {
        try {
            // The time is expected as date and clock parts separated by a space, with the date
            // split on "-" and the clock split on ":". Each part is parsed as an integer into
            // year, month, day, hour, minute and sec.
            year = Integer.parseInt(time.split(" ")[0].split("-")[0]);
            month = Integer.parseInt(time.split(" ")[0].split("-")[1]);
            day = Integer.parseInt(time.split(" ")[0].split("-")[2]);
            hour = Integer.parseInt(time.split(" ")[1].split(":")[0]);
            minute = Integer.parseInt(time.split(" ")[1].split(":")[1]);
            sec = Integer.parseInt(time.split(" ")[1].split(":")[2]);
        } catch (Exception e) {
            // A missing part or a non-numeric value falls back to today's date at midnight.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            year = cal.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so 1 is added to match the one-based month parsed from
            // the alarm text.
            month = cal.get(Calendar.MONTH) + 1;
            day = cal.get(Calendar.DAY_OF_MONTH);
            hour = 0;
            minute = 0;
            sec = 0;
        }

        // These static fields are set before jump2PlayBackItem runs, so they are already in place
        // when the playback page is requested.
        AlarmFragment.did = did;
        AlarmFragment.channel = channel;
        isPush = true;
        Log.e("TAG", year + ":" + month + ":" + day + ":" + hour + ":" + minute + ":" + sec);
        MenuFragment mf = (MenuFragment) getActivity().getSupportFragmentManager().findFragmentByTag("MENU");

        if (null != mf) {
            mf.jump2PlayBackItem();
        }
    }

    /**
     * Draws each AlarmInfo row. In delete mode its icon acts as a checkbox, and in normal mode it
     * opens the live or playback dialog.
     */
    private class MyAdapter extends BaseAdapter {
        /**
         * Maps a list index to whether that row is checked for batch delete. A missing key counts
         * as unchecked, and keys must be kept in line with list indexes whenever rows are removed.
         */
        private Map<Integer, Boolean> deleteMap = new HashMap<>();
        public MyAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        private LayoutInflater mInflater;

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
            // The item id is just the row's position, so it changes whenever rows are removed or
            // reordered.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            final AlarmInfo alarm = list.get(position);
            // Looks up the device for this alarm. A null result means the device is not in the
            // current device list, which affects both the title and the icon's click.
            final DeviceInfo device = FList.getInstance().getDeviceInfoById(alarm.did);
            // Recycled row views keep their ViewHolder in the tag, and the listener and selection
            // state are set again on every call.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_listview_alarm,null);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.item_alarm_title);
                holder.tvTime = (TextView) convertView.findViewById(R.id.item_alarm_time);
                holder.ivShow = (ImageView) convertView.findViewById(R.id.item_alarm_iv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Known devices prefix the alarm text with their nickname in brackets. Otherwise only
            // the alarm text is shown.
            if (device != null) {
                holder.tvTitle.setText("[" + device.getNickName() + "] " + alarm.show);
            } else {
                holder.tvTitle.setText(alarm.show);
            }
            holder.tvTime.setText(alarm.time);
            //删除模式
            if (alarm.editMode) {
                // In delete mode, the icon uses a selector drawable whose selected state shows
                // whether the row is checked.
                holder.ivShow.setBackgroundResource(R.drawable.sub_selector);
                holder.ivShow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the icon flips this row's entry in deleteMap and its selected
                        // state together. A null entry counts as unchecked, so the first tap
                        // checks the row.
                        if (deleteMap.get(position) != null && deleteMap.get(position)) {
                            holder.ivShow.setSelected(false);
                            deleteMap.put(position, false);
                        } else {
                            holder.ivShow.setSelected(true);
                            deleteMap.put(position, true);
                        }
                    }
                });
                // The selected state is restored from deleteMap, so a recycled view does not carry
                // over another row's check mark.
                if (deleteMap.get(position) != null && deleteMap.get(position)) {
                    holder.ivShow.setSelected(true);
                } else {
                    holder.ivShow.setSelected(false);
                }
            } else {
                //增加图片点击图标实现实时和回放
                holder.ivShow.setBackgroundResource(R.drawable.item_alarm_iv);
                holder.ivShow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The action dialog opens only for a known device whose status is ONLINE. Any
                        // other status, or an unknown device, shows a toast instead.
                        if (device != null && device.getStatus() == Constants.DeviceState.ONLINE) {
                            // A small dialog offers cancel, live and playback for this alarm. It
                            // can be closed by tapping outside it or by pressing back.
                            final CustomDialog dialog = new CustomDialog(getActivity(), R.style.CommonDialogStyle, R.layout.dialog_alarm);
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.setCancelable(true);
                            dialog.show();
                            // The width is set to 200 dp in pixels after show(), and then written
                            // back to the window so that it takes effect.
                            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                            lp.width = DimensionConvert.dip2px(getActivity(), 200);
                            TextView tv = (TextView) dialog.findViewById(R.id.dialog_alarm_content);
                            tv.setText("[" + device.getNickName() + "] " + list.get(position).show);

                            dialog.getWindow().setAttributes(lp);
                            dialog.findViewById(R.id.dialog_alarm_cancel).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.findViewById(R.id.dialog_alarm_live).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // On a mobile connection that MainActivity has not yet
                                    // allowed, a confirmation dialog that cannot be cancelled is
                                    // shown first. On any other connection, or once allowed, live
                                    // view opens at once.
                                    if (NetConnUtil.MOB_CONN == netConn.checkConn() && !((MainActivity) mActivity).allowMobNet) {
                                        new AlertDialog.Builder(mActivity)
                                                .setTitle(
                                                        getString(R.string.dialog_net_check_title))
                                                .setMessage(
                                                        getString(R.string.dialog_net_check_message))
                                                .setPositiveButton(
                                                        getString(R.string.ok),
                                                        new DialogInterface.OnClickListener() {

                                                            @Override
                                                            public void onClick(DialogInterface dialog,
                                                                                int which) {
                                                                // The stored channel is one-based text, so for
                                                                // example "1" becomes channel 0. Accepting also sets
                                                                // allowMobNet, so later requests skip this prompt.
                                                                switchLiveView(alarm.did, Integer.parseInt(alarm.channel) - 1, device.getNickName());
                                                                ((MainActivity) mActivity).allowMobNet = true;
                                                            }
                                                        })
                                                .setNegativeButton(
                                                        getString(R.string.cancel),
                                                        new DialogInterface.OnClickListener() {

                                                            @Override
                                                            public void onClick(DialogInterface dialog,
                                                                                int which) {
                                                            }
                                                        }).setCancelable(false).show();
                                    } else {
                                        // No confirmation is needed here, so live view opens
                                        // directly with the zero-based channel.
                                        switchLiveView(alarm.did, Integer.parseInt(alarm.channel) - 1, device.getNickName());
                                    }
                                    // The action dialog closes right after the choice, even while
                                    // the mobile-data confirmation is still showing.
                                    dialog.dismiss();
                                }
                            });
                            dialog.findViewById(R.id.dialog_alarm_playback).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (NetConnUtil.MOB_CONN == netConn.checkConn() && !((MainActivity) mActivity).allowMobNet) {
                                        new AlertDialog.Builder(mActivity)
                                                .setTitle(
                                                        getString(R.string.dialog_net_check_title))
                                                .setMessage(
                                                        getString(R.string.dialog_net_check_message))
                                                .setPositiveButton(
                                                        getString(R.string.ok),
                                                        new DialogInterface.OnClickListener() {

                                                            @Override
                                                            public void onClick(DialogInterface dialog,
                                                                                int which) {
                                                                // This mirrors the live path but opens playback at
                                                                // the alarm's time. Accepting likewise records that
                                                                // mobile data is allowed.
                                                                switchBackView(alarm.did, Integer.parseInt(alarm.channel) - 1, alarm.time);
                                                                ((MainActivity) mActivity).allowMobNet = true;
                                                            }
                                                        })
                                                .setNegativeButton(
                                                        getString(R.string.cancel),
                                                        new DialogInterface.OnClickListener() {

                                                            @Override
                                                            public void onClick(DialogInterface dialog,
                                                                                int which) {
                                                            }
                                                        }).setCancelable(false).show();
                                    } else {
                                        // No confirmation is needed here, so playback opens
                                        // directly, starting from the alarm's time.
                                        switchBackView(alarm.did, Integer.parseInt(alarm.channel) - 1, alarm.time);
                                    }
                                    dialog.dismiss();
                                }
                            });
                        }else {
                            ToastUtil.showToast(getActivity(),getString(R.string.deviceoffline));
                        }
                    }
                });
            }
            return convertView;
        }

        class ViewHolder {

            public ImageView ivShow;
            public TextView tvTitle;
            public TextView tvTime;
        }
    }

    /**
     * 报警信息整理实体
     */
    class AlarmInfo {

        /**
         * All five text fields stay null unless the source line has exactly five parts, and
         * getListViewData relies on that to reject the line.
         */
        public String ID;
        public String show;
        public String time;
        public String did;
        public String channel;
        public boolean editMode;

        /**
         * @param odl 格式为 ID&show&time&did&channel
         */
        public AlarmInfo(String odl) {
            // The line is split on "&", so a field that itself contains "&" changes the part count
            // and the whole line is rejected.
            String[] arr = odl.split("&");
            if (arr.length == 5) {
                this.ID = arr[0];
                this.show = arr[1];
                this.time = arr[2];
                this.did = arr[3];
                this.channel = arr[4];
            }
            // Reads the fragment's isEdit, so rows created while delete mode is showing, such as
            // after a reload, start in delete mode.
            if (!isEdit) {
                this.editMode = true;
            }
        }
    }

}
