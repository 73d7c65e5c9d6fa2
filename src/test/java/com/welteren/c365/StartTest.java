/*
 * Checks the app's start under Robolectric. The splash timing is measured on the paused main
 * looper. local() goes through the splash and the local-device tap into MainActivity in its
 * logged-out state. The helpers drive MainActivity as a user would: tapMenu opens the side menu
 * and clicks a row, and pressBack sends a real back key. All taps share the static lastTap, so
 * waitOutTapGuard sleeps only what is left of the 500 ms guard. shown() finds the fragment visible
 * in the content frame, which the tests compare with the screen they expect.
 */
package com.welteren.c365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.welteren.c365.activity.LoginActivity;
import com.welteren.c365.activity.MainActivity;
import com.welteren.c365.activity.SplashActivity;
import com.welteren.c365.fragment.DemonstratFragment;
import com.welteren.c365.fragment.DeviceFragment;
import com.welteren.c365.fragment.FileManagerFragment;
import com.welteren.c365.fragment.LiveViewFragment;
import com.welteren.c365.fragment.PlayBackFragment;
import com.welteren.c365.fragment.SettingFragment;
import com.welteren.c365.model.MenuModel;
import com.welteren.c365.util.IntentUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import standin.camera.CameraServer;
import standin.start.AppDriver;

/** The product's start: splash, login, local mode into the main screen and its side menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashOpensLoginAfterHalfASecond() {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// Idling 450 ms and then 50 ms more brackets the splash delay: nothing has started by 450
		// ms, while by 500 ms LoginActivity has started and the splash is finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertEquals(LoginActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.get().isFinishing());
	}

	@Test
	public void localDeviceOpensDeviceListWithLoggedOutMenu() throws Exception {
		MainActivity main = local().current(MainActivity.class);
		assertTrue(shown(main) instanceof DeviceFragment);
		assertEquals(main.getResources().getStringArray(R.array.nav_drawer_items_not_login)[0],
				((MenuModel) menu(main).getItemAtPosition(0)).getTitle());
		// The default of true means only an explicitly stored false passes.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("isLogin", true));
		// the push-permission prompt counts the settings screens that follow this one
		main.showDialog(IntentUtils.IntentLists.get(0));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		assertTrue(shadowOf(prompt).getTitle().toString().endsWith(" " + (IntentUtils.IntentLists.size() - 1) + ")"));
	}

	@Test
	public void menuOpensEachScreenAndBackLeadsToDeviceListThenAsksToExit() throws Exception {
		AppDriver app = local();
		MainActivity main = app.current(MainActivity.class);
		// Row 0 opens LoginActivity rather than a fragment, so it has no entry. The loop starts at
		// 2 because row 1's DeviceFragment is already showing.
		Class<?>[] screens = {null, DeviceFragment.class, LiveViewFragment.class, PlayBackFragment.class,
				FileManagerFragment.class, DemonstratFragment.class, SettingFragment.class};
		for (int i = 2; i < screens.length; i++) {
			tapMenu(app, main, i);
			assertEquals(screens[i], shown(main).getClass());
			pressBack(app);
			assertTrue(shown(main) instanceof DeviceFragment);
		}
		// From Settings, row 1 brings the device list back directly.
		tapMenu(app, main, 6);
		tapMenu(app, main, 1);
		assertTrue(shown(main) instanceof DeviceFragment);

		// Back from LoginActivity returns to MainActivity with the device list still shown.
		tapMenu(app, main, 0);
		app.current(LoginActivity.class);
		pressBack(app);
		assertTrue(shown(app.current(MainActivity.class)) instanceof DeviceFragment);

		// back with the menu open only closes it
		tapMenuButton(app, main);
		pressBack(app);
		assertFalse(main.getmSlidingMenu().isMenuShowing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		pressBack(app);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exit.isShowing());
		assertEquals(main.getString(R.string.confirm_exit), shadowOf(exit).getMessage().toString());
		assertFalse(main.isFinishing());
	}

	private static AppDriver local() throws InterruptedException {
		// The camera server runs before the app starts, so the local device list has something to
		// reach.
		CameraServer.start();
		AppDriver app = AppDriver.launch(SplashActivity.class);
		return tap(app, app.view(R.id.tv_local_device));
	}

	/** The screen in the main content area that is not hidden. */
	private static Fragment shown(MainActivity main) {
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f.getId() == R.id.content_frame_layout && f.isVisible()) return f;
		return null;
	}

	private static ListView menu(MainActivity main) {
		return (ListView) main.findViewById(R.id.listview_left_menu);
	}

	/**
	 * Starts at 0, so the first wait is clamped to zero. Example: a tap at t followed by a call at
	 * t+200 sleeps 300 ms.
	 */
	private static long lastTap;

	/** A tap waits out the app's 500 ms guard against double taps, as a user's would. */
	private static void waitOutTapGuard() throws InterruptedException {
		Thread.sleep(Math.max(0, lastTap + 500 - System.currentTimeMillis()));
	}

	private static AppDriver tap(AppDriver app, View v) throws InterruptedException {
		waitOutTapGuard();
		app.click(v);
		// Stamped after the click, so the next wait is measured from the moment the app received
		// the tap.
		lastTap = System.currentTimeMillis();
		return app;
	}

	private static void tapMenuButton(AppDriver app, MainActivity main) throws InterruptedException {
		tap(app, shown(main).getView().findViewById(R.id.iv_left_back));
		assertTrue(main.getmSlidingMenu().isMenuShowing());
	}

	private static void tapMenu(AppDriver app, MainActivity main, int row) throws InterruptedException {
		tapMenuButton(app, main);
		waitOutTapGuard();
		ListView menu = menu(main);
		// getChildAt counts visible rows, so the passed view matches the row only while the menu's
		// first row is on screen.
		menu.performItemClick(menu.getChildAt(row), row, row);
		lastTap = System.currentTimeMillis();
		app.run(500);
	}

	/** The back key as the device sends it: the app handles it in onKeyDown. */
	private static void pressBack(AppDriver app) {
		// Both halves of the key press are sent, as a device would, then the app gets 500 ms to
		// react.
		app.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		app.run(500);
	}
}
