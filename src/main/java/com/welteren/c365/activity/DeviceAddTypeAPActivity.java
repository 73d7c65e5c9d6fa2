/*
 * Walks the user through adding a device over its own access point. After a five-second countdown
 * the Wi-Fi button unlocks, and the first tap starts ZWAPThread polling the Wi-Fi name; on a
 * "ZWAP_" network a ShakeManager search reports devices to searchAPHandler. A found DID is stored
 * if new, then its status is requested by broadcast, and the receiver repeats the request until
 * status 1 arrives, then opens WifiConfigActivity. Flags shared by the handlers and the thread,
 * such as load, zwapConn, shakeStart, regFilter and wifiActiLoad, keep each stage from running
 * twice. The DID goes back to the caller as the result.
 */
package com.welteren.c365.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.c365.MyApplication;
import com.welteren.c365.R;
import com.welteren.c365.database.DatabaseManager;
import com.welteren.c365.fragment.DeviceFragment;
import com.welteren.c365.model.DeviceInfo;
import com.welteren.c365.util.DoubleClickAble;
import com.welteren.c365.util.LogManager;
import com.welteren.c365.util.NetworkUtils;
import com.welteren.c365.util.ToastUtil;
import com.welteren.c365.view.CustomDialog;
import com.welteren.c365.view.TimerCountdownView;
import com.welteren.gcd10000.core.shake.ShakeManager;
import com.welteren.gcd10000.global.FList;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 添加设备界面（AP 方式）
 */
public class DeviceAddTypeAPActivity extends BaseActivity implements View.OnClickListener {

    private ImageView ivBack;
    private TextView tvTitle, tvStatus, tvWifiTip, tvTip, tvWifi;
    private ImageView ivLamb, ivWifi, ivConn;
    private LinearLayout layoutLamb, layoutStatus, layoutWifi;
    private static final int REQUEST_CODE_AP_SET = 1;
    /**
     * Action that refreshDeviceStatus broadcasts to ask for a device's status; the answer comes
     * back under RET_UPDATE_DEVICE_STATUS_SUCCESS, which the receiver below listens for.
     */
    private String UPDATE_DEVICE_STATUS_SUCCESS = "DevicevEditActivity_UPDATE_DEVICE_STATUS_SUCCESS";
    private String RET_UPDATE_DEVICE_STATUS_SUCCESS = "DeviceFragment_RET_UPDATE_DEVICE_STATUS_SUCCESS";
    private CustomDialog dialog;
    /**
     * Seconds left before the Wi-Fi button unlocks; the timer task sends it and then decrements it
     * once a second, so the handler sees 5, 4, 3, 2, 1 and then 0.
     */
    private int count = 5;
    private Timer mtimer;

    private Handler timerHandler;
    private boolean load = false;
    /**
     * Set by uiHandler on the first message 1 after a disconnect and cleared on message 2; onClick
     * uses it to choose between opening Wi-Fi settings and restarting this screen.
     */
    private boolean zwapConn = false;
    /**
     * The polling thread sees "ZWAP_" every 300 ms, so this flag makes it start the ShakeManager
     * search only once.
     */
    private boolean shakeStart = false;
    /**
     * DID of the device being added; it stays empty until a search result arrives, and only a
     * non-empty value is returned to the caller.
     */
    private String curDid = "";
    private String curWifi = "";
    /**
     * Lets regFilter register the receiver at most once, and lets onDestroy unregister it only if
     * it was registered.
     */
    private boolean regFilter = false;
    /**
     * Set when WifiConfigActivity is launched; later status replies are then ignored, so that
     * screen is not opened twice.
     */
    private boolean wifiActiLoad = false;

