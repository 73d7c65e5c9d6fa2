/*
 * Lets the user read and change a device's IR-cut mode (auto, day, night, or a start/end time
 * window) on channel "0". initData registers a receiver for the get and set replies, requests the
 * current setting and shows a non-cancelable wait dialog. The receiver dismisses the dialog and
 * fills the spinner and time fields. Apply sends curMode with startTime and endTime, then reopens
 * the dialog through the handler. If the dialog is still showing 10000 ms after a request, the
 * handler shows a timeout toast and finishes the host activity.
 */
package com.welteren.c365.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.welteren.c365.R;
import com.welteren.c365.model.DeviceInfo;
import com.welteren.c365.util.ToastUtil;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;

public class DeviceIRCutFragment extends BaseFragment implements View.OnClickListener{
    /**
     * The receiver compares results only against RESULT_OK; any other value, including a missing
     * extra, takes the branch that shows the modify_error toast.
     */
    private static final String RESULT_OK= "ok";
    private static final String RESULT_INVALID_CHANNEL = "invalid_channel";
    private static final String RESULT_AUTH_FAILURE = "auth_failure";
    private static final String RESULT_OTHER_ERROR = "other error";
    private static final String RESULT_INVALID_PARAMETERS = "invalid_parameters";

    private TextView tvChannel;
    private Spinner spnMode;
    private Button btnApply;
    private LinearLayout layoutTime;
    private TextView tvStartTime;
    private TextView tvEndTime;

    /**
     * The first four values fill modeArray in spinner order; "unsupport" arrives only in a get
     * reply and leaves the spinner as it is.
     */
    private static final String IRCUT_MODE_AUTO = "auto";
    private static final String IRCUT_MODE_DAY = "day";
    private static final String IRCUT_MODE_NIGHT = "night";
    private static final String IRCUT_MODE_TIME = "time";
    private static final String IRCUT_MODE_UNSUPPORT = "unsupport";

    /**
     * Handler message codes: TIME_OUT ends the screen, and SET_IRCUT_PREPARE restarts the wait
     * after an apply.
     */
    private static final int SET_IRCUT_PREPARE = 1;
    private static final int TIME_OUT = 0;

    private DeviceInfo dev;

    private Activity mAcitivity;
    /**
     * Index into FList, set through setPosition; initData looks up dev with it, so it must be set
     * before initData runs.
     */
    private  int position;

    /**
     * onItemSelected and getSpinnerIndex both map spinner positions through this array, so
     * position 3 means time.
     */
    private String[] modeArray;
    private String curMode = IRCUT_MODE_AUTO;
    /**
     * These "H:M" strings are shown in the time fields and sent with apply. They are built without
     * zero padding, so picking 7:05 stores "7:5".
     */
    private String startTime = "0:0";
    private String endTime = "0:0";

    /**
     * The time pickers open at these values; only splidTime writes them, from a device reply.
     */
    private int startH;
    private int startM;
    private int endH;
    private int endM;

