/*
 * Shows a device's model, firmware version, nickname and network details (IP, MAC, mask, gateway,
 * DNS, wired or wireless). initData registers a receiver, then sends three requests for the device
 * at position: device info, netcard info and network config. The RET_GET_NETWORK_INFO reply sets
 * mode, and mode decides whether a RET_GET_NETCFG reply fills the fields from a wireless or a
 * wired entry. A non-cancelable dialog stays up meanwhile, and only the device-info reply
 * dismisses it. If it is still showing after 10000 ms, the handler shows a timeout toast and
 * finishes the host activity.
 */
package com.welteren.c365.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.c365.R;
import com.welteren.c365.model.DeviceInfo;
import com.welteren.c365.util.ToastUtil;
import com.welteren.gcd10000.core.entity.NetworkVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;

import java.util.List;

public class DeviceInfoFragment extends BaseFragment implements View.OnClickListener{
    /**
     * Only RESUME_OK is compared, against the netcfg result; any other value hides the IP/MAC
     * layout.
     */
    private static final String RESUME_OK = "ok";
    private static final String RESUME_NEED_REBOOT = "need_reboot";
    private static final String RESUME_OTHER_ERROR = "other error";

    /**
     * Matched against NetworkVO.getType() and stored in mode.
     */
    private static final String TYPE_WIRE ="wire";//有线
    private static final String TYPE_WIRELESS = "wireless";//无线

    private TextView tvDevModel;//设备型号
    private TextView tvDevVersion;//设备版本
    private TextView tvDevIp;
    private TextView tvDevMac;
    private TextView tvName;
    private TextView tvType;
    private TextView tvMask;
    private TextView tvGateway;
    private TextView tvDNS;

    private LinearLayout layoutIpMac;

    private static final int TIME_OUT = 0;
    private static final int SET_INFO_PREPARE = 1;

    private DeviceInfo dev;
    /**
     * Index into FList; set through setPosition before initData.
     */
    private int position;
    private boolean ipc = true;
    private Activity mActivity;
    private Dialog exitDialog;

    /**
     * Empty until a RET_GET_NETWORK_INFO reply arrives. While it is empty, netcfg entries are read
     * as wired, because only "wireless" selects the wireless branch.
     */
    private String mode = "";
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TIME_OUT:
                    ToastUtil.showToast(mActivity,getString(R.string.channel_request_timeout));
                    exitDialog.dismiss();
                    mActivity.finish();
                    break;

