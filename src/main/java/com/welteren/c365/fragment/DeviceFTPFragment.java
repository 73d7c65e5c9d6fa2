/*
 * Shows and edits a device's FTP upload settings over a request/reply exchange. initData registers
 * a broadcast receiver, sends GET_FTP through DevicesOperate.cmd902 and blocks the screen with a
 * dialog. The receiver parses the reply into mFpt and fills the form with setData. Saving, from
 * the apply button or the activity's save callback, copies the form back into mFpt with getData
 * and sends a PUT with an XML body. Each request shows its own dialog, and a 10-second timer
 * posted to the handler dismisses whichever dialog is still showing.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.welteren.c365.R;
import com.welteren.c365.activity.DeviceConfigActivity;
import com.welteren.c365.model.DeviceInfo;
import com.welteren.c365.model.xmlconfig.FTP;
import com.welteren.c365.model.xmlconfig.RESPONSESTATUS;
import com.welteren.c365.util.HttpUtils;
import com.welteren.c365.util.ToastUtil;
import com.welteren.c365.util.XmlUtils;
import com.welteren.gcd10000.core.global.DevicesOperate;
import com.welteren.gcd10000.global.FList;

/**
 * 设备FTP设置
 * */
public class DeviceFTPFragment extends BaseFragment implements View.OnClickListener, DeviceConfigActivity.OnSaveIVClickListener{
    /**
     * These request lines are also passed to cmd902 as tags, and the receiver compares the reply's
     * "tag" extra against them to decide which request a reply answers.
     */
    private static final String GET_FTP = "GET /Network/FTP";
    private static final String PUT_FTP = "PUT /Network/FTP";
    private static final String TEST_FTP = "PUT /System/SendTestFTP";

    /**
     * TIME_OUT is the only message code the handler acts on.
     */
    private static final int TIME_OUT = 0;
    private static final int SET_INFO_PREPARE = 1;

    private Activity mActivity;
    /**
     * Each dialog stands for one request in flight, and the timeout handler checks which one is
     * showing to decide what timed out.
     */
    private Dialog  exitDialog, saveDialog, testDialog;
    private Button btnSave, btnTest;
    private Spinner spFTP,spContent, spMode;
    private EditText etPort,etServer,etUsername,etPwd,etFile;
    private TextView etStatus;
    private LinearLayout layoutShow;

    private DeviceInfo dev;
    /**
     * Index into FList, read in initData, so setPosition must be called before initData runs.
     */
    private int position;

    /**
     * Filled only by a successful GET reply; getData writes into it and responseXmlString reads
     * from it, so a save needs that reply to have arrived first.
     */
    private FTP mFpt;

