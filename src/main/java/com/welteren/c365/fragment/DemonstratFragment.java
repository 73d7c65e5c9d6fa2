/*
 * Lists the demo cameras the cloud returns for the app key and takes each through the device
 * engine's steps: a state check, a login with the demo credentials when online, then a device-info
 * request for the channel count. Engine replies arrive as broadcasts, which the receiver matches
 * to a demo by DID through demoMap, while demos keeps the display order for the adapter. A tap on
 * a demo that is online and whose login did not fail queues its channels in FList and opens the
 * live view through MenuFragment. On destroy, demos that FList's device list does not hold are
 * disconnected.
 */
package com.welteren.c365.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.c365.R;
import com.welteren.c365.activity.MainActivity;
import com.welteren.c365.model.ChannelInfo;
import com.welteren.c365.model.DeviceInfo;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The demo cameras the cloud lists for the app key (demo/findDemo), each with its state; tapping
 * an online one plays it in the live view, as the device list does.
 */
public class DemonstratFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private ImageView ivLeft, ivRight;
    private TextView tvTitle, tvEmpty;
    private ListView mListView;
    private DemoAdapter adapter;
    /**
     * Display order for the adapter; demoMap holds the same objects keyed by DID, so a broadcast's
     * update shows in the list without a search. Both are cleared and refilled together on each
     * load.
     */
    private List<DeviceInfo> demos = new ArrayList<DeviceInfo>();
    private Map<String, DeviceInfo> demoMap = new HashMap<String, DeviceInfo>();
    /**
     * Guards onDestroy, so the receiver is unregistered only if regFilter ran, and only once.
     */
    private boolean isRegFilter = false;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_demonstrat, container, false);
        ivLeft = (ImageView) view.findViewById(R.id.iv_left_back);
        ivRight = (ImageView) view.findViewById(R.id.iv_right_back);
        tvTitle = (TextView) view.findViewById(R.id.tv_top_title);
        mListView = (ListView) view.findViewById(R.id.frag_demo_lv);
        tvEmpty = (TextView) view.findViewById(R.id.frag_demo_empty);
        return view;
    }

    @Override
    protected void initData() {
        ivLeft.setBackgroundResource(R.drawable.top_menu_left_selector);
        ivRight.setBackgroundResource(R.drawable.title_refresh_selector);
        tvTitle.setText(R.string.demo_title);
        ivLeft.setOnClickListener(this);
        ivRight.setOnClickListener(this);
        adapter = new DemoAdapter();
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);
        // The receiver is registered before the load, so it is in place before any checkStatus
        // call is made.
        regFilter();
        loadDemos();
    }

    /**
     * Used by both the first load and the refresh button; the app key is appended as a path
     * segment, and the reply is handled by demoHandler.
     */
    private void loadDemos() {
        MyHttpOperate.request(demoHandler, ErpConstants.FIND_DEMO_CENTER + "/" + ErpConstants.WELTEREN_APPKEY,
                MyHttpOperate.METHOD_GET, null);
    }

    private Handler demoHandler = new Handler() {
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
                JSONObject json = new JSONObject(msg.obj.toString());
                // Only a code of "1" is treated as a rejected request; any other code goes on to
                // read data, and a missing data array throws into the catch below.
                if ("1".equals(json.optString("code"))) {
                    ToastUtil.showToast(mActivity, getString(R.string.param_error));
                    return;
                }
                JSONArray array = json.getJSONArray("data");
                // Cleared before refilling, so a refresh replaces the demos rather than adding to
                // them.
                demos.clear();
                demoMap.clear();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    String did = obj.optString("did");
                    // Entries without a DID are skipped, since the DID is the key for demoMap and
                    // for every engine call.
                    if (TextUtils.isEmpty(did)) {
                        continue;
                    }
                    // Built with id 0 and status 0, so a demo shows as offline until its state
                    // reply arrives.
                    DeviceInfo info = new DeviceInfo(0, obj.optString("alias"), did,
                            obj.optString("username"), obj.optString("pwd"), 0, 3, 0);
                    demos.add(info);
                    demoMap.put(did, info);
                }
                adapter.notifyDataSetChanged();
                tvEmpty.setVisibility(demos.isEmpty() ? View.VISIBLE : View.GONE);
                // State checks start only once the list is shown; their replies reach the receiver
                // as GET_DEVICES_STATE.
                for (DeviceInfo info : demos) {
                    DevicesManage.getInstance().checkStatus(info.getDid());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Taps that DoubleClickAble reports as a fast repeat are ignored.
        if (DoubleClickAble.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_left_back:
                ((MainActivity) mActivity).toggleStatus();
                break;
            case R.id.iv_right_back:
                loadDemos();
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
        DeviceInfo info = demos.get(position);
        // The receiver sets isValidPwd to true when a login did not succeed, so a demo plays only
        // when it is online and its last login passed; any other demo has its state checked again,
        // so a later tap can succeed.
        if (info.getStatus() != Constants.DeviceState.ONLINE || info.isValidPwd()) {
            ToastUtil.showToast(mActivity, getString(R.string.deviceoffline));
            DevicesManage.getInstance().checkStatus(info.getDid());
            return;
        }
        FList flist = FList.getInstance();
        // the live view looks devices up in FList by DID
        if (!flist.isLocalDevice(info.getDid())) {
            // The demo is put into FList's map only when absent, so a camera that is also one of
            // the user's devices keeps its existing entry.
            flist.map().put(info.getDid(), info);
        }
        // The channel count is clamped to 1..16: 0 gives 1 channel, 4 gives 4 and 32 gives 16.
        int size = Math.max(1, Math.min(16, info.getChannelSize()));
        // Earlier live views are cleared, so only this demo's channels are queued.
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

    private void regFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.Action.GET_DEVICES_STATE);
        filter.addAction(Constants.Action.RET_AUTH);
        filter.addAction(Constants.Action.RET_DEVICEINFO);
        mActivity.registerReceiver(receiver, filter);
        isRegFilter = true;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for DIDs that are not demos are ignored; an intent without a DID is
            // ignored too, because no demo key is null.
            DeviceInfo info = demoMap.get(intent.getStringExtra("DID"));
            if (info == null) {
                return;
            }
            String action = intent.getAction();
            if (Constants.Action.GET_DEVICES_STATE.equals(action)) {
                int status = intent.getIntExtra("status", Constants.DeviceState.OFFLINE);
                info.setStatus(status);
                // Only an online demo is logged into; the login result comes back as RET_AUTH.
                if (status == Constants.DeviceState.ONLINE) {
                    DevicesManage.getInstance().verification(info.getDid(), info.getUserName(), info.getPassWord());
                }
            } else if (Constants.Action.RET_AUTH.equals(action)) {
                boolean ok = Constants.CommandResult.AUTH_SUCCESS.equals(intent.getStringExtra("result"));
                // Stored as the inverse of success, so true means the login failed; both
                // onItemClick and the adapter read it that way.
                info.setValidPwd(!ok);
                if (ok) {
                    // Device info is asked for only after a successful login; its reply carries
                    // the channel count.
                    DevicesManage.getInstance().getDeviceInfo(info.getDid());
                }
            } else if (Constants.Action.RET_DEVICEINFO.equals(action)) {
                Object channel = intent.getExtras().get("channel");
                // Only a non-empty, all-digit channel value is taken: "4" sets 4 channels, while
                // "" or "4x" leaves the count as it was. TextUtils.isDigitsOnly alone would accept
                // the empty string.
                if (channel != null && channel.toString().length() > 0 && TextUtils.isDigitsOnly(channel.toString())) {
                    info.setChannelSize(Integer.parseInt(channel.toString()));
                }
            }
            // Every handled broadcast redraws the list, since any of them can change a demo's
            // state text.
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isRegFilter) {
            isRegFilter = false;
            mActivity.unregisterReceiver(receiver);
        }
        // Only demos that FList's device list does not contain are disconnected, so a camera that
        // is also in the user's list stays connected.
        final List<String> dids = new ArrayList<String>();
        for (DeviceInfo info : demos) {
            if (!FList.getInstance().list().contains(info)) {
                dids.add(info.getDid());
            }
        }
        if (!dids.isEmpty()) {
            // Disconnecting runs on a new thread, so onDestroy does not wait on the engine.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DevicesManage.getInstance().disconnectDevice(dids.toArray(new String[0]));
                }
            }).start();
        }
    }

    private class DemoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return demos.size();
        }

        @Override
        public Object getItem(int position) {
            return demos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_demo, parent, false);
            }
            DeviceInfo info = demos.get(position);
            ((TextView) convertView.findViewById(R.id.item_demo_name)).setText(info.getNickName());
            int state;
            // States are tested in order: connecting first, then any status other than online
            // shows as offline, then a failed login; only the remaining case reads as online.
            if (info.getStatus() == Constants.DeviceState.ONLINING) {
                state = R.string.device_state_connecting;
            } else if (info.getStatus() != Constants.DeviceState.ONLINE) {
                state = R.string.device_state_offline;
            } else if (info.isValidPwd()) {
                state = R.string.device_state_pwd_error;
            } else {
                state = R.string.device_state_online;
            }
            ((TextView) convertView.findViewById(R.id.item_demo_state)).setText(state);
            return convertView;
        }
    }
}
