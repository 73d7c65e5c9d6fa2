/*
 * Hosts four tab pages in one container and switches among them by hiding and showing fragments
 * rather than replacing them. onCreate stores the isLocal preference as false, builds the tab icon
 * and label arrays and adds only the home page, while onTabClick adds each other page on its first
 * visit. One index ties the two view arrays and the fragment array together, so all three must
 * keep the same order. A LOGIN_SUCCESS broadcast, registered in onCreate and unregistered in
 * onDestroy, closes the activity.
 */
package com.welteren.gcd10000.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.fragment.AlbumFragment;
import com.welteren.gcd10000.fragment.HomeFragment;
import com.welteren.gcd10000.fragment.MyFragment;
import com.welteren.gcd10000.fragment.PlaybackFragment;

public class MainActivity extends FragmentActivity {
	public static final int INDEX_HOME = 0;
	public static final int INDEX_ALBUM = 1;
	public static final int INDEX_PLAYBACK = 2;
	public static final int INDEX_MY = 3;
	/**
	 * Tab shown before a click; onTabClick hides its fragment and clears its highlight, then sets
	 * it to the new index.
	 */
	private int historyTabIndex = INDEX_HOME;
	/**
	 * An id that matches no tab leaves this at its previous value, so that click just reselects
	 * the tab already shown.
	 */
	public int currentIndex = INDEX_HOME;
	private SharedPreferences session;
	private ImageView[] iv_tabHosts;
	private TextView[] tv_tabHosts;
	private Fragment[] fragments;
	private FragmentTransaction transaction;
	private HomeFragment homeFragment;
	private AlbumFragment albumFragment;
	private PlaybackFragment playbackFragment;
	private MyFragment myFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// MainLocalActivity writes the same key in the same default preferences as true, so the
		// flag reflects whichever host was created last.
		session = PreferenceManager.getDefaultSharedPreferences(this);
		// 是否本地LAN模式
		session.edit().putBoolean("isLocal", false).commit();
		initView();
		// The action string must match the sender's, and the receiver must be unregistered in
		// onDestroy to pair with this call.
		registerReceiver(loginReceiver, new IntentFilter("LOGIN_SUCCESS"));
	}

	/** A login that succeeds opens the product's main screen: this one goes, as that one does. */
	private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onDestroy() {
		unregisterReceiver(loginReceiver);
		super.onDestroy();
	}

	private void initView() {
		iv_tabHosts = new ImageView[] { (ImageView) findViewById(R.id.iv_tab_home),
				(ImageView) findViewById(R.id.iv_tab_album),
				(ImageView) findViewById(R.id.iv_tab_video), (ImageView) findViewById(R.id.iv_tab_my) };
		tv_tabHosts = new TextView[] { (TextView) findViewById(R.id.tv_tab_home),
				(TextView) findViewById(R.id.tv_tab_album),
				(TextView) findViewById(R.id.tv_tab_video), (TextView) findViewById(R.id.tv_tab_my) };
		// Tab 0 starts highlighted to match the home fragment that initFragment shows.
		iv_tabHosts[historyTabIndex].setSelected(true);
		tv_tabHosts[historyTabIndex].setSelected(true);
		initFragment();
	}

	private void initFragment() {
		homeFragment = new HomeFragment();
		albumFragment = new AlbumFragment();
		myFragment = new MyFragment();
		playbackFragment = new PlaybackFragment();
		// Order must match the INDEX constants and the view arrays: playback goes in slot 2 though
		// it is created last.
		fragments = new Fragment[] { homeFragment, albumFragment, playbackFragment, myFragment };
		transaction = getSupportFragmentManager().beginTransaction();
		// Only home is added here, so isAdded stays false for the other pages until their first
		// visit in onTabClick.
		transaction.add(R.id.rl_frag_container, homeFragment, getString(R.string.home))
				.show(homeFragment).commit();
	}

	public void onTabClick(View v) {
		int id = v.getId();
		if (id == R.id.ll_tab_home) {
			currentIndex = INDEX_HOME;
		} else if (id == R.id.ll_tab_album) {
			currentIndex = INDEX_ALBUM;
			// The reload runs before the transaction below, so on a first visit the fragment is
			// not yet added and nothing loads; later visits call loadDevInfo with 0 and 10.
			reflushAlbum();
		} else if (id == R.id.ll_tab_video) {
			currentIndex = INDEX_PLAYBACK;
			reflushPlayback();
		} else if (id == R.id.ll_tab_my) {
			currentIndex = INDEX_MY;
		}
		// Clicking the tab already shown skips the transaction but still reapplies the highlight.
		if (historyTabIndex != currentIndex) {
			transaction = getSupportFragmentManager().beginTransaction();
			transaction.hide(fragments[historyTabIndex]);
			if (!fragments[currentIndex].isAdded()) {
				transaction.add(R.id.rl_frag_container, fragments[currentIndex]);
			}
			transaction.show(fragments[currentIndex]).commit();
		}
		iv_tabHosts[historyTabIndex].setSelected(false);
		tv_tabHosts[historyTabIndex].setSelected(false);
		iv_tabHosts[currentIndex].setSelected(true);
		tv_tabHosts[currentIndex].setSelected(true);
		historyTabIndex = currentIndex;
	}

	/**
	 * Public entry for reloading both pages; each reload is skipped while its fragment is null or
	 * not added.
	 */
	public void reflush() {
		reflushAlbum();
		reflushPlayback();
	}

	private void reflushAlbum() {
		if (null != albumFragment && albumFragment.isAdded()) {
			albumFragment.loadDevInfo(0, 10);
		}
	}

	private void reflushPlayback() {
		if (null != playbackFragment && playbackFragment.isAdded()) {
			playbackFragment.loadVideoInfo(0, 10);
		}
	}
}
