/*
 * Lets the user enter one camera channel by hand (a protocol, then either a UID or an IP address
 * and port, plus a login) and sends it as a one-item JSON array through DevicesManage for the
 * device named by the "mydid" extra. The boolean value selects the mode: false keeps the UID field
 * editable and the IP fields frozen, true does the reverse, and lockUnlock applies it through
 * input filters. Saving shows a blocking dialog from the handler, which closes on either a
 * SET_FRONT_DEVICE_LIST broadcast reply or a 5 or 10 second timeout. The receiver is registered in
 * initDatas and unregistered in onDestroy.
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

import com.welteren.c365.MyApplication;
import com.welteren.c365.R;
import com.welteren.c365.util.DoubleClickAble;
import com.welteren.c365.view.SpinerPopWindow;
import com.welteren.gcd10000.core.global.DevicesManage;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手动添加通道
 */
public class AddChannalByHandActivity extends AppCompatActivity implements View.OnClickListener {


    /**
     * 返回
     */
    private ImageView backBtn;
    /**
     * 保存
     */
    private ImageView keepBtn;
    /**
     * 标题
     */
    private TextView mTitle;
    /**
     * 添加方式下拉框
     */
    private TextView mode;
    /**
     * 通讯协议下拉框
     */
    private TextView edts;
    /**
     * 通道昵称输入框
     */
    private EditText edtNickName;
    /**
     * UID输入框
     */
    private EditText edtUID;
    /**
     * /设备IP输入框相关
     */
    private EditText edtIP;
    /**
     * 设备端口输入框相关
     */
    private EditText edtPort;
    /**
     * 登入用户名输入框相关
     */
    private EditText edtUserName;
    /**
     * 登入密码输入框相关
     */
    private EditText edtSecurityCode;


    private SpinerPopWindow<String> mSpinerPopWindow;
    /**
     * Protocol drop-down over edts_list; it is built in initSpiner, opened by clickListener, and
     * reports picks to itemClickListener_edts.
     */
    private SpinerPopWindow<String> mSpinerPopWindow_edts;


    private Context mContext;
    /**
     * Channel index string from the "ch" extra; it numbers the default nickname and is sent as the
     * JSON "ch" entry, with "0" used when it is null.
     */
    private String ch;
    /**
     * Id of the device whose channel list is changed, from the "mydid" extra; the entered UID must
     * differ from it, and a null value stops the send.
     */
    private String did;
    /**
     * Rows holding the UID input and the IP and port inputs; lockUnlock shows exactly one of them.
     */
    private LinearLayout liner_uid;
    private LinearLayout liner_ip;
    /**
     * Protocol names in drop-down order, so a clicked position maps straight to TUTK, ZWP2P or
     * P6S.
     */
    private List<String> edts_list;
    /**
     * Caption of the id row, switched between the UID and DID labels when TUTK or ZWP2P is picked.
     */
    private TextView textViewtxtDID;

    /**
     * 首次状态下 锁定UID 不可更改为IP模式
     */
    private boolean value = false;

    //加锁
    private void lockUnlock(boolean value) {

        // true selects IP entry: the UID field is frozen and hidden while IP and port take input;
        // false does the opposite. Freezing uses filters that cancel every edit, and setText also
        // passes through filters, so a field can only be filled while it is unlocked.
        if (value) {

            //设置UID输入框
            edtUID.setFilters(new InputFilter[]{new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                    // An empty source means a deletion, and returning the dest slice about to be
                    // removed puts it back, so deletions are undone.
                    if (source.length() < 1)
                        return dest.subSequence(dstart, dend);

                    // Inserted or pasted text is replaced by nothing, so typing has no effect.
                    return "";
                }
            }});

            edtIP.setFilters(new InputFilter[]{new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // Returning null accepts each edit unchanged, which makes IP and port editable
                    // in this mode.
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
            // Accepted because the port filter set just above lets every edit through; it is
            // written each time IP mode is entered and overwrites any earlier port.
            edtPort.setText("6060");

        } else {

            //设置UID输入框
            edtUID.setFilters(new InputFilter[]{new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    return null;
                }
            }});

