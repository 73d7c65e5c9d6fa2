/*
 * Menu screen whose three buttons each open another screen. onClick tells the buttons apart by
 * comparing the clicked view with the stored button references, then starts MPMainActivity,
 * IntroActivity or BMPMainActivity.
 */
package com.welteren.opengles.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.welteren.opengles.R;

public class ListActivity extends Activity implements OnClickListener {

	Button button1 = null;
	Button button2 = null;
	Button btnBmp = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.listmain);

		button1 = (Button) findViewById(R.id.button1);
		button2 = (Button) findViewById(R.id.button2);
        btnBmp = (Button) findViewById(R.id.btn_bmp);


        // All three buttons share this activity as their listener, so onClick must match the view
        // by identity. A click from any other view builds an intent but starts nothing.
        button1.setOnClickListener(this);
		button2.setOnClickListener(this);
        btnBmp.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();

        if (v == button1) {
            intent.setClass(ListActivity.this, MPMainActivity.class);
            startActivity(intent);
            // The title is set on this menu screen, not on the screen just started.
            setTitle("3D-A2");
        } else if (v == button2) {
			intent.setClass(ListActivity.this, IntroActivity.class);
			startActivity(intent);
			setTitle("A3");
		} else if(v == btnBmp) {
            // Bmp
            intent.setClass(ListActivity.this, BMPMainActivity.class);
            startActivity(intent);
            setTitle("3D-BMP");
        }
	}
}
