/*
 * Shows a device's firmware version and lets the user reboot it remotely or restore factory
 * settings. setUpView registers the receiver, shows a loading dialog and starts a one-second timer
 * whose first tick requests the device info. The RET_DEVICEINFO broadcast cancels that timer and
 * fills in the version; without it the activity is finished after the tenth tick. Reboot and reset
 * each pass a confirmation dialog, send one request and wait for RET_REMOTE_REBOOT or
 * RET_RESUME_FACTORY, which finishes the activity on success. The receiver, timer and dialog
 * callbacks share progressShow and pd.
 */
package com.welteren.gcd10000.fragment.device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.fragment.BaseFragment;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.module.utils.PublicFunction;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("InflateParams")
public class RebootResetSetFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = RebootResetSetFragment.class.getSimpleName();

    private String DID;
    private Button btn_resume_factory, btn_remote_reboot;
    private TextView tv_device_version;

    private Context mcontext;
    boolean isRegFilter = false;
    /**
     * True while pd is showing; checked before each dismiss so that a late broadcast or the
     * timeout does not dismiss the dialog a second time.
     */
    private boolean progressShow = false;
    private ProgressDialog pd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_reboot_reset, container, false);
    }

    @Override
    protected void initView() {
        mcontext = getActivity();
        hideRightOperate();
        tv_page_title.setText(getString(R.string.set_reboot_and_reset));

        btn_resume_factory = (Button) getView().findViewById(R.id.btn_resume_factory );
        btn_remote_reboot = (Button) getView().findViewById(R.id.btn_remote_reboot );

        btn_resume_factory.setOnClickListener(this);
        btn_remote_reboot.setOnClickListener(this);
        
        tv_device_version = (TextView) getView().findViewById(R.id.tv_device_version);

    }

    @Override
    protected void setUpView() {
        // Registered before loadingOperate's first tick sends the request, so the reply has a
        // receiver waiting.
        regFilter();
        // Read before the timer starts, since its first tick, scheduled with no delay, sends the
        // request with DID.
        DID = getArguments().getString("DID");
        progressShow = true;
        pd = Utils.loading(mcontext, getString(R.string.loading));
        loadingOperate();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_resume_factory) { //恢复出厂
            resumeFactory();
        } else if (id == R.id.btn_remote_reboot) { //远程重启
            remoteReboot();
        }
    }
    
    
    /**
     * Only OK sends the reset. The loading dialog then stays up until a registered broadcast
     * arrives, because no timer guards this request.
     */
    private void resumeFactory(){
        PublicFunction.showDialog(getString(R.string.set_resume_factory), getString(R.string.confirm_resume_factory),
                        getString(R.string.cancel), getString(R.string.ok), getActivity(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (DialogInterface.BUTTON_POSITIVE == which) {
                                    progressShow = true;
                                    pd = Utils.loading(mcontext, getString(R.string.loading));
                                    DevicesManage.getInstance().resumeFactory(DID);
                                }
                                dialog.dismiss();
                            }
                        });
    }
    
    
    /**
     * Receiver
     */
    @SuppressLint("ResourceAsColor")
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any registered broadcast closes the loading dialog, whichever request it answers.
            if (progressShow) {
                progressShow = false;
                pd.dismiss();
            }

            String action = intent.getAction();
            if ("com.welteren.gcd10000.RET_DEVICEINFO".equals(action)) {
                // Stops loadingOperate from finishing the activity.
                if(timeoutOperate != null){
                    timeoutOperate.cancel();
                }
                // The channel count is only logged; the version is the only value shown.
                String channelCount = intent.getStringExtra("channel");
                String version = intent.getStringExtra("version");
                tv_device_version.setText(version);
                Log.e(TAG + ":deviceInfo", "channelCount:" + channelCount);
            } else if ("com.welteren.gcd10000.RET_REMOTE_REBOOT".equals(action)) {
                String retResult = intent.getStringExtra("result");
                if (!"ok".equals(retResult)) {
                    Toast.makeShort(mcontext, getString(R.string.remote_reboot_failed));
                } else {
                    Toast.makeShort(mcontext, getString(R.string.remote_reboot_success));
                    // A successful reboot closes the screen; on failure it stays open so the user
                    // can try again.
                    getActivity().finish();
                }
            } else if ("com.welteren.gcd10000.RET_RESUME_FACTORY".equals(action)) {
                String retResult = intent.getStringExtra("result");
                if (!"ok".equals(retResult)) {
                    Toast.makeShort(mcontext, getString(R.string.resume_factory_failed));
                } else {
                    Toast.makeShort(mcontext, getString(R.string.resume_factory_success));
                    getActivity().finish();
                }
            }
        }
    };

    /**
     * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; the flag exists from API 33
     * (TIRAMISU), so older versions use the two-argument call.
     */
    public void regFilter() {
        isRegFilter = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
        filter.addAction("com.welteren.gcd10000.RET_REMOTE_REBOOT");
        filter.addAction("com.welteren.gcd10000.RET_RESUME_FACTORY");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mcontext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mcontext.registerReceiver(receiver, filter);
        }
    }

    /**
     * Only OK sends the reboot. As with the reset, the loading dialog waits for a broadcast with
     * no timeout.
     */
    private void remoteReboot() {
        PublicFunction.showDialog(getString(R.string.set_remote_reboot), getString(R.string.confirm_remote_reboot),
                        getString(R.string.cancel), getString(R.string.ok), getActivity(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (DialogInterface.BUTTON_POSITIVE == which) {
                                    progressShow = true;
                                    pd = Utils.loading(mcontext, getString(R.string.loading));
                                    DevicesManage.getInstance().remoteReboot(DID);
                                }
                                dialog.dismiss();
                            }
                        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters without checking isRegFilter, so it relies on setUpView having registered
        // the receiver. The timer is then cancelled so no tick runs after destroy.
        mcontext.unregisterReceiver(receiver);
        if (timeoutOperate != null) {
            timeoutOperate.cancel();
        }
    }

    private Timer timeoutOperate;
    /**
     * Tick countdown used by loadingOperate; it starts at 10 and is set back to 10 on timeout.
     */
    private int longestLoading = 10;

    /**
     * Ticks every second starting now, on the Timer's thread. The first tick (counter 10) requests
     * the device info. The tenth, about nine seconds in, brings the counter to 0; unless
     * RET_DEVICEINFO cancelled the timer, it hides the dialog and finishes the activity.
     * getActivity() is checked for null because it returns null once the fragment is detached.
     */
    private void loadingOperate() {
        timeoutOperate = new Timer("get_device_info_timeout_operate");
        timeoutOperate.schedule(new TimerTask() {
            @Override
            public void run() {
                if(longestLoading-- == 10){
                    DevicesManage.getInstance().getDeviceInfo(DID);
                }
                
                if (longestLoading == 0) {
                    if (progressShow) {
                        progressShow = false;
                        pd.dismiss();
                    }
                    longestLoading = 10;
                    timeoutOperate.cancel();
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                }
            }
        }, 0, 1000);
    }
}
