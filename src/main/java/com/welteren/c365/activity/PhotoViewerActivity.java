/*
 * Shows one image file: onCreate decodes the path from the "filename" extra into a bitmap and sets
 * it on the image view, and the back arrow finishes the activity.
 */
package com.welteren.c365.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.welteren.c365.R;

public class PhotoViewerActivity extends Activity {

	private ImageView photoView;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_photo_viewer);
		findViewById(R.id.iv_left_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		System.gc();
		Intent i = getIntent();
		String mFileName = i.getExtras().getString("filename");
		photoView = (ImageView) findViewById(R.id.iv_photo_viewer);// 设置布局图片显示
		Bitmap bm = BitmapFactory.decodeFile(mFileName);
		photoView.setImageBitmap(bm);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
		// Clearing the image and the field on destroy drops this screen's hold on the decoded
		// bitmap.
		photoView.setImageResource(0);
		photoView = null;

	}

}
