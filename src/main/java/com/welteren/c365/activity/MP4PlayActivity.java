/*
 * Reuses LocalPlaybackActivity as the player and places a delete button over it in the top end
 * corner. A confirmed delete stops playback, removes the video and its thumbnail from storage,
 * broadcasts DEL_VIDEO_SUCCESS through the application context, and closes.
 */
package com.welteren.c365.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.welteren.c365.MyApplication;
import com.welteren.c365.R;

import java.io.File;

/**
 * Plays a recording of the file screens ("VIDEO_URL", its thumbnail "IMAGE_URL") with the local
 * playback screen, and deletes both files on request, telling the file lists
 * (MP4PlayActivity_DEL_VIDEO_SUCCESS).
 */
public class MP4PlayActivity extends LocalPlaybackActivity {

	private static final String DEL_VIDEO_SUCCESS = "MP4PlayActivity_DEL_VIDEO_SUCCESS";

	private View deleteBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Copies "VIDEO_URL" to "file_path" before super.onCreate, so the extra is already in the
		// intent while the parent's creation runs.
		getIntent().putExtra("file_path", getIntent().getStringExtra("VIDEO_URL"));
		super.onCreate(savedInstanceState);
		deleteBar = getLayoutInflater().inflate(R.layout.activity_mp4_play_bar, null);
		// addContentView lays the bar over the parent's layout instead of replacing it.
		addContentView(deleteBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
		deleteBar.findViewById(R.id.mp4_play_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(MP4PlayActivity.this)
						.setMessage(R.string.sure_to_delete)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								deleteVideo();
							}
						})
						.setNegativeButton(R.string.cancel, null).show();
			}
		});
	}

	private void deleteVideo() {
		// Playback stops before the files are removed.
		StopPlay();
		String video = getIntent().getStringExtra("VIDEO_URL");
		String image = getIntent().getStringExtra("IMAGE_URL");
		if (video != null) {
			// The result of delete isn't checked; the broadcast and finish happen even if a file
			// remains.
			new File(video).delete();
		}
		if (image != null) {
			new File(image).delete();
		}
		MyApplication.app.sendBroadcast(new Intent(DEL_VIDEO_SUCCESS));
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (deleteBar != null) {
			// The bar is hidden in landscape and shown again in portrait.
			deleteBar.setVisibility(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? View.GONE : View.VISIBLE);
		}
	}
}
