/*
 * Shows and manages the channel slots of one device, identified by the "did" extra, in a
 * pull-to-refresh list. On start it gets the channel count from the "channel_count" extra or,
 * failing that, from a device-info request. It fills the list with one disabled placeholder per
 * slot and then asks DevicesManage for the channel list and the status list. Replies arrive as
 * broadcasts to one receiver that writes them into channalList by the parsed channel number. A
 * waiting dialog covers the first load, and a timer re-polls every 15 seconds. An edit mode lets
 * the user select active channels and send delete requests, whose reply is routed by the
 * isregisterDelete and isDeleteAll flags.
 */
package com.welteren.c365.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welteren.c365.R;
import com.welteren.c365.util.DoubleClickAble;
import com.welteren.c365.util.ToastUtil;
import com.welteren.c365.widget.XListView;
import com.welteren.gcd10000.core.entity.ChannalInfo;
import com.welteren.gcd10000.core.entity.ChannelStatus;
import com.welteren.gcd10000.core.global.DevicesManage;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the list's refresh and item callbacks and the view click listener itself, so one
 * instance handles the refresh gesture, row taps, long presses and every toolbar button.
 */
public class ChannelsManager extends AppCompatActivity implements XListView.IXListViewListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {
    /**
     * Request codes passed to startActivityForResult when a row opens the add screen (disabled
     * slot) or the edit screen (configured slot).
     */
    private static final int REQUEST_CODE_CAMERA_ADD = 10001;
    private static final int REQUEST_CODE_CHANNEL_EDIT = 1001;
    private static final int SEARCH_FINISHED = 120;//请求超时
    private static final int SEARCH_PREPARE = 100;  //显示搜索对话框
    private static final int UPDATE_PULL_DOWN = 10006;           //更新刷新
    private XListView mListView;
    private ImageView mLeftBtn;
    private ImageView mRightBtn;
    private ImageView btnDeleteAll;
    private TextView mTitle;
    private Activity mContext;
    private Button mbtnInverse;//反选按钮实现
    /**
     * Slot list indexed by channel number: replies are stored at the index parsed from their ch,
     * so row i of the list view below its first row is channel i.
     */
    public List<ChannalInfo> channalList = Collections.synchronizedList(new ArrayList<ChannalInfo>());
    private ChannalAdapter channalAdapter;
    private String did;
    private Dialog exitDialog;
    /**
     * Set by regFilter and checked in onDestroy so the receiver is unregistered only if it was
     * registered.
     */
    private boolean isRegFilter = false;
    private String RET_SET_CODEC_CFG_SUCCESS = "AddChannalByHandActivity_RET_SET_CODEC_CFG_SUCCESS";
    /**
     * Flags that say which delete is waiting for the SET_FRONT_DEVICE_LIST reply: a single
     * long-press delete or a multi-select delete. The receiver clears the matching flag on the
     * reply, and a reply with neither flag set just triggers a refetch.
     */
    private boolean isregisterDelete = false;
    private boolean isDeleteAll = false;
    /**
     * Channel index of the pending single delete; -1 means none, so a late "ok" reply changes
     * nothing.
     */
    private int deleteCh = -1;
    private String channel_count;
    private Button mbtnSelectAll;//全选按钮实现
    private Timer mTimer;
    /**
     * Time of the last list request, read by StatusTimerTask to skip a poll within 15 s of it.
     * Starting at 0 makes the first timer run poll, as the difference is then far above 15000.
     */
    private long startMills = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tong_dao_manager);
        initView();
        initDatas();
        // The receiver is registered after initDatas has read channel_count and created
        // listStatus, because both are used by the filter and by onReceive. It is registered
        // before getChannelSum sends requests, so no reply is missed; the waiting dialog is
        // queued first, as the list reply dismisses it.
        regFilter();
        handler.sendEmptyMessage(SEARCH_PREPARE);
        getChannelSum();
    }
    /**
     * Builds the placeholder slots from a count string and starts the first real fetch. A count
     * that does not parse becomes -1 in parseChannel and is clamped to 0, which adds nothing. A
     * null count only triggers a device-info request.
     */
    private void initList(String channelSum)
    {
          int sum=0;
          if(channelSum!=null) {
              sum=Math.max(parseChannel(channelSum), 0);
          }else if(did!=null){
              DevicesManage.getInstance().getDeviceInfo(did);
          }

        // Leaves the list alone when it already has as many entries as the count, for example a
        // second call with the same count. Otherwise sum placeholders marked "disabled" are
        // appended: a count of "4" gives four entries for indexes 0 to 3.
        if(channalList.size()==sum) {
            return;
        }

        for (int i = 0; i < sum; i++) {

            ChannalInfo channalInfo=new ChannalInfo(String.valueOf(i+1),"","",String.valueOf(i),"","","","","disabled");

            channalList.add(channalInfo);

        }

        // The list request comes after the placeholders exist, because the receiver only stores
        // replies whose index is inside the current list size.
        channalAdapter.notifyDataSetChanged();
        getChannelsList();
    }

    /**
     * Binds listeners and reads the extras. It must run after initView, which creates the views
     * and the adapter used here.
     */
    private void initDatas() {
        mTitle.setText(R.string.channelList);
        mLeftBtn.setBackgroundResource(R.drawable.top_back_left_selector);
        mRightBtn.setBackgroundResource(R.drawable.images_edit_selector);
        mListView.setPullRefreshEnable(true);
        mListView.setPullLoadEnable(false);
        mListView.setAutoLoadEnable(false);
        mListView.setXListViewListener(this);
        mListView.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
        mListView.setAdapter(channalAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mRightBtn.setOnClickListener(this);
        mLeftBtn.setOnClickListener(this);
        Intent intent = getIntent();
        if (intent != null) {
            did = intent.getStringExtra("did");
            channel_count = intent.getStringExtra("channel_count");
        }
        btnDeleteAll.setOnClickListener(this);
        // First status poll after 5 s, then every 15 s. The task itself skips a poll when a
        // request was made in the last 15 s.
        mTimer = new Timer();
        mTimer.schedule(new StatusTimerTask(), 5000, 15000);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mbtnSelectAll.setOnClickListener(this);
        mbtnInverse.setOnClickListener(this);
        // Localized labels that getView shows for the three known status strings.
        m_disabled = getString(R.string.channel_status_disabled);
        m_connecting = getString(R.string.channel_status_connecting);
        m_connected = getString(R.string.channel_status_connected);
        // Created here, before regFilter, because the status handler in the receiver clears and
        // fills it.
        listStatus = new ArrayList<>();
    }


    private void initView() {
        mListView = (XListView) findViewById(R.id.lv_dev_manager);
        mLeftBtn = (ImageView) findViewById(R.id.iv_left_back);
        mRightBtn = (ImageView) findViewById(R.id.iv_right_back);
        mTitle = (TextView) findViewById(R.id.tv_top_title);
        mContext = this;
        channalAdapter = new ChannalAdapter(mContext);
        btnDeleteAll = (ImageView) findViewById(R.id.btnDeleteAll);
        mbtnSelectAll = (Button) findViewById(R.id.btn_select_all);
        mbtnInverse = (Button) findViewById(R.id.btn_inverse_all);
        editToolBar = (LinearLayout) findViewById(R.id.ll_edit_tool_bar);
    }

    /**
     * A manual refresh counts as a poll, so resetting startMills makes the timer skip its next run
     * if that run falls within 15 s. The refresh spinner is stopped after a fixed 1.2 s, whether
     * or not a reply has come by then.
     */
    @Override
    public void onRefresh() {
       startMills = System.currentTimeMillis();
        getChannelsList();
        handler.sendEmptyMessageDelayed(UPDATE_PULL_DOWN, 1200);

    }

    @Override
    public void onLoadMore() {
    }

    /**
     * Row taps. In edit mode they toggle the selection; otherwise they open the add screen for a
     * disabled slot or the edit screen for any other status.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
    {
        // Position 0 is not a channel row in this list view, so list index i is position - 1.
        if (position == 0) {
            return;
        }
        final int i = position - 1;
        if (isEditChannel) {
            // The selection key is the index as a string, the same form as getCh for entries
            // stored at their parsed channel number.
            String clickPosition = String.valueOf(i);
            if (channalAdapter.mSelectedImg.contains(clickPosition)) {
                channalAdapter.mSelectedImg.remove(clickPosition);
            } else {
                channalAdapter.mSelectedImg.add(clickPosition);
            }
            channalAdapter.notifyDataSetChanged();

        } else {
        	ChannalInfo channalInfo = channalList.get(i);
        	if (channalInfo.getStatus().equals("disabled")) {
                //判断通道的状态，当通道是disabled状态时候跳转到AddChannalActivity，否则跳转到ChannelEditActivity
        		Intent intent = new Intent(mContext, AddChannalActivity.class);
        		intent.putExtra("ch", channalInfo.getCh());
        		intent.putExtra("did", did);
        		//这里将数据传进去
        		intent.putExtra("list", (Serializable) channalList);
        		startActivityForResult(intent, REQUEST_CODE_CAMERA_ADD);
        	} else {
        		Intent intent = new Intent(mContext, ChannelEditActivity.class);
        		intent.putExtra("channelInfo", channalInfo);
        		intent.putExtra("did", did);
        		startActivityForResult(intent, REQUEST_CODE_CHANNEL_EDIT);
        	}

        }

    }

    /**
     * Long press offers to delete one configured channel. Returning true in edit mode or for a
     * disabled slot consumes the press, so no click follows and nothing happens.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
    {
        if (position == 0) {
            return false;
        }
        if (isEditChannel) {
            return true;
        }
        if (channalList.get(position - 1).getStatus().equals("disabled")) {
            return true;
        }
        //长按设备
        final int i = position - 1;
        if (i < channalList.size()) {
            //加入对话框
            new AlertDialog.Builder(this).setMessage(getText(R.string.tips_remove_camera_confirm)).setTitle(getText(R.string.tips_warning)).setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    int mPosition = position - 1;
                    JSONObject object = new JSONObject();
                    try {
                        object.put("ch", "" + mPosition);
                        object.put("mode", "");
                        object.put("operate", "delete");
                        object.put("uid", "");
                        object.put("proto", "");
                        object.put("username", "");
                        object.put("password", "");
                        object.put("ipc_address", "");
                        object.put("port", "6060");
                        object.put("devicename", "");
                        object.put("mac", "");
                        JSONArray jsonArray = new JSONArray();
                        jsonArray.put(object);
                        // The flag is set before the request is sent so the SET_FRONT_DEVICE_LIST
                        // reply is read as this single delete. The receiver runs on the main
                        // thread, after this click handler returns, so setting deleteCh after the
                        // send still comes before the reply is handled.
                        isregisterDelete = true;
                        delChannel(jsonArray.toString());
                        deleteCh = mPosition;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }
            }).setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            }).create().show();
            return true;
        }
        return false;
    }

    /**
     * Button clicks, skipped entirely when DoubleClickAble reports a fast double click.
     */
    @Override
    public void onClick(View v) {
        if (!DoubleClickAble.isFastDoubleClick()) {
            switch (v.getId()) {
                case R.id.iv_left_back:
                    finish();
                    break;
                case R.id.iv_right_back:
                    // Edit mode can only be entered or left while at least one slot is not
                    // disabled. If all are disabled, a toast is shown and the mode does not
                    // change.
                    boolean isCanDelete = false;
                    for (ChannalInfo channalInfo : channalList) {
                        if (!channalInfo.getStatus().equals("disabled")) {
                            isCanDelete = true;
                        }
                    }
                    if (!isCanDelete) {
                        //判断连接通道都不存在
                        Toast.makeText(mContext, R.string.no_channel_delete, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Toggles edit mode: the delete button and the select toolbar show only in
                    // edit mode, and the back button is hidden while it is on. setEditAble also
                    // clears any selection.
                    if (isEditChannel) {
                        isEditChannel = false;
                        btnDeleteAll.setVisibility(View.GONE);
                        mRightBtn.setBackgroundResource(R.drawable.images_edit_selector);
                        mLeftBtn.setVisibility(View.VISIBLE);
                        editToolBar.setVisibility(View.GONE);
                    } else {
                        isEditChannel = true;
                        btnDeleteAll.setVisibility(View.VISIBLE);
                        mRightBtn.setBackgroundResource(R.drawable.image_cancel);
                        mLeftBtn.setVisibility(View.GONE);
                        editToolBar.setVisibility(View.VISIBLE);
                    }
                    if (channalAdapter != null) {
                        channalAdapter.setEditAble(isEditChannel);
                    }
                    break;
                // Deletes every selected channel in one request after a confirm dialog. With an
                // empty selection only a toast is shown.
                case R.id.btnDeleteAll:
                    List<String> selectedImg = channalAdapter.getmSelectedImg();
                    if (selectedImg != null && selectedImg.size() > 0) {
                        new AlertDialog.Builder(mContext)
                                .setMessage(R.string.sure_to_delete)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The selection is read again inside the confirm handler,
                                        // so any change made while the dialog was open is
                                        // included. Each selected channel becomes one delete
                                        // object in the array.
                                        JSONArray jsonArray = new JSONArray();
                                        List<String> selectedImgs = channalAdapter
                                                .getmSelectedImg();
                                        for (String selectedImg : selectedImgs) {
                                            JSONObject object = new JSONObject();
                                            try {
                                                object.put("ch", "" + selectedImg);
                                                object.put("mode", "");
                                                object.put("operate", "delete");
                                                object.put("uid", "");
                                                object.put("proto", "");
                                                object.put("username", "");
                                                object.put("password", "");
                                                object.put("ipc_address", "");
                                                object.put("port", "6060");
                                                object.put("devicename", "");
                                                object.put("mac", "");
                                                jsonArray.put(object);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // Routes the coming SET_FRONT_DEVICE_LIST reply to the
                                        // multi-delete branch of the receiver.
                                        isDeleteAll = true;
                                        delChannel(jsonArray.toString());
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    } else {
                        ToastUtil.showToast(mContext, getString(R.string.channel_no_selected));
                    }
                    break;
                case R.id.btn_select_all:
                    selectOrInverseAll(true);
                    break;
                case R.id.btn_inverse_all:
                    selectOrInverseAll(false);
                    break;
            }
        }
    }

    /**
     * Main-thread handler for the waiting dialog and the refresh spinner.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Creates the non-cancelable waiting dialog once and reuses it. If the list reply
                // has not dismissed it within 5 s, a timeout message is queued.
                case SEARCH_PREPARE:
                    if (exitDialog == null) {
                        exitDialog = new Dialog(mContext, R.style.CommonDialogStyle);
                        exitDialog.setContentView(R.layout.dialog_layout);
                        exitDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
                        exitDialog.setCancelable(false);
                    }
                    exitDialog.show();
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (exitDialog.isShowing()) {
                                handler.sendEmptyMessage(SEARCH_FINISHED);
                            }
                        }
                    }, 5000);
                    break;
                // The isShowing check drops a timeout whose dialog the list reply already
                // dismissed.
                case SEARCH_FINISHED:
                    if (exitDialog.isShowing()) {
                        Toast.makeText(mContext, R.string.channel_request_timeout, Toast.LENGTH_LONG).show();
                        exitDialog.dismiss();
                    }
                    break;

                case UPDATE_PULL_DOWN:
                    //停止刷新
                    mListView.stopRefresh();
                    mListView.stopLoadMore();
                    mListView.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
                    break;
            }
        }
    };
    private LinearLayout editToolBar;
    /**
     * True while the list is in multi-select delete mode. onClick toggles it, and the multi-delete
     * reply turns it off once no channel is left active.
     */
    private boolean isEditChannel = false;
    /**
     * Status strings compared in getView; the same "disabled" is used as a literal elsewhere in
     * this class.
     */
    private final String DISABLED = "disabled" ;
    private final String CONNECTING = "connecting" ;
    private final String CONNECTED = "connected" ;
    private String m_disabled;
    private String m_connecting;
    private String m_connected;


    /**
     * 显示通道数据显示控制器
     */
    private class ChannalAdapter extends BaseAdapter {
        /**
         * When isEdit is set, the adapter draws rows with checkboxes and tracks the selected
         * channel strings in mSelectedImg. Otherwise rows act as links to the add screen.
         */
        private boolean isEdit = false;
        private LayoutInflater mInflater;
        /**
         * Selected channel numbers as strings; the activity reads and changes this list directly.
         */
        private List<String> mSelectedImg = new ArrayList<>();

        public ChannalAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return channalList == null ? 0 : channalList.size();
        }

        @Override
        public Object getItem(int position) {
            return channalList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds one row from channalList, reusing a recycled view through its ViewHolder tag so
         * the views are looked up only when the row is first inflated.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ChannalInfo deviceInfo = channalList.get(position);
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_listview_chanel, null);
                viewHolder = new ViewHolder();
                viewHolder.status = (TextView) convertView.findViewById(R.id.tv_dev_status);
                viewHolder.eventLayout = (FrameLayout) convertView.findViewById(R.id.eventLayout);
                //设备名称
                viewHolder.name = (TextView) convertView.findViewById(R.id.tv_dev_name);
                //设备图片选择
                viewHolder.mImageView = (ImageView) convertView.findViewById(R.id.id_item_select);
                //跳转编辑页
                viewHolder.jump2edit = (ImageView) convertView.findViewById(R.id.jump2edit);
                //设备图象页。
                viewHolder.eventImage = (FrameLayout) convertView.findViewById(R.id.eventImage);
                //设备的uid
                viewHolder.uid = (TextView) convertView.findViewById(R.id.tv_dev_uid);
                //设备的Ip
                viewHolder.ip = (TextView) convertView.findViewById(R.id.tv_dev_ip);
                //uid
                viewHolder.liner_dev_uid = (LinearLayout) convertView.findViewById(R.id.liner_dev_uid);
                //ip
                viewHolder.liner_dev_ip = (LinearLayout) convertView.findViewById(R.id.liner_dev_ip);
                viewHolder.liner_dev_uid_right = (LinearLayout) convertView.findViewById(R.id.liner_dev_uid_right);
                viewHolder.liner_dev_ip_right = (LinearLayout) convertView.findViewById(R.id.liner_dev_ip_right);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            if (viewHolder != null) {
                //	设备视图设置数据
                viewHolder.name.setText(deviceInfo.getDeviceName());
                String status = deviceInfo.getStatus();
                // Maps the reported status string to a label. Any string not listed here,
                // including unrecognized device errors, shows the generic other-error label.
                if (status.equals(DISABLED)) {
                    viewHolder.status.setText(m_disabled);
                } else if (status.equals(CONNECTING)) {
                    viewHolder.status.setText(m_connecting);
                } else if (status.equals(CONNECTED)) {
                    viewHolder.status.setText(m_connected);
                } else if (status.equals("user name or password error")) {
                    viewHolder.status.setText(getString(R.string.connstus_wrong_password));
                } else if (status.equals("network exception")) {
                    viewHolder.status.setText(getString(R.string.channel_status_network_exception));
                } else if (status.equals("network disconnect")) {
                    viewHolder.status.setText(getString(R.string.channel_status_disconnected));
                } else if (status.equals("get config failed")) {
                    viewHolder.status.setText(getString(R.string.channel_status_get_config_failed));
                } else if (status.equals("ip confilict")) {
                    viewHolder.status.setText(getString(R.string.channel_status_ip_confilict));
                } else if (status.equals("unsupport")) {
                    viewHolder.status.setText(getString(R.string.channel_status_unsupport));
                } else {
                    viewHolder.status.setText(getString(R.string.channel_status_other_error));
                }
                // Outside edit mode the checkbox is hidden. The overlay opens the add screen for a
                // disabled slot, and for any other status it only shows a hint toast.
                if (!isEdit) {
                    viewHolder.eventLayout.setClickable(true);
                    viewHolder.mImageView.setVisibility(View.GONE);
                    viewHolder.eventImage.setVisibility(View.GONE);
                    //跳转添加页面
                    viewHolder.eventLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (channalList.get(position).getStatus().equals("disabled")) {
                                Intent intent = new Intent(mContext, AddChannalActivity.class);
                                //设置数据
                                intent.putExtra("ch", channalList.get(position).getCh());
                                intent.putExtra("did", did);
                                intent.putExtra("list", (Serializable) channalList);
                                startActivityForResult(intent, REQUEST_CODE_CAMERA_ADD);
                            } else {
                                Toast.makeText(mContext, R.string.jump2addChannelInformation, Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                } else {
                    // In edit mode the checkbox reflects the selection and is shown only for slots
                    // that are not disabled, so disabled slots cannot be ticked here.
                    if (mSelectedImg.contains(deviceInfo.getCh())) {
                        viewHolder.mImageView.setBackgroundResource(R.drawable.img_checkbox_press);
                    } else {
                        viewHolder.mImageView.setBackgroundResource(R.drawable.img_checkbox);
                    }
                    if (!channalList.get(position).getStatus().equals("disabled")) {
                        viewHolder.mImageView.setVisibility(View.VISIBLE);
                        viewHolder.eventImage.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.mImageView.setVisibility(View.GONE);
                        viewHolder.eventImage.setVisibility(View.GONE);
                    }
                    final ViewHolder holder = viewHolder;
                    // Tapping the checkbox toggles the selection and redraws only this holder's
                    // image, without a full list refresh.
                    viewHolder.eventImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mSelectedImg.contains(deviceInfo.getCh())) {
                                mSelectedImg.remove(deviceInfo.getCh());
                                holder.mImageView.setBackgroundResource(R.drawable.img_checkbox);
                            } else {
                                mSelectedImg.add(deviceInfo.getCh());
                                holder.mImageView.setBackgroundResource(R.drawable.img_checkbox_press);
                            }
                        }
                    });
                    viewHolder.eventLayout.setClickable(false);
                }
                // The add overlay is shown only for a slot with neither UID nor IP, and never in
                // edit mode.
                if (channalList.get(position).getUID().equals("") && channalList.get(position).getIp().equals("")) {
                    viewHolder.eventLayout.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.eventLayout.setVisibility(View.GONE);
                }
                if (isEdit) {
                    viewHolder.eventLayout.setVisibility(View.GONE);
                }
                viewHolder.uid.setText(deviceInfo.getUID());
                viewHolder.ip.setText(deviceInfo.getIp());

                // The UID and IP rows are hidden when their value is empty, so a placeholder row
                // shows only its name and status.
                if (deviceInfo.getUID().equals("")) {
                    viewHolder.liner_dev_uid.setVisibility(View.GONE);
                    viewHolder.liner_dev_uid_right.setVisibility(View.GONE);
                } else {
                    viewHolder.liner_dev_uid.setVisibility(View.VISIBLE);
                    viewHolder.liner_dev_uid_right.setVisibility(View.VISIBLE);
                }
                if (deviceInfo.getIp().equals("")) {
                    viewHolder.liner_dev_ip.setVisibility(View.GONE);
                    viewHolder.liner_dev_ip_right.setVisibility(View.GONE);
                } else {
                    viewHolder.liner_dev_ip.setVisibility(View.VISIBLE);
                    viewHolder.liner_dev_ip_right.setVisibility(View.VISIBLE);
                }
            }
            return convertView;
        }

        /**
         * Any mode switch drops the current selection, so a selection never carries over between
         * modes.
         */
        public void setEditAble(boolean b) {
            mSelectedImg.clear();
            isEdit = b;
            notifyDataSetChanged();
        }

        public List<String> getmSelectedImg() {
            return mSelectedImg;
        }

        /**
         * Clears the selection after a multi-delete and reports whether every slot is now
         * disabled. It also returns true for an empty list.
         */
        public boolean setChannelData() {
            mSelectedImg.clear();
            boolean isdeleteAll = true;
            for (ChannalInfo channalInfo : channalList) {
                if (!channalInfo.getStatus().equals("disabled")) {
                    isdeleteAll = false;
                    break;
                }
            }
            notifyDataSetChanged();
            return isdeleteAll;
        }
    }
    /**
     * Channel strings named in the latest status reply. Any slot whose channel is not in it is
     * marked disabled.
     */
    private List<String> listStatus;

    /**
     * Handles the device replies on the main thread. Each reply is ignored until channalList has
     * slots, except the device-info reply, which is used only while the list is empty.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        @SuppressWarnings("unchecked")
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.welteren.gcd10000.GET_FRONT_DEVICE_LIST")) {
                //接收到通道列表
                if (exitDialog.isShowing()) {
                    exitDialog.dismiss();
                }

                if(channalList.size()!=0) {//接收到列表后更新显示
                    List<ChannalInfo> mList = (List<ChannalInfo>) intent.getSerializableExtra("list");
                    if (mList == null) {
                        return;
                    }
                    int channalListSize=channalList.size();
                    for (ChannalInfo channalInfo : mList) {
                        if (channalInfo == null) {
                            continue;
                        }
                        // Entries are stored by channel number. An entry whose ch does not parse,
                        // or falls outside the list, is logged and dropped; for example, ch "7"
                        // with 4 slots is dropped.
                        int position=parseChannel(channalInfo.getCh());
                        if(position>=0 && position<channalListSize) {
                            channalList.set(position, channalInfo);
                        }else {
                            Log.e("Test_errorch",""+position);
                        }
                    }
                    channalAdapter.notifyDataSetChanged();
                }
            } else if (action.equals(RET_SET_CODEC_CFG_SUCCESS)) {

                // After a successful codec setting the list is fetched again, and the timer's 15 s
                // wait restarts.
                startMills = System.currentTimeMillis();
                getChannelsList();


            }
            else if (action.equals("com.welteren.gcd10000.SET_FRONT_DEVICE_LIST")) {

                if (isregisterDelete) {
                    //删除通道
                    isregisterDelete = false;
                    String result = intent.getStringExtra("result");
                    // Only an "ok" result resets the deleted slot to a disabled placeholder. Known
                    // error results show a toast, and any other result leaves the list unchanged.
                    if ("ok".equals(result)) {
                        //delete
                        if (deleteCh != -1) {
                            ChannalInfo channalInfo = new ChannalInfo(String.valueOf(deleteCh+1), "", "", String.valueOf(deleteCh), "", "", "", "", "disabled");
                            channalList.set(deleteCh, channalInfo);
                            deleteCh = -1;
                            channalAdapter.notifyDataSetChanged();
                        }
                    } else if ("auth failure".equals(result))
                    {
                        Toast.makeText(mContext, R.string.channel_validation_errors, Toast.LENGTH_LONG).show();
                    } else if ("Invalid channel".equals(result)) {
                        Toast.makeText(mContext, R.string.Wrong_channel_number, Toast.LENGTH_LONG).show();
                    } else if ("other error".equals(result)) {
                        Toast.makeText(mContext, R.string.other_error, Toast.LENGTH_LONG).show();
                    }
                } else if (isDeleteAll) {
                    List<String> selectedImg = channalAdapter.getmSelectedImg();
                    isDeleteAll = false;
                    for (String ch : selectedImg) {
                        int m_ch = Integer.parseInt(ch);
                        ChannalInfo channalInfo = new ChannalInfo(String.valueOf(m_ch+1), "", "", ch, "", "", "", "", "disabled");
                        channalList.set(m_ch, channalInfo);
                    }
                    boolean isdeletedAll = channalAdapter.setChannelData();
                    if (isdeletedAll) {
                        isEditChannel = false;
                        btnDeleteAll.setVisibility(View.GONE);
                        mRightBtn.setBackgroundResource(R.drawable.images_edit_selector);
                        channalAdapter.setEditAble(isEditChannel);
                        editToolBar.setVisibility(View.GONE);
                        mLeftBtn.setVisibility(View.VISIBLE);
                    }
                } else {
                    startMills = System.currentTimeMillis();
                    getChannelsList();
                }
            } else if (action.equals("com.welteren.gcd10000.GET_FRONT_DEVICE_STATUS_LIST")) {
                //设置后取得通道状态
                if(channalList.size()!=0) {
                    List<ChannelStatus> mList = (List<ChannelStatus>) intent.getSerializableExtra("list");
                    if (mList == null) {
                        return;
                    }
                    // Each status is applied at its parsed channel index, and the row's name is
                    // set to the index plus one. Then every slot not named in the reply is marked
                    // disabled: with 4 slots and statuses for "0" and "2", slots "1" and "3"
                    // become disabled.
                    listStatus.clear();
                    for (ChannelStatus channelStatus : mList) {
                        if (channelStatus == null) {
                            continue;
                        }
                        int position=parseChannel(channelStatus.getCh());
                        if (position < 0 || position >= channalList.size()) {
                            Log.e("Test_errorch", "" + position);
                            continue;
                        }
                        channalList.get(position).setStatus(channelStatus.getStatus());
                        channalList.get(position).setDeviceName(String.valueOf(position+1));
                        listStatus.add(channelStatus.getCh());
                    }
                    //未返回状态的通道设为disabled
                    for (ChannalInfo channalInfo : channalList) {
                        if (!listStatus.contains(channalInfo.getCh())) {
                            channalInfo.setStatus("disabled");
                        }
                    }
                    channalAdapter.notifyDataSetChanged();
                }
            }else if(action.equals("com.welteren.gcd10000.RET_DEVICEINFO")){
                // The device-info reply carries the channel count. The filter only listens for it
                // when no usable count came with the intent.
                String channel = intent.getStringExtra("channel");
                if(channalList.size()==0){

                    // The count from the device replaces the missing one. Only a usable count (not
                    // empty or "0") then builds the list through the normal path; an unusable one
                    // does not ask for device info again.
                    channel_count=channel;
                    if (channel != null && !channel.equals("") && !channel.equals("0")) {
                        getChannelSum();
                    }
                }
            }
        }
    };
    /**
     * 注册监听器
     */
    public void regFilter() {
        // Registers the receiver for the list, status, delete and codec replies. The device-info
        // action is added only when channel_count is null, empty or "0" at this point.
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        //接收通道列表
        filter.addAction("com.welteren.gcd10000.GET_FRONT_DEVICE_LIST");
        //设置编解码器成功
        filter.addAction(RET_SET_CODEC_CFG_SUCCESS);
        filter.addAction("com.welteren.gcd10000.SET_FRONT_DEVICE_LIST");
        filter.addAction("com.welteren.gcd10000.GET_FRONT_DEVICE_STATUS_LIST");
        if(channel_count==null||channel_count.equals("")||channel_count.equals("0")) {
            filter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
        }
        registerReceiver(receiver, filter);
    }

    /**
     * Requests both the channel list and the status list for all channels. Both replies are needed
     * because the status reply changes the status of entries the list reply stored.
     */
    private void getChannelsList() {
        if (did != null) {
            DevicesManage.getInstance().getChanelList(did, "all");
            DevicesManage.getInstance().getChanelStatusList(did, "all");
        } else {
            Log.e("Test_getChannelList", "null");
        }
    }

    /**
     * Views of one row, cached in the row's tag so recycled rows skip findViewById.
     */
    private class ViewHolder {
        ImageView mImageView;
        TextView status;
        //设备名称
        TextView name;
        //唯一编号
        TextView uid;
        //设备ip
        TextView ip;
        //点击跳转到编辑页面
        ImageView jump2edit;
        LinearLayout liner_dev_uid;
        LinearLayout liner_dev_ip;
        LinearLayout liner_dev_uid_right;
        LinearLayout liner_dev_ip_right;
        FrameLayout eventImage;
        FrameLayout eventLayout;
    }

    /**
     * Unregisters the receiver and cancels the timer, so no polls or reply handling run after the
     * activity is gone.
     */
    @Override
    protected void onDestroy() {
        if (isRegFilter) {
            isRegFilter = false;
            unregisterReceiver(receiver);
        }
        if(mTimer!=null){
            mTimer.cancel();
            mTimer = null;
        }

        super.onDestroy();
    }

    /**
     * Sends the JSON array of channel operations to the device for all channels. The result comes
     * back as a SET_FRONT_DEVICE_LIST broadcast.
     */
    private void delChannel(String list) {
            DevicesManage.getInstance().setChanelList(did, "all", list);

    }

    /**
     * Parses a channel number, or returns -1 when it does not parse; null also gives -1, because
     * Integer.parseInt throws NumberFormatException for it. Callers treat any negative value as
     * out of range.
     */
    private static int parseChannel(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Uses the count from the intent when it is set and not "0". Otherwise it asks the device,
     * whose RET_DEVICEINFO reply calls back here once a usable count arrives.
     */
    private void getChannelSum() {
        if(channel_count==null){
            DevicesManage.getInstance().getDeviceInfo(did);
        }else{
            if(channel_count.equals("")||channel_count.equals("0")){
                DevicesManage.getInstance().getDeviceInfo(did);
            }else {
                initList(channel_count);
            }
        }

    }

    /**
     * Select-all adds every non-disabled slot not yet selected. Inverse toggles each non-disabled
     * slot: with slot 0 selected, slot 1 not selected (both connected) and slot 2 disabled, the
     * result is {1}. Disabled slots' entries are never changed.
     */
    private void selectOrInverseAll(boolean isSelect) {
        if (isSelect) {
            for (ChannalInfo channalInfo : channalList) {
                if (!channalAdapter.mSelectedImg.contains(channalInfo.getCh())) {
                    if (!channalInfo.getStatus().equals("disabled"))//只对有设备的进行全选反选
                    {
                        channalAdapter.mSelectedImg.add(channalInfo.getCh());
                    }
                }
            }
        } else {
            for (ChannalInfo channalInfo : channalList) {
                if (channalAdapter.mSelectedImg.contains(channalInfo.getCh())) {
                    if (!channalInfo.getStatus().equals("disabled"))//只对有设备的进行全选反选
                    {
                        channalAdapter.mSelectedImg.remove(channalInfo.getCh());
                    }
                } else {
                    if (!channalInfo.getStatus().equals("disabled"))//只对有设备的进行全选反选
                    {
                        channalAdapter.mSelectedImg.add(channalInfo.getCh());
                    }
                }
            }
        }
        channalAdapter.notifyDataSetChanged();
    }
    /**
     * Runs on the Timer's background thread and polls only when 15 s have passed since the last
     * list request. For example, a manual refresh at t = 10 s makes the run at t = 20 s skip, and
     * the run at t = 35 s poll.
     */
    class StatusTimerTask extends TimerTask {
        @Override
        public void run()
        {
            if(System.currentTimeMillis()-startMills>=15000) {
                getChannelsList();
                startMills=System.currentTimeMillis();
            }
        }
    }
}
