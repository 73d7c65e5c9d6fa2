/*
 * Shows and edits a device's outgoing email (SMTP) settings. initData sends a GET request through
 * DevicesOperate, and the broadcast receiver parses the returned XML into mEmail and fills the
 * form. Saving starts from the apply button or from the activity's save icon through callback. It
 * first reads and validates the form back into mEmail and a receiver list with getData, then
 * builds the request body with responseXmlString and sends a PUT; the test button sends a separate
 * request. Each request shows its own blocking dialog and arms a ten-second timeout on the shared
 * handler, and the receiver dismisses that dialog when a reply with the matching tag arrives.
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

import com.welteren.c365.R;
import com.welteren.c365.activity.DeviceConfigActivity;
import com.welteren.c365.model.DeviceInfo;
import com.welteren.c365.model.xmlconfig.EMAIL;
import com.welteren.c365.model.xmlconfig.RESPONSESTATUS;
import com.welteren.c365.util.HttpUtils;
import com.welteren.c365.util.ToastUtil;
import com.welteren.c365.util.XmlUtils;
import com.welteren.core.utils.ValidateUtil;
import com.welteren.gcd10000.core.global.DevicesOperate;
import com.welteren.gcd10000.global.FList;
import com.lingdian.common.tools.util.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备email设置界面
 */

public class DeviceEmailFragment extends BaseFragment implements View.OnClickListener, DeviceConfigActivity.OnSaveIVClickListener {
    /**
     * Form fields are filled from mEmail by setData and copied back into it by getData, which
     * trims every value it reads.
     */
    private EditText etPort, etServer, etSenderAdd, etSenderPwd, etTopic, etMessage,
            etReceiver1, etReceiver2, etReceiver3;
    /**
     * Selection positions become values in getData through arrayEnable, arrayEncrypt and
     * arrayInterval, and setSpData maps values back to positions.
     */
    private Spinner spEmail, spEncrypt, spImg, spInterval;
    private Button btnSave, btnTest;
    /**
     * There is one blocking dialog per request kind, and whichever one is showing tells the
     * TIME_OUT case which request went unanswered.
     */
    private Dialog exitDialog, saveDialog, testDialog;
    private Activity mActivity;
    private LinearLayout layoutShow;

    /**
     * Holds the non-empty receiver addresses in field order. getData fills it, and it is emptied
     * either by responseXmlString after it has been turned into XML or by getData when a receiver
     * fails validation.
     */
    private List<String> listReceiver;

    /**
     * Stays null until the first successful GET reply; getData writes into it and
     * responseXmlString reads it, so saving relies on that reply having arrived.
     */
    private EMAIL mEmail;

    private DeviceInfo dev;
    /**
     * Index into FList; initData reads it to look up the device, so setPosition has to be called
     * before that.
     */
    private int position;

    /**
     * Message code that the delayed runnables send when their dialog is still showing after 10
     * seconds.
     */
    private static final int TIME_OUT = 0;
    private static final int SET_INFO_PREPARE = 1;

    /**
     * These request lines are sent through cmd902, and the same strings are the tags the receiver
     * compares against the broadcast's tag extra.
     */
    private static final String GET_EMAIL = "GET /Network/Email";
    private static final String PUT_EMAIL = "PUT /Network/Email";
    private static final String TEST_EMAIL = "PUT /System/SendTestEmail";
    /**
     * Replaced in initData by a string array resource, so the encryption value getData sends comes
     * from that resource by spinner position.
     */
    private String[] arrayEncrypt = new String[]{"off", "on", "TLS", "STARTTLS"};
    /**
     * Position 0 means enabled and position 1 means disabled, for both the email spinner and the
     * snapshot spinner.
     */
    private boolean[] arrayEnable = new boolean[]{true, false};
    /**
     * Minutes per interval spinner position; getData multiplies by 60, so position 2 is sent as
     * 300.
     */
    private int[] arrayInterval = new int[]{1, 3, 5, 10};

