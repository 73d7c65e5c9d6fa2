/*
 * Hosts the bitmap half-sphere view as the whole screen: onCreate builds the view with this
 * activity and a null second argument, and onResume passes the resume on to that view.
 */
package com.welteren.opengles.activity;

import android.app.Activity;
import android.os.Bundle;

import com.welteren.opengles.halfspherefisheye.bmp.HalfSphereFisheyeVideoSurfaceViewBmp;

public class BMPMainActivity extends Activity {
    private final static String TAG = "MainActivity";
    private HalfSphereFisheyeVideoSurfaceViewBmp mVideoView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mVideoView = new HalfSphereFisheyeVideoSurfaceViewBmp(BMPMainActivity.this, null);
        setContentView(mVideoView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mVideoView.onResume();
    }
}
