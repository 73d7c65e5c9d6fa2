/*
 * Lets the user choose between adding a device by hand in DeviceAddActivity and adding it over its
 * access point in DeviceAddTypeAPActivity. The DID that either screen returns is passed on to this
 * screen's own caller as an OK result, and this screen then closes.
 */
package com.welteren.c365.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.c365.R;
import com.welteren.c365.util.DoubleClickAble;

/**
 * 连接方式界面
 */
public class DeviceAddTypeActivity extends BaseActivity implements View.OnClickListener {

    private ImageView ivBack;
    private TextView tvTitle;
    private LinearLayout layoutAdd, layoutAp;
    private ImageView ivIv;

    /**
     * These request codes tell the two child screens apart in onActivityResult.
     */
    private final static int REQUEST_CODE_MANUALLY_ADD_DEV = 0x001;
    private final static int REQUEST_CODE_AP_ADD_DEV = 0x002;

    @Override
    public void setContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_device_type);

    }

    @Override
    public void setUpView() {

        ivBack = (ImageView) findViewById(R.id.iv_left_back);
        layoutAdd = (LinearLayout) findViewById(R.id.acti_add_type_add);
        layoutAp = (LinearLayout) findViewById(R.id.acti_add_type_ap);
        tvTitle = (TextView) findViewById(R.id.tv_top_title);

        ivBack.setBackgroundResource(R.drawable.top_back_left_selector);
        tvTitle.setText(getString(R.string.add_type_ap_set));
    }

    @Override
    public void setUpListeners() {
        ivBack.setOnClickListener(this);
        layoutAdd.setOnClickListener(this);
        layoutAp.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (!DoubleClickAble.isFastDoubleClick()) {
            switch (v.getId()) {
                case R.id.iv_left_back:
                    this.finish();
                    break;
                case R.id.acti_add_type_add:
                    Intent intent = new Intent(DeviceAddTypeActivity.this, DeviceAddActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_MANUALLY_ADD_DEV);
                    break;
                case R.id.acti_add_type_ap:
                    startActivityForResult(new Intent(DeviceAddTypeActivity.this, DeviceAddTypeAPActivity.class), REQUEST_CODE_AP_ADD_DEV);
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_MANUALLY_ADD_DEV:
                // A manual add that returns no data leaves this chooser open, so the user can pick
                // another way.
                if (data != null) {
                    String DID = (String) data.getExtras().get("DID");
                    Intent intent = new Intent();
                    intent.putExtra("DID", DID);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            case REQUEST_CODE_AP_ADD_DEV:
                if (data != null) {
                    String DID = (String) data.getExtras().get("DID");
                    Intent intent = new Intent();
                    intent.putExtra("DID", DID);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