            // The same freezing filter as the UID one above, now on IP and port, so both keep
            // whatever text they already hold.
            edtIP.setFilters(new InputFilter[]{new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    if (source.length() < 1)
                        return dest.subSequence(dstart, dend);

                    return "";
                }
            }});


            edtPort.setFilters(new InputFilter[]{new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                    if (source.length() < 1)
                        return dest.subSequence(dstart, dend);

                    return "";
                }


            }});


            edtUID.setEnabled(true);


            edtIP.setEnabled(false);
            edtPort.setEnabled(false);

            liner_uid.setVisibility(View.VISIBLE);
            // The IP row is hidden but its text is kept, so switching back to IP mode shows the
            // old address again.
            liner_ip.setVisibility(View.GONE);


        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_channal_by_hand);
        // Order matters: initViews finds the views the later steps use, initDatas applies UID mode
        // and registers the receiver, and setUID runs last so its protocol and lock state override
        // those defaults.
        initViews();
        initDatas();
        initSpiner();
        setUID();

    }

    /**
     * Prefills from the launching intent. A "did" extra of exactly 20 characters is taken as a
     * TUTK UID, a shorter one as a ZWP2P id, and a longer one is only shown in a toast. For
     * example, an 18-character did selects ZWP2P and leaves value false. The "UID" and "IP" extras
     * are read only if no did was used.
     */
    private void setUID() {
        boolean isSetUID = false;

        Intent intent = getIntent();
        if (intent != null) {
            String uid = intent.getStringExtra("did");
            if (uid != null) {
                if (uid.length() == 20) {
                    edtUID.setText("" + uid);
                    isSetUID = true;
                    edts.setText("TUTK");

                } else if (uid.length() < 20) {
                    edtUID.setText("" + uid);
                    edts.setText("ZWP2P");
                    isSetUID = true;

                } else {
                    Toast.makeText(this, "" + uid, Toast.LENGTH_LONG).show();
                }
            }
        }

        if (!isSetUID) {
            if (getIntent() != null) {
                String uid = getIntent().getStringExtra("UID");
                String ip = getIntent().getStringExtra("IP");
                if (uid != null) {
                    if (uid.length() <= 20) {
                        // Filled before lockUnlock(true), while the UID filter still accepts
                        // input; after locking, this setText would be discarded.
                        edtUID.setText("" + uid);
                        // a camera given by IP is a P6S one: unlock the IP field before filling it
                        edts.setText(P6S);
                        // value must change as well, because jumo2TongDaoManager checks the IP
                        // fields only when it is true.
                        value = true;
                        lockUnlock(value);
                        edtIP.setText(ip);
                    } else {
                        Toast.makeText(this, uid + " " + ip, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }


    /**
     * 初始化下拉框
     */
    private void initSpiner() {
        // The order must match itemClickListener_edts, which reads the entry at the clicked
        // position.
        edts_list = new ArrayList<String>();
        edts_list.add("TUTK");
        edts_list.add("ZWP2P");
        edts_list.add("P6S");

        edts.setOnClickListener(clickListener);
        mSpinerPopWindow_edts = new SpinerPopWindow<String>(this, edts_list, itemClickListener_edts);
        mSpinerPopWindow_edts.setOnDismissListener(dismissListener_edts);
    }


    /**
     * 初始化数据
     */
    private void initDatas() {

        backBtn.setBackgroundResource(R.drawable.top_back_left_selector);
        keepBtn.setBackgroundResource(R.drawable.device_storage_selector);

        mTitle.setText(R.string.btnManualAdd);

        backBtn.setOnClickListener(this);
        keepBtn.setOnClickListener(this);


        // Starts in UID mode because value is still false; setUID may switch to IP mode
        // afterwards.
        lockUnlock(value);
        // The receiver is what closes the waiting dialog when a reply arrives, so it must be
        // registered before any save.
        regFilter();

        Intent intent = getIntent();
        if (intent != null) {
            ch = intent.getStringExtra("ch");
            did = intent.getStringExtra("mydid");
            String title = getString(R.string.Cam);
            // Drops the last character of the Cam string and appends the one-based channel number;
            // for example, ch "2" gives the trimmed string followed by 3.
            title = title.substring(0, title.length() - 1);
            edtNickName.setText(title + (Integer.parseInt(ch) + 1));
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }

    /**
     * 初始化视图
     */
    private void initViews() {
        backBtn = (ImageView) this.findViewById(R.id.iv_left_back);
        keepBtn = (ImageView) this.findViewById(R.id.iv_right_back);
        mTitle = (TextView) this.findViewById(R.id.tv_top_title);

        mode = (TextView) this.findViewById(R.id.mode);


        edts = (TextView) this.findViewById(R.id.edts);

        edtNickName = (EditText) this.findViewById(R.id.edtNickName);

        edtUID = (EditText) this.findViewById(R.id.edtUID);

        edtIP = (EditText) this.findViewById(R.id.edtIp);

        edtPort = (EditText) this.findViewById(R.id.edtPort);
        edtUserName = (EditText) this.findViewById(R.id.edtUserName);

        edtSecurityCode = (EditText) this.findViewById(R.id.edtSecurityCode);

        // Kept for the toasts and the dialog built inside the handler and receiver, where this
        // would refer to the anonymous class.
        mContext = this;

        liner_uid = (LinearLayout) findViewById(R.id.liner_uid);
        liner_ip = (LinearLayout) findViewById(R.id.liner_ip);

        textViewtxtDID = (TextView) findViewById(R.id.textViewtxtDID);


    }

    @Override
    public void onClick(View v) {

        if (!DoubleClickAble.isFastDoubleClick()) {
            switch (v.getId()) {
                case R.id.iv_left_back:
                    finish();
                    break;

                // The save button validates the form and sends the channel.
                case R.id.iv_right_back:

                    jumo2TongDaoManager();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * 跳转到通道管理
     */
    private void jumo2TongDaoManager() {

        // Reads and trims every field. The protocol text is lowercased, so it is compared with
        // equalsIgnoreCase and sent in lower case, e.g. "zwp2p".
        String dev_nickname = edtNickName.getText().toString();
        String dev_uid;
        String view_ip;
        String view_port;
        String view_mode;
        String view_edts;
        String view_acc;
        String view_pwd;
        dev_uid = edtUID.getText().toString().trim();
        view_ip = edtIP.getText().toString().trim();
        view_port = edtPort.getText().toString().trim();
        view_mode = mode.getText().toString().trim().toLowerCase();
        view_edts = edts.getText().toString().trim().toLowerCase();
        view_acc = edtUserName.getText().toString().trim();
        view_pwd = edtSecurityCode.getText().toString().trim();


        // The protocol, not the port field, decides port and mode: ZWP2P sends 6060 and TUTK sends
        // 10000, both with mode "uid", while P6S sends the typed port with mode "ip".
        if (view_edts.equalsIgnoreCase("ZWP2P")) {
            view_port = "6060";
            view_mode = "uid";
        } else if (view_edts.equalsIgnoreCase("TUTK")) {
            view_port = "10000";
            view_mode = "uid";
        } else if (view_edts.equalsIgnoreCase("P6S")) {
            view_port = edtPort.getText().toString().trim();
            view_mode = "ip";
        }
        if (TextUtils.isEmpty(dev_nickname)) {
            Toast.makeText(this, getText(R.string.tips_camera_name), Toast.LENGTH_SHORT).show();
        } else {
            // Which fields are checked follows value, the current lock mode, rather than the
            // protocol text.
            if (!value) {
                if (TextUtils.isEmpty(dev_uid)) {
                    Toast.makeText(this, getText(R.string.tips_dev_uid), Toast.LENGTH_SHORT).show();
                    return;
                } else if (view_edts.equalsIgnoreCase("ZWP2P") && (dev_uid.length() != 19 && dev_uid.length() != 17 || dev_uid.split("-").length != 3)) {
                    Toast.makeText(this, R.string.chnnel_did_error, Toast.LENGTH_SHORT).show();
                    return;
                } else if (view_edts.equalsIgnoreCase("TUTK") && dev_uid.length() != 20) {
                    Toast.makeText(this, R.string.channel_uid_error, Toast.LENGTH_SHORT).show();
                    return;
                }


            } else {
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
                Toast.makeText(this, getText(R.string.tips_dev_acc), Toast.LENGTH_SHORT).show();
            } else if (dev_uid.equals(did)) {
                Toast.makeText(this, getText(R.string.not_support_addNativeDid), Toast.LENGTH_SHORT).show();
            } else {
                // The waiting dialog and its timeout start before the request is sent; either the
                // broadcast reply or the timeout closes the dialog.
                handler.sendEmptyMessage(SEARCH_PREPARE);
                JSONObject object = new JSONObject();
                JSONArray jsonArray;
                try {

                    if (ch == null) {
                        object.put("ch", "0");
                    } else {
                        object.put("ch", "" + ch);
                    }
                    // Cleared here, so the devicename entry below always goes out empty; the
                    // nickname only gates the empty-name check above.
                    dev_nickname = "";

                    object.put("mode", view_mode);
                    object.put("operate", "add");
                    object.put("uid", dev_uid);
                    object.put("proto", view_edts);
                    object.put("username", view_acc);
                    object.put("password", view_pwd);
                    // ipc_address and port are sent in both modes; in UID mode they carry the
                    // frozen IP text and the fixed protocol port.
                    object.put("ipc_address", "" + view_ip);
                    object.put("port", view_port);
                    object.put("devicename", "" + dev_nickname);
                    object.put("mac", "");

                    // The device call takes a JSON array, so the single channel is wrapped as a
                    // one-element list.
                    jsonArray = new JSONArray();
                    jsonArray.put(object);
                    addChannelByHand(jsonArray.toString());


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

    }

    /**
     * Hands the JSON list for device did to DevicesManage with "all" as the second argument.
     * Replies are handled by receiver, which listens for SET_FRONT_DEVICE_LIST. When did is null
     * only a toast is shown, and the already open dialog closes through the timeout.
     */
    private void addChannelByHand(String list) {
        if (did != null) {
            DevicesManage.getInstance().setChanelList(did, "all", list);
        } else {
            Toast.makeText(mContext, "did不能为空", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * setCompoundDrawables draws using the drawable's bounds, so they are set to its minimum size
     * before the icon is placed to the right of the field.
     */
    private void setTextImage(int id) {
        Drawable drawable = getResources().getDrawable(id);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        mode.setCompoundDrawables(null, null, drawable, null);
    }


    /**
     * Same as setTextImage but for the protocol field, which is where the arrow switches between
     * up and down.
     */
    private void setTextImage_edts(int id) {
        Drawable drawable = getResources().getDrawable(id);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        edts.setCompoundDrawables(null, null, drawable, null);
    }

    /**
     * 点击下拉列表item选项事件
     */
    private AdapterView.OnItemClickListener itemClickListener_edts = new AdapterView.OnItemClickListener() {
        // Closes the list, shows the picked protocol and switches mode: TUTK and ZWP2P lock to UID
        // entry and relabel the id row, while P6S unlocks IP entry. value changes together with
        // the lock, so the checks in jumo2TongDaoManager match the visible fields.
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
            mSpinerPopWindow_edts.dismiss();
            edts.setText(edts_list.get(pos));//TUTK ZWP2P
            if (edts.getText().toString().trim().equals("TUTK") || edts.getText().toString().trim().equals("ZWP2P")) {
                value = false;
                lockUnlock(value);

                if (edts.getText().toString().trim().equals("TUTK")) {
                    textViewtxtDID.setText(getString(R.string.txtUID));
                } else if (edts.getText().toString().trim().equals("ZWP2P")) {
                    textViewtxtDID.setText(getString(R.string.txtDID));
                }

            } else if (edts.getText().toString().trim().equals("P6S")) {
                // Picking P6S leaves the id row caption unchanged.
                value = true;
                lockUnlock(value);
            }
        }
    };


    /**
     * 添加条件的下拉框
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.edts:
                    // The popup takes the protocol field's width and opens below it with the arrow
                    // turned up; dismissListener_edts turns the arrow back down.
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
     * 下拉框dismiss监听
     */
    private PopupWindow.OnDismissListener dismissListener_edts = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            setTextImage_edts(R.drawable.icon_down);
        }
    };


    /**
     * Protocol names matching the entries in edts_list; setUID uses P6S.
     */
    public static final java.lang.String P6S = "P6S";
    public static final java.lang.String ZWP2P = "ZWP2P";
    public static final java.lang.String TUTK = "TUTK";
    public static final int RESULT_CODE_CAMERA_ADD_BY_HAND = 10007;


    /**
     * Set when the receiver is registered, so onDestroy unregisters it at most once.
     */
    private boolean isRegFilter = false;


    /**
     * Handles replies to the sent channel list. The waiting dialog closes first; then "ok"
     * broadcasts RET_SET_CODEC_CFG_SUCCESS through the application and finishes, and three known
     * error strings each show their own toast. Any other result only closes the dialog.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context arg0, Intent intent) {
            if (intent.getAction().equals("com.welteren.gcd10000.SET_FRONT_DEVICE_LIST")) {
                if (exitDialog.isShowing()) {
                    exitDialog.dismiss();
                }
                String result = intent.getStringExtra("result");
                if (result.equals("ok")) {
                    Intent mIntent = new Intent();
                    mIntent.setAction(RET_SET_CODEC_CFG_SUCCESS);
                    MyApplication.app.sendBroadcast(mIntent);
                    finish();
                } else if (result.equals("auth failure")) {
                    Toast.makeText(mContext, R.string.channel_validation_errors, Toast.LENGTH_LONG).show();
                } else if (result.equals("Invalid channel")) {
                    Toast.makeText(mContext, R.string.Wrong_channel_number, Toast.LENGTH_LONG).show();
                } else if (result.equals("other error")) {
                    Toast.makeText(mContext, R.string.other_error, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * Action string of the success broadcast that receiver sends after an "ok" reply.
     */
    private String RET_SET_CODEC_CFG_SUCCESS = "AddChannalByHandActivity_RET_SET_CODEC_CFG_SUCCESS";

    public void regFilter() {
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.SET_FRONT_DEVICE_LIST");
        registerReceiver(receiver, filter);
    }

    /**
     * Built on the first SEARCH_PREPARE and reused for later saves; setCancelable(false) stops the
     * user from dismissing it.
     */
    private Dialog exitDialog;
    private static final int SEARCH_FINISHED = 120;

    private static final int SEARCH_PREPARE = 100;
    /**
     * Created on the main thread, so both messages run there: SEARCH_PREPARE opens the dialog and
     * schedules a timeout, and SEARCH_FINISHED is that timeout.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SEARCH_PREPARE:
                    if (exitDialog == null) {
                        exitDialog = new Dialog(mContext, R.style.CommonDialogStyle);
                        exitDialog.setContentView(R.layout.dialog_layout);
                        exitDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
                        exitDialog.setCancelable(false);
                    }
                    // Drops any timeout still pending from an earlier save, so it cannot close
                    // this new dialog early.
                    handler.removeCallbacksAndMessages(null);
                    exitDialog.show();
                    // P6S waits 10000 ms and the other protocols 5000 ms; the protocol text is
                    // compared case-sensitively here.
                    if (edts.getText().toString().equals("P6S")) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (exitDialog.isShowing()) {
                                    handler.sendEmptyMessage(SEARCH_FINISHED);
                                }
                            }
                        }, 10000);
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (exitDialog.isShowing()) {
                                    handler.sendEmptyMessage(SEARCH_FINISHED);
                                }
                            }
                        }, 5000);
                    }
                    break;

                case SEARCH_FINISHED:
                    // The dialog is still showing only if no reply dismissed it during the delay;
                    // in that case a timeout toast is shown and the dialog is closed.
                    if (exitDialog.isShowing()) {
                        Toast.makeText(mContext, R.string.channel_request_timeout, Toast.LENGTH_LONG).show();
                        exitDialog.dismiss();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The guard means unregisterReceiver is called only for a registered receiver; an
        // unregistered one would make it throw IllegalArgumentException.
        if (isRegFilter) {
            isRegFilter = false;
            unregisterReceiver(receiver);
        }

    }

    //判断ip地址是否合理
    public static boolean isIP(String addr) {
        if (addr.length() < 7 || addr.length() > 15 || "".equals(addr)) {
            return false;
        }
/** 判断IP格式和范围 */
        String rexp = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";

        Pattern pat = Pattern.compile(rexp);

        Matcher mat = pat.matcher(addr);

        boolean ipAddress = mat.matches();

        // A match is checked again by splitting on dots and parsing each part into 0-255; any
        // parse error returns false.
        if (ipAddress) {
            String[] ips = addr.split("\\.");//拆分成4组
            if (ips.length == 4) {
                ipAddress = false;
                try {
                    for (String ip : ips) {
                        if (Integer.parseInt(ip) < 0 || Integer.parseInt(ip) > 255) {
                            return ipAddress;
                        }

                    }
                    ipAddress = true;
                } catch (Exception e) {
                    return ipAddress;
                }
            } else {
                ipAddress = false;
            }

        }
        return ipAddress;
    }
}
