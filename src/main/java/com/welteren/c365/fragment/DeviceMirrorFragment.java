/*
 * Loads a device's current mirror mode and lets the user pick up-down, left-right or center
 * mirroring through three mutually exclusive switches. initData requests the mode, then shows a
 * blocking wait dialog with a 10-second timeout. The reply arrives as a broadcast, and the
 * receiver turns it into switch states. Each user toggle sends a set command, re-shows the dialog
 * and restarts the timeout. The set reply either dismisses the dialog or finishes the activity.
 * The isFirst and isSyncing flags stop programmatic setChecked calls from counting as user edits
 * and sending commands.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.welteren.c365.R;
import com.welteren.c365.model.DeviceInfo;
import com.welteren.c365.util.ToastUtil;
import com.welteren.c365.view.SwitchButton;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;

/** 设备设置-镜像 */
public class DeviceMirrorFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener{

    /**
     * Handler codes: TIME_OUT closes the whole activity, and SET_MIRROR_PREPARE shows the wait
     * dialog and restarts the timeout.
     */
    private static final int SET_MIRROR_PREPARE = 1;
    private static final int TIME_OUT = 0;
    /**
     * Mode strings sent to setMirrorMode and compared against the "mode" extra of the get reply;
     * MODE_DISABLE means all three switches are off.
     */
    private static final String MODE_UP_DOWN = "up-down";  // 上下翻转
    private static final String MODE_LEFT_RIGHT = "left-right";  // 左右翻转
    private static final String MODE_CENTER = "center";  // 中心镜像
    private static final String MODE_DISABLE = "disable";  // 正常模式

    /**
     * Values of the "result" extra in both replies; any result other than RESULT_OK or
     * RESULT_UNSUPPORT gets the generic error toast.
     */
    private static final String RESULT_OK = "ok";
    private static final String RESULT_UNSUPPORT = "unsupport";
    private static final String RESULT_OTHER_ERROR = "other error";


    private SwitchButton sbUpDown, sbLeftRight, sbCenter;
    /**
     * Set to true on every user toggle and never reset; the restarted timeout only sends TIME_OUT
     * while it is true.
     */
    private boolean isSet = false;
    /**
     * Index into FList supplied through setPosition; it must be set before initData reads the
     * device at that index.
     */
    private int position;
    private Dialog exitDialog;