    private boolean[] arrayEnable = new boolean[]{true,false};

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_dev_ftp,container,false);

        spFTP = (Spinner) v.findViewById(R.id.frag_dev_ftp_set_sp);
        spMode = (Spinner) v.findViewById(R.id.frag_dev_ftp_model_sp);
        spContent= (Spinner) v.findViewById(R.id.frag_dev_ftp_content_sp);
        etPort = (EditText) v.findViewById(R.id.frag_dev_ftp_port_et);
        etServer = (EditText) v.findViewById(R.id.frag_dev_ftp_server_et);
        etUsername = (EditText) v.findViewById(R.id.frag_dev_ftp_mane_et);
        etPwd = (EditText) v.findViewById(R.id.frag_dev_ftp_pwd_et);
        etFile = (EditText) v.findViewById(R.id.frag_dev_ftp_file_et);
        etStatus = (TextView) v.findViewById(R.id.frag_dev_ftp_status_tv);

        btnTest = (Button) v.findViewById(R.id.frag_dev_ftp_test);
        btnSave = (Button) v.findViewById(R.id.frag_dev_ftp_apply);

        layoutShow = (LinearLayout) v.findViewById(R.id.dev_set_ftp_control);

        return v;
    }

    @Override
    protected void initData() {
        // mActivity must be set before regFilter, which registers the receiver on it.
        mActivity = getActivity();
        regFilter();
        dev = FList.getInstance().get(position);

        DevicesOperate.getInstance().cmd902(dev.getDid(),GET_FTP,GET_FTP);

        // Each dialog is created only while its field is null, so a repeated initData reuses the
        // existing instances.
        if (exitDialog == null) {
            exitDialog = new Dialog(getContext(), R.style.CommonDialogStyle);
            exitDialog.setContentView(R.layout.dialog_layout);
            exitDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            exitDialog.setCancelable(false);
        }

        if(saveDialog == null){
            saveDialog = new Dialog(getContext(),R.style.CommonDialogStyle);
            saveDialog.setContentView(R.layout.dialog_layout);
            saveDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            saveDialog.setCancelable(false);
        }

        if(testDialog == null){
            testDialog = new Dialog(getContext(),R.style.CommonDialogStyle);
            testDialog.setContentView(R.layout.dialog_layout);
            testDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            testDialog.setCancelable(false);
        }

        // If the GET reply has not dismissed exitDialog within 10 seconds, TIME_OUT is sent, and
        // the handler then closes the activity.
        exitDialog.show();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (exitDialog.isShowing()) {
                    handler.sendEmptyMessage(TIME_OUT);
                }
            }
        }, 10 * 1000);

        spFTP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 means disabled, matching getData and setSpData where index 0 is
                // enable = true, so the detail fields are hidden while FTP is off.
                if(position == 1){
                    layoutShow.setVisibility(View.GONE);
                }else{
                    layoutShow.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        btnSave.setOnClickListener(this);
        btnTest.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.frag_dev_ftp_test:
                DevicesOperate.getInstance().cmd902(dev.getDid(),TEST_FTP,TEST_FTP);
                testDialog.show();
                // Clears every pending callback and message on the handler, including an earlier
                // load or save timeout, before the test's own 10-second timeout is posted.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (testDialog.isShowing()) {
                            handler.sendEmptyMessage(TIME_OUT);
                        }
                    }
                }, 10 * 1000);
                break;
            case  R.id.frag_dev_ftp_apply:
                if(getData()){
                    // Request line, a blank line, then the XML body; the short PUT_FTP constant
                    // goes as the tag so the receiver can match the reply.
                    String cmd = "PUT /Network/FTP"+"\r\n\r\n"+responseXmlString();
                    DevicesOperate.getInstance().cmd902(dev.getDid(),cmd,PUT_FTP);
                    saveDialog.show();
                    // Removing saveTimeout before posting it keeps a single pending save timeout,
                    // so a second tap restarts the 10-second window instead of stacking timers.
                    handler.removeCallbacks(saveTimeout);
                    handler.postDelayed(saveTimeout, 10 * 1000);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Held in a field so removeCallbacks can find this exact instance; the anonymous runnables
     * used for load and test can only be cleared all at once.
     */
    private final Runnable saveTimeout = new Runnable() {
        @Override
        public void run() {
            if (saveDialog.isShowing()) {
                handler.sendEmptyMessage(TIME_OUT);
            }
        }
    };

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that creates the
     * fragment, so messages and posted runnables run on that thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case TIME_OUT:
                    ToastUtil.showToast(mActivity,getString(R.string.channel_request_timeout));
                    // exitDialog is checked first because a load timeout leaves nothing to edit
                    // and ends the activity, while save and test timeouts only close their dialog.
                    if(exitDialog.isShowing()){
                        exitDialog.dismiss();
                        mActivity.finish();
                    }else if(saveDialog.isShowing()){
                        saveDialog.dismiss();
                    }else if(testDialog.isShowing()){
                        testDialog.dismiss();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()){
                case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP":
                    String http = intent.getStringExtra("http");
                    String tag = intent.getStringExtra("tag");
                    // Only the tag decides the branch; a reply whose tag matches none of the three
                    // constants is ignored.
                    if(GET_FTP.equals(tag)){
                        exitDialog.dismiss();
                        // Any code other than 200 on the initial GET is treated as the device not
                        // supporting FTP, and the screen is closed.
                        if(HttpUtils.getResponseCode(http) == HttpUtils.HTTP_200){
                            mFpt = XmlUtils.parseFTP(HttpUtils.getResponseXML(http));
                            setData(mFpt);
                        }else {
                            ToastUtil.showToast(mActivity,getString(R.string.mirror_toast_unsupport));
                            mActivity.finish();
                        }
                    }else if(PUT_FTP.equals(tag)){
                        saveDialog.dismiss();
                        if(HttpUtils.HTTP_200 == HttpUtils.getResponseCode(http)){
                            ToastUtil.showToast(mActivity,getString(R.string.modify_success));
                        }else {
                            ToastUtil.showToast(mActivity,getString(R.string.modify_error));
                        }
                    }else if(TEST_FTP.equals(tag)){
                        testDialog.dismiss();
                        RESPONSESTATUS response = XmlUtils.parseResponse(HttpUtils.getResponseXML(http));
                        // The test counts as sent only when the reply code is 200 and the parsed
                        // statusCode is exactly "0"; the body is parsed before either is checked.
                        if(HttpUtils.HTTP_200 == HttpUtils.getResponseCode(http) && "0".equals(response.statusCode)){
                            ToastUtil.showToast(mActivity,getString(R.string.dev_ftp_senderFTPsuc));
                        }else{
                            ToastUtil.showToast(mActivity,getString(R.string.dev_ftp_senderFTPerror));
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Registered on the activity, not the fragment, so onDestroy unregisters it through
     * getActivity.
     */
    private void regFilter(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        mActivity.registerReceiver(receiver,filter);
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /*
     * 组成xml
     */
    private String responseXmlString() {

        // Positional placeholders such as %1$s let each template be filled independently of
        // argument order.
        String xmlHeader = "<FTP Version=\"1.0\" xmlns=\"http://www.vendor.example/ver10/XMLSchema\">\n" +
                "    <Enable>%1$s</Enable>\n" +
                "    <UserName>%2$s</UserName>\n";
        String xmlPassword = "<Password>%1$s</Password>";
        String xmlBody = "    <IPAddress>%1$s</IPAddress>\n" +
                "    <Port>%2$s</Port>\n" +
                "    <TransferContentTypeMask>%3$s</TransferContentTypeMask>\n" +
                "    <FTPMode>%4$s</FTPMode>\n" +
                "    <StorageDirectory>%5$s</StorageDirectory>\n" +
                "    <Status>%6$s</Status>\n" +
                "</FTP>\n";
        // An empty password drops the Password element entirely; for example, pwd "" produces no
        // Password tag, while "x<y" produces the element with "x&lt;y".
        if(mFpt.pwd.length() > 0){
            xmlPassword = String.format(xmlPassword,TextUtils.htmlEncode(mFpt.pwd));
        }else {
            xmlPassword = "";
        }
        // 用户输入需转义，避免破坏xml结构
        xmlHeader = String.format(xmlHeader, mFpt.enable, TextUtils.htmlEncode(mFpt.userName));
        // Free-text fields are HTML-encoded, for example "a&b" becomes "a&amp;b". contentMask,
        // mode and enable come from fixed choices in getData, so they are inserted as they are.
        // status is passed back as the device reported it.
        xmlBody = String.format(xmlBody, TextUtils.htmlEncode(mFpt.server), TextUtils.htmlEncode(mFpt.port), mFpt.contentMask, mFpt.mode, TextUtils.htmlEncode(mFpt.file),mFpt.status);
        // Joins header, optional password and body in that order, and the body closes the FTP
        // element.
        xmlHeader = xmlHeader+xmlPassword+xmlBody;
        return xmlHeader;
    }

    /*
     * 将FTP配置显示到界面
     */
    public void setData(FTP ftp){
        // Fields are filled straight from the parsed values, and the status line shows
        // "disconnected" only for the exact string "not connect", otherwise "connected".
        etPort.setText(ftp.port);
        etServer.setText(ftp.server);
        etUsername.setText(ftp.userName);
        etPwd.setText(ftp.pwd);
        etFile.setText(ftp.file);
        if("not connect".equals(ftp.status)){
            etStatus.setText(getString(R.string.tips_wifi_disconnect));
        }else {
            etStatus.setText(getString(R.string.tips_wifi_connected));
        }
        setSpData(ftp);
    }

    /*
     * 读取界面数据到mFpt
     */
    public boolean getData(){
       // Always returns true, so callers never skip the save; spinner index 0 maps to enabled and
       // Passive mode.
       if(spFTP.getSelectedItemPosition() == 0){
           mFpt.enable = true;
       }else {
           mFpt.enable = false;
       }
       // Content index 0, 1 and 2 map to masks "01", "10" and "11"; any other index leaves the
       // previous mask in mFpt.
       if(spContent.getSelectedItemPosition() == 0){
           mFpt.contentMask = "01";
       }else if(spContent.getSelectedItemPosition() == 1){
           mFpt.contentMask = "10";
       }else if(spContent.getSelectedItemPosition() == 2){
           mFpt.contentMask = "11";
       }
        if(spMode.getSelectedItemPosition() == 0){
            mFpt.mode = "Passive";
        }else {
            mFpt.mode = "Active";
        }
        // Text fields are trimmed and stored even when empty; an empty password later removes the
        // Password element from the XML.
        mFpt.server = etServer.getText().toString().trim();
        mFpt.port = etPort.getText().toString().trim();
        mFpt.userName = etUsername.getText().toString().trim();
        mFpt.pwd = etPwd.getText().toString().trim();
        mFpt.file = etFile.getText().toString().trim();
        return true;
    }

    /*
     * 设置下拉框的选中项
     */
    public void setSpData(FTP ftp){

        // The reverse of getData's mapping, so a loaded value maps back to the spinner entry that
        // getData would turn into the same value.
        if(ftp.enable){
            spFTP.setSelection(0);
        }else {
            spFTP.setSelection(1);
        }

        // Any mode other than "Active", including null, selects index 0 (Passive).
        if("Active".equals(ftp.mode)){
            spMode.setSelection(1);
        }else {
            spMode.setSelection(0);
        }

        // A mask other than the three known values leaves spContent on its current selection.
        if("01".equals(ftp.contentMask)){
            spContent.setSelection(0);
        }else if("10".equals(ftp.contentMask)){
            spContent.setSelection(1);
        }else if("11".equals(ftp.contentMask)){
            spContent.setSelection(2);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending timeouts are cleared first so a TIME_OUT cannot reach the handler after the
        // dialogs are dismissed and the activity is going away.
        handler.removeCallbacksAndMessages(null);
        if (exitDialog != null) {
            exitDialog.dismiss();
        }
        if (saveDialog != null) {
            saveDialog.dismiss();
        }
        if (testDialog != null) {
            testDialog.dismiss();
        }
        if(receiver != null){
            getActivity().unregisterReceiver(receiver);
        }
    }

    /*
    保存数据
     */
    @Override
    public void callback() {
            // Same save path as the apply button: build the XML, send it tagged PUT_FTP, show
            // saveDialog and restart the single save timeout.
            if (getData()) {
                String cmd = "PUT /Network/FTP"+"\r\n\r\n"+responseXmlString();
                DevicesOperate.getInstance().cmd902(dev.getDid(), cmd, PUT_FTP);
                saveDialog.show();
                handler.removeCallbacks(saveTimeout);
                handler.postDelayed(saveTimeout, 10 * 1000);
            }
    }
}
