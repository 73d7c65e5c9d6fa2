/*
 * Edits a device's on-screen display: whether the device name and the time are shown, and where.
 * initData sends a GET /Pictures/1/OSD request through cmd902 and shows a blocking wait dialog
 * with a 10-second timeout. The broadcast reply is parsed as XML into the name field, the position
 * fields and two switches. Apply validates the fields, builds an XML body and sends it as a PUT
 * request, with the same wait and timeout. A 200 reply to the PUT finishes the activity, and any
 * non-200 reply shows an unsupported toast and finishes it too. The tag sent with each request
 * comes back in the reply and tells the receiver which request it answers.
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
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.welteren.c365.R;
import com.welteren.c365.model.DeviceInfo;
import com.welteren.c365.model.xmlconfig.OSD;
import com.welteren.c365.util.HttpUtils;
import com.welteren.c365.util.ToastUtil;
import com.welteren.c365.util.XmlUtils;
import com.welteren.c365.view.SwitchButton;
import com.welteren.gcd10000.core.global.DevicesOperate;
import com.welteren.gcd10000.global.FList;

public class DeviceOSDFragment extends BaseFragment implements View.OnClickListener,CompoundButton.OnCheckedChangeListener {
    private DeviceInfo dev;
    /**
     * Index into FList; it must be set through setPosition before initData reads the device.
     */
    private int position;
    private Activity mActivity;

    private Dialog exitDialog;

    private SwitchButton sbName, sbTime;
    private EditText etName;
    private EditText etNameX;
    private EditText etNameY;
    private EditText etTimeX;
    private EditText etTimeY;
    private Button btnApply;

    /**
     * Each string serves as a request line and as a reply tag, so the receiver tells a GET reply
     * from a PUT reply by comparing the tag with these.
     */
    private static final String GET_OSD = "GET /Pictures/1/OSD";
    private static final String PUT_OSD = "PUT /Pictures/1/OSD";

    /**
     * Handler codes: TIME_OUT closes the activity, and SET_INFO_PREPARE shows the dialog and
     * restarts the timeout.
     */
    private static final int SET_INFO_PREPARE = 1;
    private static final int TIME_OUT = 0;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dev_osd,container,false);
        etName = (EditText) v.findViewById(R.id.frag_dev_osd_name);
        etNameX = (EditText) v.findViewById(R.id.frag_dev_osd_namex);
        etNameY = (EditText) v.findViewById(R.id.frag_dev_osd_namey);
        etTimeX  = (EditText) v.findViewById(R.id.frag_dev_osd_timex);
        etTimeY = (EditText) v.findViewById(R.id.frag_dev_osd_timey);
        btnApply = (Button) v.findViewById(R.id.frag_dev_osd_apply);
        sbName = (SwitchButton) v.findViewById(R.id.frag_dev_osd_name_enable);
        sbTime = (SwitchButton) v.findViewById(R.id.frag_dev_osd_time_enable);
        return v;
    }

    @Override
    protected void initData() {
        mActivity = getActivity();
        btnApply.setOnClickListener(this);
        sbName.setOnCheckedChangeListener(this);
        sbTime.setOnCheckedChangeListener(this);
        // Registered before the request is sent, so the reply cannot be missed.
        regFilter();
        dev = FList.getInstance().get(position);
        // 1. 获取OSD信息
        String cmdString =  GET_OSD;
        // For the GET, the command and the tag are the same string.
        DevicesOperate.getInstance().cmd902(dev.getDid(),cmdString,cmdString);
        // 2. 等待..接收OSD信息
        if (exitDialog == null) {
            exitDialog = new Dialog(getContext(), R.style.CommonDialogStyle);
            exitDialog.setContentView(R.layout.dialog_layout);
            exitDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            exitDialog.setCancelable(false);
        }
        // Not cancelable, so the fields cannot be edited until a reply or the timeout dismisses
        // it.
        exitDialog.show();

        // 3. 超时处理
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (exitDialog.isShowing()) {
                    handler.sendEmptyMessage(TIME_OUT);
                }
            }
        }, 10 *1000);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.frag_dev_osd_apply:
                checkValue();
                break;
        }
    }

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TIME_OUT: {
                    ToastUtil.showToast(mActivity, getString(R.string.channel_request_timeout));
                    exitDialog.dismiss();
                    mActivity.finish();
                }
                break;
                case SET_INFO_PREPARE:// 等待回复
                    exitDialog.show();
                    // Clears every pending callback and message, including the initial GET
                    // timeout, so only one 10-second timer is live for the PUT.
                    handler.removeCallbacksAndMessages(null);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (exitDialog.isShowing()) {
                                handler.sendEmptyMessage(TIME_OUT);
                            }
                        }
                    }, 10 * 1000);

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
                    // Every reply dismisses the dialog first, whatever its status or tag.
                    exitDialog.dismiss();
                    String http = intent.getStringExtra("http");
                    String tag = intent.getStringExtra("tag");
                    // A non-200 status for either request shows the unsupported toast and closes
                    // the activity.
                    if (HttpUtils.getResponseCode(http) == HttpUtils.HTTP_200){ // 成功响应
                        if (GET_OSD.equals(tag)){
                            // A null parse result leaves all fields and switches untouched.
                            OSD osd = XmlUtils.parseOSD(HttpUtils.getResponseXML(http));
                            if (osd != null){
                                // Concatenating with an empty string turns each parsed value into
                                // text for its field.
                                etName.setText(osd.displayName.name + "");
                                etNameX.setText(osd.displayName.posX + "");
                                etNameY.setText(osd.displayName.posY + "");
                                // Only the exact string "true" turns a switch on; any other value
                                // leaves the switch as it was.
                                if ("true".equals(osd.displayName.enable)){
                                    sbName.setChecked(true);
                                }
                                etTimeX.setText(osd.displayTime.posX + "");
                                etTimeY.setText(osd.displayTime.posY + "");
                                if ("true".equals(osd.displayTime.enable)){
                                    sbTime.setChecked(true);
                                }
                            }
                        }else if (PUT_OSD.equals(tag)){
                            // 设置成功
                            ToastUtil.showToast(mActivity,getString(R.string.modify_success));
                            // A successful PUT closes the activity instead of staying open for
                            // more edits.
                            mActivity.finish();
                        }
                    }else{ // 不支持
                        ToastUtil.showToast(mActivity,getString(R.string.mirror_toast_unsupport));
                        mActivity.finish();
                    }
                    break;
            }
        }
    };
    private void regFilter(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        mActivity.registerReceiver(receiver,filter);
    }


    public void setPosition(int position) {
        this.position = position;
    }
    /**
     * Builds the PUT body. The positional specifiers %1$s to %7$d take the seven arguments in
     * order, e.g. nameEnable "true" and nameX 10 give <Enable>true</Enable> and <PosX>10</PosX>
     * under DisplayName. The name is HTML-encoded, so characters such as < or & in user text are
     * escaped and do not break the XML.
     */
    private String responseXmlString(String nameEnable,int nameX,int nameY,String nameString,String timeEnable,
                                     int timeX, int timeY) {
        String xmlString = "<OSD Version=\"1.0\">\n" +
                "<DisplayName Version=\"1.0\">\n" +
                "   <Enable>%1$s</Enable>\n" + // true or false
                "   <PosX>%2$d</PosX>\n" +
                "   <PosY>%3$d</PosY>\n" +
                "   <Name>%4$s</Name>\n" +
                "</DisplayName>\n" +
                "<DisplayTime Version=\"1.0\">\n" +
                "   <Enable>%5$s</Enable>\n" +
                "   <PosX>%6$d</PosX>\n" +
                "   <PosY>%7$d</PosY>\n" +
                "   </DisplayTime>\n" +
                "   </OSD>\n";
        return String.format(xmlString ,
                HttpUtils.defaultValue(nameEnable),
                HttpUtils.defaultValue(nameX),
                HttpUtils.defaultValue(nameY),
                HttpUtils.defaultValue(TextUtils.htmlEncode(nameString)),
                HttpUtils.defaultValue(timeEnable),
                HttpUtils.defaultValue(timeX),
                HttpUtils.defaultValue(timeY) );
    }
    /**
     * Reads both switches as "true" or "false", parses the four position fields, rejects values
     * over the limits and then sends the PUT.
     */
    private void checkValue(){
        String strNamee;
        if (sbName.isChecked()){
            strNamee = "true";
        }else{
            strNamee = "false";
        }
        String strTimee;
        if (sbTime.isChecked()){
            strTimee = "true";
        }else{
            strTimee = "false";
        }
        try {
        int namex;
        // An empty field is sent as 0. Text that does not parse as an int is reported with a
        // param_error toast.
        if(etNameX.getText().toString().length() == 0){
            namex = 0;
        }else{
            namex = Integer.parseInt(etNameX.getText().toString());
        }
        int namey;
        if(etNameY.getText().toString().length() == 0){
            namey = 0;
        }else {
            namey = Integer.parseInt(etNameY.getText().toString());
        }
        int timex;
        if (etTimeX.getText().toString().length() == 0){
            timex = 0;
        }else{
            timex = Integer.parseInt(etTimeX.getText().toString());
        }

        int timey;
        if (etTimeY.getText().toString().length() == 0){
            timey = 0;
        }else{
            timey = Integer.parseInt(etTimeY.getText().toString());
        }
        // The limits are 703 for X and 505 for Y. The first field over its limit shows param_error
        // and nothing is sent, e.g. a name X of "704" stops here.
        if (namex > 703){
            ToastUtil.showToast(mActivity,getString(R.string.param_error));
            return;
        }else if (namey > 505){
            ToastUtil.showToast(mActivity,getString(R.string.param_error));
            return;
        }else if (timex > 703){
            ToastUtil.showToast(mActivity,getString(R.string.param_error));
            return;
        }else if(timey > 505){
            ToastUtil.showToast(mActivity,getString(R.string.param_error));
            return;
        }

        // 发送设置请求
        String setString = PUT_OSD + "\r\n\r\n" + responseXmlString(strNamee,namex,namey,etName.getText().toString(),
                strTimee,timex,timey);
        DevicesOperate.getInstance().cmd902(dev.getDid(),setString,PUT_OSD);
        // Two hops: this runnable queues SET_INFO_PREPARE, which then shows the dialog and
        // restarts the timeout on a later pass of the handler's loop.
        handler.post(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(SET_INFO_PREPARE);
            }
        });
        } catch (NumberFormatException e) {
            // Parsing comes before cmd902, so nothing has been sent when this catch runs.
            ToastUtil.showToast(mActivity,getString(R.string.param_error));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a pending timeout from finishing the activity after the fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
        if (receiver != null){
            // Undoes the registration that regFilter made on the activity.
            getActivity().unregisterReceiver(receiver);
        }
    }
}