    /**
     * Any status other than 1 sends a new request for curDid, so requests repeat until the device
     * reports 1. Then the timer dialog closes and WifiConfigActivity starts for that DID.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (RET_UPDATE_DEVICE_STATUS_SUCCESS.equals(action)) {
                int status = intent.getIntExtra("status", -1);
                if (wifiActiLoad) {
                    return;
                }
                if (status != 1 || wifiActiLoad || DeviceAddTypeAPActivity.this == null
                        || isFinishing()) {
                    refreshDeviceStatus(curDid);
                    return;
                }
                ToastUtil.showToast(DeviceAddTypeAPActivity.this,
                        getString(R.string.deviceonline));
                dialog.dismiss();
                Intent acintent = new Intent(DeviceAddTypeAPActivity.this,
                        WifiConfigActivity.class);
                acintent.putExtra("did", curDid);
                // That screen's result arrives in onActivityResult under REQUEST_CODE_AP_SET,
                // which closes this one.
                startActivityForResult(acintent, REQUEST_CODE_AP_SET);
                wifiActiLoad = true;
            }
        }

    };

    /**
     * Receives ShakeManager search results; what 18 carries a JSON text with "ip" and "DID"
     * fields.
     */
    private Handler searchAPHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String ip, did;
            switch (msg.what) {
                case 18: // 搜索到设备
                    Object ob = msg.obj;
                    String mStr = ob.toString();
                    if (TextUtils.isEmpty(mStr)) {
                        return;
                    }
                    try {
                        JSONObject json = new JSONObject(mStr);
                        ip = json.getString("ip");
                        did = json.getString("DID");

                        if (TextUtils.isEmpty(did)) {
                            return;
                        }

                        if (TextUtils.isEmpty(ip)) {
                            return;
                        }

                        // A DID passes when its characters 1 to 4 are "ZWYZ" or "GLSP", or when it
                        // is exactly 20 characters long. A DID shorter than 5 characters throws
                        // here, and the catch below logs it.
                        if (!("ZWYZ".equals(did.substring(1, 5)) || did.length() == 20 || "GLSP".equals(did.substring(1, 5)))) {
                            return;
                        }

                        // A device already in FList is not stored again; only its status is
                        // requested.
                        if (FList.getInstance().isLocalDevice(did)) {
                            // 设备已经添加到客户端
                            curDid = did;
                            refreshDeviceStatus(curDid);
                            return;
                        }

                        // Only a DID that is not 20 characters long, with an ip of at most 15
                        // characters, is stored. A 20-character DID that passed the check above is
                        // acted on only when it is already in FList.
                        if (did.length() != 20 && ip.length() <= 15) {
                            curDid = did;
                            getAPDevice(did);
                        }
                    } catch (Exception e) {
                        LogManager.i("TAG", e.getMessage());
                    }
                    break;
            }
        }
    };

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    break;

            }
        }
    };

    private Handler uiHandler;

    private static final int TIME_OUT = 0;

    @Override
    public void setContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_device_ap_alarm);
    }

    @Override
    public void setUpView() {

        ivBack = (ImageView) findViewById(R.id.iv_left_back);
        tvTitle = (TextView) findViewById(R.id.tv_top_title);
        tvStatus = (TextView) findViewById(R.id.ap_status_tv);
        tvWifiTip = (TextView) findViewById(R.id.acti_ap_status_tv);
        tvTip = (TextView) findViewById(R.id.acti_ap_tip_tv);
        layoutLamb = (LinearLayout) findViewById(R.id.layout_lamb);
        layoutStatus = (LinearLayout) findViewById(R.id.layout_status);
        tvWifi = (TextView) findViewById(R.id.acti_add_ap_lamb_wifi_tv);
        layoutWifi = (LinearLayout) findViewById(R.id.acti_add_ap_lamb_wifi);
        ivLamb = (ImageView) findViewById(R.id.acti_add_ap_lamb);
        ivLamb.setImageResource(R.drawable.ap_lamb);
        ivWifi = (ImageView) findViewById(R.id.ap_wifi_iv);
        ivConn = (ImageView) findViewById(R.id.acti_ap_conn);
        tvTitle.setText(R.string.add_type_ap_set);
        ivBack.setBackgroundResource(R.drawable.top_back_left_selector);
        // The cast requires ap_lamb to be an animation drawable; starting it animates the lamp
        // while the user waits.
        AnimationDrawable recordAnimation = (AnimationDrawable) ivLamb
                .getDrawable();
        recordAnimation.start();


        tvWifi.setTextColor(getResources().getColor(R.color.gray_bg));
        // Shows the starting count of 5; from the first tick the timer replaces this text with its
        // own countdown.
        tvWifi.setText(tvWifi.getText().toString() + " 5 s");
        // The button stays disabled, with no click listener, until the countdown reaches 0.
        layoutWifi.setEnabled(false);
    }

    @Override
    public void setUpListeners() {

        ivBack.setOnClickListener(this);

        timerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int what = msg.what;
                // what is the remaining count. At 0 the timer is cancelled, count is held at 0,
                // and the button is enabled and given this activity as its listener.
                if (what <= 0) {
                    count = 0;
                    tvWifi.setText(getString(R.string.add_type_ap_alarm));
                    tvWifi.setTextColor(getResources().getColor(R.color.login_button_background));
                    mtimer.cancel();
                    layoutWifi.setEnabled(true);
                    layoutWifi.setOnClickListener(DeviceAddTypeAPActivity.this);
                } else {
                    tvWifi.setText(getString(R.string.add_type_ap_alarm_no) + " " + what + " s");

                }

            }
        };

        // Fed by ZWAPThread every 300 ms: message 1 means the phone is on a "ZWAP_" network, and
        // message 2 means it is not.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                int what = msg.what;
                if (1 == what) {
                    // ZWAPThread sends message 1 on every poll, but the zwapConn check limits the
                    // connected view and the timer dialog to the first one after each disconnect.
                    if (!zwapConn) {
                        tvStatus.setText(curWifi);
                        ivConn.setBackgroundResource(R.drawable.ap_conn);
                        tvWifi.setText(getString(R.string.ctxReconnect));
                        tvWifi.setTextColor(getResources().getColor(R.color.login_button_background));
                        zwapConn = true;
                        if (DeviceAddTypeAPActivity.this == null || isFinishing()) {
                            return;
                        }

                        showDialog();
                    }
                } else if (2 == what) {
                    // Message 2 closes any open timer dialog and leaves zwapConn false, so the
                    // next message 1 shows a fresh dialog.
                    zwapConn = true;
                    tvStatus.setText(getString(R.string.tips_wifi_disconnect));
                    tvWifi.setText(getString(R.string.add_type_ap_wifi_tip2));
                    tvWifi.setTextColor(getResources().getColor(R.color.black));
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    zwapConn = false;
                }
            }
        };
        mtimer = new Timer("timer_verify_code");
        // The task runs at once and then every 1000 ms on the timer's own thread, so the UI change
        // goes through timerHandler.
        mtimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = (count--);
                timerHandler.sendMessage(message);
            }
        }, 0, 1000);

    }

    @Override
    public void onClick(View v) {
        if (!DoubleClickAble.isFastDoubleClick()) {
            switch (v.getId()) {
                case R.id.iv_left_back:
                    if (curDid.length() > 0) {
                        Intent intent = new Intent();
                        intent.putExtra("DID", curDid);
                        setResult(RESULT_OK, intent);
                    }
                    finish();
                    break;
                case R.id.acti_add_ap_lamb_wifi:
                    // The first tap switches to the Wi-Fi instructions and starts polling; setting
                    // load keeps a later tap from starting a second thread.
                    if (!load) {
                        layoutLamb.setVisibility(View.GONE);
                        ivWifi.setVisibility(View.VISIBLE);
                        tvTip.setText("");
                        tvWifiTip.setText(getString(R.string.add_type_ap_wifi_tip1));
                        tvStatus.setText(getString(R.string.tips_wifi_disconnect));
                        tvWifi.setText(getString(R.string.add_type_ap_wifi_tip2));
                        tvWifi.setTextColor(getResources().getColor(R.color.black));
                        load = true;
                        new ZWAPThread().start();
                    } else {
                        // Later taps open the system Wi-Fi settings while the phone is off the
                        // device network. Once connected, they restart this screen from the
                        // countdown.
                        if (!zwapConn) {
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        } else {
                            startActivity(new Intent(DeviceAddTypeAPActivity.this, DeviceAddTypeAPActivity.class));
                            finish();
                        }

                    }
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // regFilter is checked first.
        if (receiver != null&&regFilter) {
            // 注销广播
            unregisterReceiver(receiver);
            receiver = null;
        }

        // Stops a search that is still running, so that it posts no more results to
        // searchAPHandler.
        if (ShakeManager.getInstance().isShaking()) {
            ShakeManager.getInstance().stopShaking();
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Saves the device with nickname "AP", account "admin", an empty password, notification 3 and
     * channel 0. It builds a DeviceInfo from the returned row id, adds it to FList and requests
     * its status. It uses curDid, which the caller sets to dev_uid just before.
     */
    private void getAPDevice(String dev_uid) {
        int event_notification = 3;
        int camera_channel = 0;
        String view_acc = "admin";
        String view_pwd = "";
        String dev_nickname = "AP";

        if (DeviceAddTypeAPActivity.this != null && !isFinishing()) {
            DatabaseManager manager = new DatabaseManager(this);
            long db_id = manager.addDevice(dev_nickname, curDid, "", "",
                    view_acc, view_pwd, event_notification, camera_channel);
            ToastUtil.showToast(DeviceAddTypeAPActivity.this,
                    getString(R.string.tips_add_camera_ok));
            DeviceInfo dev = new DeviceInfo(db_id, dev_nickname, curDid,
                    view_acc, view_pwd, 0, event_notification, camera_channel);

            // FList keeps a "localDevice" placeholder entry after the devices; an empty list gets
            // the new device and then a fresh placeholder.
            if (FList.getInstance().size() == 0) {
                DeviceInfo localDeviceInfo = new DeviceInfo(0, "localDevice",
                        "localDevice", "", "", -1, -1, -1);

                FList.getInstance().add(dev);
                FList.getInstance().add(localDeviceInfo);

            } else {
                DeviceInfo localDeviceInfo = new DeviceInfo(0, "localDevice",
                        "localDevice", "", "", -1, -1, -1);
                // An existing placeholder is removed and then added again after the new device, so
                // it stays behind the devices.
                if (FList.getInstance().list().contains(localDeviceInfo)) {
                    FList.getInstance().deleteCloudDevice(localDeviceInfo);
                }
                FList.getInstance().add(dev);
                FList.getInstance().add(localDeviceInfo);
            }
            refreshDeviceStatus(curDid);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            // Whatever the result code, returning from Wi-Fi setup ends this screen, and the DID
            // is returned when one was found.
            case REQUEST_CODE_AP_SET:
                if (curDid.length() > 0) {
                    Intent intent = new Intent();
                    intent.putExtra("DID", curDid);
                    setResult(RESULT_OK, intent);
                }
                finish();
                break;

        }
    }

    /**
     * Registers the reply receiver on first use, then broadcasts a status request for the DID
     * through the application context; the reply arrives in receiver.
     */
    private void refreshDeviceStatus(String did) {
        if (DeviceAddTypeAPActivity.this != null && !this.isFinishing()) {
            regFilter();
            Intent mIntent = new Intent();
            mIntent.putExtra("DID", did);
            mIntent.setAction(UPDATE_DEVICE_STATUS_SUCCESS);
            MyApplication.app.sendBroadcast(mIntent);
        }
    }

    public void regFilter() {
        if (!regFilter) {
            // 注册广播
            final IntentFilter filter = new IntentFilter();
            filter.addAction(RET_UPDATE_DEVICE_STATUS_SUCCESS);
            registerReceiver(receiver, filter);
            regFilter = true;
        }
    }

    /**
     * Opens a countdown dialog that touches outside cannot close. When the countdown reports
     * arrival it shows a timeout toast and closes; an online status or message 2 closes it sooner.
     */
    private void showDialog() {
        dialog = new CustomDialog(DeviceAddTypeAPActivity.this,
                R.style.CommonDialogStyle, R.layout.dialog_timer);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.show();
        TimerCountdownView view = (TimerCountdownView) dialog
                .findViewById(R.id.dialog_timer_timer);
        final TextView tvTime = (TextView) dialog.findViewById(R.id.dialog_timer_tv);
        tvTime.setTextColor(getResources().getColor(R.color.login_button_background));
        view.setMaxTime(1);
        view.updateView();
        view.addCountdownTimerListener(new TimerCountdownView.CountdownTimerListener() {
            @Override
            public void onCountDown(String time) {
                tvTime.setText(time);
            }

            @Override
            public void onTimeArrive(boolean isArrive) {
                if (!isArrive) {
                    return;
                }

                if (DeviceAddTypeAPActivity.this == null || isFinishing()) {
                    return;
                }

                ToastUtil.showToast(DeviceAddTypeAPActivity.this,
                        getString(R.string.channel_request_timeout));
                dialog.dismiss();
            }
        });
    }

    /**
     * Runs on its own thread, so every screen change goes through uiHandler as message 1 or 2.
     */
    private class ZWAPThread extends Thread {

        @Override
        public void run() {
            // Polls the Wi-Fi name until the screen is destroyed.
            while (!isDestroyed()) {
                curWifi = NetworkUtils.getWifiName(getApplicationContext());
                // It waits 300 ms between checks.
                if (curWifi.startsWith("ZWAP_")) {
                    Message message = new Message();
                    message.what = 1;
                    uiHandler.sendMessage(message);
                    // 启动AP查询
                    if (!shakeStart) {
                        ShakeManager.getInstance().setHandler(searchAPHandler);
                        // ShakeManager gets the 35000 search time and posts each device it finds
                        // to searchAPHandler.
                        ShakeManager.getInstance().setSearchTime(35000);
                        ShakeManager.getInstance().shaking();
                        shakeStart = true;
                    }
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                    }
                } else {
                    Message message = new Message();
                    message.what = 2;
                    uiHandler.sendMessage(message);
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        }

    }

    private CustomDialog addDialog;
    private EditText etNikename, etPwd, etUsername;

    /**
     * Builds the add dialog only once, filling in the DID, username "admin" and a nickname from
     * DeviceFragment.getDidNumber; its confirm button only closes the dialog.
     */
    private void showAddDialog() {
        if (addDialog == null) {
            addDialog = new CustomDialog(DeviceAddTypeAPActivity.this,
                    R.style.CommonDialogStyle, R.layout.dialog_ap_add);
            addDialog.setCanceledOnTouchOutside(false);
            addDialog.setCancelable(false);
            addDialog.show();
            etNikename = (EditText) addDialog.findViewById(R.id.app_add_nikename_et);
            etPwd = (EditText) addDialog.findViewById(R.id.ap_add_pwd_et);
            etUsername = (EditText) addDialog.findViewById(R.id.ap_add_username_et);
            TextView tvDid = (TextView) addDialog.findViewById(R.id.app_add_did_tv);
            tvDid.setText(curDid);
            etUsername.setText("admin");
            etNikename.setText(DeviceFragment.getDidNumber(curDid));
            addDialog.findViewById(R.id.ap_add_sure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addDialog.dismiss();
                }
            });
        }

    }
}