                // Shows the dialog again and adds another 10000 ms check alongside any check
                // already pending.
                case SET_INFO_PREPARE:
                    exitDialog.show();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (exitDialog.isShowing()) {
                                handler.sendEmptyMessage(TIME_OUT);
                            }
                        }
                    }, 10000);
                    break;

                default:
                    break;


            }
        }
    };


    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dev_info,container,false);

        tvDevModel = v.findViewById(R.id.frag_dev_info_model);

        tvDevVersion = v.findViewById(R.id.frag_dev_info_version);

        tvDevIp = v.findViewById(R.id.frag_dev_info_ip);

        tvDevMac = v.findViewById(R.id.frag_dev_info_mac);

        tvName = v.findViewById(R.id.frag_dev_info_name);

        tvType = v.findViewById(R.id.frag_dev_info_type);

        tvMask = v.findViewById(R.id.frag_dev_info_mask);

        tvGateway = v.findViewById(R.id.frag_dev_info_gateway);

        tvDNS = v.findViewById(R.id.frag_dev_info_dns);

        layoutIpMac = v.findViewById(R.id.frag_info_ip_mac_layout);

        return v;
    }

    @Override
    protected void initData() {
        // Must be assigned before regFilter, which registers the receiver on this activity.
        mActivity = getActivity();

        //注册接收广播
        regFilter();
        // All three requests below use this device's DID, and the receiver compares reply DIDs
        // with it.
        dev = FList.getInstance().get(position);

        //显示设备信息
        DevicesManage.getInstance().getDeviceInfo(dev.getDid());//型号版本
        DevicesManage.getInstance().getNetcardInfo(dev.getDid());//wifi/有线
        DevicesManage.getInstance().getNetcfg(dev.getDid());//IP , MAC

        // The nickname comes from the local DeviceInfo, so it needs no reply.
        tvName.setText(dev.getNickName());

        if (exitDialog == null) {
            exitDialog = new Dialog(getContext(), R.style.CommonDialogStyle);
            exitDialog.setContentView(R.layout.dialog_layout);
            exitDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            exitDialog.setCancelable(false);
        }

        // Only a RET_DEVICEINFO reply for this DID dismisses the dialog; netcfg and network-info
        // replies leave it showing.
        exitDialog.show();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (exitDialog.isShowing()) {
                    handler.sendEmptyMessage(TIME_OUT);
                }
            }
        }, 10000);
    }

    @Override
    public void onClick(View v) {
        // The switch has no cases, so clicks do nothing.
        switch (v.getId()) {
        }
    }

    private void regFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
        filter.addAction("com.welteren.gcd10000.RET_GET_NETCFG");
        filter.addAction("com.welteren.gcd10000.RET_GET_NETWORK_INFO");
        // Registered on the host activity; onDestroy unregisters through getActivity().
        mActivity.registerReceiver(receiver,filter);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("result");
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case "com.welteren.gcd10000.RET_DEVICEINFO":
                    String did = intent.getStringExtra("DID");
                    // While dev is set, a device-info reply with no DID or with another device's
                    // DID returns early and leaves the dialog showing.
                    if (dev != null) {
                        if (did == null || !did.equals(dev.getDid())) {
                            return;//不为空，但是不等我们点击传过来的设备ID ， 啥都不处理
                        }
                    }
                    //显示相应的设备返回信息
                    exitDialog.dismiss();
                    String version = intent.getStringExtra("version");
                    String model = intent.getStringExtra("model");
                    tvDevModel.setText(model);
                    tvDevVersion.setText(version);
                    break;

                case "com.welteren.gcd10000.RET_GET_NETCFG"://显示ip mac
                    if (RESUME_OK.equals(result)) {
                        Object extra = intent.getSerializableExtra("network");
                        // Only a List extra is read, and items that are not NetworkVO are skipped.
                        // Each entry of the selected type overwrites the fields, so with two wired
                        // entries the last one is shown.
                        if (extra instanceof List) {
                            for (Object item : (List<?>) extra) {
                                if (!(item instanceof NetworkVO)) {
                                    continue;
                                }
                                NetworkVO networkVO = (NetworkVO) item;
                                if (TYPE_WIRELESS.equals(mode)) {//无线
                                   if (TYPE_WIRELESS.equals(networkVO.getType())) {
                                       String ip = networkVO.getIp();
                                       String mac = networkVO.getMac();
                                       tvDevIp.setText(ip);
                                       tvDevMac.setText(mac);
                                       tvType.setText(getString(R.string.dev_info_type_wireless));
                                       tvMask.setText(networkVO.getNetmask());
                                       tvGateway.setText(networkVO.getGw());
                                       tvDNS.setText(networkVO.getDns1());
                                   }
                                } else {
                                    if (TYPE_WIRE.equals(networkVO.getType())) {
                                        String ip = networkVO.getIp();
                                        String mac = networkVO.getMac();
                                        tvDevIp.setText(ip);
                                        tvDevMac.setText(mac);
                                        tvType.setText(getString(R.string.dev_info_type_wire));
                                        tvMask.setText(networkVO.getNetmask());
                                        tvGateway.setText(networkVO.getGw());
                                        tvDNS.setText(networkVO.getDns1());
                                    }
                                }
                            }
                        }

                    } else {//result != ok
                        // A failed netcfg reply hides the IP/MAC layout and leaves the other
                        // fields as they were.
                        layoutIpMac.setVisibility(View.GONE);
                    }
                    break;

                case "com.welteren.gcd10000.RET_GET_NETWORK_INFO":
                    // Only "wifi" selects wireless; any other value, or null, selects wired. The
                    // fields are not refreshed when mode changes, so this reply must arrive before
                    // the netcfg reply for wireless details to show.
                    String type = intent.getStringExtra("netcardType");
                    if ("wifi".equals(type)) {
                        mode = TYPE_WIRELESS;
                    } else {
                        mode = TYPE_WIRE;
                    }
                    break;

                default:
                    break;

            }

        }
    };

    /**
     * Must be called before initData, which reads position to find the device.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    public void setIpc(boolean ipc) {
        this.ipc = ipc;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears pending timeouts, dismisses the dialog so it does not outlive the fragment, then
        // unregisters the receiver.
        handler.removeCallbacksAndMessages(null);
        if (exitDialog != null) {
            exitDialog.dismiss();
        }
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
    }
}
