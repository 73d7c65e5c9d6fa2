/*
 * Lets the user pick a country from a bottom popup and stores the choice before opening the main
 * screen. Tapping the field opens the popup, whose China and other options write the localized
 * name into the field and switch the enter icon to its pass image. Confirming a non-empty field
 * saves "country" in the default SharedPreferences, then starts MainActivity and finishes. While
 * the popup is open, the window is dimmed and is restored on dismiss.
 */
package com.welteren.c365.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.welteren.c365.R;

/**
 * 选择国家
 *
 */
public class ChooseCountryActivity extends BaseActivity implements
		View.OnClickListener {

	private EditText etCountry;
	private ImageView ivEnter;
	private PopupWindow window;
	private SharedPreferences session;

	@Override
	public void setContentView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_country);
	}

	@Override
	public void setUpView() {
		etCountry = (EditText) findViewById(R.id.country_et);
		ivEnter = (ImageView) findViewById(R.id.country_enter);
		session = PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	public void setUpListeners() {
		etCountry.setOnClickListener(this);
		ivEnter.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.country_et:
			showPopCalendar();
			break;
		case R.id.country_enter:
			// Does nothing until the field holds text, so an empty choice cannot be confirmed.
			if (etCountry.getText() != null && etCountry.getText().length() > 0) {
				SharedPreferences.Editor et = session.edit();
				Log.e("TAG", etCountry.getText().toString());
				// Compares against the localized China string: a match stores 1, and any other
				// text, including typed text, stores 2.
				if (getString(R.string.country_select_china).toString()
						.equals(etCountry.getText().toString()))
					et.putInt("country", 1);
				else
					et.putInt("country", 2);
				// commit writes synchronously, so the choice is saved before MainActivity starts.
				et.commit();

				startActivity(new Intent(this, MainActivity.class));
				finish();
			}
			break;
		default:
			break;
		}
	}

	private void showPopCalendar() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_country, null);
		initPopView(view);
		// A new popup is built on each tap, spanning the screen width and sized to its content.
		window = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		window.setFocusable(true);
		ColorDrawable dw = new ColorDrawable(Color.WHITE);
		window.setBackgroundDrawable(dw);
		window.showAtLocation(etCountry, Gravity.BOTTOM, 0, 0);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Dims the activity behind the popup to 0.8 alpha; any dismissal runs the listener that
		// sets alpha back to 1.
		lp.alpha = 0.8f;
		getWindow().setAttributes(lp);
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1f;
				getWindow().setAttributes(lp);
			}
		});
	}

	/**
	 * Each country option sets the field text and the enter icon, then dismisses the popup; cancel
	 * only dismisses it and leaves the field as it was.
	 */
	private void initPopView(View view) {
		view.findViewById(R.id.dialog_country_china).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						etCountry.setText(getString(R.string.country_select_china));
						ivEnter.setBackgroundResource(R.drawable.country_pass);
						window.dismiss();
					}
				});
		view.findViewById(R.id.dialog_country_out).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						etCountry.setText(getString(R.string.country_select_other));
						ivEnter.setBackgroundResource(R.drawable.country_pass);
						window.dismiss();
					}
				});
		view.findViewById(R.id.dialog_country_cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						window.dismiss();
					}
				});
	}

}
