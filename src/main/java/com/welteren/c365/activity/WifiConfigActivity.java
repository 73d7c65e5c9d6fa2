/*
 * Lets the user pick a Wi-Fi network for the device named by the "did" intent extra and sends the
 * device that network's SSID and password. Setup registers a receiver for the device's reply
 * broadcasts and asks for the access-point list and the network config. The config reply yields
 * the wireless MAC, which is then used to request a random token. Picking a network opens a
 * password dialog, and confirming sends the password prefixed with the token and Base64-encoded.
 * Each request shows a blocking wait dialog that a 10-second timeout closes unless a reply arrives
 * first. A matching set reply saves the SSID and password and opens the result screen.
 */
package com.welteren.c365.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welteren.c365.R;
import com.welteren.c365.adapter.WifiConfigAdapter;
import com.welteren.c365.util.Base64Util;
import com.welteren.c365.util.DoubleClickAble;
import com.welteren.c365.util.SharedPreferenceUtil;
import com.welteren.c365.view.WifiCustomDialog;
import com.welteren.gcd10000.core.entity.APListVO;
import com.welteren.gcd10000.core.entity.NetworkVO;
import com.welteren.gcd10000.core.global.DevicesManage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class WifiConfigActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Handler message codes: PREPARE shows the wait dialog and arms the timeout, and FINISHED is
     * sent when the timeout fires.
     */
    private static final int GET_WIFI_INFO_PREPARE = 130;
    private static final int GET_WIFI_INFO_FINISHED = 140;
    private WifiConfigAdapter wifiConfigAdapter;
    private ListView m_listView;
    private ImageView mLeftBtn;
    private ImageView mRightBtn;
    private TextView mTitle;
    private ImageView wifiRefresh;
    private List<APListVO> m_APListVOs;
    /**
     * Device id from the launching intent; access-point replies are matched against it, and every
     * device request passes it.
     */
    private String did;
    /**
     * MAC of the device's wireless interface, taken from the network config reply and passed to
     * the Wi-Fi info and set requests.
     */
    private String mac;
    private String wifiName;
    private String wifiPassword;
    /**
     * Token from the Wi-Fi info reply; it prefixes the password before encoding and must come back
     * unchanged in the set reply.
     */
    private String random;
    /**
     * Saved entries of the form ssid + "_apwifi" + password, at most 10 of them; for "Home" and
     * "abc" the entry is "Home_apwifiabc".
     */
    private List<String> wifiNameAndPasswordLists;
    /**
     * SSIDs of the saved entries, kept at the same indexes as wifiNameAndPasswordLists so that an
     * SSID's index finds its password.
     */
    private List<String> ap_wifiNameLists;
    /**
     * Non-cancelable wait dialog shown during each device request.
     */
    private Dialog exitDialog;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String result = intent.getStringExtra("result");
            switch (action) {
                case "com.welteren.gcd10000.RET_GET_AP_LIST":
                    if ("ok".equals(result)) {
                        String ap_did = intent.getStringExtra("DID");
                        // Replies for another device are ignored, and the wait dialog and timeout
                        // stay in place for them.
                        if (ap_did.equals(did)) {
                            exitDialog.dismiss();
                            // Cancels the pending timeout so that it cannot report a timeout after
                            // this reply.
                            handler.removeCallbacks(runnable);
                            List<APListVO> APListVOs = (List<APListVO>) intent.getSerializableExtra("apList");
                            // Passing the list through a HashSet removes entries that are equal
                            // under APListVO's equals and hashCode, but it also loses the reply's
                            // order, which the sort below replaces with signal order.
                            Set<APListVO> apSetVOs = new HashSet<APListVO>();
                            apSetVOs.addAll(APListVOs);
                            m_APListVOs.clear();
                            m_APListVOs.addAll(apSetVOs);
                            for (APListVO apListVO : m_APListVOs) {
                                String ssid = apListVO.getSsid();
                                // Networks with a saved password are flagged so that tapping one
                                // prefills its password.
                                if (ap_wifiNameLists.contains(ssid)) {
                                    apListVO.setSavePassword(true);
                                }
                            }
                            Collections.sort(m_APListVOs, new WifiComparatorUp());
                            wifiConfigAdapter.notifyDataSetChanged();
                            if (m_APListVOs.size() == 0) {
                                Toast.makeText(WifiConfigActivity.this, R.string.no_get_wifi, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(WifiConfigActivity.this, R.string.get_wifi_success, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case "com.welteren.gcd10000.RET_GET_WIFI_INFO":
                    if ("ok".equals(result)) {
                        // The token is only stored here; it is used when the user confirms a
                        // password.
                        random = intent.getStringExtra("random");
                    }
                    break;
                case "com.welteren.gcd10000.RET_SET_WIFI_INFO":
                    if ("ok".equals(result)) {
                        exitDialog.dismiss();
                        handler.removeCallbacks(runnable);
                        String retAPmac = intent.getStringExtra("mac");
                        String retSsid = intent.getStringExtra("ssid");
                        String retRandom = intent.getStringExtra("random");
                        // The reply counts as success only if the MAC, SSID and token all equal
                        // what was sent; a mismatch or a non-"ok" result opens the result screen
                        // with failure.
                        if (retAPmac.equals(mac) && retSsid.equals(wifiName) && retRandom.equals(random)) {
                            String saveWifiAndPassword = wifiName + "_apwifi" + wifiPassword;
                            if (!wifiNameAndPasswordLists.contains(saveWifiAndPassword)) {
                                // A known SSID with a new password replaces its entry in place,
                                // keeping the two lists aligned.
                                if (ap_wifiNameLists.contains(wifiName)) {
                                    wifiNameAndPasswordLists.set(ap_wifiNameLists.indexOf(wifiName), saveWifiAndPassword);
                                } else {
                                    // With 10 entries already saved, the oldest one (index 0) is
                                    // dropped from both lists before the new one is added, so the
                                    // cap holds and the indexes stay paired.
                                    if (wifiNameAndPasswordLists.size() >= 10) {
                                        wifiNameAndPasswordLists.remove(0);
                                        ap_wifiNameLists.remove(0);
                                    }
                                    wifiNameAndPasswordLists.add(saveWifiAndPassword);
                                    ap_wifiNameLists.add(wifiName);
                                }
                                // Persisted only when the saved list actually changed.
                                SharedPreferenceUtil.saveArray(getApplicationContext(), wifiNameAndPasswordLists);
                            }
                            startActivity2class(true, false);
                        } else {
                            startActivity2class(false, false);
                        }
                    } else {
                        startActivity2class(false, false);
                    }
                    break;
                case "com.welteren.gcd10000.RET_GET_NETCFG":
                    if ("ok".equals(result)) {
                        List<NetworkVO> networkVOs = (List<NetworkVO>) intent.getSerializableExtra("network");
                        for (NetworkVO networkVO : networkVOs) {
                            // Only the first interface of type "wireless" is used; its MAC then
                            // requests the Wi-Fi info that returns the token.
                            if (networkVO.getType().equals("wireless")) {
                                mac = networkVO.getMac();
                                DevicesManage.getInstance().getWifiInfo(did, mac);
                                break;
                            }
                        }
                    }
                    break;
                // On this broadcast the screen closes itself.
                case "SET_APDEVICE_SUCCESS":
                    WifiConfigActivity.this.finish();
                    break;
            }
        }
    };

    @Override
    public void setContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_wifi_setting);
    }

    @Override
    public void setUpView() {
        mLeftBtn = (ImageView) findViewById(R.id.iv_left_back);
        mRightBtn = (ImageView) findViewById(R.id.iv_right_back);
        mTitle = (TextView) findViewById(R.id.tv_top_title);
        wifiRefresh = (ImageView) findViewById(R.id.iv_wifiRefresh);
        m_listView = (ListView) findViewById(R.id.lv_wifi_info);
    }

    @Override
    public void setUpListeners() {
        mLeftBtn.setBackgroundResource(R.drawable.top_back_left_selector);
        mLeftBtn.setOnClickListener(this);
        mRightBtn.setVisibility(View.GONE);

        mTitle.setText(getString(R.string.dev_wifi_set));
        wifiRefresh.setOnClickListener(this);

        // The receiver registered here is unregistered in onDestroy.
        regFilter();
        m_APListVOs = new ArrayList<APListVO>();
        wifiConfigAdapter = new WifiConfigAdapter(this, m_APListVOs);
        m_listView.setAdapter(wifiConfigAdapter);
        m_listView.setOnItemClickListener(this);
        // dialog
        if (exitDialog == null) {
            exitDialog = new Dialog(this, R.style.CommonDialogStyle);
            exitDialog.setContentView(R.layout.dialog_layout);
            exitDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            exitDialog.setCancelable(false);
        }
        Intent intent = getIntent();
        if (intent != null) {
            did = intent.getStringExtra("did");
            // Without a did, no access-point list is requested and no wait dialog is shown.
            if (did != null) {
                handler.sendEmptyMessage(GET_WIFI_INFO_PREPARE);
                DevicesManage.getInstance().getAPList(did);
            }
        }
        DevicesManage.getInstance().getNetcfg(did);
        wifiNameAndPasswordLists = SharedPreferenceUtil.loadArray(getApplicationContext());
        ap_wifiNameLists = new ArrayList<String>();
        for (String wifiName : wifiNameAndPasswordLists) {
            // Rebuilds the SSID list by cutting each saved entry at its "_apwifi" marker, so
            // "Home_apwifiabc" gives "Home".
            ap_wifiNameLists.add(wifiName.substring(0, wifiName.indexOf("_apwifi")));
        }
    }

    @Override
    public void onClick(View v) {
        if (!DoubleClickAble.isFastDoubleClick()) {
            int clickId = v.getId();
            switch (clickId) {
                case R.id.iv_left_back:
                    finish();
                    break;
                // Refresh repeats the access-point request with the same wait dialog and 10-second
                // timeout.
                case R.id.iv_wifiRefresh:
                    handler.sendEmptyMessage(GET_WIFI_INFO_PREPARE);
                    DevicesManage.getInstance().getAPList(did);
                    break;
            }
        }
    }

    private void regFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_GET_AP_LIST");
        filter.addAction("com.welteren.gcd10000.RET_GET_WIFI_INFO");
        filter.addAction("com.welteren.gcd10000.RET_SET_WIFI_INFO");
        filter.addAction("com.welteren.gcd10000.RET_GET_NETCFG");
        filter.addAction("SET_APDEVICE_SUCCESS");
        registerReceiver(receiver, filter);
    }


    @Override
    protected void onDestroy() {
        if (exitDialog != null) {
            // Dismissed so that the dialog window is not left attached to a destroyed activity.
            exitDialog.dismiss();
        }
        if (receiver != null) {
            this.unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case GET_WIFI_INFO_PREPARE:
                    exitDialog.show();
                    // Arms a 10-second timeout; each reply that dismisses the dialog also removes
                    // this runnable.
                    handler.postDelayed(runnable, 10000);
                    break;
                case GET_WIFI_INFO_FINISHED:
                    // Returns early once the activity is finishing, so no dialog or toast is
                    // touched on a closing screen.
                    if (WifiConfigActivity.this == null || WifiConfigActivity.this.isFinishing()) {
                        return;
                    }
                    // Reported as a timeout only if the dialog is still up, meaning no reply
                    // dismissed it in the meantime.
                    if (exitDialog.isShowing()) {
                        exitDialog.dismiss();
                        Toast.makeText(WifiConfigActivity.this, R.string.channel_request_timeout, Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    };

    /**
     * Fires 10 s after PREPARE and hands off to FINISHED only if the wait dialog is still showing.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (exitDialog.isShowing()) {
                handler.sendEmptyMessage(GET_WIFI_INFO_FINISHED);
            }
        }
    };

    /**
     * Orders access points by signal, strongest first: each signal is parsed as an integer and
     * compared in reverse, so "40" and "75" sort as 75, then 40. A signal that is not an integer
     * string makes parseInt throw.
     */
    public static class WifiComparatorUp implements Comparator<APListVO> {
        @Override
        public int compare(APListVO apListVO1, APListVO apListVO2) {
            return Integer.compare(Integer.parseInt(apListVO2.getSignal()), Integer.parseInt(apListVO1.getSignal()));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes m_APListVOs directly, because that list backs the adapter.
        APListVO apListVO = m_APListVOs.get(position);
        wifiName = m_APListVOs.get(position).getSsid();
        if (apListVO.isSavePassword()) {
            // The SSID's index in ap_wifiNameLists finds its saved entry, and the password is
            // everything after the first "_apwifi", so "Home_apwifiabc" yields "abc".
            String wifiNameAndPassword = wifiNameAndPasswordLists.get(ap_wifiNameLists.indexOf(wifiName));
            wifiPassword = wifiNameAndPassword.substring(wifiNameAndPassword.indexOf("_apwifi") + "_apwifi".length());
            showAlertDialog(wifiName, wifiPassword);
        } else {
            showAlertDialog(wifiName, "");
        }
    }

    /**
     * this uses WifiCustomDialog
     */
    public void showAlertDialog(String message, String password) {
        // message is the SSID shown in the dialog, and a non-empty password prefills the input.
        final WifiCustomDialog.Builder builder = new WifiCustomDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle(getString(R.string.input_wifi_password));
        builder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        wifiPassword = builder.getWifiPassword();
                        // An empty password leaves the dialog open and shows a prompt.
                        if (wifiPassword == null || wifiPassword.equals("")) {
                            Toast.makeText(WifiConfigActivity.this, R.string.wifi_input_password, Toast.LENGTH_LONG).show();
                        } else {
                            dialog.dismiss();
                            // The device receives Base64 of token + ":" + password; token "r1"
                            // with password "abc" encodes "r1:abc". random holds the value from
                            // the latest Wi-Fi info reply.
                            String password = random + ":" + wifiPassword;
                            DevicesManage.getInstance().setWifiInfo(did, mac, wifiName, random, Base64Util.encode(password.getBytes()));
                            // The wait dialog and timeout cover the set request until its reply
                            // arrives.
                            handler.sendEmptyMessage(GET_WIFI_INFO_PREPARE);
                        }
                    }
                });

        builder.setNegativeButton(R.string.btnCancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                    }
                });
        final WifiCustomDialog customDialog = builder.create();
        if (!password.equals("")) {
            builder.setWifiPassword(password);
        }
        customDialog.show();
        // Shows the keyboard after 150 ms, once the dialog is on screen; the timer cancels itself
        // after its single run, which ends its thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                builder.showKeyboard();
                timer.cancel();
            }
        }, 150);
    }

    /**
     * Opens the result screen with the success flag, the isSetAP flag and the device id; every
     * call in this file passes false for isSetAP. This activity stays open until the
     * SET_APDEVICE_SUCCESS broadcast closes it.
     */
    private void startActivity2class(Boolean isSuccess, boolean isSetAP) {
        Intent intent = new Intent(this, WifiConfigResultActivity.class);
        intent.putExtra("setWifiInfo", isSuccess);
        intent.putExtra("isSetAP", isSetAP);
        intent.putExtra("DID", did);
        startActivity(intent);
    }
}
