/*
 * Sends one of three device commands (the request lines PUT_DEFAULT, PUT_RESET and PUT_REBOOT),
 * each after a confirmation alert, and shows a non-cancelable waiting dialog until the result
 * arrives. Each command goes through DevicesOperate.cmd902 with the same string as both command
 * and tag. The reply comes back as a broadcast whose "tag" extra picks which dialog to dismiss and
 * which result toast to show, based on the HTTP code and the parsed status code. A 10-second
 * delayed check on the shared Handler posts TIME_OUT if the dialog is still up; that message shows
 * a timeout toast and closes the dialog. setPosition must come before initData, which looks up the
 * device by that index and registers the receiver that onDestroy unregisters.
 */
package com.welteren.c365.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.welteren.c365.R;
import com.welteren.c365.model.DeviceInfo;
import com.welteren.c365.model.xmlconfig.RESPONSESTATUS;
import com.welteren.c365.util.HttpUtils;
import com.welteren.c365.util.ToastUtil;
import com.welteren.c365.util.XmlUtils;
import com.welteren.gcd10000.core.global.DevicesOperate;
import com.welteren.gcd10000.global.FList;

public class DeviceSystemFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Each request line is also the tag passed to cmd902, and the receiver matches the broadcast
     * "tag" extra against these exact strings, so editing one changes both the request and its
     * routing.
     */
    private final static String PUT_DEFAULT = "PUT /System/FactoryDefault";
    private final static String PUT_RESET = "PUT /System/FactoryDefaultV2";
    private final static String PUT_REBOOT = "PUT /System/Reboot";
    /**
     * The only message "what" the handler acts on; it is sent when a waiting dialog outlives its
     * 10-second window.
     */
    private final static int TIME_OUT = 0;

    private Activity mActivity;
    private Button btnFactory, btnDefault, btnReboot;
    /**
     * Index into FList given through setPosition; it is read only once, in initData, so it must be
     * set before that runs.
     */
    private int position;
    private DeviceInfo dev;
    private boolean ipc = true;

    /**
     * Each is built once in initData from the same layout and made non-cancelable, so only a reply
     * broadcast or the timeout closes it.
     */
    private Dialog resetDialog, defaultDialog, rebootDialog;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dev_system, container, false);
        btnFactory = (Button) v.findViewById(R.id.frag_dev_info_resume_factory);
        btnDefault = (Button) v.findViewById(R.id.frag_dev_info_resume_default);
        btnReboot = (Button) v.findViewById(R.id.frag_dev_info_remote_reboot);
        return v;
    }

    @Override
    protected void initData() {
        // Kept in a field because the handler and receiver callbacks use it for toasts, and the
        // receiver is registered on it.
        mActivity = getActivity();
        btnFactory.setOnClickListener(this);
        btnDefault.setOnClickListener(this);
        btnReboot.setOnClickListener(this);
        // The device is fetched once here, so every later command uses this DeviceInfo's did.
        dev = FList.getInstance().get(position);
        regFilter();

        // The null checks keep a second initData call on the same instance from replacing dialogs
        // that may still be showing.
        if (defaultDialog == null) {
            defaultDialog = new Dialog(getContext(),R.style.CommonDialogStyle);
            defaultDialog.setContentView(R.layout.dialog_layout);
            defaultDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            defaultDialog.setCancelable(false);
        }
        if (resetDialog == null) {
            resetDialog = new Dialog(getContext(),R.style.CommonDialogStyle);
            resetDialog.setContentView(R.layout.dialog_layout);
            resetDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            resetDialog.setCancelable(false);
        }
        if (rebootDialog == null) {
            rebootDialog = new Dialog(getContext(),R.style.CommonDialogStyle);
            rebootDialog.setContentView(R.layout.dialog_layout);
            rebootDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            rebootDialog.setCancelable(false);
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the fragment, so
     * handleMessage and the delayed runnables run on that thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TIME_OUT:
                    ToastUtil.showToast(mActivity,getString(R.string.channel_request_timeout));
                    // At most one dialog is closed per timeout, checked in the order default,
                    // reset, reboot.
                    if (defaultDialog.isShowing()) {
                        defaultDialog.dismiss();
                    } else if (resetDialog.isShowing()) {
                        resetDialog.dismiss();
                    } else if (rebootDialog.isShowing()) {
                        rebootDialog.dismiss();
                    }
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.frag_dev_info_resume_factory:
                new AlertDialog.Builder(mActivity)
                        .setTitle(getString(R.string.dev_resume_confirm))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Using one string for command and tag lets the reply broadcast be
                                // routed back to resetDialog.
                                String cmd = PUT_RESET;
                                DevicesOperate.getInstance().cmd902(dev.getDid(), cmd, cmd);
                                resetDialog.show();
                                // Clearing every pending callback and message first drops any
                                // earlier command's timeout, so only the newest 10-second check is
                                // left waiting.
                                handler.removeCallbacksAndMessages(null);
                                //10s后自动返回超时
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // If the reply already dismissed the dialog by the time
                                        // this runs, no timeout is sent and no toast appears.
                                        if (resetDialog.isShowing()) {
                                            handler.sendEmptyMessage(TIME_OUT);
                                        }
                                    }
                                },10 * 1000);
                            }
                        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
                break;
            case R.id.frag_dev_info_resume_default:
                new AlertDialog.Builder(mActivity)
                        .setTitle(getString(R.string.dev_default_confirm))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String cmd = PUT_DEFAULT;
                                DevicesOperate.getInstance().cmd902(dev.getDid(), cmd, cmd);
                                // Same sequence as the reset branch: send, show the waiting
                                // dialog, clear old timeouts, then arm a new 10-second check.
                                defaultDialog.show();
                                handler.removeCallbacksAndMessages(null);
                                //10s后自动返回超时
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (defaultDialog.isShowing()) {
                                            handler.sendEmptyMessage(TIME_OUT);
                                        }
                                    }
                                },10 * 1000);
                            }
                        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
                break;
            case R.id.frag_dev_info_remote_reboot:
                new AlertDialog.Builder(mActivity)
                        .setTitle(getString(R.string.dev_reboot_confirm))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String cmd = PUT_REBOOT;
                                DevicesOperate.getInstance().cmd902(dev.getDid(), cmd, cmd);
                                rebootDialog.show();
                                handler.removeCallbacksAndMessages(null);
                                // Same 10-second window as the other two commands, written as 10 *
                                // 1000 milliseconds.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (rebootDialog.isShowing()) {
                                            handler.sendEmptyMessage(TIME_OUT);
                                        }
                                    }
                                },10 * 1000);
                            }
                        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
                break;
        }
    }

    /**
     * The filter holds a single action, the one that carries HTTP replies to configuration
     * commands.
     */
    private void regFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        mActivity.registerReceiver(receiver, filter);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP": {
                    // The "http" extra holds the raw reply, from which HttpUtils pulls both the
                    // response code and the XML body.
                    String http = intent.getStringExtra("http");
                    String tag = intent.getStringExtra("tag");
                    // A tag that matches none of the three constants is ignored, so replies to
                    // other commands leave these dialogs alone.
                    if (PUT_DEFAULT.equals(tag)) {
                        defaultDialog.dismiss();
                        // The XML is parsed before the code check, and success needs both HTTP_200
                        // and a statusCode of "0"; for example, code 200 with statusCode "1" shows
                        // dev_resume_error.
                        RESPONSESTATUS response = XmlUtils.parseResponse(HttpUtils.getResponseXML(http));
                        if (HttpUtils.HTTP_200 == (HttpUtils.getResponseCode(http)) && "0".equals(response.statusCode)) {
                            ToastUtil.showToast(mActivity, getString(R.string.dev_resume_default_succ));
                        } else {
                            ToastUtil.showToast(mActivity, getString(R.string.dev_resume_error));
                        }
                    } else if (PUT_RESET.equals(tag)) {
                        // Dismissed before the result is checked, so the dialog closes whether the
                        // outcome is success or error.
                        resetDialog.dismiss();
                        RESPONSESTATUS response = XmlUtils.parseResponse(HttpUtils.getResponseXML(http));
                        if (HttpUtils.HTTP_200 == (HttpUtils.getResponseCode(http)) && "0".equals(response.statusCode)) {
                            ToastUtil.showToast(mActivity, getString(R.string.dev_resume_success));
                        } else {
                            ToastUtil.showToast(mActivity, getString(R.string.dev_resume_error));
                        }
                    } else if (PUT_REBOOT.equals(tag)) {
                        // Unlike the two resume branches, the reboot branch uses its own error
                        // string.
                        rebootDialog.dismiss();
                        RESPONSESTATUS response = XmlUtils.parseResponse(HttpUtils.getResponseXML(http));
                        if (HttpUtils.HTTP_200 == (HttpUtils.getResponseCode(http)) && "0".equals(response.statusCode)) {
                            ToastUtil.showToast(mActivity, getString(R.string.dev_reboot_success));
                        } else {
                            ToastUtil.showToast(mActivity, getString(R.string.dev_reboot_error));
                        }
                    }
                }
            }
        }
    };

    /**
     * Called before the fragment initializes its data, since initData reads the index only once.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing pending work stops a queued timeout from firing and touching the dialogs after
        // the fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
    }
}
