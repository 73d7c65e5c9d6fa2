/*
 * Shows the phone's saved devices and, while logged in, the account's cloud devices as one FList
 * list, each section led by a header row whose DID is LOCAL_DEVICE or CLOUD_DEVICE. loadDevices
 * rebuilds FList from DatabaseManager and then asks the cloud; onResume and onHiddenChanged ask
 * the device engine for every device's state. A device's state then advances through broadcasts: a
 * state reply, a login with the stored credentials when online, and a device-info reply with the
 * channel count. Other screens can ask by broadcast for one or all states, and answer() replies
 * once each device's login step has settled.
 */
package com.welteren.c365.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.c365.MyApplication;
import com.welteren.c365.R;
import com.welteren.c365.activity.ChannelsManager;
import com.welteren.c365.activity.DeviceAddActivity;
import com.welteren.c365.activity.DeviceAddTypeActivity;
import com.welteren.c365.activity.DeviceConfigActivity;
import com.welteren.c365.activity.DeviceLanSearchActivity;
import com.welteren.c365.activity.DevicevEditActivity;
import com.welteren.c365.activity.MainActivity;
import com.welteren.c365.activity.NetWorkConfigActivity;
import com.welteren.c365.activity.QRActivity;
import com.welteren.c365.database.DatabaseManager;
import com.welteren.c365.model.ChannelInfo;
import com.welteren.c365.model.DeviceInfo;
import com.welteren.c365.util.DataUtils;
import com.welteren.c365.util.DoubleClickAble;
import com.welteren.c365.util.MyHttpOperate;
import com.welteren.c365.util.ToastUtil;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.global.FList;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The device list (menu "Devices"): the phone's devices from DatabaseManager under the
 * "localDevice" row and, when logged in, the account's cloud devices under "cloudDevice", all kept
 * in FList with the state the device engine reports.
 */
