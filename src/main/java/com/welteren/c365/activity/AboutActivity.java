/*
 * Shows an about screen with a title, a back button that finishes the activity, and a version
 * label followed by a fixed version string.
 */
package com.welteren.c365.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welteren.c365.R;

public class AboutActivity extends BaseActivity {

    private TextView mVersion;
    private ImageView mLeftBtn;
    private ImageView mRightBtn;
    private TextView mTitle;

    @Override
    public void setContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_about);
    }

    /**
     * Caches the four views. setUpListeners dereferences them, so this must have run before it, or
     * it fails with a NullPointerException.
     */
    @Override
    public void setUpView() {
        mVersion = (TextView) findViewById(R.id.tv_version);
        mLeftBtn = (ImageView) findViewById(R.id.iv_left_back);
        mRightBtn = (ImageView) findViewById(R.id.iv_right_back);
        mTitle = (TextView) findViewById(R.id.tv_top_title);
    }

    @Override
    public void setUpListeners() {

        mLeftBtn.setBackgroundResource(R.drawable.top_back_left_selector);
        mLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Only the left toolbar button is used here, so the right one is hidden.
        mRightBtn.setVisibility(View.GONE);
        mTitle.setText(getString(R.string.about));

        // The version text is a hard-coded literal appended to the localized version label after a
        // space; it is not read from the package.
        mVersion.setText(getResources().getText(R.string.version) +" "+"V6.0.5.180102");
    }

}