    private DeviceInfo dev;
    private Activity mAcitivity;
    /**
     * Stays true until a successful get reply has applied the device's mode, so the setChecked
     * calls made while applying it send no command.
     */
    private boolean isFirst = true;
    /**
     * True while onCheckedChanged is flipping switches itself, so the listener calls those flips
     * trigger return at once.
     */
    private boolean isSyncing = false;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dev_mirror,container,false);

        sbUpDown = (SwitchButton)v.findViewById(R.id.frag_dev_mirror_up_down);
        sbLeftRight = (SwitchButton)v.findViewById(R.id.frag_dev_mirror_left_right);
        sbCenter = (SwitchButton)v.findViewById(R.id.frag_dev_mirror_center);

        return v;
    }

    @Override
    protected void initData() {
        // Cached because the receiver and handler later show toasts with it and finish it.
        mAcitivity = getActivity();

        sbUpDown.setOnCheckedChangeListener(this);
        sbLeftRight.setOnCheckedChangeListener(this);
        sbCenter.setOnCheckedChangeListener(this);

        // The device ID from this entry addresses every get and set command in this class.
        dev = FList.getInstance().get(position);
        // The receiver is registered before the request goes out, so the reply cannot arrive
        // before anyone listens.
        regFilter();
        DevicesManage.getInstance().getMirrorMode(dev.getDid(),"0");
        // 等待...
        if (exitDialog == null) {
            exitDialog = new Dialog(getContext(), R.style.CommonDialogStyle);
            exitDialog.setContentView(R.layout.dialog_layout);
            exitDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
            exitDialog.setCancelable(false);
        }
        // The dialog cannot be cancelled, so it stays over the screen until a reply or the timeout
        // dismisses it.
        exitDialog.show();

        // 超时处理
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (exitDialog.isShowing()) {
                    handler.sendEmptyMessage(TIME_OUT);
                }
            }
        }, 10 *1000);
    }

    /**
     * Bound to the looper of the thread that constructs the fragment; the dialog, toasts and
     * finish calls all run through it.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TIME_OUT: {
                    ToastUtil.showToast(mAcitivity, getString(R.string.channel_request_timeout));
                    exitDialog.dismiss();
                    mAcitivity.finish();
                }

                break;
                case SET_MIRROR_PREPARE:// 等待回复
                    exitDialog.show();
                    // Drops every pending runnable and message, including the initial get timeout,
                    // so only the new 10-second timer below stays live.
                    handler.removeCallbacksAndMessages(null);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Fires only if no set reply dismissed the dialog within the 10
                            // seconds.
                            if (exitDialog.isShowing()) {
                                if(isSet){
                                    handler.sendEmptyMessage(TIME_OUT);
                                }
                            }
                        }
                    }, 10 * 1000);

                    break;

                default:
                    break;
                }
            }
    };
    /**
     * Handles the device's replies to get and set; any other action matches no case and is
     * ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result ;
            String mode;
            switch (intent.getAction()){
                case "com.welteren.gcd10000.RET_GET_MIRROR_MODE":
                    result = intent.getStringExtra("result") ;
                    if (RESULT_OK.equals(result)){
                        exitDialog.dismiss();
                        mode = intent.getStringExtra("mode");
                        // "disable" or an unrecognised mode leaves every switch unchecked.
                        // Otherwise exactly one switch is checked, e.g. "left-right" checks only
                        // sbLeftRight. isFirst still keeps onCheckedChanged from sending a
                        // command.
                        if (!MODE_DISABLE.equals(mode)){ // 需要置位switch
                            if (MODE_UP_DOWN.equals(mode)) {
                                sbUpDown.setChecked(true);
                            }else if (MODE_LEFT_RIGHT.equals(mode)){
                                sbLeftRight.setChecked(true);
                            }else if (MODE_CENTER.equals(mode)){
                                sbCenter.setChecked(true);
                            }
                        }
                        // From here on, switch changes count as user edits and send set commands.
                        isFirst = false;
                    }else{// 获取失败，退出
                        // A failed get leaves nothing to edit, so the toast gives the reason and
                        // the activity closes.
                        if(RESULT_UNSUPPORT.equals(result)){
                            ToastUtil.showToast(mAcitivity,getString(R.string.mirror_toast_unsupport));
                        }else{
                            ToastUtil.showToast(mAcitivity,getString(R.string.mirror_toast_error));
                        }
                        exitDialog.dismiss();
                        mAcitivity.finish();
                    }
                    break;
                case "com.welteren.gcd10000.RET_SET_MIRROR_MODE":
                    result = intent.getStringExtra("result") ;
                    // Success keeps the screen open for further changes; the switches already show
                    // the new state.
                    if (RESULT_OK.equals(result)){
                        ToastUtil.showToast(mAcitivity,getString(R.string.mirror_toast_success));
                        exitDialog.dismiss();
                    }else{// 设置失败，退出
                        if(RESULT_UNSUPPORT.equals(result)){
                            ToastUtil.showToast(mAcitivity,getString(R.string.mirror_toast_unsupport));
                        }else{
                            ToastUtil.showToast(mAcitivity,getString(R.string.mirror_toast_error));
                        }

                        exitDialog.dismiss();
                        // A failed set closes the activity, so the switches never keep showing a
                        // mode the device rejected.
                        mAcitivity.finish();

                    }
                    break;

            }
        }
    };

    /**
     *  开关切换事件
     * */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, final boolean isChecked) {
        // Returns for the state applied from the get reply and for the nested callbacks fired by
        // the setChecked calls below.
        if (isFirst || isSyncing){ // 底下的一个反馈就是来初始化的，不需要走接下来的逻辑
            return;
        }

        // Arms the timeout that SET_MIRROR_PREPARE restarts.
        isSet = true;
        // The wait dialog shows before the command goes out, so a quick reply can dismiss it.
        handler.handleMessage(handler.obtainMessage(SET_MIRROR_PREPARE));
        // Each setChecked below re-enters this method, and this flag makes those calls return
        // early.
        isSyncing = true;
        switch (compoundButton.getId()){
            case R.id.frag_dev_mirror_up_down:
                // Unchecking the other two keeps at most one mirror mode on.
                sbLeftRight.setChecked(false);
                sbCenter.setChecked(false);
                // Unchecking the active switch sends MODE_DISABLE, which turns mirroring off.
                if (isChecked){
                    sbUpDown.setChecked(isChecked);
                    // 设置上下
                    DevicesManage.getInstance().setMirrorMode(dev.getDid(),"0",MODE_UP_DOWN);
                }else{
                    DevicesManage.getInstance().setMirrorMode(dev.getDid(),"0",MODE_DISABLE);
                }
                break;
            case R.id.frag_dev_mirror_left_right:
                // Example: turning left-right on while up-down is on unchecks up-down and sends
                // only "left-right".
                sbUpDown.setChecked(false);
                sbCenter.setChecked(false);
                if (isChecked){
                    sbLeftRight.setChecked(isChecked);
                    // 设置左右
                    DevicesManage.getInstance().setMirrorMode(dev.getDid(),"0",MODE_LEFT_RIGHT);
                }else{
                    DevicesManage.getInstance().setMirrorMode(dev.getDid(),"0",MODE_DISABLE);
                }
                break;
            case R.id.frag_dev_mirror_center:
                sbUpDown.setChecked(false);
                sbLeftRight.setChecked(false);
                if (isChecked){
                    sbCenter.setChecked(isChecked);
                    // 设置中心
                    DevicesManage.getInstance().setMirrorMode(dev.getDid(),"0",MODE_CENTER);
                }else{
                    DevicesManage.getInstance().setMirrorMode(dev.getDid(),"0",MODE_DISABLE);
                }
                break;
        }
        // Cleared only after every programmatic flip, so later user toggles are handled again.
        isSyncing = false;
    }

    /**
     * Registered on the activity, which is why onDestroy unregisters it there.
     */
    private void regFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_GET_MIRROR_MODE");
        filter.addAction("com.welteren.gcd10000.RET_SET_MIRROR_MODE");
        mAcitivity.registerReceiver(receiver,filter);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a pending timeout so it cannot finish the activity after this fragment is gone.
        handler.removeCallbacksAndMessages(null);
        if (receiver != null){
            getActivity().unregisterReceiver(receiver);
        }
    }
}
