/*
 * Lets the user pick the Wi-Fi network a device (identified by the "did" extra) should join, or
 * switch that device into AP mode. setUpListeners registers the broadcast receiver and fires the
 * device requests; each reply arrives as a broadcast and is handled in the receiver, which fills
 * the AP list, the network labels, and the mac and random values needed before a Wi-Fi set can be
 * sent. A shared waiting dialog is shown through the handler with a 10-second timeout, which each
 * matching reply cancels. Successful network/password pairs are kept in preferences as
 * "name_apwifipassword" strings, capped at ten.
 */
package com.welteren.c365.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welteren.c365.MyApplication;
import com.welteren.c365.R;
import com.welteren.c365.adapter.WifiConfigAdapter;
import com.welteren.c365.util.Base64Util;
import com.welteren.c365.util.DoubleClickAble;
import com.welteren.c365.util.NetworkUtils;
import com.welteren.c365.util.SharedPreferenceUtil;
import com.welteren.c365.view.WifiCustomDialog;
import com.welteren.gcd10000.core.entity.APListVO;
import com.welteren.gcd10000.core.entity.NetworkVO;
import com.welteren.gcd10000.core.global.DevicesManage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The click handlers send commands, the receiver consumes the replies, and the result screen is
 * opened through startActivity2class.
 */
