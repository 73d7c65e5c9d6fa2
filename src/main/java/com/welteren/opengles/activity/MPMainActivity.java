/*
 * Plays a raw video resource onto the media-player half-sphere view. onCreate creates and starts
 * the player before building the view around it. onResume and onPause then restart and pause
 * playback in step with the activity's life cycle.
 */
package com.welteren.opengles.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;

import com.welteren.opengles.R;
import com.welteren.opengles.halfspherefisheye.mediaplay.HalfSphereFisheyeVideoSurfaceViewMP;

public class MPMainActivity extends Activity {
    private final static String TAG = "MainActivity";
    private HalfSphereFisheyeVideoSurfaceViewMP mVideoView = null;

    private MediaPlayer mMediaPlayer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMediaPlayer = new MediaPlayer();
        try {
            // This replaces the player created just above, which is released first.
            mMediaPlayer.release();
            // MediaPlayer.create returns null when the resource cannot be prepared. In that case
            // start throws, the catch logs it, and the view receives a null player.
            mMediaPlayer = MediaPlayer.create(MPMainActivity.this, R.raw.panovideo);
            mMediaPlayer.start();

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        mVideoView = new HalfSphereFisheyeVideoSurfaceViewMP(MPMainActivity.this, mMediaPlayer);
        setContentView(mVideoView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mVideoView.onResume();
        // Guards the case where create failed and left the field null.
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }
}
