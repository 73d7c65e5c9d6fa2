/*
 * Shows the result of a device Wi-Fi setup or access-point setup, taken from the extras of the
 * launching Intent, and tells the rest of the app when the user leaves. setUpListeners needs
 * setUpView to run first, because it uses the view fields that setUpView fills. Both the back
 * arrow and the confirm button lead to wifiSetFinish, which broadcasts the device id and closes
 * the screen.
 */
package com.welteren.c365.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welteren.c365.MyApplication;
import com.welteren.c365.R;
import com.welteren.c365.util.DoubleClickAble;

public class WifiConfigResultActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mLeftBtn;
    private ImageView mRightBtn;
    private TextView mTitle;
    private Button confirm;

    private TextView setWifiResult;
    private TextView setwifiInfo;
    /**
     * Whether the setup step succeeded, read from the extra "setWifiInfo". It is false when that
     * extra or the Intent is missing.
     */
    private boolean isSuccess;
    /**
     * Device id passed unchanged from the launching Intent to the closing broadcast. It may be
     * null.
     */
    private String did;
    /**
     * Picks the message set: access-point mode when true, Wi-Fi configuration when false.
     */
    private boolean isSetAP;

    @Override
    public void setContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_wifi_config_result);
    }

    @Override
    public void setUpView() {
        mLeftBtn = (ImageView) this.findViewById(R.id.iv_left_back);
        mRightBtn = (ImageView) this.findViewById(R.id.iv_right_back);
        mTitle = (TextView) this.findViewById(R.id.tv_top_title);
        confirm = (Button) this.findViewById(R.id.btn_confirm);
        setWifiResult = (TextView) this.findViewById(R.id.tv_setWifiResult);
        setwifiInfo = (TextView) this.findViewById(R.id.tv_content);
    }

    @Override
    public void setUpListeners() {
        mLeftBtn.setBackgroundResource(R.drawable.top_back_left_selector);
        mLeftBtn.setOnClickListener(this);
        mRightBtn.setVisibility(View.GONE);
        mTitle.setText(this.getString(R.string.devicie_status));
        confirm.setOnClickListener(this);
        Intent intent = getIntent();
        // With no Intent, all three fields keep their defaults, so the screen reports a failed
        // Wi-Fi configuration.
        if (intent != null) {
            isSuccess = intent.getBooleanExtra("setWifiInfo", false);
            did = intent.getStringExtra("DID");
            isSetAP = intent.getBooleanExtra("isSetAP",false);
        }
        // Only a successful Wi-Fi configuration keeps the extra info text visible; the other three
        // outcomes hide it.
        if(!isSetAP){
            if (isSuccess) {
                setWifiResult.setText(this.getString(R.string.set_wifi_success));
            } else {
                setWifiResult.setText(this.getString(R.string.set_wifi_failed));
                setwifiInfo.setVisibility(View.GONE);
            }
        }else {
            if(isSuccess){
                setWifiResult.setText(this.getString(R.string.enter_ap_mode_successfully));
                setwifiInfo.setVisibility(View.GONE);
            }else {
                setWifiResult.setText(this.getString(R.string.enter_ap_mode_failed));
                setwifiInfo.setVisibility(View.GONE);
            }

        }

    }

    @Override
    public void onClick(View v) {
        // A tap is dropped when DoubleClickAble.isFastDoubleClick returns true.
        if (!DoubleClickAble.isFastDoubleClick()) {
            int i = v.getId();
            switch (i) {
                case R.id.iv_left_back:
                    wifiSetFinish();
                    break;
                case R.id.btn_confirm:
                    wifiSetFinish();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sends the same SET_APDEVICE_SUCCESS action with the device id whether setup succeeded or
     * failed, using the application object. The broadcast goes out before finish closes the
     * activity.
     */
    private void wifiSetFinish() {
        Intent mIntent = new Intent();
        mIntent.putExtra("DID", did);
        mIntent.setAction("SET_APDEVICE_SUCCESS");
        MyApplication.app.sendBroadcast(mIntent);
        finish();
    }
}
