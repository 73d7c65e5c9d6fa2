/*
 * Displays the intromain layout and nothing else; it holds no state and handles no input.
 */
package com.welteren.opengles.activity;

import android.app.Activity;
import android.os.Bundle;

import com.welteren.opengles.R;

public class IntroActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intromain);
	}

}
