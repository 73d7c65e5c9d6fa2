/*
 * Drives the app from its splash screen, through the local-device login, into MainActivity's side
 * menu, then checks the settings screens and the demo list. menu() is the shared entry point: it
 * launches the app, reaches MainActivity and clicks a menu position (DEMO or SETTINGS). tap() and
 * pause() keep every user action at least 510 ms after the previous one. The language, country and
 * PTZ-speed tests read their result back both from shared preferences and from the screen that
 * shows it. Help rows are matched to asset pages by index. The demo test starts the camera and
 * cloud servers before the app.
 */
package com.welteren.c365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welteren.c365.activity.AboutActivity;
import com.welteren.c365.activity.ChooseCountryActivity;
import com.welteren.c365.activity.DeviceConfigActivity;
import com.welteren.c365.activity.HelpAssetsActivity;
import com.welteren.c365.activity.HelpInformation;
import com.welteren.c365.activity.LanguageActivity;
import com.welteren.c365.activity.LoginActivity;
import com.welteren.c365.activity.MainActivity;
import com.welteren.c365.activity.SplashActivity;
import com.welteren.c365.model.DeviceInfo;
import com.welteren.c365.model.LanguageModel;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.global.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import standin.camera.CameraServer;
import standin.cloud.CloudServer;
import standin.start.AppDriver;

