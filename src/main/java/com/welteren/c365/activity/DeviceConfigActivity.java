/*
 * Shows one device settings screen, chosen by the "tag" intent extra. setUpView picks the matching
 * fragment, sets the title, passes it the "position" extra and adds it to the frame container in
 * one committed transaction. setContentView(Bundle) must run before setUpView, because it loads
 * the layout and stores the tag that the switch reads. For the time, email, FTP, record, IR-cut
 * and motion-alarm screens, the fragment is also stored as clickListener, and the top-right image
 * becomes a save button that forwards each tap to that fragment's callback(). For every tag, the
 * back image closes the activity.
 */
package com.welteren.c365.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welteren.c365.R;
import com.welteren.c365.fragment.DeviceAlarmMoveFragment;
import com.welteren.c365.fragment.DeviceEmailFragment;
import com.welteren.c365.fragment.DeviceFTPFragment;
import com.welteren.c365.fragment.DeviceIRCut2Fragment;
import com.welteren.c365.fragment.DeviceInfoFragment;
import com.welteren.c365.fragment.DeviceMirrorFragment;
import com.welteren.c365.fragment.DeviceOSDFragment;
import com.welteren.c365.fragment.DevicePTZSpeedFragment;
import com.welteren.c365.fragment.DeviceSDCardFragment;
import com.welteren.c365.fragment.DeviceSecurityFragment;
import com.welteren.c365.fragment.DeviceSetRecordFragment;
import com.welteren.c365.fragment.DeviceStreamFragment;
import com.welteren.c365.fragment.DeviceSystemFragment;
import com.welteren.c365.fragment.DeviceTimeFragment;
import com.welteren.gcd10000.global.FList;

public class DeviceConfigActivity extends BaseActivity {
	/**
	 * Receives save taps. It is assigned here only in the cases that also wire the save button,
	 * and always before that button can be tapped.
	 */
	public OnSaveIVClickListener clickListener ;
	/**
	 * Each TAG_ value must equal the "tag" extra that the caller sends. A tag matching none of
	 * them falls to the default case, which adds no fragment and sets no title.
	 */
	private static final String TAG_INFO = "tag_info";
	private static final String TAG_SYSTEM = "tag_system";
	private static final String TAG_SDCARD = "tag_sdcard";
	private static final String TAG_EMAIL = "tag_email";
	private static final String TAG_PTZ = "tag_ptz";
	private static final String TAG_OSD = "tag_osd";
	private static final String TAG_STREAM = "tag_stream";
	private static final String TAG_RECORD = "tag_record";
	private static final String TAG_IRCUT = "tag_ircut";
	private static final String TAG_FTP = "tag_ftp";
	private static final String TAG_TIME = "tag_time";
	private static final String TAG_SECURITY = "tag_security";
	private static final String TAG_MOVE = "tag_move";
	private static final String TAG_MIRROR = "tag_mirror";
	/**
	 * Read from the intent in setContentView(Bundle) and switched on in setUpView.
	 */
	String tag = "";// 从哪来这个界面

	private ImageView ivBack;
	private TextView tvTitle;
	private FrameLayout fragmentContainer;

	/**
	 * setUpView assigns only the field for the current tag, so at most one of these fragment
	 * references is set per activity.
	 */
	private DeviceInfoFragment infoFragment;
	private DeviceSystemFragment systemFragment;
	private DeviceSDCardFragment sdCardFragment;
	private DeviceEmailFragment emailFragment;
	private DevicePTZSpeedFragment ptzFragment;
	private DeviceOSDFragment osdFragment;
	private DeviceStreamFragment streamFragment;
	private DeviceSetRecordFragment recordFragment;
	private DeviceIRCut2Fragment irCutFragment;
	private DeviceFTPFragment ftpFragment;
	private DeviceTimeFragment timeFrag;
	private DeviceSecurityFragment securityFragment;
	private DeviceAlarmMoveFragment moveFragment;
	private DeviceMirrorFragment mirrorFragment;