    /**
     * Shown while a get or set request is outstanding; the timeout runnables read isShowing to
     * decide that no reply came.
     */
    private Dialog exitDialog;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dev_ircut,container,false);
        tvChannel = v.findViewById(R.id.frag_dev_ircut_channel);
        // The label always reads channel 1, while the requests use channel "0".
        tvChannel.setText(getString(R.string.dev_ircut_channel_show)+"1");

        spnMode = v.findViewById(R.id.frag_dev_ircut_mode);

        btnApply = v.findViewById(R.id.frag_dev_ircut_apply);

        layoutTime = v.findViewById(R.id.frag_dev_ircut_time);

        tvStartTime = v.findViewById(R.id.frag_dev_ircut_time_start);

        tvEndTime = v.findViewById(R.id.frag_dev_ircut_time_end);
        return v;
    }


    @Override
    protected void initData() {
        // Must be assigned before regFilter, which registers the receiver on this activity.
        mAcitivity = getActivity();

        modeArray = new String[]{IRCUT_MODE_AUTO,IRCUT_MODE_DAY,IRCUT_MODE_NIGHT,IRCUT_MODE_TIME};

        btnApply.setOnClickListener(this);
        tvStartTime.setOnClickListener(this);
        tvEndTime.setOnClickListener(this);

        // Every request below uses this device's DID.
        dev = FList.getInstance().get(position);
        //注册接收广播
        regFilter();

        // Choosing time (position 3) shows the time row filled with the current startTime and
        // endTime. Any other mode hides the row but keeps the strings, so they still go out with
        // apply.
        spnMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                curMode = modeArray[position];
                if (3 == position) {
                    layoutTime.setVisibility(View.VISIBLE);
                    tvStartTime.setText(startTime);
                    tvEndTime.setText(endTime);
                } else {
                    layoutTime.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //获取红外信息 去更新界面
        DevicesManage.getInstance().getIRcutSetting(dev.getDid(), "0");

        // The dialog is built once per fragment instance, and every later request reuses it.
        if (exitDialog == null) {
            exitDialog = new Dialog(getContext(), R.style.CommonDialogStyle);
            exitDialog.setContentView(R.layout.dialog_layout);
            exitDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            exitDialog.setCancelable(false);
        }

        exitDialog.show();

        // After 10000 ms a still-visible dialog counts as no reply.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (exitDialog.isShowing()) {
                    handler.sendEmptyMessage(TIME_OUT);
                }
            }
        }, 10000);

    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TIME_OUT:
                    // A timeout closes the whole host activity, not just the dialog.
                    ToastUtil.showToast(mAcitivity,getString(R.string.channel_request_timeout));
                    exitDialog.dismiss();
                    mAcitivity.finish();
                    break;

                // A reply cancels the wait only by dismissing the dialog, because the runnable
                // checks isShowing. removeCallbacksAndMessages(null) drops the timeout still
                // pending from the initial load, so only this new 10000 ms window counts.
                case SET_IRCUT_PREPARE:
                    exitDialog.show();
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (exitDialog.isShowing()) {
                                handler.sendEmptyMessage(TIME_OUT);
                            }
                        }
                    }, 10000);
                    break;

                default:
                    break;

            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.frag_dev_ircut_time_start:
                // The picker opens at startH:startM in 24-hour mode. Choosing 21:05 stores "21:5"
                // in startTime but leaves startH and startM unchanged.
                TimePickerDialog timeDialog1 = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        startTime = hourOfDay+":"+minute;
                        tvStartTime.setText(startTime);
                    }
                },startH,startM,true);
                timeDialog1.show();
                break;

            case R.id.frag_dev_ircut_time_end:
                TimePickerDialog timeDialog2 = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        endTime = hourOfDay+":"+minute;
                        tvEndTime.setText(endTime);
                    }
                },endH,endM,true);
                timeDialog2.show();
                break;
            case R.id.frag_dev_ircut_apply:
                // Sends the mode and both time strings even when the mode is not time.
                DevicesManage.getInstance().setIRcutSetting(dev.getDid(),"0",curMode,startTime,endTime);
                // The prepare message is posted rather than handled inline, so the dialog and the
                // new timeout start on a later handler pass after setIRcutSetting returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(SET_IRCUT_PREPARE);
                    }
                });
                break;
        }
    }

    private void regFilter() {
        IntentFilter filter = new IntentFilter();
        // Only these two reply actions reach the receiver, and both dismiss the dialog whatever
        // the result.
        filter.addAction("com.welteren.gcd10000.RET_GET_IRCUT_SETTING");
        filter.addAction("com.welteren.gcd10000.RET_SET_IRCUT_SETTING");
        mAcitivity.registerReceiver(receiver, filter);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extras are read up front for logging; the time values are read again below only for
            // the time mode.
            String result = intent.getStringExtra("result");
            String mode = intent.getStringExtra("mode");
            Log.e("TAG.....","mode:.........."+mode);
            String start_min = intent.getStringExtra("startTime");
            Log.e("TAG.....","start_min"+start_min);
            String start_sec = intent.getStringExtra("endTime");
            Log.e("TAG.....","start_sec"+start_sec);
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action){
                case "com.welteren.gcd10000.RET_GET_IRCUT_SETTING":
                    exitDialog.dismiss();
                    // On an ok reply, "unsupport" only shows a toast. Any other mode is selected
                    // in the spinner, where an unknown mode falls back to auto. The time mode also
                    // fills and parses both times.
                    if (RESULT_OK.equals(result)) {
                        if (IRCUT_MODE_UNSUPPORT.equals(mode)) {
                            ToastUtil.showToast(mAcitivity,getString(R.string.mirror_toast_unsupport));
                        } else {
                            spnMode.setSelection(getSpinnerIndex(mode));
                            if (IRCUT_MODE_TIME.equals(mode)) {
                                layoutTime.setVisibility(View.VISIBLE);
                                startTime = intent.getStringExtra("startTime");
                                endTime = intent.getStringExtra("endTime");
                                tvStartTime.setText(startTime);
                                tvEndTime.setText(endTime);
                                // Parsed so that the pickers open at the device's times; "22:30"
                                // and "6:0" give startH 22, startM 30, endH 6 and endM 0.
                                splidTime(startTime,endTime);
                            }
                        }
                    } else {
                        ToastUtil.showToast(mAcitivity,getString(R.string.modify_error));
                    }
                    break;

                case "com.welteren.gcd10000.RET_SET_IRCUT_SETTING":
                    exitDialog.dismiss();
                    // A successful set shows the success toast and leaves the spinner and times as
                    // the user set them.
                    if (RESULT_OK.equals(result)) {

                        ToastUtil.showToast(mAcitivity,getString(R.string.mirror_toast_success));
                    } else {
                        ToastUtil.showToast(mAcitivity,getString(R.string.modify_error));
                    }
                    break;

                default:
                    break;
            }
        }

    };


    /**
     * Returns the index of strMode in modeArray, or 0 (auto) when it is null or not found; for
     * example "night" gives 2 and "unsupport" gives 0.
     */
    private int getSpinnerIndex(String strMode) {
        if (strMode != null) {
            for (int i = 0;i<modeArray.length;i++) {
                if (modeArray[i].equals(strMode)) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * 将"时:分"格式的开始和结束时间拆分为小时和分钟
     * @param starttime
     * @param endtime
     */
    private void splidTime(String starttime ,String endtime) {
        // All four fields are updated together or not at all. A missing colon, a non-number, or an
        // hour outside 0–23 or minute outside 0–59 in either string keeps the old values; "25:10"
        // with "6:0" changes nothing.
        if (null != starttime&&null!=endtime) {
            String[] startArray = starttime.split(":");
            String[] endArray = endtime.split(":");

            if (startArray.length >1&&endArray.length>1) {
                try {
                    // trim lets padded parts such as " 7 : 30" parse.
                    int sH = Integer.parseInt(startArray[0].trim());
                    int sM = Integer.parseInt(startArray[1].trim());
                    int eH = Integer.parseInt(endArray[0].trim());
                    int eM = Integer.parseInt(endArray[1].trim());
                    if (sH >= 0 && sH < 24 && sM >= 0 && sM < 60
                            && eH >= 0 && eH < 24 && eM >= 0 && eM < 60) {
                        startH = sH;
                        startM = sM;
                        endH = eH;
                        endM = eM;
                    }
                } catch (NumberFormatException e) {
                    // Bad numbers are only logged, so the pickers keep their previous start
                    // values.
                    Log.e("TAG.....", "invalid time: " + starttime + " - " + endtime);
                }
            }
        }
    }

    public int getPosition() {
        return position;
    }

    /**
     * Must be called before initData, which reads position to find the device.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending timeout runnables and messages so finish is not triggered after destroy,
        // then unregisters the receiver from the host activity.
        handler.removeCallbacksAndMessages(null);
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
    }
}