/** Settings and the screens it opens, and the demo screen, from the product's start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** The app ends with the test, as its process would: a live view left open would close the next test's streams. */
	@After
	public void end() {
		AppDriver.end();
	}

	/**
	 * Positions in the left menu's ListView, passed to performItemClick as both position and id;
	 * StartTest's screen table puts DemonstratFragment at 5 and SettingFragment at 6.
	 */
	static final int DEMO = 5;
	static final int SETTINGS = 6;

	/** Splash, "local device" on the login screen, then a menu item of MainActivity. */
	static AppDriver menu(int item) {
		// Every call starts a fresh app, so each test begins from the splash; the 5 s limits cover
		// the splash delay before LoginActivity and the switch to MainActivity.
		AppDriver app = AppDriver.launch(SplashActivity.class);
		app.until(() -> app.current() instanceof LoginActivity, 5000);
		tap(app, R.id.tv_local_device);
		app.until(() -> app.current() instanceof MainActivity, 5000);
		// The local-device tap has just happened, so the menu click must wait out the same guard
		// before it counts.
		pause();
		((ListView) app.view(R.id.listview_left_menu)).performItemClick(null, item, item);
		// Gives the menu's fragment switch 500 ms to finish, so the caller can tap a row on the
		// new screen.
		return app.run(500);
	}

	/** Taps are 500 ms apart at least, or the app takes them for a double tap. */
	static AppDriver tap(AppDriver app, int id) {
		pause();
		return app.click(id);
	}

	static void pause() {
		try {
			// 510 ms rather than 500 keeps each gap clearly beyond the guard's window instead of
			// on its edge.
			Thread.sleep(510);
		} catch (InterruptedException e) {
			// Rethrown unchecked, so callers and tests need no throws clause.
			throw new RuntimeException(e);
		}
	}

	@Test
	public void languageIsStoredCheckedAndApplied() {
		// The rl_system_setting row opens LanguageActivity.
		AppDriver app = tap(menu(SETTINGS), R.id.rl_system_setting);
		LanguageActivity language = app.current(LanguageActivity.class);
		ListView list = (ListView) app.view(R.id.lv_language);
		// Position 2 is the row that the end of this test shows to be English; it starts out
		// checked.
		assertTrue(((LanguageModel) list.getItemAtPosition(2)).isCheck());
		pause();
		// Position 0 stores "CN" under local_language in the P2PViewCam preferences file, moves
		// the check mark and switches the activity's locale.
		list.performItemClick(null, 0, 0);
		assertEquals("CN", language.getSharedPreferences("P2PViewCam", Context.MODE_PRIVATE).getString("local_language", null));
		assertTrue(((LanguageModel) list.getItemAtPosition(0)).isCheck());
		assertFalse(((LanguageModel) list.getItemAtPosition(2)).isCheck());
		assertEquals(Locale.SIMPLIFIED_CHINESE, language.getResources().getConfiguration().locale);
		// resources now resolve in Chinese: the framework's "Cancel"
		assertEquals("\u53d6\u6d88", language.getString(android.R.string.cancel));
		assertEquals(language.getString(R.string.language_set_toast), ShadowToast.getTextOfLatestToast());
		// the app's own texts follow: the screen opened again is titled in Chinese
		app.back();
		tap(app, R.id.rl_system_setting);
		assertEquals("\u8bed\u8a00", ((TextView) app.view(R.id.tv_top_title)).getText().toString());
		// the next start, in a new process on the phone's own language: still Chinese, its row checked
		AppDriver.end();
		RuntimeEnvironment.setQualifiers("en-rUS");
		RuntimeEnvironment.getApplication().onCreate();
		app = tap(menu(SETTINGS), R.id.rl_system_setting);
		assertEquals("\u8bed\u8a00", ((TextView) app.view(R.id.tv_top_title)).getText().toString());
		list = (ListView) app.view(R.id.lv_language);
		assertTrue(((LanguageModel) list.getItemAtPosition(0)).isCheck());
		// English again
		pause();
		// Position 2 switches back; the title only reads "Language" once the screen is opened
		// again.
		list.performItemClick(null, 2, 2);
		app.back();
		tap(app, R.id.rl_system_setting);
		assertEquals("Language", ((TextView) app.view(R.id.tv_top_title)).getText().toString());
	}

	@Test
	public void countryIsStoredAndMainComesBack() {
		// The frag_set_wifi row opens ChooseCountryActivity.
		AppDriver app = tap(menu(SETTINGS), R.id.frag_set_wifi);
		app.current(ChooseCountryActivity.class);
		tap(app, R.id.country_et);
		// The country list is a PopupWindow, not a dialog, so it is fetched from the application
		// shadow's latest popup.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.dialog_country_china).performClick();
		tap(app, R.id.country_enter);
		app.current(MainActivity.class);
		// China is stored as 1 under "country"; the default of 0 makes a missing value fail the
		// check.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app.current()).getInt("country", 0));
	}

	@Test
	public void ptzSpeedIsStoredAndShown() {
		AppDriver app = tap(menu(SETTINGS), R.id.rl_system_setting_ptz);
		app.current(DeviceConfigActivity.class);
		// Choosing speed 8 returns straight to MainActivity, which both stores it and shows it in
		// dev_set_ptz_speed_tv.
		tap(app, R.id.dev_set_ptz_speed_8);
		app.current(MainActivity.class);
		assertEquals(8, PreferenceManager.getDefaultSharedPreferences(app.current()).getInt("ptz_speed", 0));
		assertEquals("8", ((TextView) app.view(R.id.dev_set_ptz_speed_tv)).getText().toString());
	}

	/**
	 * Paired by index with HELP_PAGES, so both arrays must stay the same length (9) and in the
	 * same order: the row R.id.icon opens 09-icon, even though the rows don't follow the file
	 * numbers.
	 */
	static final int[] HELP_ROWS = {R.id.announce, R.id.icon, R.id.device, R.id.live, R.id.playBack,
			R.id.picture, R.id.video, R.id.system, R.id.account};
	static final String[] HELP_PAGES = {"01-announce", "09-icon", "04-device", "02-live", "03-playback",
			"05-picture", "06-video", "08-system", "07-account"};

	@Test
	public void helpRowsOpenTheirEnglishPages() throws Exception {
		AppDriver app = tap(menu(SETTINGS), R.id.rl_help_change);
		for (int i = 0; i < HELP_ROWS.length; i++) {
			// The expected title is the row's own label, its first child, so each page must be
			// titled exactly as the row that opened it.
			String title = ((TextView) ((ViewGroup) app.view(HELP_ROWS[i])).getChildAt(0)).getText().toString();
			tap(app, HELP_ROWS[i]);
			assertHelpPage(app, "html_en/" + HELP_PAGES[i] + ".html", title);
			// Back must land on HelpAssetsActivity again before the next row is tapped.
			app.back().current(HelpAssetsActivity.class);
		}
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void helpInChineseComesFromHtmlZh() throws Exception {
		AppDriver app = tap(tap(menu(SETTINGS), R.id.rl_help_change), R.id.live);
		assertHelpPage(app, "html_zh/02-live.html", app.current().getString(R.string.real_preview));
	}

	static void assertHelpPage(AppDriver app, String asset, String title) throws Exception {
		HelpInformation page = app.current(HelpInformation.class);
		assertEquals("file:///android_asset/" + asset, shadowOf((WebView) app.view(R.id.activity_webview)).getLastLoadedUrl());
		assertEquals(title, ((TextView) app.view(R.id.tv_top_title)).getText().toString());
		// Opening the asset proves the file exists: AssetManager.open throws IOException if it
		// doesn't, which fails the test.
		page.getAssets().open(asset).close();
	}

	@Test
	public void aboutShowsTheVersion() {
		AppDriver app = tap(menu(SETTINGS), R.id.rl_about);
		app.current(AboutActivity.class);
		assertEquals("Version V6.0.5.180102", ((TextView) app.view(R.id.tv_version)).getText().toString());
	}

	@Test
	public void demoCamerasFromTheCloudPlayInLiveView() {
		// Both servers run before the app starts, so the demo list can load devices and the live
		// view has a stream to show.
		CameraServer.start();
		CloudServer.start();
		AppDriver app = menu(DEMO);
		final ListView list = (ListView) app.view(R.id.frag_demo_lv);
		// The demo list is filled asynchronously; the test waits until it holds two entries.
		app.until(() -> list.getCount() == 2, 5000);
		assertEquals("PZWYZ-000001-AAAAA", demo(list).getDid());
		assertEquals("Demo camera", demo(list).getNickName());
		// the engine outlives each test's app: a session the last one closed is reported offline once
		for (int i = 0; i < 3; i++) {
			final DeviceInfo demo = demo(list);
			app.until(() -> demo.getStatus() != Constants.DeviceState.ONLINING, 15000);
			if (demo.getStatus() == Constants.DeviceState.ONLINE) break;
			pause();
			app.click(((View) list.getParent().getParent()).findViewById(R.id.iv_right_back)).until(() -> demo(list) != demo, 5000);
		}
		assertEquals(Constants.DeviceState.ONLINE, demo(list).getStatus());
		pause();
		// Clicking the first demo camera switches MainActivity to position 2, the live view
		// (StartTest's table puts LiveViewFragment there).
		list.performItemClick(null, 0, 0);
		app.run(1000);
		assertEquals(2, app.current(MainActivity.class).mLastPosition);
		final Monitor pane = (Monitor) app.view(14000);
		// Frames have reached the Monitor once m_yuvDatas is set. On timeout, the catch prints the
		// server's live state, the screen text and the latest dialog, then rethrows so the test
		// still fails.
		try { app.until(() -> pane.m_yuvDatas != null, 20000); } catch (AssertionError e) {
			System.out.println("DIAG live=" + CameraServer.start().live("PZWYZ-000001-AAAAA") + " screen=" + app.screenText()
				+ " dialog=" + org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()); throw e; }
	}

	/**
	 * Read afresh on every call, so the retry loop can tell a refreshed entry from the one it
	 * held.
	 */
	static DeviceInfo demo(ListView list) {
		return (DeviceInfo) list.getItemAtPosition(0);
	}
}
