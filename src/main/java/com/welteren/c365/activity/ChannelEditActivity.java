/*
 * Edits one front-end channel of a device by hand. The channel passed in the intent fills the
 * form, and the protocol picker switches between UID and IP entry. Saving validates the fields,
 * builds a one-element JSON "modify" list and hands it to DevicesManage for the parent device. A
 * Handler shows a blocking wait dialog with a timeout, while a BroadcastReceiver registered in
 * initDatas waits for the SET_FRONT_DEVICE_LIST reply, closes the dialog and reports the result.
 * The value field is the shared mode flag (true for IP entry, false for UID entry), and lockUnlock
 * enforces it; onCreate must bind views before initDatas, whose lockUnlock(false) runs before
 * setChannelInfo so the UID field accepts the incoming text.
 */
package com.welteren.c365.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.welteren.c365.R;
import com.welteren.c365.util.DoubleClickAble;
import com.welteren.c365.view.SpinerPopWindow;
import com.welteren.gcd10000.core.entity.ChannalInfo;
import com.welteren.gcd10000.core.global.DevicesManage;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：手动编辑前端设备通道
 */
public class ChannelEditActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Handler message codes: SEARCH_PREPARE opens the wait dialog and arms a timeout, and
     * SEARCH_FINISHED reports the timeout if no reply has closed the dialog yet.
     */
    private static final int SEARCH_PREPARE = 100;
    private static final int SEARCH_FINISHED = 120;
    private Context mContext;

    private ImageView backBtn, keepBtn;
    private TextView mTitle;
    // 连接协议
    private TextView edts;
    // 连接模式（IP/UID）
    private TextView mode;
    private TextView textViewtxtDID;

    private LinearLayout liner_uid, liner_ip;

    // 通道昵称
    private EditText edtNickName;
    // 设备UID
    private EditText edtUID;
    private EditText edtIP;
    private EditText edtPort;
    // 设备权限账号
    private EditText edtUserName;
    // 设备权限密码
    private EditText edtSecurityCode;

    private List<String> edts_list;
    private SpinerPopWindow<String> mSpinerPopWindow_edts;
    /**
     * Mode flag shared by lockUnlock, the protocol picker and validation: true means the channel
     * is addressed by IP and port, false means it is addressed by UID.
     */
    private boolean value = false;
    /**
     * Blocking wait dialog, created on the first save and reused afterwards; both the receiver and
     * the timeout close it.
     */
    private Dialog exitDialog;
    /**
     * Id of the parent device, read from the "did" extra. It is the target of the modify request,
     * and a channel may not use it as its own UID.
     */
    private String did;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channal_edit);
        initViews();
        initDatas();
        // 初始化协议下拉列表
        initSpiner();
        // 获取传递过来的通道信息
        setChannelInfo();
    }

    /**
     * Channel number from the incoming ChannalInfo; the request sends "0" when it is null.
     */
    private String ch;

    /**
     * Fills the form from the "channelInfo" extra, and an empty UID marks an IP-mode channel.
     * lockUnlock(true) runs before edtIP.setText because TextView.setText passes through the input
     * filters, and the UID-mode filters would drop the address. The port is copied only when an IP
     * is present; otherwise it keeps the "6060" that lockUnlock(true) writes.
     */
    private void setChannelInfo() {
        Intent intent = getIntent();
        if (intent != null) {
            ChannalInfo channalInfo = (ChannalInfo) intent
                    .getSerializableExtra("channelInfo");
            if (channalInfo != null) {
                String title = getString(R.string.Cam);
                // Drops the last character of the Cam string before prefixing it to the device
                // name, e.g. a 4-character string keeps its first 3.
                title = title.substring(0, title.length() - 1);
                edtNickName.setText(title + channalInfo.getDeviceName());
                edtUID.setText(channalInfo.getUID());
                if (edtUID.getText().toString().equals("")) {
                    // 如果是IP模式的设备
                    mode.setText("IP");
                    value = true;
                    lockUnlock(value);
                    edtIP.setText(channalInfo.getIp());
                    if (!edtIP.getText().toString().equals("")) {
                        // 则设置端口号
                        edtPort.setText(channalInfo.getPort());
                    }
                } else {
                    mode.setText("UID");
                }
                edts.setText(channalInfo.getProto());
                // 设置设备用户名
                if (edtUserName.getText().toString().equals("")) {
                    edtUserName.setText(channalInfo.getUsername());
                }
                edtSecurityCode.setText(channalInfo.getPassword());
                ch = channalInfo.getCh();
                did = getIntent().getStringExtra("did");
            }

        }

    }

    @SuppressWarnings("unchecked")
    private void initSpiner() {
        // The list order defines the positions that itemClickListener_edts reads back, so
        // reordering or adding protocols changes which entry each row selects.
        edts_list = new ArrayList<String>();
        edts_list.add("TUTK");
        edts_list.add("ZWP2P");
        edts_list.add("P6S");
        edts.setOnClickListener(clickListener);
        mSpinerPopWindow_edts = new SpinerPopWindow<String>(this, edts_list,
                itemClickListener_edts);
        mSpinerPopWindow_edts.setOnDismissListener(dismissListener_edts);
    }

    /**
     * Needs initViews to have bound the views first. Applies UID mode by default and registers the
     * reply receiver, which onDestroy removes.
     */
    private void initDatas() {
        backBtn.setBackgroundResource(R.drawable.top_back_left_selector);
        keepBtn.setBackgroundResource(R.drawable.device_storage_selector);
        mTitle.setText(R.string.edit_echannel_by_hand);

        backBtn.setOnClickListener(this);
        keepBtn.setOnClickListener(this);

        lockUnlock(value);

        regFilter();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }

    private void initViews() {
        backBtn = (ImageView) findViewById(R.id.iv_left_back);
        keepBtn = (ImageView) findViewById(R.id.iv_right_back);
        mTitle = (TextView) findViewById(R.id.tv_top_title);
        mode = (TextView) findViewById(R.id.mode);
        edts = (TextView) findViewById(R.id.edts);
        edtNickName = (EditText) findViewById(R.id.edtNickName);
        edtUID = (EditText) findViewById(R.id.edtUID);
        edtIP = (EditText) findViewById(R.id.edtIp);
        edtPort = (EditText) findViewById(R.id.edtPort);
        edtUserName = (EditText) findViewById(R.id.edtUserName);
        edtSecurityCode = (EditText) findViewById(R.id.edtSecurityCode);
        mContext = this;
        liner_uid = (LinearLayout) findViewById(R.id.liner_uid);
        liner_ip = (LinearLayout) findViewById(R.id.liner_ip);
        textViewtxtDID = (TextView) findViewById(R.id.textViewtxtDID);
    }

    @Override
    public void onClick(View v) {
        // Returns early when DoubleClickAble.isFastDoubleClick reports a repeated tap, before
        // either button acts.
        if (DoubleClickAble.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_left_back:
                // 退回到上一级页面
                finish();
                break;
            case R.id.iv_right_back:
                // 提交通道修改
                jumo2TongDaoManager();
                break;

            default:
                break;
        }
    }

    /**
     * Validates the form and sends the change. Checks run in order, and the first failure shows a
     * toast and returns: nickname, then UID or IP and port depending on value, then user name,
     * then that the UID differs from did. Only after all of them pass does it queue SEARCH_PREPARE
     * and send the request.
     */
    private void jumo2TongDaoManager() {
        String dev_nickname = edtNickName.getText().toString();
        String dev_uid = edtUID.getText().toString().trim();
        String view_ip = edtIP.getText().toString().trim();
        String view_port = edtPort.getText().toString().trim();
        // Mode and protocol go out lowercase, e.g. "UID" becomes "uid" and "ZWP2P" becomes
        // "zwp2p", which is why the protocol checks below ignore case.
        String view_mode = mode.getText().toString().trim().toLowerCase();
        String view_edts = edts.getText().toString().trim().toLowerCase();
        String view_acc = edtUserName.getText().toString().trim();
        String view_pwd = edtSecurityCode.getText().toString().trim();
        // The protocol fixes the port: 6060 for ZWP2P and 10000 for TUTK, whatever the field
        // holds. Only P6S takes the port from edtPort.
        if (view_edts.equalsIgnoreCase("ZWP2P")) {
            view_port = "6060";
        } else if (view_edts.equalsIgnoreCase("TUTK")) {
            view_port = "10000";
        } else if (view_edts.equalsIgnoreCase("P6S")) {
            view_port = edtPort.getText().toString().trim();
        }
        if (TextUtils.isEmpty(dev_nickname)) {
            Toast.makeText(this, getText(R.string.tips_camera_name), Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        if (!value) {
            // In UID mode, ZWP2P ids must be 17 or 19 characters that split on "-" into three
            // parts, e.g. "AAAA-123456-BBBBB" is 4+1+6+1+5 = 17. split drops trailing empty parts,
            // so an id ending in "-" loses one. TUTK ids must be exactly 20 characters, and P6S
            // has no length rule here.
            if (TextUtils.isEmpty(dev_uid)) {
                Toast.makeText(this, getText(R.string.tips_dev_uid), Toast.LENGTH_SHORT)
                        .show();
                return;
            } else if (view_edts.equalsIgnoreCase("ZWP2P")
                    && !((dev_uid.length() == 19 || dev_uid.length() == 17)
                    && dev_uid.split("-").length == 3)) {
                Toast.makeText(this, R.string.chnnel_did_error, Toast.LENGTH_SHORT).show();
                return;
            } else if (view_edts.equalsIgnoreCase("TUTK") && (dev_uid.length() != 20)) {
                Toast.makeText(this, R.string.chnnel_did_error, Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            // IP mode needs a non-empty address that isIP accepts and a non-empty port.
            if (TextUtils.isEmpty(view_ip)) {
                Toast.makeText(this, R.string.ip_infomation, Toast.LENGTH_SHORT).show();
                return;
            } else if (!isIP(view_ip)) {
                Toast.makeText(this, R.string.ip_error, Toast.LENGTH_SHORT).show();
                return;
            } else if (TextUtils.isEmpty(view_port)) {
                Toast.makeText(this, R.string.port_infomation, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (TextUtils.isEmpty(view_acc)) {
            Toast.makeText(this, getText(R.string.tips_dev_acc), Toast.LENGTH_SHORT)
                    .show();
            return;
        } else {
            // Rejects a channel whose UID equals the parent device id.
            if (did.equals(dev_uid)) {
                Toast.makeText(this, getText(R.string.not_support_addNativeDid),
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // sendEmptyMessage only queues the message on this thread's looper, so the dialog appears
        // after this method, including the request below, has returned.
        handler.sendEmptyMessage(SEARCH_PREPARE);

        JSONObject object = new JSONObject();
        try {
            // A missing channel number is sent as "0".
            if (ch == null) {
                object.put("ch", "0");
            } else {
                object.put("ch", ch + "");
            }
            // Every key is sent in both modes; devicename and mac always go out empty.
            object.put("mode", view_mode);
            object.put("operate", "modify");
            object.put("uid", dev_uid);
            object.put("proto", view_edts);
            object.put("username", view_acc);
            object.put("password", view_pwd);
            object.put("ipc_address", view_ip + "");
            object.put("port", view_port);
            object.put("devicename", "");
            object.put("mac", "");
            // The single entry is wrapped in a one-element array and sent as a string, with did as
            // the target device.
            JSONArray array = new JSONArray();
            array.put(object);
            editChannel(did, array.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Passes the JSON list to DevicesManage with "all" as the second argument; the outcome arrives
     * later through receiver, not as a return value.
     */
    private void editChannel(String dev_uid, String list) {
        DevicesManage.getInstance().setChanelList(dev_uid, "all", list);
    }

    /**
     * Puts an arrow on the right of the mode label. setBounds is required because
     * setCompoundDrawables draws nothing for a drawable without bounds.
     */
    private void setTextImage(int resId) {
        Drawable drawable = getResources().getDrawable(resId);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                drawable.getMinimumHeight());
        mode.setCompoundDrawables(null, null, drawable, null);
    }

    /**
     * Same for the protocol label: the click listener shows icon_up when the list opens, and the
     * dismiss listener restores icon_down.
     */
    private void setTextImage_edts(int resId) {
        Drawable drawable = getResources().getDrawable(resId);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                drawable.getMinimumHeight());
        edts.setCompoundDrawables(null, null, drawable, null);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.edts:
                    // The popup is sized to the protocol label's width before it drops down
                    // beneath the label.
                    mSpinerPopWindow_edts.setWidth(edts.getWidth());
                    mSpinerPopWindow_edts.showAsDropDown(edts);
                    setTextImage_edts(R.drawable.icon_up);
                    break;
                default:
                    break;
            }

        }
    };
    /**
     * Applies a chosen protocol. TUTK and ZWP2P switch to UID mode and relabel the id field, while
     * P6S switches to IP mode. A protocol outside these three would leave value and the form
     * unchanged.
     */
    private AdapterView.OnItemClickListener itemClickListener_edts = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            mSpinerPopWindow_edts.dismiss();
            edts.setText(edts_list.get(position));
            if(edts.getText().toString().trim().equals("TUTK") || edts.getText().toString().trim().equals("ZWP2P")){
                value = false;
                mode.setText("UID");
                lockUnlock(value);
                if (edts.getText().toString().trim().equals("TUTK")){
                    textViewtxtDID.setText(getString(R.string.txtUID));
                } else if (edts.getText().toString().trim().equals("ZWP2P")){
                    textViewtxtDID.setText(getString(R.string.txtDID));
                }
            } else if(edts.getText().toString().trim().equals("P6S")){
                value = true;
                mode.setText("IP");
                lockUnlock(value);
            }
        }
    };
    private PopupWindow.OnDismissListener dismissListener_edts = new PopupWindow.OnDismissListener() {

        @Override
        public void onDismiss() {
            setTextImage_edts(R.drawable.icon_down);
        }
    };

    /**
     * Enforces the mode on the three address fields. A blocking filter returns the replaced text
     * for a deletion and an empty string for an insertion, so the field's text cannot change at
     * all; a filter returning null accepts the edit as typed. True blocks UID and opens IP and
     * port, false does the reverse, and the hidden row's fields are also disabled.
     */
    private void lockUnlock(boolean value) {
        if (value) {
            edtUID.setFilters(new InputFilter[]{new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    if (source.length() < 1) {
                        return dest.subSequence(dstart, dend);
                    }
                    return "";
                }
            }});
            edtIP.setFilters(new InputFilter[]{new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    return null;
                }
            }});
            edtPort.setFilters(new InputFilter[]{new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    return null;
                }
            }});
            edtUID.setEnabled(false);
            edtIP.setEnabled(true);
            edtPort.setEnabled(true);
            liner_uid.setVisibility(View.GONE);
            liner_ip.setVisibility(View.VISIBLE);
            // Entering IP mode always resets the port to "6060"; setChannelInfo overwrites it
            // afterwards when the channel has an address.
            edtPort.setText("6060");
        } else {
            edtUID.setFilters(new InputFilter[]{new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    return null;
                }
            }});
            edtIP.setFilters(new InputFilter[]{new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    if (source.length() < 1) {
                        return dest.subSequence(dstart, dend);
                    }
                    return "";
                }
            }});
            edtPort.setFilters(new InputFilter[]{new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    if (source.length() < 1) {
                        return dest.subSequence(dstart, dend);
                    }
                    return "";
                }
            }});
            edtUID.setEnabled(true);
            edtIP.setEnabled(false);
            edtPort.setEnabled(false);
            liner_uid.setVisibility(View.VISIBLE);
            liner_ip.setVisibility(View.GONE);
        }
    }

    /**
     * Tracks registration so that onDestroy unregisters the receiver only once.
     */
    private boolean isRegFilter = false;

    public void regFilter() {
        isRegFilter = true;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welteren.gcd10000.SET_FRONT_DEVICE_LIST");
        registerReceiver(receiver, intentFilter);
    }

    /**
     * Handles the device's reply to setChanelList: it closes the wait dialog, then maps the result
     * text to a toast. Only "ok" finishes the activity. Other known results keep the form open for
     * another try, and an unknown result shows no message.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction()
                    .equals("com.welteren.gcd10000.SET_FRONT_DEVICE_LIST")) {
                // The timeout may already have closed the dialog, so it is dismissed only while
                // showing.
                if (exitDialog.isShowing()) {
                    exitDialog.dismiss();
                }
                String result = intent.getStringExtra("result");
                if (result.equals("ok")) {
                    finish();
                    Toast.makeText(mContext, R.string.modify_success,
                            Toast.LENGTH_LONG).show();
                } else if (result.equals("auth failure")) {
                    Toast.makeText(mContext, R.string.channel_validation_errors,
                            Toast.LENGTH_LONG).show();
                } else if (result.equals("invalid command")) {
                    Toast.makeText(mContext, R.string.Wrong_channel_number,
                            Toast.LENGTH_LONG).show();
                } else if (result.equals("other error")) {
                    Toast.makeText(mContext, R.string.modify_error,
                            Toast.LENGTH_LONG).show();
                }

            }

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isRegFilter) {
            isRegFilter = false;
            unregisterReceiver(receiver);
        }
    }

    /**
     * Returns str with the first occurrence of sub removed, e.g. ("Cam01", "Cam") gives "01". sub
     * must occur in str, since indexOf would give -1 and substring would throw.
     */
    public String getString(String str, String sub) {
        int posIndex = str.indexOf(sub);
        int subLength = sub.length();// 获取字串长度
        int strLength = str.length();// 获取字符串总长度
        String result = str.substring(0, posIndex) // 取出字串前面字符串
                + str.substring(posIndex + subLength, strLength);// 取出字串后面字符串
        return result;
    }

    public boolean isIP(String addr) {
        if (addr.length() < 7 || addr.length() > 15 || "".equals(addr)) {
            return false;
        }
        /**
         * 判断IP格式和范围
         */
        String rexp = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";
        Pattern pat = Pattern.compile(rexp);
        Matcher mat = pat.matcher(addr);
        boolean ipAddress = mat.matches();
        if (ipAddress == true) {
            String[] ips = addr.split("\\.");
            if (ips.length == 4) {
                try {
                    for (String ip : ips) {
                        if (Integer.parseInt(ip) < 0 || Integer.parseInt(ip) > 255) {
                            return false;
                        }
                    }
                } catch (Exception e) {
                    ipAddress = false;
                }
            } else {
                ipAddress = false;
            }
        }
        return ipAddress;
    }

    /**
     * Bound to the thread that created the activity. SEARCH_PREPARE shows the dialog, clears
     * earlier callbacks so only one timeout is pending, and posts a check after 10 s for P6S or 5
     * s otherwise. If the dialog is still open at that check, no reply came, so SEARCH_FINISHED
     * shows the timeout toast and closes the dialog.
     */
    private android.os.Handler handler = new android.os.Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SEARCH_PREPARE:
                    if (exitDialog == null) {
                        exitDialog = new Dialog(mContext, R.style.CommonDialogStyle);
                        exitDialog.setContentView(R.layout.dialog_layout);
                        exitDialog.getWindow()
                                .setBackgroundDrawableResource(
                                        R.color.cache);
                        // Not cancelable, so it stays up until a reply or the timeout closes it.
                        exitDialog.setCancelable(false);
                    }
                    exitDialog.show();
                    handler.removeCallbacksAndMessages(null);
                    if (edts.getText().toString().equals("P6S")) {
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (exitDialog.isShowing()) {
                                    handler.sendEmptyMessage(SEARCH_FINISHED);
                                }
                            }
                        }, 10000L);
                    } else {
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (exitDialog.isShowing()) {
                                    handler.sendEmptyMessage(SEARCH_FINISHED);
                                }
                            }
                        }, 5000L);
                    }
                    break;
                case SEARCH_FINISHED:
                    if (exitDialog.isShowing()) {
                        Toast.makeText(mContext, R.string.channel_request_timeout,
                                Toast.LENGTH_LONG).show();
                        exitDialog.dismiss();
                    }
                    break;
                default:
                    break;
            }

        }

    };
}