	@Override
	public void setContentView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_dev_config);
		// Stored here rather than read in setUpView, so the switch there depends on this method
		// having run first.
		tag = getIntent().getStringExtra("tag");
	}

	@Override
	public void setUpView() {
		// Defaults to -1 when the caller sends no position. The value goes unchanged to each
		// fragment's setPosition; the PTZ speed case does not call setPosition.
		final int position = getIntent().getIntExtra("position", -1);
		ivBack = (ImageView) findViewById(R.id.iv_left_back);
		tvTitle = (TextView) findViewById(R.id.tv_top_title);
		ivBack.setImageResource(R.drawable.top_back_left_selector);
		fragmentContainer = (FrameLayout) findViewById(R.id.acti_dev_config_frame);

		// Each case adds exactly one fragment to the frame and commits, so the screen holds only
		// the fragment for the current tag.
		FragmentManager fragManager = getSupportFragmentManager();
		FragmentTransaction fragTransaction = fragManager.beginTransaction();
		switch (tag) {
		case TAG_INFO:
			tvTitle.setText(getString(R.string.dev_info));
			infoFragment = new DeviceInfoFragment();
			// setIpc(false) is called only when the "ipc" extra is false or absent. A true extra
			// leaves whatever the fragment holds by default.
			if(!getIntent().getBooleanExtra("ipc", false))
				infoFragment.setIpc(false);
			
			infoFragment.setPosition(position);

			fragTransaction.add(R.id.acti_dev_config_frame, infoFragment);
			fragTransaction.commit();
			break;
		case TAG_SYSTEM:
			tvTitle.setText(getString(R.string.dev_set_info));
			systemFragment = new DeviceSystemFragment();
			systemFragment.setPosition(position);
			fragTransaction.add(R.id.acti_dev_config_frame, systemFragment);
			fragTransaction.commit();
			break;
		case TAG_SECURITY:
			tvTitle.setText(getString(R.string.dev_set_security));
			securityFragment = new DeviceSecurityFragment();
			securityFragment.setPosition(position);
			fragTransaction.add(R.id.acti_dev_config_frame, securityFragment);
			fragTransaction.commit();
			break;
		case TAG_MIRROR:
			tvTitle.setText(getString(R.string.dev_set_mirror));
			mirrorFragment = new DeviceMirrorFragment();
			mirrorFragment.setPosition(position );
			fragTransaction.add(R.id.acti_dev_config_frame, mirrorFragment);
			fragTransaction.commit();
			break;
		case TAG_TIME:
			tvTitle.setText(getString(R.string.dev_set_time));
			timeFrag = new DeviceTimeFragment();
			timeFrag.setPosition(position);
			fragTransaction.add(R.id.acti_dev_config_frame, timeFrag);
			fragTransaction.commit();
			// The fragment becomes the save target before the button is wired, so the tap handler
			// below reaches DeviceTimeFragment.callback().
			clickListener = timeFrag;
			// The top-right image doubles as the save button: it takes the storage icon and
			// forwards taps to the stored listener.
			ImageView ivSave2 = (ImageView) findViewById(R.id.iv_right_back);
			ivSave2.setBackgroundResource(R.drawable.device_storage_selector);
			ivSave2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Reads clickListener at tap time, so the call goes to whichever listener the
					// field holds then.
					clickListener.callback();
				}
			});
			break;

		case TAG_SDCARD:
			tvTitle.setText(getString(R.string.sdcard_set));
			sdCardFragment = new DeviceSDCardFragment();
			sdCardFragment.setPosition(position);
			fragTransaction.add(R.id.acti_dev_config_frame, sdCardFragment);
			fragTransaction.commit();
			break;
		case TAG_EMAIL:

			tvTitle.setText(getString(R.string.dev_mail_set));
			emailFragment = new DeviceEmailFragment();
			emailFragment.setPosition(position);

			fragTransaction.add(R.id.acti_dev_config_frame, emailFragment);
			fragTransaction.commit();
			// Same save-button wiring as the time screen, with the email fragment as the target.
			clickListener = emailFragment;
			ImageView ivSaveMail = (ImageView) findViewById(R.id.iv_right_back);
			ivSaveMail.setBackgroundResource(R.drawable.device_storage_selector);
			ivSaveMail.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					clickListener.callback();
				}
			});
			break;
			
		case TAG_FTP:

			tvTitle.setText(getString(R.string.dev_ftp_set));
			ftpFragment = new DeviceFTPFragment();
			ftpFragment.setPosition(position);

			fragTransaction.add(R.id.acti_dev_config_frame, ftpFragment);
			fragTransaction.commit();
			// Same save-button wiring, with the FTP fragment as the target.
			clickListener = ftpFragment;
			ImageView ivSaveFtp = (ImageView) findViewById(R.id.iv_right_back);
			ivSaveFtp.setBackgroundResource(R.drawable.device_storage_selector);
			ivSaveFtp.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					clickListener.callback();
				}
			});
			break;
			
		case TAG_PTZ:
			tvTitle.setText(getString(R.string.dev_ptz_speed));
			ptzFragment = new DevicePTZSpeedFragment();
			fragTransaction.add(R.id.acti_dev_config_frame, ptzFragment);
			fragTransaction.commit();
			break;
		case TAG_OSD:
			tvTitle.setText(getString(R.string.dev_set_osd));
			osdFragment = new DeviceOSDFragment();
			osdFragment.setPosition(position);

			fragTransaction.add(R.id.acti_dev_config_frame, osdFragment);
			fragTransaction.commit();
			break;
		case TAG_STREAM:
			tvTitle.setText(getString(R.string.dev_stream));
			streamFragment = new DeviceStreamFragment();
			streamFragment.setPosition(position);

			fragTransaction.add(R.id.acti_dev_config_frame, streamFragment);
			fragTransaction.commit();
			break;
		case TAG_RECORD:

			tvTitle.setText(getString(R.string.record_set));
			recordFragment = new DeviceSetRecordFragment();
			recordFragment.setPosition(position);

			fragTransaction.add(R.id.acti_dev_config_frame, recordFragment);
			fragTransaction.commit();
			// Same save-button wiring, with the record fragment as the target.
			clickListener = recordFragment;
			ImageView ivSave = (ImageView) findViewById(R.id.iv_right_back);
			ivSave.setBackgroundResource(R.drawable.device_storage_selector);
			ivSave.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					clickListener.callback();
				}
			});
			break;
		case TAG_IRCUT:
			tvTitle.setText(getString(R.string.dev_set_ircut));
			irCutFragment = new DeviceIRCut2Fragment();
			irCutFragment.setPosition(position);
			fragTransaction.add(R.id.acti_dev_config_frame, irCutFragment);
			fragTransaction.commit();
			// Same save-button wiring, with the IR-cut fragment as the target.
			clickListener = irCutFragment;
			ImageView ivIR = (ImageView) findViewById(R.id.iv_right_back);
			ivIR.setBackgroundResource(R.drawable.device_storage_selector);
			ivIR.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					clickListener.callback();
				}
			});

			break;
		case TAG_MOVE:
			tvTitle.setText(getString(R.string.dev_alarm_set));
			moveFragment = new DeviceAlarmMoveFragment();
			moveFragment.setPosition(position);
			// Besides the position, the motion-alarm fragment gets the device record that FList
			// finds for the "did" extra.
			moveFragment.setDev(FList.getInstance().getDeviceInfoById(getIntent().getStringExtra("did")));
			fragTransaction.add(R.id.acti_dev_config_frame, moveFragment);
			fragTransaction.commit();
			// Same save-button wiring, with the motion-alarm fragment as the target.
			clickListener = moveFragment;
			ImageView ivSave1 = (ImageView) findViewById(R.id.iv_right_back);
			ivSave1.setBackgroundResource(R.drawable.device_storage_selector);
			ivSave1.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					clickListener.callback();
				
				}
			});
			break;
		default:
			break;
		}
		// Set after the switch, so the back arrow finishes the activity for every tag, including
		// the default case.
		ivBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Empty, because all listeners are attached in setUpView, where the chosen tag is known.
	 */
	@Override
	public void setUpListeners() {

	}

	/**设置界面右上角保存按钮监听回调接口**/
	public interface OnSaveIVClickListener{
		/**保存按钮回调接口**/
		void callback();
	}


}
