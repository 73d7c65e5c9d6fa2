/*
 * Tests what StartPageActivity does on launch under Robolectric, depending on the stored
 * preferences and on the network. With nothing stored it shows the welcome pages and then the
 * login screen. storedLogin writes the keys that make it open MainActivity, whose four tabs are
 * then checked one by one. With a stored login and no active network, it shows a toast, drops the
 * login and goes to the login screen.
 */
package com.welteren.gcd10000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.welteren.c365.activity.LoginActivity;
import com.welteren.gcd10000.activity.MainActivity;
import com.welteren.gcd10000.activity.StartPageActivity;
import com.welteren.gcd10000.fragment.AlbumFragment;
import com.welteren.gcd10000.fragment.HomeFragment;
import com.welteren.gcd10000.fragment.MyFragment;
import com.welteren.gcd10000.fragment.PlaybackFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.camera.CameraServer;
import standin.cloud.CloudServer;
import standin.start.AppDriver;

/** The older version's start: StartPageActivity, then the login screen or MainActivity's tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartPageTest {

	@BeforeClass
	public static void standIns() {
		// The property is only set when absent, so a value given to the JVM wins; it is set before
		// the servers start.
		if (System.getProperty("erp.root") == null) System.setProperty("erp.root", "http://127.0.0.1:8088/p6s");
		CameraServer.start();
		CloudServer.start();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Writes the same three keys Older.start writes. With is_first_start false and a USER_ID
	 * present, the start page skips the welcome pages.
	 */
	static void storedLogin() {
		prefs().edit().putBoolean("is_first_start", false).putString("USER_ID", "1")
				.putString("account", "demo@example.com").commit();
	}

	@Test
	public void firstStartShowsWelcomePagesThenLogin() {
		// Nothing is stored yet, so this is a first start.
		AppDriver app = AppDriver.launch(StartPageActivity.class);
		assertTrue(app.view(com.welteren.core.ui.R.id.rl_first_install).isShown());
		// The welcome pager must hold exactly 3 pages.
		assertEquals(3, ((ViewPager) app.view(com.welteren.core.ui.R.id.vp_welecome)).getAdapter().getCount());
		app.until(() -> app.current() instanceof LoginActivity, 10000);
		// The default passed here is true, so the check fails unless the start page wrote false.
		assertFalse(prefs().getBoolean("is_first_start", true));
	}

	@Test
	public void storedLoginOpensMainAndEachTabShowsItsScreen() {
		storedLogin();
		AppDriver app = AppDriver.launch(StartPageActivity.class);
		app.until(() -> app.current() instanceof MainActivity, 5000);
		// Each tab button is paired with a view that only its own screen holds. Home comes last,
		// so the loop ends on the screen it started from.
		int[][] tabs = {{R.id.ll_tab_album, R.id.lv_album_device}, {R.id.ll_tab_video, R.id.lv_playback_device},
				{R.id.ll_tab_my, R.id.ll_logout}, {R.id.ll_tab_home, R.id.lv_device_info}};
		Class<?>[] screens = {AlbumFragment.class, PlaybackFragment.class, MyFragment.class, HomeFragment.class};
		for (int i = 0; i < tabs.length; i++) {
			app.click(tabs[i][0]);
			assertTrue(app.view(tabs[i][1]).isShown());
			assertEquals(screens[i], shown(app.current(MainActivity.class)).getClass());
		}
	}

	/**
	 * Returns the single visible fragment, or null if none is visible. A second visible fragment
	 * fails the assertion, because shown is then already set.
	 */
	static Fragment shown(MainActivity main) {
		Fragment shown = null;
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f.isVisible()) {
				assertEquals(null, shown);
				shown = f;
			}
		return shown;
	}

	@Test
	public void noNetworkSaysSoAndGoesToLogin() {
		storedLogin();
		AppDriver.phone();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the test takes the connection away before launch.
		shadowOf(cm).setActiveNetworkInfo(null);
		AppDriver app = AppDriver.launch(StartPageActivity.class);
		app.until(() -> app.current() instanceof LoginActivity, 5000);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.server_data_exception),
				ShadowToast.getTextOfLatestToast());
		// The stored login is dropped, not only skipped.
		assertFalse(prefs().contains("USER_ID"));
	}
}
