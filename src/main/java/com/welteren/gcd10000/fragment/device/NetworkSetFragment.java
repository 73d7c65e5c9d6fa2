/*
 * Lets the user view and change a device's wired or wireless network settings and switch the
 * device into soft AP mode. setUpView registers the broadcast receiver, shows a loading dialog and
 * starts a one-second timer whose first tick asks DevicesManage for the config. The RET_GET_NETCFG
 * broadcast cancels that timer and fills the form; without it the screen closes after the fifth
 * tick. setNetCfg validates the form and sends it back, and the answer arrives as RET_SET_NETCFG.
 * The receiver, the timers and the dialog callbacks share progressShow and pd, so whichever path
 * finishes first dismisses the loading dialog.
 */
package com.welteren.gcd10000.fragment.device;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.welteren.core.utils.FieldUtils;
import com.welteren.core.utils.Toast;
import com.welteren.core.utils.ValidateUtil;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.entity.NetworkVO;
import com.welteren.gcd10000.fragment.BaseFragment;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.module.utils.PublicFunction;
import com.lingdian.common.tools.util.Tools;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

public class NetworkSetFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Each pair of boxes acts as a two-way choice kept exclusive by onCheckedChanged: wire or
     * wireless for the link type, auto or manual for DHCP.
     */
    private CheckBox cb_type_wire, cb_type_wireless;
    private CheckBox cb_dhcp_auto, cb_dhcp_manual;
    private EditText et_ip, et_subnet_mask;
    private EditText et_gw, et_dns1, et_dns2;
    private TextView tv_mac;
    private Button btn_network_submit, btn_enter_soft_ap;

    /**
     * Device id read from the fragment arguments in setUpView; every DevicesManage request made
     * here passes it.
     */
    private String DID;
    private Context mcontext;

    private boolean isRegFilter = false;
    /**
     * True while pd is on screen; each path checks and clears it before dismissing, so a second
     * result or a timeout does not dismiss the dialog again.
     */
    private boolean progressShow = false;
    private ProgressDialog pd;

    /**
     * All configs from the last successful RET_GET_NETCFG; setNetCfg reuses its second entry as
     * the second element of the array it sends.
     */
    private ArrayList<NetworkVO> list;
    /**
     * The wireless config shown in the form, replaced by the one built from the form when
     * setNetCfg sends.
     */
    private NetworkVO network;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_network, container, false);
    }

    @Override
    protected void initView() {
        mcontext = getActivity();
        hideRightOperate();
        tv_page_title.setText(getString(R.string.set_network));

        cb_type_wire = (CheckBox) getView().findViewById(R.id.cb_type_wire);
        cb_type_wireless = (CheckBox) getView().findViewById(R.id.cb_type_wireless);
        cb_dhcp_auto = (CheckBox) getView().findViewById(R.id.cb_dhcp_auto);
        cb_dhcp_manual = (CheckBox) getView().findViewById(R.id.cb_dhcp_manual);
        et_ip = (EditText) getView().findViewById(R.id.et_ip);
        et_subnet_mask = (EditText) getView().findViewById(R.id.et_subnet_mask);
        et_gw = (EditText) getView().findViewById(R.id.et_gw);
        et_dns1 = (EditText) getView().findViewById(R.id.et_dns1);
        et_dns2 = (EditText) getView().findViewById(R.id.et_dns2);
        tv_mac = (TextView) getView().findViewById(R.id.tv_mac);
        btn_network_submit = (Button) getView().findViewById( R.id.btn_network_submit);
        btn_enter_soft_ap = (Button) getView().findViewById(R.id.btn_enter_soft_ap);

        btn_network_submit.setOnClickListener(this);
        btn_enter_soft_ap.setOnClickListener(this);

        cb_type_wire.setOnCheckedChangeListener(this);
        cb_type_wireless.setOnCheckedChangeListener(this);
        cb_dhcp_auto.setOnCheckedChangeListener(this);
        cb_dhcp_manual.setOnCheckedChangeListener(this);
    }

    @Override
    protected void setUpView() {
        // Registering before the timer's first tick sends the request ensures the reply has a
        // receiver waiting.
        regFilter();
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));
        // Read before timeOutLoadOperate starts, because its first tick, scheduled with no delay,
        // sends the request with DID.
        DID = getArguments().getString("DID");
        timeOutLoadOperate();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_network_submit) { //设置提交
            setNetCfg();
        } else if (id == R.id.btn_enter_soft_ap) { //开启ap模式
            enterSoftAP();
        }
    }
    
    /**
     * Keeps each pair exclusive: checking a box unchecks its partner. Setting a box to the value
     * it already has changes nothing, and CompoundButton only calls the listener on a real change,
     * so these calls do not recurse. Unchecking a box leaves its partner unchecked, so both can
     * end up off; setNetCfg rejects that with a toast.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        if(isChecked){
            if (id == R.id.cb_dhcp_auto) {
                cb_dhcp_auto.setChecked(isChecked);
                cb_dhcp_manual.setChecked(false);
            }else if(id == R.id.cb_dhcp_manual){
                cb_dhcp_auto.setChecked(false);
                cb_dhcp_manual.setChecked(isChecked);
            }else if(id == R.id.cb_type_wire){
                cb_type_wire.setChecked(isChecked);
                cb_type_wireless.setChecked(false);
            }else if(id == R.id.cb_type_wireless){
                cb_type_wire.setChecked(false);
                cb_type_wireless.setChecked(isChecked);
            }
        }else{
            if (id == R.id.cb_dhcp_auto) {
                cb_dhcp_auto.setChecked(isChecked);
            }else if(id == R.id.cb_dhcp_manual){
                cb_dhcp_manual.setChecked(isChecked);
            }else if(id == R.id.cb_type_wire){
                cb_type_wire.setChecked(isChecked);
            }else if(id == R.id.cb_type_wireless){
                cb_type_wireless.setChecked(isChecked);
            }
        }
    }

    /**
     * Checks the form in order (link type chosen, DHCP mode chosen, all five addresses in IPv4
     * form, IP on the gateway's subnet), shows a toast for the first failure and sends nothing;
     * only when every check passes does it build and send the config.
     */
    private void setNetCfg() {
        boolean type_wire = cb_type_wire.isChecked();
        boolean type_wireless = cb_type_wireless.isChecked();
        String type = "";
        if(!type_wire && !type_wireless){
            Toast.makeShort(mcontext, getString(R.string.network_type_valid));
        } else {
            if(type_wire && !type_wireless){
                // type stays empty only when both boxes are checked at once.
                type = "wire";
            } else if(!type_wire && type_wireless){
                type = "wireless";
            }
            
            boolean dhcp_auto = cb_dhcp_auto.isChecked();
            boolean dhcp_manual = cb_dhcp_manual.isChecked();
            String dhcp = "";
            if(!dhcp_auto && !dhcp_manual){
                Toast.makeShort(mcontext, getString(R.string.network_dhcp_valid));
            } else{
                if(dhcp_auto && !dhcp_manual){
                    // DHCP travels as the string "true" for automatic and "false" for manual, the
                    // same form initNetwork parses on the way in.
                    dhcp = "true";
                } else if(!dhcp_auto && dhcp_manual){
                    dhcp = "false";
                }
                
                String ip = et_ip.getText().toString();
                String subnet_mask = et_subnet_mask.getText().toString();
                String gw = et_gw.getText().toString();
                String mac = tv_mac.getText().toString();
                String dns1 = et_dns1.getText().toString();
                String dns2 = et_dns2.getText().toString();
                
                //IP v4 v4版本IP地址
                String regex = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";
                if (ValidateUtil.check(regex, ip)
                        && ValidateUtil.check(regex, subnet_mask)
                        && ValidateUtil.check(regex, gw)
                        && ValidateUtil.check(regex, dns1)
                        && ValidateUtil.check(regex, dns2)){
                    int lastIndexOf = gw.lastIndexOf(".");
                    String ipconfig = gw.substring(0, lastIndexOf);
                    if(!ip.startsWith(ipconfig + ".")){
                        Toast.makeShort(mcontext, getString(R.string.network_ip_error));
                    }else{
                        // The receiver dismisses this dialog when any registered broadcast
                        // arrives; no timer guards this request.
                        progressShow = true;
                        pd = Utils.loading(mcontext, getString(R.string.loading));
                        network = new NetworkVO(type, dhcp, ip, subnet_mask, gw, mac, dns1, dns2);
                        Object junicast = FieldUtils.convertJsonByBean(network);
                        // The device gets a two-element array: the edited config first, then
                        // list's second entry converted with convertBeanKey, or the edited config
                        // again when fewer than two entries were reported.
                        JSONArray jarr = new JSONArray();
                        jarr.put(junicast);
                        Object jmulticast = null;
                        if(list != null && list.size() > 1){
                            jmulticast = FieldUtils.convertBeanKey(list.get(1));
                        } else {
                            jmulticast = junicast;
                        }
                        jarr.put(jmulticast);
                        DevicesManage.getInstance().setNetcfg( DID, jarr.toString());
                    }
                }else{
                    Toast.makeShort(mcontext, getString(R.string.network_ip_format));
                }
            }
        }
    }
    
    
    /**
     * Copies a config into the form. Any type other than "wire", null included, selects wireless.
     * DHCP is automatic only for a non-empty value that Boolean.parseBoolean reads as true ("true"
     * in any letter case); anything else selects manual.
     */
    private void initNetwork(NetworkVO network) {
        String type = network.getType();
        if("wire".equals(type)){
            cb_type_wire.setChecked(true);
            cb_type_wireless.setChecked(false);
        }else{
            cb_type_wireless.setChecked(true);
            cb_type_wire.setChecked(false);
        }
        String dhcp = network.getDhcp();
        if(!Tools.isEmpty(dhcp) && Boolean.parseBoolean(dhcp)){
            cb_dhcp_auto.setChecked(true);
            cb_dhcp_manual.setChecked(false);
        }else{
            cb_dhcp_auto.setChecked(false);
            cb_dhcp_manual.setChecked(true);
        }
        et_ip.setText(network.getIp());
        et_subnet_mask.setText(network.getNetmask());
        et_gw.setText(network.getGw());
        tv_mac.setText(network.getMac());
        et_dns1.setText(network.getDns1());
        et_dns2.setText(network.getDns2());
    }
    
    
    /**
     * Receiver
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast in the filter closes the loading dialog, RET_DEVICECAP included,
            // although that action has no branch below.
            if (progressShow) {
                progressShow = false;
                pd.dismiss();
            }

            String action = intent.getAction();
            if ("com.welteren.gcd10000.RET_GET_NETCFG".equals(action)) {
                // Cancelling here stops timeOutLoadOperate from reporting the device as
                // unsupported and closing the screen.
                if (timerOutThread != null) {
                    timerOutThread.cancel();
                }
                String retResult = intent.getStringExtra("result");
                if (!"ok".equals(retResult)) {
                    Utils.errorMessage(mcontext, retResult);
                } else {
                    // Entries are scanned in order and each "wireless" one is shown, so the last
                    // wireless entry wins; with none, the form keeps its layout values and network
                    // is left as it was.
                    list = (ArrayList<NetworkVO>) intent.getSerializableExtra("network");
                    for(NetworkVO vo : list){
                        String type = vo.getType();
                        if("wireless".equals(type)){
                            network = vo;
                            initNetwork(network);
                        }
                    }
                }
            } else if ("com.welteren.gcd10000.RET_SET_NETCFG".equals(action)) {
                String retResult = intent.getStringExtra("result");
                if (!"ok".equals(retResult)) {
                    Utils.errorMessage(mcontext, retResult);
                } else {
                    Toast.makeShort(mcontext, getString(R.string.network_param_success));
                }
            } else if ("com.welteren.gcd10000.RET_ENTER_AP_MODE".equals(action)) {
                // Stops closeOperate from finishing the screen on its own. On success the screen
                // is finished here instead; on failure it stays open.
                if(timerClose != null){
                    timerClose.cancel();
                }
                String retResult = intent.getStringExtra("result");
                if (!"ok".equals(retResult)) {
                    Toast.makeShort(mcontext, getString(R.string.enter_soft_ap_failed));
                } else {
                    Toast.makeShort(mcontext, getString(R.string.enter_soft_ap_success));
                    getActivity().finish();
                }
            }
        }
    };

    /**
     * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver; the flag exists
     * from API 33 (TIRAMISU), so older versions use the two-argument call.
     */
    public void regFilter() {
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_DEVICECAP");
        filter.addAction("com.welteren.gcd10000.RET_GET_NETCFG");
        filter.addAction("com.welteren.gcd10000.RET_SET_NETCFG");
        filter.addAction("com.welteren.gcd10000.RET_ENTER_AP_MODE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mcontext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mcontext.registerReceiver(receiver, filter);
        }
    }

    private void enterSoftAP() {
        PublicFunction.showDialog(getString(R.string.set_soft_ap), getString(R.string.enter_confirm_soft_ap),
                        getString(R.string.cancel), getString(R.string.ok), mcontext, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only OK starts the switch; Cancel just closes the dialog.
                                if (DialogInterface.BUTTON_POSITIVE == which) {
                                    progressShow = true;
                                    pd = Utils.loading(mcontext, getString(R.string.loading));
                                    closeOperate();
                                }
                                dialog.dismiss();
                            }
                        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters only if regFilter ran, since unregistering a receiver that was never
        // registered throws IllegalArgumentException. Both timers are then cancelled so no later
        // tick reaches a destroyed fragment.
        if(isRegFilter){
            getActivity().unregisterReceiver(receiver);
        }
        if (timerOutThread != null) {
            timerOutThread.cancel();
        }
        if (timerClose != null) {
            timerClose.cancel();
        }
    }
    
    private Timer timerOutThread;
    /**
     * Tick countdown used by timeOutLoadOperate; it starts at 5 and is set back to 5 on timeout.
     */
    private int longest = 5;
    /**
     * Ticks every second starting now, on the Timer's own thread. The first tick sees 5 and
     * requests the config, and every tick counts down. The fifth tick, about four seconds in,
     * reaches 0; unless RET_GET_NETCFG cancelled the timer, it hides the dialog, reports the
     * device as unsupported and closes the activity.
     */
    private void timeOutLoadOperate() {
        /*判断load 的超时时间*/
        timerOutThread = new Timer("time_out_load_operate");
        timerOutThread.schedule(new TimerTask() {
            @Override
            public void run() {
                if (longest-- == 5) {
                    DevicesManage.getInstance().getNetcfg(DID);
                }

                if (longest == 0) {
                    longest = 5;
                    timerOutThread.cancel();
                    if (progressShow) {
                        progressShow = false;
                        pd.dismiss();
                    }
                    Toast.makeShort(mcontext, getString(R.string.device_unsupport));
                    getActivity().finish();
                }
            }
        }, 0, 1000);
    }
    
    
    private Timer timerClose;
    private int longestClose = 5;
    /**
     * Same countdown as timeOutLoadOperate: the first tick asks the device to enter AP mode.
     * Unless RET_ENTER_AP_MODE cancels the timer first, the fifth tick closes the loading dialog
     * and finishes the activity without a message.
     */
    private void closeOperate(){
        timerClose = new Timer("close_ap_mode_operate");
        timerClose.schedule(new TimerTask() {
            @Override
            public void run() {
                if(longestClose-- == 5){
                    DevicesManage.getInstance().enterAPMode(DID);
                }
                
                if (longestClose == 0) {
                    if (progressShow) {
                        progressShow = false;
                        pd.dismiss();
                    }
                    longestClose = 5;
                    timerClose.cancel();
                    getActivity().finish();
                }
            }
        }, 0, 1000);
    }
}