public class NetWorkConfigActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Device id taken from the launching intent; every DevicesManage request and result extra is
     * keyed by it, and AP-list replies for other ids are ignored.
     */
    private String did;

    /**
     * Action used both to finish this screen when it is received and as the broadcast that
     * wifiSetFinish sends.
     */
    public static final String SET_APDEVICE_SUCCESS = "SET_APDEVICE_SUCCESS";
    private ImageView mLeftBtn, mRightBtn, wifiRefresh;
    private TextView mTitle;
    private ListView m_listView;
    private WifiConfigAdapter wifiConfigAdapter;
    /**
     * Non-cancelable waiting dialog shared by every request; shown by GET_WIFI_INFO_PREPARE and
     * dismissed by a reply or by the timeout.
     */
    private Dialog exitDialog;
    /**
     * Backing list of the adapter; it is cleared and refilled in place, so the adapter keeps the
     * same reference.
     */
    private List<APListVO> m_APListVOs;
    private TextView ntworkType,ntworkMode;
    private Button setAPMode;
    private LinearLayout ll_setAPMode;
    /**
     * wifiName is the SSID last tapped and wifiPassword the one last typed; both are compared and
     * stored when the set-Wi-Fi reply arrives.
     */
    private String wifiName, wifiPassword;
    /**
     * MAC of the device's wireless interface, taken from the netcfg reply; it is needed for
     * getWifiInfo and setWifiInfo and is checked against the set reply.
     */
    private String mac;
    /**
     * Value from the Wi-Fi info reply; it prefixes the encoded password and must come back
     * unchanged in the set reply for the result to count as a success.
     */
    private String random;
    /**
     * SSID the device is currently on, used to mark its entry as selected.
     */
    private String CurrentwifiName;


    /**
     * Handler message codes: PREPARE starts the wait, FINISHED reports a timeout.
     */
    private static final int GET_WIFI_INFO_PREPARE = 130;
    private static final int GET_WIFI_INFO_FINISHED = 140;

    @Override
    public void setContentView(Bundle savedInstanceState) {
        // Called by BaseActivity in place of the usual onCreate layout setup.
        setContentView(R.layout.activity_net_work_config);

    }

    @Override
    public void setUpView() {
        mLeftBtn = (ImageView) findViewById(R.id.iv_left_back);
        mRightBtn = (ImageView) findViewById(R.id.iv_right_back);
        mTitle = (TextView) findViewById(R.id.tv_top_title);
        wifiRefresh = (ImageView) findViewById(R.id.iv_wifiRefresh);
        m_listView = (ListView) findViewById(R.id.lv_wifi_info);
        ntworkType = (TextView) findViewById(R.id.tv_network_type);
        ntworkMode = (TextView) findViewById(R.id.tv_network_mode);
        setAPMode = (Button) findViewById(R.id.btn_setAPMode);
        ll_setAPMode=(LinearLayout) findViewById(R.id.ll_setAPMode);
    }

    /**
     * Parallel lists: entry i of ap_wifiNameLists is the network name part of saved entry i, so an
     * index found by name in one list selects the stored string in the other.
     */
    private List<String> wifiNameAndPasswordLists;
    private List<String> ap_wifiNameLists;
    @Override
    public void setUpListeners() {
        mLeftBtn.setBackgroundResource(R.drawable.top_back_left_selector);
        mLeftBtn.setOnClickListener(this);
        mRightBtn.setVisibility(View.GONE);
        mTitle.setText(getString(R.string.dev_wifi_set));
        wifiRefresh.setOnClickListener(this);
        // The receiver is registered before any request goes out, so no reply can come before it
        // is listening.
        regFilter();
        m_APListVOs = new ArrayList<>();
        wifiConfigAdapter = new WifiConfigAdapter(this, m_APListVOs);
        m_listView.setAdapter(wifiConfigAdapter);
        m_listView.setOnItemClickListener(this);
        setAPMode.setOnClickListener(this);
        // The dialog is created once and reused for every later request.
        if (exitDialog == null) {
            exitDialog = new Dialog(this, R.style.CommonDialogStyle);
            exitDialog.setContentView(R.layout.dialog_layout);
            exitDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            exitDialog.setCancelable(false);
        }
        Intent intent = getIntent();
        if (intent != null) {
            String did = intent.getStringExtra("did");
            this.did = did;
            if (did != null) {
                // The wait starts only when a device id is present; without it no AP-list request
                // is sent.
                handler.sendEmptyMessage(GET_WIFI_INFO_PREPARE);
                //发送获取AP列表的请求
                DevicesManage.getInstance().getAPList(did);
            }
        }
        // The AP-mode button row becomes visible only when the phone's current Wi-Fi name does not
        // start with "ZWAP_".
        boolean flag = NetworkUtils.getWifiName(getApplicationContext()).startsWith("ZWAP_");
        if(!flag){
            ll_setAPMode.setVisibility(View.VISIBLE);
        }
        //发送获取网卡信息的请求
        DevicesManage.getInstance().getNetcardInfo(did);
        //发送获取网络配置信息的请求
        DevicesManage.getInstance().getNetcfg(did);
        // Each saved string has the form name + "_apwifi" + password; e.g. "Home_apwifisecret"
        // gives the name "Home". The split uses the first "_apwifi".
        wifiNameAndPasswordLists = SharedPreferenceUtil.loadArray(getApplicationContext());
        ap_wifiNameLists = new ArrayList<>();
        for (String name : wifiNameAndPasswordLists) {
            String ap_wifiname = name.substring(0, name.indexOf("_apwifi"));
            ap_wifiNameLists.add(ap_wifiname);
        }
    }

    @Override
    public void onClick(View v) {
        // Taps that come too soon after the previous one are dropped, so a request cannot be sent
        // twice by a double tap.
        if(DoubleClickAble.isFastDoubleClick()){
            return;
        }
        int id = v.getId();
        switch (id) {
            case R.id.iv_left_back:
                finish();
                break;
            case R.id.iv_wifiRefresh:
                // Refresh shows the wait dialog and its 10-second timeout before asking for the AP
                // list again.
                handler.sendEmptyMessage(GET_WIFI_INFO_PREPARE);
                //发送获取AP列表的请求
                DevicesManage.getInstance().getAPList(did);
                break;
            case R.id.btn_setAPMode:
                AlertDialog.Builder builder=new AlertDialog.Builder(this);
                builder.setMessage(getText(R.string.tips_switch_ap_confirm))
                        .setTitle(getText(R.string.tips_ap_setting))
                        .setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                //发送Ape切换到AP模式的命令
                                handler.sendEmptyMessage(GET_WIFI_INFO_PREPARE);
                                DevicesManage.getInstance().enterAPMode(did);
                            }
                        }).setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
                break;
        }
    }

    /**
     * Lists every reply action the receiver handles; an action missing here would never reach
     * onReceive.
     */
    private void regFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_GET_AP_LIST");
        filter.addAction("com.welteren.gcd10000.RET_GET_WIFI_INFO");
        filter.addAction("com.welteren.gcd10000.RET_SET_WIFI_INFO");
        filter.addAction("com.welteren.gcd10000.RET_ENTER_AP_MODE");
        filter.addAction("com.welteren.gcd10000.RET_GET_NETWORK_INFO");
        filter.addAction("com.welteren.gcd10000.RET_GET_NETCFG");
        filter.addAction(SET_APDEVICE_SUCCESS);
        // The overload taking RECEIVER_NOT_EXPORTED exists from API 33; it keeps other apps from
        // delivering these actions to the receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver,filter);
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver must be removed before the activity goes away, or Android reports a leaked
        // receiver.
        if(receiver!=null){
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //点击了某个wifi条目
        APListVO apListVO = m_APListVOs.get(position);
        wifiName = m_APListVOs.get(position).getSsid();
        // A network already marked as current is not offered again; a network with a saved
        // password opens the dialog already filled in.
        if (apListVO.isSelected()) {
            Toast.makeText(this, R.string.wireSelected, Toast.LENGTH_LONG).show();
        } else if (apListVO.isSavePassword()) {
            // Looks up the saved string through the parallel name list; e.g. for "Home", index 3
            // in ap_wifiNameLists selects "Home_apwifisecret" and the password becomes "secret".
            final String wifiNameAndPassword = wifiNameAndPasswordLists.get(ap_wifiNameLists.indexOf(wifiName));
            wifiPassword = wifiNameAndPassword.substring(wifiNameAndPassword.indexOf("_apwifi") + "_apwifi".length());
            showAlertDialog(wifiName, wifiPassword);
        } else {
            showAlertDialog(wifiName, "");
        }
    }

    //当用户点击某个wifi时，需要输入wifi密码
    public void showAlertDialog(String message, String password) {
        final WifiCustomDialog.Builder builder = new WifiCustomDialog.Builder(NetWorkConfigActivity.this);
        builder.setMessage(message);
        builder.setTitle(getString(R.string.input_wifi_password));
        builder.setPositiveButton(R.string.confirm,
                new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        wifiPassword = builder.getWifiPassword();

                        // An empty password only shows a toast; the request is not sent.
                        if (wifiPassword == null || wifiPassword.equals("")) {
                            Toast.makeText(NetWorkConfigActivity.this, R.string.wifi_input_password, Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            dialog.dismiss();
                            //发送Ape设置WIFI的命令
                            String pws = random + ":" + wifiPassword;
                            DevicesManage.getInstance().setWifiInfo(did, mac, wifiName, random, Base64Util.encode(pws.getBytes()));
                            // The wait and timeout start after the command is sent; the set reply
                            // dismisses them.
                            handler.sendEmptyMessage(GET_WIFI_INFO_PREPARE);
                        }

                    }
                });

        builder.setNegativeButton(R.string.btnCancel,
                new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        WifiCustomDialog wifiDialog = builder.create();
        // The password is filled in after create(), so the created dialog is already built when
        // the text is set.
        if (!password.equals("")) {
            builder.setWifiPassword(password);
        }
        wifiDialog.show();
        // After 150 ms a one-shot Timer asks the dialog to show the keyboard and then cancels
        // itself, so the timer thread ends.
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
     * Broadcasts SET_APDEVICE_SUCCESS with the device id app-wide and closes this screen.
     */
    private void wifiSetFinish() {
        Intent mIntent = new Intent();
        mIntent.putExtra("DID", did);
        mIntent.setAction(SET_APDEVICE_SUCCESS);
        MyApplication.app.sendBroadcast(mIntent);
        finish();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String result = intent.getStringExtra("result");
            switch (action) {
                case "com.welteren.gcd10000.RET_GET_AP_LIST":
                    if ("ok".equals(result)) {
                        String ap_did = intent.getStringExtra("DID");
                        // Replies for another device are ignored, and their wait dialog and
                        // timeout stay active.
                        if (ap_did.equals(did)) {
                            exitDialog.dismiss();
                            // Cancels the pending timeout so it cannot report failure after a good
                            // reply.
                            handler.removeCallbacks(runnable);
                            ArrayList<APListVO> APListVOs =
                                    (ArrayList<APListVO>) intent.getSerializableExtra("apList");
                            //集合去重
                            Set<APListVO> apSetVOs = new HashSet<>();
                            apSetVOs.addAll(APListVOs);

                            m_APListVOs.clear();
                            m_APListVOs.addAll(apSetVOs);
                            //首先获得保存密码的WIFI名称
                            for (APListVO apListVO : m_APListVOs) {
                                String wifiname = apListVO.getSsid();
                                // Networks with a stored password are flagged so a tap can prefill
                                // the dialog.
                                if (ap_wifiNameLists.contains(wifiname)) {
                                    apListVO.setSavePassword(true);
                                }
                            }
                            Collections.sort(m_APListVOs, new WifiConfigActivity.WifiComparatorUp());

                            wifiConfigAdapter.notifyDataSetChanged();
                            //获得当前连接的wifi名称
                            showCurrentWifi();
                            if (m_APListVOs.size() == 0) {
                                Toast.makeText(NetWorkConfigActivity.this,
                                        R.string.no_get_wifi, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(NetWorkConfigActivity.this,
                                        R.string.get_wifi_success, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case "com.welteren.gcd10000.RET_GET_WIFI_INFO":
                    if ("ok".equals(result)) {
                        // Stores the random value and current SSID for the later set command and
                        // the selected mark.
                        random = intent.getStringExtra("random");
                        CurrentwifiName = intent.getStringExtra("ssid");
                        showCurrentWifi();
                    }
                    break;
                case "com.welteren.gcd10000.RET_SET_WIFI_INFO":
                    if ("ok".equals(result)) {
                        exitDialog.dismiss();
                        handler.removeCallbacks(runnable);
                        String retAPmac = intent.getStringExtra("mac");
                        String retSsid = intent.getStringExtra("ssid");
                        String retRandom = intent.getStringExtra("random");
                        // Counts as success only when mac, SSID and random all match what this
                        // screen sent; any mismatch, or a reply other than "ok", opens the failure
                        // result.
                        if (retAPmac.equals(mac) && retSsid.equals(wifiName) && retRandom.equals(random)) {
                            String wifiNameAndPassword=wifiName+"_apwifi"+wifiPassword;
                            // An exact pair already saved needs no write; a known name with a new
                            // password replaces its entry at the same index in both lists.
                            if(!wifiNameAndPasswordLists.contains(wifiNameAndPassword)){
                                if(ap_wifiNameLists.contains(wifiName)){
                                    wifiNameAndPasswordLists.set(ap_wifiNameLists.indexOf(wifiName),wifiNameAndPassword);
                                }
                                else{
                                    // At ten or more entries the oldest (index 0) is dropped from
                                    // both lists before the new one is added, e.g. ten saved
                                    // entries stay ten: entry 0 goes and the new pair is added
                                    // last.
                                    if(wifiNameAndPasswordLists.size()>=10){
                                        wifiNameAndPasswordLists.remove(0);
                                        ap_wifiNameLists.remove(0);
                                    }
                                    wifiNameAndPasswordLists.add(wifiNameAndPassword);
                                    ap_wifiNameLists.add(wifiName);
                                }
                                // Only this write persists the list; changes kept in memory would
                                // otherwise be lost.
                                SharedPreferenceUtil.saveArray(getApplicationContext(),wifiNameAndPasswordLists);
                            }
                            startActivity2class(true,false);
                        }
                        else {
                            startActivity2class(false,false);
                        }
                    }
                    else{
                        startActivity2class(false,false);
                    }
                    break;
                case "com.welteren.gcd10000.RET_ENTER_AP_MODE":
                    // The wait is ended whatever the result, and the result screen is opened with
                    // isSetAP true.
                    exitDialog.dismiss();
                    handler.removeCallbacks(runnable);
                    if ("ok".equals(result)) {
                        startActivity2class(true,true);
                    }
                    else{
                        startActivity2class(false,true);
                    }
                    break;
                // Closes this screen when the success action is broadcast.
                case SET_APDEVICE_SUCCESS:
                    finish();
                    break;
                case "com.welteren.gcd10000.RET_GET_NETWORK_INFO":
                    if ("ok".equals(result)) {
                        String netcardType = intent.getStringExtra("netcardType");
                        String apMode=intent.getStringExtra("apMode");
                        // "wifi" and "wired1" map to localized labels; any other type is shown as
                        // received.
                        if(netcardType.equals("wifi")){
                            ntworkType.setText(getString(R.string.wireless));
                        }
                        else if(netcardType.equals("wired1")){
                            ntworkType.setText(getString(R.string.dev_info_type_wire));
                        }
                        else{
                            ntworkType.setText(netcardType);
                        }

                        // Only "AP" and "unknown" are recognized; every other mode is shown as
                        // "STA". The "AP" label also stops showCurrentWifi from marking a network.
                        if(apMode.equals("AP")){
                            ntworkMode.setText("AP");
                        }
                        else if(apMode.equals("unknown")){
                            ntworkMode.setText(getText(R.string.dev_ap_unknown));
                        }
                        else{
                            ntworkMode.setText("STA");
                        }
                    }
                    break;
                case "com.welteren.gcd10000.RET_GET_NETCFG":
                    if ("ok".equals(result)) {
                        ArrayList<NetworkVO> networkVOs = (ArrayList<NetworkVO>) intent.getSerializableExtra("network");
                        // Takes the MAC of the first "wireless" entry and asks for its Wi-Fi info,
                        // whose reply supplies random and the current SSID.
                        for(NetworkVO networkVO:networkVOs){
                            if(networkVO.getType().equals("wireless")){
                                mac=networkVO.getMac();
                                DevicesManage.getInstance().getWifiInfo(did,mac);
                                break;
                            }
                        }
                    }
            }
        }


    };

    /**
     * Drives the waiting dialog on the main thread: PREPARE shows it and posts the timeout
     * runnable for 10 seconds later; FINISHED dismisses it with a timeout toast.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case GET_WIFI_INFO_PREPARE:
                    exitDialog.show();
                    handler.postDelayed(runnable, 10000);
                    break;
                case GET_WIFI_INFO_FINISHED:
                    // The check avoids a timeout toast when a reply already closed the dialog.
                    if (exitDialog.isShowing()) {
                        exitDialog.dismiss();
                        Toast.makeText(NetWorkConfigActivity.this,
                                R.string.channel_request_timeout, Toast.LENGTH_LONG).show();
                    }
                    break;

            }
        }
    };
    /**
     * Timeout check: reports failure only if the dialog is still showing after 10 seconds; replies
     * remove it from the handler with removeCallbacks.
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
     * Marks the first AP whose SSID equals the current one, skipped when the mode label reads
     * "AP". Earlier marks are not cleared, but each AP-list reply replaces the list.
     */
    private void showCurrentWifi(){
        if (CurrentwifiName != null&&!(ntworkMode.getText().toString().equals("AP"))) {
            for (APListVO v : m_APListVOs) {
                if (v.getSsid().equals(CurrentwifiName)) {
                    v.setSelected(true);
                    break;
                }
            }
            wifiConfigAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens WifiConfigResultActivity with the outcome, whether the command was AP mode, and the
     * device id; this screen stays open.
     */
    private void startActivity2class(Boolean isSuccess,boolean isSetAP){
        Intent intent=new Intent(NetWorkConfigActivity.this,WifiConfigResultActivity.class);
        intent.putExtra("setWifiInfo",isSuccess);
        intent.putExtra("isSetAP",isSetAP);
        intent.putExtra("DID",did);
        startActivity(intent);
    }
}
