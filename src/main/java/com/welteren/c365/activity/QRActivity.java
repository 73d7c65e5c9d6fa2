/*
 * Displays the bitmap that DevicevEditActivity.generateBitmap builds from the "did" intent extra,
 * under a qrcode title, with a back arrow that finishes the screen.
 */
package com.welteren.c365.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welteren.c365.R;

/**
 * qr
 */
public class QRActivity extends BaseActivity {

	private ImageView ivQR, ivBack;
	private TextView tvTitle;

	@Override
	public void setContentView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_qr);
	}

	@Override
	public void setUpView() {
		ivQR = (ImageView) findViewById(R.id.acti_qr_iv);
		ivBack = (ImageView) findViewById(R.id.iv_left_back);
		tvTitle = (TextView) findViewById(R.id.tv_top_title);
	}

	/**
	 * Uses the views found in setUpView, so that method must run first. The image is requested at
	 * 600 by 600.
	 */
	@Override
	public void setUpListeners() {
		tvTitle.setText(getString(R.string.qrcode));

		ivBack.setImageResource(R.drawable.top_back_left_selector);
		ivBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});

		ivQR.setImageBitmap(DevicevEditActivity.generateBitmap(getIntent().getStringExtra("did"), 600, 600));
	}

}
