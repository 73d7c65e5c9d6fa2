/*
 * Plays a recorded file named by the file_path extra through the FilePlayer decoder and draws each
 * decoded frame into a SingleMonitor. The decoder reports back through one callback: type 1 gives
 * the total length, type 2 the current position (posted to the seek bar and the mm:ss label) and
 * type 3 the end, which stops playback. A non-zero mFilePlayHandle marks an open decoder;
 * StartPlay opens one and StopPlay stops and closes it, and every control checks the handle first.
 * The seek bar, play/pause, speed, mute and snapshot controls all act on that handle.
 */
package com.welteren.c365.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.welteren.c365.MyApplication;
import com.welteren.c365.R;
import com.welteren.c365.view.SingleMonitor;
import com.h264.FilePlay.FilePlaybackInterface;
import com.h264.FilePlay.FilePlayer;

import java.util.Calendar;

public class LocalPlaybackActivity extends Activity {
	public ImageView mImgPlay, mImgStop, mImgSpeedDown, mImgSpeedUp,
			mImgCapture, mImgSound;
	/**
	 * Total length and current position from the decoder callbacks, in the units shown as mm:ss.
	 */
	public int mTotalValues;
	public int mCurrentValues;
	public SeekBar mSeekBar;
	public TextView mtvTime;
	public TextView mtvSpeed;
	FilePlayer mFilePlayer;
	FilePlaybackInterface mInterface;
	public OnClickListener mOnClickListener;
	String mPlaybackFileName;
	/**
	 * 0 means no decoder is open.
	 */
	public int mFilePlayHandle = 0;
	/**
	 * Cycles through -2, 1 and 2 only.
	 */
	public int mSpeed = 1;
	/**
	 * True while the user drags the seek bar, so callback updates leave the bar alone.
	 */
	public boolean mbTracking = false;
	public boolean mTracking = false;
	public boolean mbMute = false;
	/**
	 * mbPlay is true while a decoder is open; mbPause is meaningful only while mbPlay is true.
	 */
	public boolean mbPlay = false;
	public boolean mbPause = false;
	SingleMonitor mSinglMonitor;
	/**
	 * Shutter sound, created on the first snapshot and released in onDestroy.
	 */
	public MediaPlayer mp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// The activity expects this extra; the path is later passed to the decoder as bytes.
		mPlaybackFileName = intent.getExtras().getString("file_path");
		setContentView(R.layout.localplayback);
		FindViews();
		InitContent();
		final FilePlaybackInterface intf = new FilePlaybackInterface() {

			@Override
			public void FilePlaybackCallback(int nChannel, byte[] data,
					int width, int height, int nType, int nValues) {
				// Every callback forwards its frame data to the monitor, whatever its type.
				mSinglMonitor.WriteIn(data, width, height);
				if (nType == 1)
					mTotalValues = nValues;
				else if (nType == 2) {
					mCurrentValues = nValues;
					// Posted so the seek bar and label change on the UI thread.
					mSeekBar.post(new Runnable() {

						@Override
						public void run() {
							// Max is reset only when the total differs, and the bar is left alone
							// during a drag; the label updates either way.
							if (!mbTracking) {
								if (mSeekBar.getMax() != mTotalValues)
									mSeekBar.setMax(mTotalValues);
								mSeekBar.setProgress(mCurrentValues);
							}
							// Example: 125 gives 02:05.
							String tvProgress = String.format("%02d:%02d",
									mCurrentValues / 60, mCurrentValues % 60);
							mtvTime.setText(tvProgress);
						}
					});
				} else if (nType == 3) {
					// End of file: resets the bar and label, then StopPlay closes the decoder.
					mSeekBar.post(new Runnable() {

						@Override
						public void run() {
							mSeekBar.setProgress(0);
							mtvTime.setText("00:00");
							StopPlay();
						}

					});
				}
			}
		};
		// Must be stored before StartPlay, which hands mInterface to the player.
		mInterface = intf;
		StartPlay();
	}

	public void FindViews() {
		mSinglMonitor = (SingleMonitor) findViewById(R.id.local_playback_video);
		mSeekBar = (SeekBar) findViewById(R.id.local_playback_progressbar);
		mtvTime = (TextView) findViewById(R.id.local_playback_progress_text);
		mtvSpeed = (TextView) findViewById(R.id.local_playback_playrate_text);
		mImgPlay = (ImageView) findViewById(R.id.local_playback_controlbar_play);
		mImgStop = (ImageView) findViewById(R.id.local_playback_controlbar_stop);
		mImgSpeedUp = (ImageView) findViewById(R.id.local_playback_controlbar_fast);
		mImgSpeedDown = (ImageView) findViewById(R.id.local_playback_controlbar_slow);
		mImgCapture = (ImageView) findViewById(R.id.local_playback_controlbar_capture);
		mImgSound = (ImageView) findViewById(R.id.local_playback_controlbar_soundopen);
		findViewById(R.id.iv_left_back).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();

					}
				});
		mSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				mbTracking = true;
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Without a known total the seek below would divide by zero, so the drag is
				// dropped.
				if (mTotalValues < 1) {
					mbTracking = false;
					return;
				}
				int nValues = seekBar.getProgress();
				// Seeking after a stop reopens the file and resumes playback before the seek is
				// sent.
				if (mFilePlayHandle == 0) {
					mFilePlayHandle = mFilePlayer.AVOpenFileDecoder(mPlaybackFileName
							.getBytes());
					mFilePlayer.SetFilePlaybackInterface(mInterface);
					mFilePlayer.AVStartFilePlay(mFilePlayHandle);
					mbPlay = true;
					mImgPlay.setImageResource(R.drawable.local_playback_controlbar_pause);
				}
				// Position is sent as a percentage: progress 30 of total 120 gives 30 * 100 / 120
				// = 25.
				mFilePlayer.AVFileSeekPos(mFilePlayHandle, nValues * 100
						/ mTotalValues);
				// mbTracking is cleared only after this pause following the seek call.
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mbTracking = false;
			}
		});
		mOnClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.local_playback_controlbar_stop:
					StopPlay();
					break;
				case R.id.local_playback_controlbar_play:
					// With no open decoder the button starts playback; otherwise it toggles pause.
					if (!mbPlay) {
						mImgPlay.setImageResource(R.drawable.local_playback_controlbar_pause);
						StartPlay();
					} else {
						// bState 1 pauses and 0 resumes; the current speed is re-sent after the
						// pause call.
						mbPause = !mbPause;
						int bState = 0;
						if (mbPause) {
							mImgPlay.setImageResource(R.drawable.local_playback_controlbar_play);
							bState = 1;
							mFilePlayer.AVFileSetSpeed(mFilePlayHandle, mSpeed);
						} else{
							mImgPlay.setImageResource(R.drawable.local_playback_controlbar_pause);
						}
						if (mFilePlayer != null && mFilePlayHandle != 0) {
							mFilePlayer.AVFilePause(mFilePlayHandle, bState);
							mFilePlayer.AVFileSetSpeed(mFilePlayHandle, mSpeed);
						}
					}
					break;
				case R.id.local_playback_controlbar_capture:
					if (mFilePlayer != null && mFilePlayHandle != 0) {
						// The snapshot goes under p2pviewcam/Snapshot on external storage, named
						// by getFileNameWithTime.
						String file = Environment.getExternalStorageDirectory()
								.getAbsolutePath()
								+ "/p2pviewcam/Snapshot/"
								+ getFileNameWithTime(1);
						mFilePlayer.AVFileCapture(mFilePlayHandle, file);
						// The sound player is reused across snapshots.
						if (mp == null) {
							mp = MediaPlayer.create(LocalPlaybackActivity.this,
									R.raw.capture);
						}
						mp.start();
					} else
						Toast.makeText(LocalPlaybackActivity.this,
								getText(R.string.tips_snapshot_failed),
								Toast.LENGTH_SHORT).show();
					break;
				case R.id.local_playback_controlbar_slow:
					// Slower: 2 goes to 1 and 1 goes to -2; -2 stays unchanged. The label shows
					// the value, e.g. "-2X".
					switch (mSpeed) {
					case 1:
						mSpeed = -2;
						break;

					case 2:
						mSpeed = 1;
						break;
					}
					String text = String.format("%dX", mSpeed);
					mtvSpeed.setText(text);
					if (mFilePlayer != null && mFilePlayHandle != 0) {
						mFilePlayer.AVFileSetSpeed(mFilePlayHandle, mSpeed);
					}
					break;
				case R.id.local_playback_controlbar_fast:
					// Faster: -2 goes to 1 and 1 goes to 2; 2 stays unchanged.
					switch (mSpeed) {
					case -2:
						mSpeed = 1;
						break;
					case 1:
						mSpeed = 2;
						break;
					}
					String text1 = String.format("%dX", mSpeed);
					mtvSpeed.setText(text1);
					if (mFilePlayer != null && mFilePlayHandle != 0) {
						mFilePlayer.AVFileSetSpeed(mFilePlayHandle, mSpeed);
					}
					break;
				case R.id.local_playback_controlbar_soundopen: {
					// Toggles mbMute; the decoder gets 1 when muting and 0 when unmuting.
					int nMute = 1;
					if (mbMute) {
						mbMute = false;
						mImgSound.setImageResource(R.drawable.local_playback_controlbar_soundclose);

						nMute = 0;
					} else {
						mbMute = true;
						mImgSound.setImageResource(R.drawable.local_playback_controlbar_soundopen);

						nMute = 1;
					}
					if (mFilePlayer != null && mFilePlayHandle != 0)
						mFilePlayer.AVFileSetMute(mFilePlayHandle, nMute);
				}
					break;
				}
			}
		};
		mImgStop.setOnClickListener(mOnClickListener);
		mImgSpeedUp.setOnClickListener(mOnClickListener);
		mImgSpeedDown.setOnClickListener(mOnClickListener);
		mImgCapture.setOnClickListener(mOnClickListener);
		mImgPlay.setOnClickListener(mOnClickListener);
		mImgSound.setOnClickListener(mOnClickListener);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape hides the control bar, progress row and title and goes full screen; portrait
		// restores them.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			MyApplication.showOrHideFullScreen(this, true);
			findViewById(R.id.local_playback_controlbar).setVisibility(
					View.GONE);
			findViewById(R.id.local_playback_progress).setVisibility(View.GONE);
			findViewById(R.id.local_playback_title).setVisibility(View.GONE);
			mSinglMonitor.invalidate();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			MyApplication.showOrHideFullScreen(this, false);
			findViewById(R.id.local_playback_controlbar).setVisibility(
					View.VISIBLE);
			findViewById(R.id.local_playback_progress).setVisibility(
					View.VISIBLE);
			findViewById(R.id.local_playback_title).setVisibility(View.VISIBLE);
			mSinglMonitor.invalidate();
		}
	}

	public void InitContent() {
		mSeekBar.setProgress(0);
		mtvTime.setText("00:00");
		mtvSpeed.setText("1X");
	}

	public void StartPlay() {
		// Closing any open handle first keeps at most one decoder open through this activity.
		if (mFilePlayHandle != 0 && mFilePlayer != null) {
			mFilePlayer.AVCloseFileDecoder(mFilePlayHandle);
			mFilePlayHandle = 0;
		}
		if (mFilePlayer == null) {
			mFilePlayer = new FilePlayer();
		}
		// The stop-all broadcast is sent before the file is opened.
		Intent intent = new Intent();
		intent.setAction("com.p2pviewcam.stopallrealplay");
		sendBroadcast(intent);
		mFilePlayHandle = mFilePlayer.AVOpenFileDecoder(mPlaybackFileName
				.getBytes());
		mFilePlayer.SetFilePlaybackInterface(mInterface);
		mFilePlayer.AVStartFilePlay(mFilePlayHandle);
		mbPlay = true;
		// Clears the monitor's background so decoded frames are not hidden behind it.
		mSinglMonitor.setBackgroundResource(0);
		mImgPlay.setImageResource(R.drawable.local_playback_controlbar_pause);
	}

	public void StopPlay() {
		// Stops before closing, and zeroes the handle so the other controls skip the decoder.
		if (mFilePlayHandle != 0) {
			mFilePlayer.AVStopFilePlay(mFilePlayHandle);
			mFilePlayer.AVCloseFileDecoder(mFilePlayHandle);

			mFilePlayHandle = 0;
		}
		mbPlay = false;
		mbPause = false;
		mImgPlay.setImageResource(R.drawable.local_playback_controlbar_play);

		mtvTime.setText("00:00");
		// Speed and pause state return to their starting values, so the next StartPlay begins at
		// 1X.
		mSpeed = 1;
		mtvSpeed.setText("1X");
		mSinglMonitor.ClearDraw();
		mSinglMonitor.setBackgroundResource(0);
	}

	/**
	 * Builds REC_ + yyyyMMdd_HHmmss + _CHnn.jpg from the current time; Calendar months start at 0,
	 * hence the +1, and the channel is printed as nChannel + 1, so 1 gives CH02.
	 */
	private static String getFileNameWithTime(int nChannel) {
		Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH) + 1;
		int mDay = c.get(Calendar.DAY_OF_MONTH);
		int mHour = c.get(Calendar.HOUR_OF_DAY);
		int mMinute = c.get(Calendar.MINUTE);
		int mSec = c.get(Calendar.SECOND);
		c.get(Calendar.MILLISECOND);
		return String.format("REC_%04d%02d%02d_%02d%02d%02d_CH%02d.jpg",
				mYear, mMonth, mDay, mHour, mMinute, mSec, (nChannel + 1));

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes any open decoder and frees the shutter sound when the activity goes away.
		StopPlay();
		if (mp != null) {
			mp.release();
			mp = null;
		}
	}
}