    /**
     * Only looks up views; listeners and data are attached later in initData.
     */
    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dev_email, container, false);
        spEmail = (Spinner) v.findViewById(R.id.frag_dev_email_set_sp);
        spEncrypt = (Spinner) v.findViewById(R.id.frag_dev_email_encript_sp);
        spImg = (Spinner) v.findViewById(R.id.frag_dev_email_pic_sp);
        spInterval = (Spinner) v.findViewById(R.id.frag_dev_email_interval_sp);

        etPort = (EditText) v.findViewById(R.id.frag_dev_email_port_tv);
        etServer = (EditText) v.findViewById(R.id.frag_dev_mail_server_tv);
        etSenderAdd = (EditText) v.findViewById(R.id.frag_dev_mail_sender_tv);
        etSenderPwd = (EditText) v.findViewById(R.id.frag_dev_mail_pwd_tv);
        etTopic = (EditText) v.findViewById(R.id.frag_dev_mail_topic_tv);
        etMessage = (EditText) v.findViewById(R.id.frag_dev_mail_message_tv);

        etReceiver1 = (EditText) v.findViewById(R.id.frag_dev_mail_address1);
        etReceiver2 = (EditText) v.findViewById(R.id.frag_dev_mail_address2);
        etReceiver3 = (EditText) v.findViewById(R.id.frag_dev_mail_address3);

        btnTest = (Button) v.findViewById(R.id.frag_dev_email_test);
        btnSave = (Button) v.findViewById(R.id.frag_dev_email_apply);

        layoutShow = (LinearLayout) v.findViewById(R.id.dev_set_email_control);
        return v;
    }

    @Override
    protected void initData() {
        // mActivity has to be set before regFilter runs, because the receiver is registered on it.
        mActivity = getActivity();
        regFilter();
        dev = FList.getInstance().get(position);
        String cmd = GET_EMAIL;
        // Sends the read request at once; the reply comes back as a broadcast handled by receiver,
        // which fills the form.
        DevicesOperate.getInstance().cmd902(dev.getDid(), cmd, cmd);
        // Dialogs are created only when still null, so a repeated initData reuses them.
        if (null == exitDialog) {
            exitDialog = new Dialog(getContext(), R.style.CommonDialogStyle);
            exitDialog.setContentView(R.layout.dialog_layout);
            exitDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            exitDialog.setCancelable(false);
        }
        if (null == saveDialog) {
            saveDialog = new Dialog(getContext(), R.style.CommonDialogStyle);
            saveDialog.setContentView(R.layout.dialog_layout);
            saveDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            saveDialog.setCancelable(false);
        }
        if (null == testDialog) {
            testDialog = new Dialog(getContext(), R.style.CommonDialogStyle);
            testDialog.setContentView(R.layout.dialog_layout);
            testDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            testDialog.setCancelable(false);
        }
        // The loading dialog stays up until the GET reply dismisses it; if it is still showing
        // after 10 seconds, the TIME_OUT case closes the activity.
        exitDialog.show();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (exitDialog.isShowing()) {
                    handler.sendEmptyMessage(TIME_OUT);
                }
            }
        }, 10 * 1000);
        spEmail.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 maps to false in arrayEnable, so the detailed settings are hidden
                // while email is disabled.
                if (position == 1) {
                    layoutShow.setVisibility(View.GONE);
                } else {
                    layoutShow.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        btnSave.setOnClickListener(this);
        btnTest.setOnClickListener(this);
        arrayEncrypt = getResources().getStringArray(R.array.dev_email_smtpTLS);
        // A fresh list each time initData runs; getData appends to it.
        listReceiver = new ArrayList<>();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.frag_dev_email_test:
                String cmdTest = TEST_EMAIL;
                DevicesOperate.getInstance().cmd902(dev.getDid(), cmdTest, cmdTest);
                testDialog.show();
                // Clears any pending timeout runnable, including the initial GET one, so only this
                // request's 10-second timeout remains.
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
            case R.id.frag_dev_email_apply:
                // getData shows a toast and returns false when an address is invalid, and then
                // nothing is sent.
                if (getData()) {
                    // The body follows a blank line (CRLF CRLF) after the request line. Only the
                    // bare PUT_EMAIL constant is passed as the tag, so the receiver can match the
                    // reply.
                    String cmd = PUT_EMAIL + "\r\n\r\n" + responseXmlString();
                    DevicesOperate.getInstance().cmd902(dev.getDid(), cmd, PUT_EMAIL);
                    saveDialog.show();
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (saveDialog.isShowing()) {
                                handler.sendEmptyMessage(TIME_OUT);
                            }
                        }
                    }, 10 * 1000);
                }
                break;
        }
    }

    private void regFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        // Registered on the activity here and unregistered in onDestroy.
        mActivity.registerReceiver(receiver, filter);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TIME_OUT:
                    ToastUtil.showToast(mActivity, getString(R.string.channel_request_timeout));
                    // Checks the dialogs in this order. An unanswered initial read closes the
                    // whole screen, while a timed-out save or test only drops its dialog so the
                    // user can retry.
                    if (exitDialog.isShowing()) {
                        exitDialog.dismiss();
                        mActivity.finish();
                    } else if (saveDialog.isShowing()) {
                        saveDialog.dismiss();
                    } else if (testDialog.isShowing()) {
                        testDialog.dismiss();
                    }
                    break;
            }
        }
    };

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * 构造指令
     */
    private String responseXmlString() {
        // String.format fills the numbered placeholders at the end; server, port and sender
        // address are inserted as typed, without HTML escaping.
        String headerXml = "<EMail Version=\"1.0\">\n" +
                "<Enable>%1$s</Enable>\n" +
                "<SMTPServer>%2$s</SMTPServer>\n" +
                "<SMTPPort>%3$s</SMTPPort>\n" +
                "<SMTPAuthMethod>LOGIN</SMTPAuthMethod>\n" +
                "<SenderEmailAddress>%4$s</SenderEmailAddress>\n";
        // Left out entirely when the password field is empty.
        String passwordXml = "<SenderEmailPassword>%1$s</SenderEmailPassword>";
        String settingsXml = "<AttachedSnapshot>%1$s</AttachedSnapshot>\n" +
                "<RefreshIntervals>%2$s</RefreshIntervals>\n" +
                "<Topic>%3$s</Topic>\n" +
                "<Message>%4$s</Message>\n" +
                "<SMTPTLSConfig Version=\"1.0\">\n" +
                "<SMTPTLS>%5$s</SMTPTLS>\n" +
                "</SMTPTLSConfig>\n";
        String receviverXml;
        // Addresses get IDs in list order, not field order. With only the second and third fields
        // filled, the second field's address becomes ID 1, the third's becomes ID 2, and ID 3 is
        // sent empty.
        if (listReceiver.size() > 0) {
            if (listReceiver.size() == 1) {
                receviverXml = "<ReceiverList Version=\"1.0\">\n" +
                        "<Receiver Version=\"1.0\">\n" +
                        "<ID>1</ID>\n" +
                        "<EmailAddress>" + listReceiver.get(0) + "</EmailAddress>\n" +
                        "</Receiver>\n" +
                        "<Receiver Version=\"1.0\">\n" +
                        "<ID>2</ID>\n" +
                        "<EmailAddress></EmailAddress>\n" +
                        "</Receiver>\n" +
                        "<Receiver Version=\"1.0\">\n" +
                        "<ID>3</ID>\n" +
                        "<EmailAddress></EmailAddress>\n" +
                        "</Receiver>\n" +
                        "</ReceiverList>";
            } else if (listReceiver.size() == 2) {
                receviverXml = "<ReceiverList Version=\"1.0\">\n" +
                        "<Receiver Version=\"1.0\">\n" +
                        "<ID>1</ID>\n" +
                        "<EmailAddress>" + listReceiver.get(0) + "</EmailAddress>\n" +
                        "</Receiver>\n" +
                        "<Receiver Version=\"1.0\">\n" +
                        "<ID>2</ID>\n" +
                        "<EmailAddress>" + listReceiver.get(1) + "</EmailAddress>\n" +
                        "</Receiver>\n" +
                        "<Receiver Version=\"1.0\">\n" +
                        "<ID>3</ID>\n" +
                        "<EmailAddress></EmailAddress>\n" +
                        "</Receiver>\n" +
                        "</ReceiverList>";
            } else if (listReceiver.size() == 3) {
                receviverXml = "<ReceiverList Version=\"1.0\">\n" +
                        "<Receiver Version=\"1.0\">\n" +
                        "<ID>1</ID>\n" +
                        "<EmailAddress>" + listReceiver.get(0) + "</EmailAddress>\n" +
                        "</Receiver>\n" +
                        "<Receiver Version=\"1.0\">\n" +
                        "<ID>2</ID>\n" +
                        "<EmailAddress>" + listReceiver.get(1) + "</EmailAddress>\n" +
                        "</Receiver>\n" +
                        "<Receiver Version=\"1.0\">\n" +
                        "<ID>3</ID>\n" +
                        "<EmailAddress>" + listReceiver.get(2) + "</EmailAddress>\n" +
                        "</Receiver>\n" +
                        "</ReceiverList>";
            } else {
                // Any count above three produces no ReceiverList element at all.
                receviverXml = "";
            }
        } else {
            // With no receivers, all three IDs are still sent, each with an empty address.
            receviverXml = "<ReceiverList Version=\"1.0\">\n" +
                    "<Receiver Version=\"1.0\">\n" +
                    "<ID>1</ID>\n" +
                    "<EmailAddress></EmailAddress>\n" +
                    "</Receiver>\n" +
                    "<Receiver Version=\"1.0\">\n" +
                    "<ID>2</ID>\n" +
                    "<EmailAddress></EmailAddress>\n" +
                    "</Receiver>\n" +
                    "<Receiver Version=\"1.0\">\n" +
                    "<ID>3</ID>\n" +
                    "<EmailAddress></EmailAddress>\n" +
                    "</Receiver>\n" +
                    "</ReceiverList>";
        }
        // Sends a fixed all-day schedule with constant time blocks, and also closes the EMail root
        // element opened in headerXml.
        String scheduleXml = "<Schedule Version=\"1.0\">\n" +
                "<AllDay>true</AllDay>\n" +
                "<TimeBlockList Version=\"1.0\">\n" +
                "<TimeBlock_0>000000000000000000000000000000000000000000000000</TimeBlock_0>\n" +
                "<TimeBlock_1>000000000000000000000000000000000000000000000000</TimeBlock_1>\n" +
                "<TimeBlock_2>000000000000000000000000000000000000000000000000</TimeBlock_2>\n" +
                "<TimeBlock_3>000000000000000000000000000000000000000000000000</TimeBlock_3>\n" +
                "<TimeBlock_4>000000000000000000000000000000000000000000000000</TimeBlock_4>\n" +
                "<TimeBlock_5>000000000000000000000000000000000000000000000000</TimeBlock_5>\n" +
                "<TimeBlock_6>000000000000000000000000000000000000000000000000</TimeBlock_6>\n" +
                "</TimeBlockList>\n" +
                "</Schedule>\n" +
                "</EMail>";
        // Cleared here, after the receiver XML is built, so the next save starts from an empty
        // list.
        listReceiver.clear();
        // getData sets senderPwd from the trimmed field just before this is called.
        if (mEmail.senderPwd.length() > 0) {
            passwordXml = String.format(passwordXml, TextUtils.htmlEncode(mEmail.senderPwd));
        } else {
            passwordXml = "";
        }
        // Booleans format as true or false, and the interval is in seconds, so 5 minutes becomes
        // 300. Topic, message and password are HTML-escaped, so a topic such as A&B is sent as
        // A&amp;B.
        return String.format(headerXml, mEmail.enable, mEmail.smtpServer, mEmail.smtpPort, mEmail.senderAdd)
                + passwordXml
                + String.format(settingsXml, mEmail.img, mEmail.interval, TextUtils.htmlEncode(mEmail.topic), TextUtils.htmlEncode(mEmail.message), mEmail.smtpTLS)
                + receviverXml + scheduleXml;
    }

    /**
     * 填充数据
     */

    public void setData(EMAIL email) {
        // Copies the parsed text values into the form, then setSpData selects the spinner
        // positions.
        etPort.setText(email.smtpPort);
        etServer.setText(email.smtpServer);
        etSenderAdd.setText(email.senderAdd);
        etSenderPwd.setText(email.senderPwd);
        etTopic.setText(email.topic);
        etMessage.setText(email.message);
        etReceiver1.setText(email.receiver1);
        etReceiver2.setText(email.receiver2);
        etReceiver3.setText(email.receiver3);

        setSpData(email);
    }

    /**
     * 读取界面上的email设置并校验邮箱地址
     */
    public boolean getData() {
        // Spinner positions index the arrays directly, so each spinner must not offer more items
        // than its array holds.
        mEmail.enable = arrayEnable[spEmail.getSelectedItemPosition()];
        mEmail.smtpTLS = arrayEncrypt[spEncrypt.getSelectedItemPosition()];
        mEmail.img = arrayEnable[spImg.getSelectedItemPosition()];
        // Stored in seconds: position 3 gives 10 * 60 = 600.
        mEmail.interval = arrayInterval[spInterval.getSelectedItemPosition()] * 60;
        mEmail.smtpPort = etPort.getText().toString().trim();
        mEmail.smtpServer = etServer.getText().toString().trim();
        mEmail.senderPwd = etSenderPwd.getText().toString().trim();
        mEmail.topic = etTopic.getText().toString().trim();
        mEmail.message = etMessage.getText().toString().trim();

        // The addresses are validated after the other fields have already been written to mEmail.
        // A failure therefore leaves mEmail with its old addresses but updated settings.
        String address, receiver1, receiver2, receiver3;
        address = etSenderAdd.getText().toString().trim();
        receiver1 = etReceiver1.getText().toString().trim();
        receiver2 = etReceiver2.getText().toString().trim();
        receiver3 = etReceiver3.getText().toString().trim();
        // An empty sender address skips validation and is stored as empty.
        if (!Tools.isEmpty(address) && address.length() > 0) {
            if (!ValidateUtil.check("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$", address)) {
                ToastUtil.showToast(getActivity(), getString(R.string.email_fmt_error));
                return false;
            } else if (address.length() > 31 || address.length() < 5) {
                ToastUtil.showToast(getActivity(), getString(R.string.email_too_long));
                return false;
            }
        }
        if (!Tools.isEmpty(receiver1) && receiver1.length() > 0) {
            if (!ValidateUtil.check("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$", receiver1)) {
                ToastUtil.showToast(getActivity(), getString(R.string.email_fmt_error));
                // Removes entries added for earlier receivers so a failed attempt leaves nothing
                // behind for the next save.
                listReceiver.clear();
                return false;
            } else if (receiver1.length() > 31 || receiver1.length() < 5) {
                ToastUtil.showToast(getActivity(), getString(R.string.email_too_long));
                listReceiver.clear();
                return false;
            } else {
                // Only non-empty, valid addresses enter listReceiver, which responseXmlString uses
                // for the ID numbering.
                listReceiver.add(receiver1);
            }
        }
        if (!Tools.isEmpty(receiver2) && receiver2.length() > 0) {
            if (!ValidateUtil.check("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$", receiver2)) {
                ToastUtil.showToast(getActivity(), getString(R.string.email_fmt_error));
                listReceiver.clear();
                return false;
            } else if (receiver2.length() > 31 || receiver2.length() < 5) {
                ToastUtil.showToast(getActivity(), getString(R.string.email_too_long));
                listReceiver.clear();
                return false;
            } else {
                listReceiver.add(receiver2);
            }
        }
        if (!Tools.isEmpty(receiver3) && receiver3.length() > 0) {
            if (!ValidateUtil.check("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$", receiver3)) {
                ToastUtil.showToast(getActivity(), getString(R.string.email_fmt_error));
                listReceiver.clear();
                return false;
            } else if (receiver3.length() > 31 || receiver3.length() < 5) {
                ToastUtil.showToast(getActivity(), getString(R.string.email_too_long));
                listReceiver.clear();
                return false;
            } else {
                listReceiver.add(receiver3);
            }
        }
        // Addresses are written to mEmail only after all checks pass.
        mEmail.senderAdd = address;
        mEmail.receiver1 = receiver1;
        mEmail.receiver2 = receiver2;
        mEmail.receiver3 = receiver3;
        return true;
    }

    /**
     * 初始化spinner
     */
    public void setSpData(EMAIL email) {
        // Inverse of arrayEnable: true selects position 0.
        if (email.enable) {
            spEmail.setSelection(0);
        } else {
            spEmail.setSelection(1);
        }

        // Matches the encryption text from the device; any other value, including null, selects
        // position 0.
        if ("SSL".equals(email.smtpTLS)) {
            spEncrypt.setSelection(1);
        } else if ("TLS".equals(email.smtpTLS)) {
            spEncrypt.setSelection(2);
        } else if ("STARTTLS".equals(email.smtpTLS)) {
            spEncrypt.setSelection(3);
        } else {
            spEncrypt.setSelection(0);
        }

        if (email.img) {
            spImg.setSelection(0);
        } else {
            spImg.setSelection(1);
        }

        // The interval arrives in seconds and integer division rounds down, so 180 gives 3 and
        // position 1. A value that is not 1, 3, 5 or 10 minutes, such as 120, falls back to
        // position 0.
        int interval = email.interval / 60;
        if (interval == 3) {
            spInterval.setSelection(1);
        } else if (interval == 5) {
            spInterval.setSelection(2);
        } else if (interval == 10) {
            spInterval.setSelection(3);
        } else {
            spInterval.setSelection(0);
        }
    }

    /**
     * Handles replies for all three requests, told apart by the tag extra; the http extra holds
     * the raw response that HttpUtils parses.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP":
                    String http = intent.getStringExtra("http");
                    String tag = intent.getStringExtra("tag");
                    if (GET_EMAIL.equals(tag)) {
                        // The loading dialog is dismissed whether or not the read succeeded.
                        exitDialog.dismiss();
                        if (HttpUtils.HTTP_200 == HttpUtils.getResponseCode(http)) {
                            // Only a 200 reply fills mEmail; any other code shows a toast and
                            // closes the screen.
                            mEmail = XmlUtils.parseEmail(HttpUtils.getResponseXML(http));
                            setData(mEmail);
                        } else {
                            ToastUtil.showToast(mActivity, getString(R.string.mirror_toast_unsupport));
                            mActivity.finish();
                        }
                    } else if (PUT_EMAIL.equals(tag)) {
                        saveDialog.dismiss();
                        if (HttpUtils.HTTP_200 == HttpUtils.getResponseCode(http)) {
                            ToastUtil.showToast(mActivity, getString(R.string.modify_success));
                        } else {
                            ToastUtil.showToast(mActivity, getString(R.string.modify_error));
                        }
                    } else if (TEST_EMAIL.equals(tag)) {
                        testDialog.dismiss();
                        // The test counts as sent only when the HTTP code is 200 and the parsed
                        // status code is the string 0.
                        RESPONSESTATUS response = XmlUtils.parseResponse(HttpUtils.getResponseXML(http));
                        if (HttpUtils.HTTP_200 == HttpUtils.getResponseCode(http) && "0".equals(response.statusCode)) {
                            ToastUtil.showToast(mActivity, getString(R.string.dev_email_sendersuc));
                        } else {
                            ToastUtil.showToast(mActivity, getString(R.string.dev_email_sendererror));
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending timeouts so none fires after the fragment is gone.
        handler.removeCallbacksAndMessages(null);
        if (receiver != null) {
            // Matches the registration made in regFilter.
            getActivity().unregisterReceiver(receiver);
        }
    }

    @Override
    public void callback() {
        // Follows the same save path as the apply button: validate, build the XML body, send the
        // PUT, show the save dialog and restart the 10-second timeout.
        if (getData()) {
            String cmd = PUT_EMAIL + "\r\n\r\n" + responseXmlString();
            DevicesOperate.getInstance().cmd902(dev.getDid(), cmd, PUT_EMAIL);
            saveDialog.show();
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (saveDialog.isShowing()) {
                        handler.sendEmptyMessage(TIME_OUT);
                    }
                }
            }, 10 * 1000);
        }
    }
}