public class DeviceFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Each value serves as both DID and nickname of a header row; isHeader tells headers apart
     * from devices by DID alone.
     */
    public static final String LOCAL_DEVICE = "localDevice";
    public static final String CLOUD_DEVICE = "cloudDevice";

    /** The account's cloud devices, filled while logged in. */
    public static List<DeviceInfo> cloudDevices = new ArrayList<DeviceInfo>();

    /**
     * Result code that, after REQUEST_EDIT, makes onActivityResult delete the device named by the
     * did extra. Result codes and request codes are checked separately, so it does not clash with
     * REQUEST_LAN_SEARCH.
     */
    public static final int RESULT_DELETE = 2;
    private static final int REQUEST_ADD = 1;
    private static final int REQUEST_LAN_SEARCH = 2;
    private static final int REQUEST_EDIT = 3;

    /**
     * An incoming action asking for one device's state; its RET_ counterpart is the reply answer()
     * broadcasts with status and validPwd.
     */
    private static final String UPDATE_DEVICE_STATUS_SUCCESS = "DevicevEditActivity_UPDATE_DEVICE_STATUS_SUCCESS";
    private static final String RET_UPDATE_DEVICE_STATUS_SUCCESS = "DeviceFragment_RET_UPDATE_DEVICE_STATUS_SUCCESS";
    /**
     * An incoming action asking for every device's state; its RET_ counterpart is broadcast once
     * every pending device has answered.
     */
    private static final String UPDATE_ALLDEVICE_STATUS_SUCCESS = "AddSingleChannelActivity_UPDATE_ALLDEVICE_STATUS_SUCCESS";
    private static final String RET_UPDATE_ALLDEVICE_STATUS_SUCCESS = "DeviceFragment_RET_UPDATE_ALLDEVICE_STATUS_SUCCESS";

    private ImageView ivLeft, ivRight;
    private TextView tvTitle, tvEmpty;
    private ListView mListView;
    private DeviceAdapter adapter;
    /**
     * Adapter positions map straight onto FList positions, with the header rows included.
     */
    private FList flist = FList.getInstance();
    private boolean isRegFilter = false;

    /** DIDs whose state a screen asked for (DevicevEditActivity_UPDATE_DEVICE_STATUS_SUCCESS). */
    private Set<String> statusRequests = new HashSet<String>();
    /** DIDs still to answer for a refresh of all devices; isSendStatus keeps answering. */
    private Set<String> allRequests = new HashSet<String>();
    /**
     * Set from the isSendStatus extra of the last request for all states; while it is false, the
     * final answer broadcasts nothing.
     */
    private boolean isSendStatus = false;

    /**
     * The number part of a DID, used as a device's first name: "PZWYZ-000001-AAAAA" gives
     * "000001", "p6s---127.0.0.1:6060" gives "127.0.0.1:6060".
     */
    public static String getDidNumber(String did) {
        if (TextUtils.isEmpty(did)) {
            return "";
        }
        // Handled before the split, because splitting the address form on "-" would give empty
        // parts followed by the address.
        if (did.startsWith("p6s---")) {
            return did.substring("p6s---".length());
        }
        String[] parts = did.split("-");
        for (String part : parts) {
            // The first non-empty, all-digit part is returned; when there is none, as in
            // "ABC-DEF", the whole DID is returned.
            if (part.length() > 0 && TextUtils.isDigitsOnly(part)) {
                return part;
            }
        }
        return did;
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device, container, false);
        ivLeft = (ImageView) view.findViewById(R.id.iv_left_back);
        ivRight = (ImageView) view.findViewById(R.id.iv_right_back);
        tvTitle = (TextView) view.findViewById(R.id.tv_top_title);
        mListView = (ListView) view.findViewById(R.id.frag_device_lv);
        tvEmpty = (TextView) view.findViewById(R.id.frag_device_empty);
        return view;
    }

    @Override
    protected void initData() {
        ivLeft.setBackgroundResource(R.drawable.top_menu_left_selector);
        ivRight.setImageResource(android.R.drawable.ic_input_add);
        tvTitle.setText(R.string.device_list_title);
        ivLeft.setOnClickListener(this);
        ivRight.setOnClickListener(this);
        adapter = new DeviceAdapter();
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        // The receiver is registered before the load, so the status replies for the loaded devices
        // are caught.
        regFilter();
        loadDevices();
    }

    /** Rebuilds FList from the database (and the cloud while logged in); onResume, which follows, checks every device. */
    private void loadDevices() {
        // FList and cloudDevices are emptied together, so a reload holds no cloud rows until the
        // cloud answers again.
        flist.clear();
        cloudDevices.clear();
        List<DeviceInfo> locals = new ArrayList<DeviceInfo>();
        // The local header goes first, so FList starts with it even when the database holds no
        // devices; refreshList does not count headers, so the empty text still shows.
        locals.add(new DeviceInfo(0, LOCAL_DEVICE, LOCAL_DEVICE, "", "", -1, -1, -1));
        locals.addAll(new DatabaseManager(mActivity).getDevices());
        flist.addDevices(locals);
        refreshList();
        // The cloud is asked only when the isLogin preference is set; its reply adds the cloud
        // section later, through cloudHandler.
        if (PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean("isLogin", false)) {
            loadCloudDevices();
        }
    }

    private void loadCloudDevices() {
        try {
            JSONObject json = new JSONObject();
            // The request body names the app key as sn, plus the stored account, or "" when no
            // account is stored.
            json.put("sn", ErpConstants.WELTEREN_APPKEY);
            json.put("account", PreferenceManager.getDefaultSharedPreferences(mActivity).getString("account", ""));
            MyHttpOperate.request(cloudHandler, ErpConstants.FIND_DEVICE_BY_ACCOUNT, MyHttpOperate.METHOD_GET, json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Handler cloudHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A reply can arrive after the fragment has left its activity, where getString would
            // throw, so it is dropped.
            if (!isAdded()) {
                return;
            }
            if (msg.what != MyHttpOperate.REQUEST_SUCCESS) {
                ToastUtil.showToast(mActivity, getString(R.string.server_data_exception));
                return;
            }
            try {
                JSONArray array = new JSONObject(msg.obj.toString()).getJSONArray("data");
                List<DeviceInfo> clouds = new ArrayList<DeviceInfo>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    String did = obj.optString("did");
                    // DIDs that FList already reports through isLocalDevice are skipped, so a
                    // device saved on the phone is not listed a second time under the cloud
                    // section.
                    if (TextUtils.isEmpty(did) || flist.isLocalDevice(did)) {
                        continue;
                    }
                    // The first argument takes the cloud record's id, the slot that database rows
                    // fill with _id; deleteDevice sends it back as DBID to remove the device from
                    // the account.
                    clouds.add(new DeviceInfo(obj.optLong("id"), obj.optString("alias"), did,
                            obj.optString("username"), obj.optString("pwd"), 0, 3, 0));
                }
                cloudDevices.clear();
                cloudDevices.addAll(clouds);
                List<DeviceInfo> section = new ArrayList<DeviceInfo>();
                section.add(new DeviceInfo(0, CLOUD_DEVICE, CLOUD_DEVICE, "", "", -1, -1, -1));
                section.addAll(clouds);
                // The cloud header is passed together with the devices, so the cloud section
                // appears only after a reply has been parsed.
                flist.putDevices(section);
                refreshList();
                // State checks start once the rows are shown; the replies come back to the
                // receiver as GET_DEVICES_STATE.
                for (DeviceInfo info : clouds) {
                    DevicesManage.getInstance().checkStatus(info.getDid());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private static boolean isHeader(DeviceInfo info) {
        return LOCAL_DEVICE.equals(info.getDid()) || CLOUD_DEVICE.equals(info.getDid());
    }

    /** Asks the engine for the state of every device; the replies come as GET_DEVICES_STATE. */
    private void checkAll() {
        // Loops over a copy of FList's list, so changes to FList while checks are issued do not
        // disturb the loop. Every DID checked is added to allRequests for answer().
        for (DeviceInfo info : new ArrayList<DeviceInfo>(flist.list())) {
            if (!isHeader(info)) {
                allRequests.add(info.getDid());
                DevicesManage.getInstance().checkStatus(info.getDid());
            }
        }
    }

    private void refreshList() {
        // Before initData has set up the adapter, there is nothing to redraw.
        if (adapter == null) {
            return;
        }
        adapter.notifyDataSetChanged();
        // Only device rows are counted, so a list holding just the two header rows still shows the
        // empty text.
        int count = 0;
        for (DeviceInfo info : flist.list()) {
            if (!isHeader(info)) {
                count++;
            }
        }
        tvEmpty.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A fragment shown again after being hidden gets no onResume call, so the list is
        // refreshed and every state checked here as well.
        if (!hidden) {
            refreshList();
            checkAll();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshList();
        checkAll();
    }

    @Override
    public void onClick(View v) {
        if (DoubleClickAble.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_left_back:
                ((MainActivity) mActivity).toggleStatus();
                break;
            case R.id.iv_right_back:
                new AlertDialog.Builder(mActivity)
                        .setItems(new String[]{getString(R.string.device_add_title), getString(R.string.device_lan_search)},
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == 0) {
                                            startActivityForResult(new Intent(mActivity, DeviceAddTypeActivity.class), REQUEST_ADD);
                                        } else {
                                            startActivityForResult(new Intent(mActivity, DeviceLanSearchActivity.class), REQUEST_LAN_SEARCH);
                                        }
                                    }
                                }).show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ADD:
                // Only a result carrying a DID is handled; that device's state is checked at once.
                if (data != null && data.getStringExtra("DID") != null) {
                    refreshList();
                    DevicesManage.getInstance().checkStatus(data.getStringExtra("DID"));
                }
                break;
            case REQUEST_LAN_SEARCH:
                // A LAN device that was picked is passed on to DeviceAddActivity under
                // REQUEST_ADD, so its result comes back through the REQUEST_ADD case.
                if (resultCode == android.app.Activity.RESULT_OK && data != null) {
                    Intent intent = new Intent(mActivity, DeviceAddActivity.class);
                    intent.putExtra("DID", data.getStringExtra(DeviceLanSearchActivity.DID));
                    startActivityForResult(intent, REQUEST_ADD);
                }
                break;
            case REQUEST_EDIT:
                // RESULT_DELETE with a did deletes that device; any other result only redraws the
                // list, since the edit may have changed the device's name or settings.
                if (resultCode == RESULT_DELETE && data != null) {
                    DeviceInfo info = flist.getDeviceInfoById(data.getStringExtra("did"));
                    if (info != null) {
                        deleteDevice(info);
                    }
                } else {
                    refreshList();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (DoubleClickAble.isFastDoubleClick()) {
            return;
        }
        DeviceInfo info = flist.get(position);
        // Header rows hold positions in FList just as devices do, but tapping them does nothing.
        if (info == null || isHeader(info)) {
            return;
        }
        // Tests run in order: an offline device is marked connecting and checked again, then a
        // failed login opens the edit page, then too many clients shows a message; only a device
        // that passes all three plays.
        if (info.getStatus() != Constants.DeviceState.ONLINE) {
            ToastUtil.showToast(mActivity, getString(R.string.deviceoffline));
            flist.setState(info.getDid(), Constants.DeviceState.ONLINING);
            refreshList();
            DevicesManage.getInstance().checkStatus(info.getDid());
        } else if (info.isValidPwd()) {
            ToastUtil.showToast(mActivity, getString(R.string.device_state_pwd_error));
            openEdit(info);
        } else if (info.isTooManyClient()) {
            ToastUtil.showToast(mActivity, getString(R.string.device_state_too_many));
        } else {
            playDevice(info);
        }
    }

    /** Queues every channel of the device as FList live views and opens the live view. */
    private void playDevice(DeviceInfo info) {
        // The channel count is clamped to 1..16: 0 gives 1, 8 gives 8 and 20 gives 16. Earlier
        // live views are cleared before this device's channels are queued.
        int size = Math.max(1, Math.min(16, info.getChannelSize()));
        flist.clearLiveViews();
        for (int channel = 0; channel < size; channel++) {
            String name = String.format("%s %d", getString(R.string.channel), channel + 1);
            flist.addLiveViewData(new ChannelInfo(info.getDid(), channel, false, name, info.getNickName(), size));
        }
        FList.setDeviceMenegment(true);
        // The live view opens through the fragment tagged MENU; if none is found, the channels
        // stay queued but nothing opens.
        MenuFragment mf = (MenuFragment) getActivity().getSupportFragmentManager().findFragmentByTag("MENU");
        if (mf != null) {
            mf.jump2PlayItem();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        DeviceInfo info = flist.get(position);
        if (info != null && !isHeader(info)) {
            showSettings(info);
        }
        // Returning true consumes the long press, so the same touch does not also trigger
        // onItemClick.
        return true;
    }

    /** The device's pages: edit, settings (DeviceConfigActivity), channels, network, QR, delete. */
    private void showSettings(final DeviceInfo info) {
        // names and tags are parallel lists: the index the dialog reports picks the tag at the
        // same index, so both must always be added in the same order.
        final List<String> names = new ArrayList<String>();
        final List<String> tags = new ArrayList<String>();
        names.add(getString(R.string.device_edit_title));
        tags.add("edit");
        // The channel-list entry appears only for devices with more than one channel.
        if (info.getChannelSize() > 1) {
            names.add(getString(R.string.channelList));
            tags.add("channels");
        }
        String[] configTags = {"tag_info", "tag_time", "tag_sdcard", "tag_record", "tag_move", "tag_mirror",
                "tag_osd", "tag_stream", "tag_ircut", "tag_email", "tag_ftp", "tag_security", "tag_system"};
        int[] configNames = {R.string.dev_info, R.string.dev_set_time, R.string.sdcard_set, R.string.record_set,
                R.string.dev_alarm_set, R.string.dev_set_mirror, R.string.dev_set_osd, R.string.dev_stream,
                R.string.dev_set_ircut, R.string.dev_mail_set, R.string.dev_ftp_set, R.string.dev_set_security,
                R.string.dev_set_info};
        // configTags and configNames are matched by index and both hold 13 entries; adding to one
        // without the other would pair a page with the wrong title.
        for (int i = 0; i < configTags.length; i++) {
            names.add(getString(configNames[i]));
            tags.add(configTags[i]);
        }
        names.add(getString(R.string.dev_wifi_set));
        tags.add("network");
        names.add(getString(R.string.qrcode));
        tags.add("qr");
        names.add(getString(R.string.device_delete));
        tags.add("delete");
        new AlertDialog.Builder(mActivity)
                .setTitle(info.getNickName())
                .setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openPage(info, tags.get(which));
                    }
                }).show();
    }

    private void openPage(final DeviceInfo info, String tag) {
        Intent intent;
        switch (tag) {
            case "edit":
                openEdit(info);
                break;
            case "channels":
                intent = new Intent(mActivity, ChannelsManager.class);
                intent.putExtra("did", info.getDid());
                intent.putExtra("channel_count", String.valueOf(info.getChannelSize()));
                startActivity(intent);
                break;
            case "network":
                intent = new Intent(mActivity, NetWorkConfigActivity.class);
                intent.putExtra("did", info.getDid());
                startActivity(intent);
                break;
            case "qr":
                intent = new Intent(mActivity, QRActivity.class);
                intent.putExtra("did", info.getDid());
                startActivity(intent);
                break;
            case "delete":
                // Deletion asks for confirmation first; Cancel only closes the dialog.
                new AlertDialog.Builder(mActivity)
                        .setMessage(R.string.tips_remove_camera_confirm)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteDevice(info);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null).show();
                break;
            default:
                // Every config tag lands in this branch. position is the device's index in FList
                // with headers included, and ipc is true for devices with at most one channel.
                intent = new Intent(mActivity, DeviceConfigActivity.class);
                intent.putExtra("tag", tag);
                intent.putExtra("position", flist.list().indexOf(info));
                intent.putExtra("did", info.getDid());
                intent.putExtra("ipc", info.getChannelSize() <= 1);
                startActivity(intent);
                break;
        }
    }

    private void openEdit(DeviceInfo info) {
        Intent intent = new Intent(mActivity, DevicevEditActivity.class);
        intent.putExtra("did", info.getDid());
        // Membership in cloudDevices tells the edit page whether the device is a cloud device.
        intent.putExtra("isCloud", cloudDevices.contains(info));
        startActivityForResult(intent, REQUEST_EDIT);
    }

    /** Removes the device from the database or the account, from FList and from the live view. */
    private void deleteDevice(final DeviceInfo info) {
        // A cloud device is removed on the server first and leaves the list only when
        // DataUtils.getData reads "1" from the reply; a local device is removed from the database
        // at once.
        if (cloudDevices.contains(info)) {
            MyHttpOperate.request(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (!isAdded()) {
                        return;
                    }
                    String data = msg.what == MyHttpOperate.REQUEST_SUCCESS ? msg.obj.toString() : null;
                    if (data != null && "1".equals(DataUtils.getData(data))) {
                        cloudDevices.remove(info);
                        removeFromList(info);
                    } else {
                        ToastUtil.showToast(mActivity, getString(R.string.server_data_exception));
                    }
                }
            }, ErpConstants.REMOVE_DEVICE + "/" + info.DBID, MyHttpOperate.METHOD_GET, null);
        } else {
            // This deletes every database row with this DID.
            new DatabaseManager(mActivity).removeDevice(info.getDid());
            removeFromList(info);
        }
    }

    private void removeFromList(final DeviceInfo info) {
        // Used for local and cloud devices alike.
        flist.deleteCloudDevice(info);
        // Broadcast so that a live view showing this DID can stop.
        Intent intent = new Intent(Constants.Action.BROAD_CAST_STOP_VIEW_BY_DEV_DEL);
        intent.putExtra("DID", info.getDid());
        MyApplication.app.sendBroadcast(intent);
        // Disconnecting runs on a new thread, so the UI thread does not wait on the engine.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DevicesManage.getInstance().disconnectDevice(info.getDid());
            }
        }).start();
        refreshList();
        ToastUtil.showToast(mActivity, getString(R.string.device_deleted));
    }

    private void regFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.Action.GET_DEVICES_STATE);
        filter.addAction(Constants.Action.RET_AUTH);
        // Besides the engine replies, the receiver also takes the two request actions that other
        // screens broadcast.
        filter.addAction(Constants.Action.RET_TOO_MANY_CLIENT);
        filter.addAction(Constants.Action.RET_DEVICEINFO);
        filter.addAction(UPDATE_DEVICE_STATUS_SUCCESS);
        filter.addAction(UPDATE_ALLDEVICE_STATUS_SUCCESS);
        mActivity.registerReceiver(receiver, filter);
        isRegFilter = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The guard unregisters only a receiver that regFilter registered, and only once.
        if (isRegFilter) {
            isRegFilter = false;
            mActivity.unregisterReceiver(receiver);
        }
    }

    /** Answers a status request for the DID, and the refresh of all devices once all have answered. */
    private void answer(String did) {
        // Set.remove returns true only for a DID that was pending, so each request is answered
        // once and a repeated reply sends nothing. A device FList no longer holds is reported as
        // OFFLINE with validPwd false.
        if (statusRequests.remove(did)) {
            DeviceInfo info = flist.getDeviceInfoById(did);
            Intent intent = new Intent(RET_UPDATE_DEVICE_STATUS_SUCCESS);
            intent.putExtra("DID", did);
            intent.putExtra("status", info == null ? Constants.DeviceState.OFFLINE : info.getStatus());
            intent.putExtra("validPwd", info != null && info.isValidPwd());
            MyApplication.app.sendBroadcast(intent);
        }
        // The all-devices reply goes out when the last pending DID answers: with three devices
        // checked, only the third answer sends it, and only while isSendStatus is set.
        if (allRequests.remove(did) && allRequests.isEmpty() && isSendStatus) {
            MyApplication.app.sendBroadcast(new Intent(RET_UPDATE_ALLDEVICE_STATUS_SUCCESS));
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String did = intent.getStringExtra("DID");
            // Handled before the DID checks, because this request carries no DID.
            if (UPDATE_ALLDEVICE_STATUS_SUCCESS.equals(action)) {
                isSendStatus = intent.getBooleanExtra("isSendStatus", false);
                if (isSendStatus) {
                    checkAll();
                    // When nothing is pending, no answer would ever arrive, so the reply is sent
                    // at once.
                    if (allRequests.isEmpty()) {
                        MyApplication.app.sendBroadcast(new Intent(RET_UPDATE_ALLDEVICE_STATUS_SUCCESS));
                    }
                }
                return;
            }
            // Broadcasts without a DID, or for a DID that FList does not report through
            // isLocalDevice, are ignored.
            if (did == null || !flist.isLocalDevice(did)) {
                return;
            }
            DeviceInfo info = flist.getDeviceInfoById(did);
            if (UPDATE_DEVICE_STATUS_SUCCESS.equals(action)) {
                statusRequests.add(did);
                DevicesManage.getInstance().checkStatus(did);
            } else if (Constants.Action.GET_DEVICES_STATE.equals(action)) {
                int status = intent.getIntExtra("status", Constants.DeviceState.OFFLINE);
                flist.setState(did, status);
                // An online device has its too-many flag reset and is logged in with a null
                // password sent as "", and its answer waits for RET_AUTH or RET_TOO_MANY_CLIENT;
                // any other state answers at once.
                if (status == Constants.DeviceState.ONLINE) {
                    flist.setTooMany(did, false);
                    DevicesManage.getInstance().verification(did, info.getUserName(),
                            info.getPassWord() == null ? "" : info.getPassWord());
                } else {
                    answer(did);
                }
                refreshList();
            } else if (Constants.Action.RET_AUTH.equals(action)) {
                boolean ok = Constants.CommandResult.AUTH_SUCCESS.equals(intent.getStringExtra("result"));
                // Stored as the inverse of success, so true means the login failed; stateText and
                // onItemClick read it that way. Device info, which carries the channel count, is
                // asked for only after a successful login.
                flist.setValidPwd(did, !ok);
                if (ok) {
                    DevicesManage.getInstance().getDeviceInfo(did);
                }
                answer(did);
                refreshList();
            } else if (Constants.Action.RET_TOO_MANY_CLIENT.equals(action)) {
                flist.setTooMany(did, true);
                answer(did);
                refreshList();
            } else if (Constants.Action.RET_DEVICEINFO.equals(action)) {
                Object channel = intent.getExtras().get("channel");
                // Only a non-empty, all-digit channel value is taken: "4" is applied, while "" or
                // "4x" is ignored. A missing dev_type keeps the device's current type.
                if (channel != null && TextUtils.isDigitsOnly(channel.toString()) && channel.toString().length() > 0) {
                    String devType = intent.getStringExtra("dev_type");
                    flist.setChannelAndDevType(did, channel.toString(), devType == null ? info.getDevType() : devType);
                    refreshList();
                }
            }
        }
    };

    private String stateText(DeviceInfo info) {
        // Order decides the text: an online device whose login failed shows the password error
        // even when it is also marked as having too many clients.
        if (info.getStatus() == Constants.DeviceState.ONLINING) {
            return getString(R.string.device_state_connecting);
        } else if (info.getStatus() != Constants.DeviceState.ONLINE) {
            return getString(R.string.device_state_offline);
        } else if (info.isValidPwd()) {
            return getString(R.string.device_state_pwd_error);
        } else if (info.isTooManyClient()) {
            return getString(R.string.device_state_too_many);
        }
        return getString(R.string.device_state_online);
    }

    private class DeviceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return flist.size();
        }

        @Override
        public Object getItem(int position) {
            return flist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_device, parent, false);
            }
            // Recycled rows may have been headers or devices before, so both the header and the
            // content visibility are set on every bind.
            TextView tvHeader = (TextView) convertView.findViewById(R.id.item_device_header);
            LinearLayout layoutContent = (LinearLayout) convertView.findViewById(R.id.item_device_content);
            TextView tvName = (TextView) convertView.findViewById(R.id.item_device_name);
            TextView tvDid = (TextView) convertView.findViewById(R.id.item_device_did);
            TextView tvState = (TextView) convertView.findViewById(R.id.item_device_state);
            ImageView ivSet = (ImageView) convertView.findViewById(R.id.item_device_set);
            final DeviceInfo info = flist.get(position);
            if (isHeader(info)) {
                tvHeader.setVisibility(View.VISIBLE);
                layoutContent.setVisibility(View.GONE);
                tvHeader.setText(LOCAL_DEVICE.equals(info.getDid()) ? R.string.device_section_local : R.string.device_section_cloud);
            } else {
                tvHeader.setVisibility(View.GONE);
                layoutContent.setVisibility(View.VISIBLE);
                tvName.setText(info.getNickName());
                // A device with several channels shows the count after its DID, as in "did (4)".
                tvDid.setText(info.getChannelSize() > 1
                        ? info.getDid() + " (" + info.getChannelSize() + ")" : info.getDid());
                tvState.setText(stateText(info));
                // The listener is set again on each bind, so a recycled row opens the settings of
                // the device it now shows.
                ivSet.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSettings(info);
                    }
                });
            }
            return convertView;
        }
    }
}
