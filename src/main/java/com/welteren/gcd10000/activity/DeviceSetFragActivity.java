/*
 * Hosts a single device setting page, chosen by the "type" extra, which carries the view id of the
 * row clicked in DeviceSetActivity. initView maps that id to one setting fragment and hands it the
 * device id and the type in a bundle. It adds the fragment to the container with a localized title
 * as its tag. The mirror, email and IR-cut fragments also receive the device's index in FList
 * through setPosition.
 */
package com.welteren.gcd10000.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.welteren.c365.fragment.DeviceEmailFragment;
import com.welteren.c365.fragment.DeviceIRCutFragment;
import com.welteren.c365.fragment.DeviceMirrorFragment;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.fragment.device.RebootResetSetFragment;
import com.welteren.gcd10000.fragment.device.RecordSetFragment;
import com.welteren.gcd10000.fragment.device.SDCardSetFragment;
import com.welteren.gcd10000.fragment.device.SecuritySetFragment;
import com.welteren.gcd10000.fragment.device.TimeSetFragment;
import com.welteren.gcd10000.fragment.device.WifiSetFragment;
import com.welteren.gcd10000.global.FList;

public class DeviceSetFragActivity extends FragmentActivity {

	/**
	 * View id of the clicked settings row, or 0 when the "type" extra is absent.
	 */
	private int operateType;
	private String DID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_set_frag);
		Intent intent = getIntent();
		operateType = intent.getIntExtra("type", 0);
		DID = intent.getStringExtra("DID");
		initView();
	}

	private void initView() {
		// The same bundle, with keys "DID" and "operateType", is given to whichever fragment is
		// built.
		Bundle mbundle = new Bundle();
		mbundle.putString("DID", DID);
		mbundle.putInt("operateType", operateType);
		// Each branch compares against a row id from the settings menu layout; an id with no
		// branch here, including 0, adds no fragment and leaves the container empty.
		if (operateType == R.id.ll_set_time) {
			TimeSetFragment fragment_time = new TimeSetFragment();
			fragment_time.setArguments(mbundle);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			// The fragment tag is the text of a string resource, which changes with the locale, so
			// a lookup by tag must use getString of the same resource.
			fragmentTransaction
					.add(R.id.rl_frag_container, fragment_time,
							getString(R.string.set_time)).show(fragment_time)
					.commit();
		} else if (operateType == R.id.ll_set_security) {
			SecuritySetFragment fragment_security = new SecuritySetFragment();
			fragment_security.setArguments(mbundle);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction
					.add(R.id.rl_frag_container, fragment_security,
							getString(R.string.set_security))
					.show(fragment_security).commit();
		} else if (operateType == R.id.ll_set_mirror) {
			DeviceMirrorFragment fragment_mirror = new DeviceMirrorFragment();
			fragment_mirror.setArguments(mbundle);
			// These fragments get the device's FList index directly rather than through the
			// bundle; see position().
			fragment_mirror.setPosition(position());
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction
					.add(R.id.rl_frag_container, fragment_mirror,
							getString(R.string.set_mirror))
					.show(fragment_mirror).commit();
		} else if (operateType == R.id.ll_set_network) {
			// The network row opens the Wi-Fi fragment, tagged with the menu_wifi_config title.
			WifiSetFragment fragment_wifi = new WifiSetFragment();
			fragment_wifi.setArguments(mbundle);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction
					.add(R.id.rl_frag_container, fragment_wifi,
							getString(R.string.menu_wifi_config))
					.show(fragment_wifi).commit();
		} else if (operateType == R.id.ll_set_email) {
			DeviceEmailFragment fragment_email = new DeviceEmailFragment();
			fragment_email.setArguments(mbundle);
			fragment_email.setPosition(position());
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction
					.add(R.id.rl_frag_container, fragment_email,
							getString(R.string.set_email)).show(fragment_email)
					.commit();
		} else if (operateType == R.id.ll_set_video) {
			RecordSetFragment fragment_video = new RecordSetFragment();
			fragment_video.setArguments(mbundle);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction
					.add(R.id.rl_frag_container, fragment_video,
							getString(R.string.set_video)).show(fragment_video)
					.commit();
		} else if (operateType == R.id.ll_set_ircut) {

			DeviceIRCutFragment ircutSetFragment = new DeviceIRCutFragment();
			ircutSetFragment.setArguments(mbundle);
			ircutSetFragment.setPosition(position());
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction
					.add(R.id.rl_frag_container, ircutSetFragment,
							getString(R.string.set_ircut)).show(ircutSetFragment)
					.commit();

		} else if (operateType == R.id.ll_set_sdcard) {

			SDCardSetFragment sdcardSetFragment = new SDCardSetFragment();
			sdcardSetFragment.setArguments(mbundle);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction
					.add(R.id.rl_frag_container, sdcardSetFragment,
							getString(R.string.set_sdcard))
					.show(sdcardSetFragment).commit();
		}else if (operateType == R.id.ll_set_reboot_reset) {

			RebootResetSetFragment sdcardSetFragment = new RebootResetSetFragment();
			sdcardSetFragment.setArguments(mbundle);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction
					.add(R.id.rl_frag_container, sdcardSetFragment,
							getString(R.string.set_reboot_and_reset))
					.show(sdcardSetFragment).commit();
		}

	}

	/** The device's place in FList: the settings pages shared with the product find it by place. */
	private int position() {
		// indexOf compares entries with equals; if the entry looked up for DID is not in the list,
		// indexOf gives -1 and the fragments receive that value.
		return FList.getInstance().list().indexOf(FList.getInstance().getDeviceInfoById(DID));
	}
}
