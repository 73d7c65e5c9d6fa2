/*
 * Robolectric tests that drive the app from its splash screen through the device list into the
 * live view, and check the results against CameraServer, which reports which channels stream and
 * the camera's quality, PTZ and preset state. devices() prepares each test by clearing FList's
 * live views and the engine's sessions, storing the devices, launching and waiting until every
 * device is online. live() then opens the live-view menu item, and the tests tap panes, toolbar
 * icons and dialogs from there. Taps that reach app views go through pause(), because
 * DoubleClickAble drops taps that come too close together. server() calls CameraServer.start()
 * again to get the object the assertions query.
 */
package com.welteren.c365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welteren.c365.activity.AddMoreChannelActivity;
import com.welteren.c365.activity.AddSingleChannelActivity;
import com.welteren.c365.activity.MainActivity;
import com.welteren.c365.activity.SplashActivity;
import com.welteren.c365.database.DatabaseManager;
import com.welteren.c365.model.ChannelInfo;
import com.welteren.c365.util.MediaManager;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.FList;

import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import standin.camera.CameraServer;
import standin.start.AppDriver;

/** Live view (menu "Live") from the product's start, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {

	/** The app ends with the test, as its process would: a live view left open would close the next test's streams. */
	@After
	public void end() {
		AppDriver.end();
	}

	/**
	 * Device ids used to register devices and to query the server; name() maps them to the names
	 * the titles show, e.g. CAM appears as "Camera 1".
	 */
	static final String CAM = "PZWYZ-000001-AAAAA";
	static final String NVR = "PZWYZ-000002-BBBBB";
	static final String LAN = "p6s---127.0.0.1:6060";

	/**
	 * Starts the camera server once, before any test of this class.
	 */
	@BeforeClass
	public static void camera() {
		CameraServer.start();
	}

	static CameraServer server() {
		return CameraServer.start();
	}

	/** Login screen -> "local device" -> device list with these cameras online. */
	static AppDriver devices(String... dids) {
		FList.getInstance().clearLiveViews(); // a new process has no live views to replay
		// All three ids are closed whatever dids are passed, so a session for a device that this
		// test does not add is still cleared.
		noSessions(CAM, NVR, LAN);
		for (String did : dids)
			new DatabaseManager(RuntimeEnvironment.getApplication()).addDevice(name(did), did, did, "123456", "admin", "123456", 0, 0);
		AppDriver app = AppDriver.launch(SplashActivity.class);
		pause();
		app.click(R.id.tv_local_device);
		app.current(MainActivity.class);
		for (String did : dids)
			online(app, did);
		return app;
	}

	/** A new process has no sessions: closes those (and their decoders) that the last test's app left in the engine. */
	public static void noSessions(String... dids) {
		for (String did : dids)
			DevicesManage.getInstance().disconnectDevice(did);
	}

	/** Until the device list shows the device online; a stale session reports offline once, so tap its row then, as a user would. */
	static void online(AppDriver app, final String did) {
		// Up to four waits of 4000 ms each. After each of the first three failures (i = 0, 1, 2)
		// the row is tapped and the wait repeats; a fourth failure (i == 3) rethrows the
		// AssertionError.
		for (int i = 0; ; i++)
			try {
				app.until(() -> FList.getInstance().getDeviceInfoById(did).getStatus() == 1
						&& FList.getInstance().getDeviceInfoById(did).getChannelSize() > 0, 4000);
				return;
			} catch (AssertionError e) {
				if (i == 3)
					throw e;
				row(app, did);
			}
	}

	/** Taps the device's row in the device list. */
	static void row(AppDriver app, String did) {
		pause();
		ListView lv = (ListView) app.view(R.id.frag_device_lv);
		// The row index is the device's position in FList.list(), and getChildAt only returns
		// views that are laid out, so the row must currently be visible.
		int row = FList.getInstance().list().indexOf(FList.getInstance().getDeviceInfoById(did));
		lv.performItemClick(lv.getChildAt(row), row, row);
		app.run(1000);
	}

	/**
	 * Any id other than CAM or NVR is named "LAN".
	 */
	static String name(String did) {
		return did.equals(CAM) ? "Camera 1" : did.equals(NVR) ? "NVR" : "LAN";
	}

	/** ... then menu "Live". */
	static AppDriver live(String... dids) {
		AppDriver app = devices(dids);
		menu(app, 2);
		return app;
	}

	/**
	 * Taps the left menu entry at a position; 2 opens the live view and PlaybackTest uses 3 for
	 * playback.
	 */
	static void menu(AppDriver app, int item) {
		pause();
		ListView lv = (ListView) app.view(R.id.listview_left_menu);
		lv.performItemClick(lv.getChildAt(item), item, item);
		app.run(1000);
	}

	/** Real time between taps: DoubleClickAble drops taps within 500 ms. */
	static void pause() {
		try {
			// 550 ms is 50 ms more than the 500 ms window within which taps are dropped.
			Thread.sleep(550);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** A view of the live view (other menu screens have views with the same ids). */
	static View view(AppDriver app, int id) {
		// The fragment tagged "REALTIME" holds the live view; if that fragment is missing, this
		// line throws before the assertion is reached.
		View v = ((MainActivity) app.current()).getSupportFragmentManager().findFragmentByTag("REALTIME").getView().findViewById(id);
		assertNotNull(v);
		return v;
	}

	static AppDriver click(AppDriver app, int id) {
		pause();
		return app.click(view(app, id));
	}

	/**
	 * One gesture at y = 20: down at x0, a move to the midpoint 20 ms later, and up at x1 40 ms
	 * after down. For example, swipeLeft goes 400 → 225 → 50, while tap stays at x = 20
	 * throughout.
	 */
	public static void touch(View v, float x0, float x1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 20, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, 20, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x1, 20, 0));
	}

	static void tap(AppDriver app, View v) {
		touch(v, 20, 20);
		app.run(1000);
	}

	static void swipeLeft(AppDriver app, View v) {
		touch(v, 400, 50);
		app.run(1000);
	}

	/**
	 * Pane parts are found by fixed ids offset by the pane index: 14000 + i is the Monitor and
	 * 17000 + i its title, and playing() also checks 16000 + i.
	 */
	static Monitor pane(AppDriver app, int i) {
		return (Monitor) app.view(14000 + i);
	}

	static String title(AppDriver app, int i) {
		return ((TextView) app.view(17000 + i)).getText().toString();
	}

	/** Answers the "use mobile data?" question with OK when it is asked. */
	static void okIfAsked(AppDriver app) {
		// The latest dialog may be one that has already been dismissed, so it is clicked only
		// while it is showing.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (d != null && d.isShowing()) {
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			app.run(500);
		}
	}

	/** Taps an idle pane and picks a channel in AddSingleChannelActivity. */
	static void addSingle(AppDriver app, int pane, String did, int channel) {
		tap(app, pane(app, pane));
		ExpandableListView list = (ExpandableListView) app.current(AddSingleChannelActivity.class).findViewById(R.id.ex_listview_channels);
		pick(list, did, channel);
		app.run(1000);
		okIfAsked(app);
	}

	/**
	 * Opens the first group whose ChannelInfo has this did, then clicks the child at index channel
	 * through its flat list position; the group must be expanded first for that child to have a
	 * flat position. A did with no group fails the test.
	 */
	static void pick(ExpandableListView list, String did, int channel) {
		ExpandableListAdapter a = list.getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++)
			if (((ChannelInfo) a.getGroup(g)).getDid().equals(did)) {
				list.expandGroup(g);
				list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, channel)), 0);
				return;
			}
		throw new AssertionError(did + " not listed");
	}

	/** Until frames reach the pane's Monitor and its spinner is gone. */
	static Monitor playing(final AppDriver app, final int pane) {
		final Monitor m = pane(app, pane);
		// Frames have arrived once m_yuvDatas is set, and loading has ended once view 16000 + pane
		// is GONE; the limit is 20 s.
		app.until(() -> m.m_yuvDatas != null && app.view(16000 + pane).getVisibility() == View.GONE, 20000);
		// The server's stream decodes to 640 × 360.
		assertEquals(640, m.m_width);
		assertEquals(360, m.m_height);
		return m;
	}

	static AppDriver playOne(String did, int channel) {
		AppDriver app = live(did);
		addSingle(app, 0, did, channel);
		playing(app, 0);
		return app;
	}

	@Test
	public void oneChannelPlaysInThePaneTapped() {
		AppDriver app = live(CAM);
		// Pane 2 is tapped, not the first one, so the test checks that the channel lands in the
		// pane that was tapped.
		addSingle(app, 2, CAM, 0);
		playing(app, 2);
		// The title reads name-word-rateKB/s, e.g. "Camera 1-" followed by a word and a number
		// with KB/s.
		app.until(() -> title(app, 2).matches("Camera 1-\\w+-\\d+KB/s"), 10000);
		assertTrue(server().live(CAM).contains(0));
	}

	@Test
	public void manyChannelsInPagesOfTheGrid() {
		// Six channels are picked in this order: CAM 0, NVR 0 to 3, then LAN 0. The first page of
		// four panes therefore holds CAM 0 and NVR 0, 1, 2, and the second page holds NVR 3 and
		// LAN 0.
		AppDriver app = devices(CAM, NVR, LAN);
		menu(app, 2);
		click(app, R.id.iv_right_back);
		ExpandableListView list = (ExpandableListView) app.current(AddMoreChannelActivity.class).findViewById(R.id.ex_listview_channels);
		pick(list, CAM, 0);
		for (int ch = 0; ch < 4; ch++)
			pick(list, NVR, ch);
		pick(list, LAN, 0);
		pause();
		// bt_next_play belongs to AddMoreChannelActivity, not the live-view fragment, so the
		// driver's own click by id is used after an explicit pause.
		app.click(R.id.bt_next_play);
		okIfAsked(app);
		// 6 channels: two pages of 4; the first page plays
		for (int i = 0; i < 4; i++)
			playing(app, i);
		assertEquals(set(0, 1, 2), server().live(NVR));
		// swipe to page 2: its streams open, page 1's close
		swipeLeft(app, pane(app, 0));
		playing(app, 4);
		playing(app, 5);
		assertEquals(set(3), server().live(NVR));
		// After the swipe, CAM 0 sits only on page 1, so the server must have no CAM stream left.
		assertEquals(set(), server().live(CAM));
		// 9 panes: all on one page
		click(app, R.id.liveview_page_nine_img);
		for (int i = 0; i < 6; i++)
			playing(app, i);
		assertEquals(set(0, 1, 2, 3), server().live(NVR));
	}

	@Test
	public void deviceListOpensItsChannelsHere() {
		AppDriver app = devices(NVR);
		// Tapping an NVR row in the device list opens its four channels in the live view's first
		// four panes.
		row(app, NVR);
		okIfAsked(app);
		for (int i = 0; i < 4; i++)
			playing(app, i);
		assertEquals(set(0, 1, 2, 3), server().live(NVR));
	}

	@Test
	public void qualityIsSetOnTheCameraAndReadBack() throws Exception {
		AppDriver app = playOne(NVR, 1);
		click(app, R.id.iv_quality);
		click(app, R.id.tv_quality_high);
		app.until(() -> getString(R.string.set_quality_success).equals(ShadowToast.getTextOfLatestToast()), 10000);
		// The camera state is keyed per channel ("quality/1" for channel index 1); tapping high
		// quality must store "6".
		assertEquals("6", server().camera(NVR).state("quality/1").getJSONObject("video").getString("quality"));
		// played again, the title shows the quality the camera reports
		click(app, R.id.iv_single_stop);
		addSingle(app, 0, NVR, 1);
		playing(app, 0);
		app.until(() -> title(app, 0).startsWith("NVR-2-" + getString(R.string.quality_hd)), 10000);
		click(app, R.id.iv_quality);
		click(app, R.id.tv_quality_low);
		// Tapping low quality must change the stored value to "5".
		app.until(() -> "5".equals(server().camera(NVR).state("quality/1").getJSONObject("video").getString("quality")), 10000);
	}

	@Test
	public void ptzMovesTheCameraAndKeepsPresets() throws Exception {
		AppDriver app = playOne(CAM, 0);
		click(app, R.id.iv_ptz);
		assertEquals(View.VISIBLE, view(app, R.id.showPtz).getVisibility());
		// Tapping up must raise the tilt by 5 and tapping plus must raise the zoom by 10, both
		// measured from values read before the tap.
		int tilt = ptz("tilt");
		click(app, R.id.iv_ptz_up);
		app.until(() -> ptz("tilt") == tilt + 5, 5000);
		click(app, R.id.ptz_zoom);
		int zoom = ptz("zoom");
		click(app, R.id.iv_plus);
		app.until(() -> ptz("zoom") == zoom + 10, 5000);
		// preset 7 here, move away, call it back
		click(app, R.id.ptz_preset_point);
		// The preset popup is not part of the fragment, so it is taken from the application
		// shadow's latest popup window.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((TextView) popup.getContentView().findViewById(R.id.et_preset_point)).setText("7");
		pause();
		popup.getContentView().findViewById(R.id.btn_edit_preset).performClick();
		app.until(() -> server().camera(CAM).state("ptz/0").getJSONObject("presets").has("7"), 5000);
		// The popup is closed before moving away, and the next preset tap opens a new one that is
		// fetched again.
		popup.dismiss();
		click(app, R.id.iv_ptz_down);
		app.until(() -> ptz("tilt") == tilt, 5000);
		click(app, R.id.ptz_preset_point);
		popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((TextView) popup.getContentView().findViewById(R.id.et_preset_point)).setText("7");
		pause();
		popup.getContentView().findViewById(R.id.btn_call_preset).performClick();
		// Calling preset 7 returns the tilt to the value that was saved, one step up from the
		// start.
		app.until(() -> ptz("tilt") == tilt + 5, 5000);
	}

	static int ptz(String key) {
		// Reads CAM channel 0's PTZ state; optInt gives 0 when the key is absent.
		return server().camera(CAM).state("ptz/0").optInt(key);
	}

	@Test
	public void snapshotIsAJpegNamedAfterTheChannel() throws Exception {
		AppDriver app = playOne(NVR, 2);
		click(app, R.id.iv_capture);
		assertEquals(getString(R.string.tips_snapshot_ok), ShadowToast.getTextOfLatestToast());
		// The snapshot name starts with the did and an underscore and ends with the channel number
		// plus one: channel index 2 gives "_CH_3_".
		File shot = only(MediaManager.SCREEN_SHOT_PATH, NVR + "_", "_CH_3_imageNameNVR.jpg");
		java.awt.image.BufferedImage jpeg = javax.imageio.ImageIO.read(shot);
		assertEquals(640, jpeg.getWidth());
		assertEquals(360, jpeg.getHeight());
		assertTrue(byDate(shot));
	}

	@Test
	public void recordingWritesAnMp4WithItsThumbnail() throws Exception {
		AppDriver app = playOne(NVR, 1);
		// Recording starts only once FList marks channel 1 as in use.
		app.until(() -> FList.getInstance().getDeviceInfoById(NVR).isChannelUsed(1), 5000);
		click(app, R.id.iv_record);
		// View 18000 is visible while recording and GONE after recording stops.
		app.until(() -> app.view(18000).getVisibility() == View.VISIBLE, 5000);
		// About 3.5 s of real time, so that the file holds at least 10 video frames.
		Thread.sleep(3500);
		click(app, R.id.iv_record);
		app.until(() -> app.view(18000).getVisibility() == View.GONE, 5000);
		File mp4 = only(MediaManager.RECORD_VIDEO_PATH, NVR + "_", "_CH_2_deviceNameNVR.mp4");
		// Counts video frames by reading the MP4 track until nextFrame() returns null.
		MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(mp4));
		DemuxerTrack track = demuxer.getVideoTrack();
		int frames = 0;
		while (track.nextFrame() != null)
			frames++;
		assertTrue("frames " + frames, frames >= 10);
		// The thumbnail's name embeds the full MP4 file name.
		File thumb = only(MediaManager.SCREEN_SHOT_PATH, NVR + "_", "_CH_2_video_" + mp4.getName() + ".jpg");
		assertTrue(byDate(thumb));
	}

	/** The one file in dir named prefix...suffix. */
	static File only(String dir, String prefix, String suffix) {
		// If the directory does not exist, File.list() returns null and Arrays.asList throws.
		List<String> names = Arrays.asList(new File(dir).list());
		File found = null;
		for (String n : names)
			if (n.startsWith(prefix) && n.endsWith(suffix)) {
				// A second match fails here, so exactly one file may match.
				assertEquals(null, found);
				found = new File(dir, n);
			}
		// On failure, the message lists every name in the directory.
		assertNotNull(names.toString(), found);
		return found;
	}

	/** The file screens group by the 10 characters after the DID: today's date. */
	static boolean byDate(File f) {
		String n = f.getName();
		// The ids contain hyphens and no underscores, so the first underscore ends the did. The
		// next 10 characters are compared with today formatted as yyyy_MM_dd, which is exactly 10
		// characters long.
		return n.substring(n.indexOf("_") + 1, n.indexOf("_") + 11).equals(new java.text.SimpleDateFormat("yyyy_MM_dd").format(new java.util.Date()));
	}

	@Test
	public void listenPlaysTheCamerasSound() {
		final AtomicInteger bytes = new AtomicInteger();
		final AtomicInteger loud = new AtomicInteger();
		// Each pair of bytes is read as a little-endian signed 16-bit sample, with the high byte
		// keeping its sign. Samples whose absolute value is above 1000 count as loud: bytes E9 03
		// give 1001 and count, while E8 03 give 1000 and do not.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			bytes.addAndGet(data.length);
			for (int i = 0; i + 1 < data.length; i += 2)
				if (Math.abs((short) ((data[i] & 0xFF) | data[i + 1] << 8)) > 1000)
					loud.incrementAndGet();
		});
		AppDriver app = playOne(CAM, 0);
		// Playing video alone must produce no audio; audio starts only when the sound button is
		// tapped.
		assertEquals(0, bytes.get());
		click(app, R.id.iv_sound);
		app.until(() -> bytes.get() > 8000, 10000);
		assertTrue(loud.get() > 1000);
		click(app, R.id.iv_sound);
		app.run(1000);
		// After sound is turned off and given 1 s to settle, less than 2000 more bytes may arrive
		// in the next 3 s.
		int stopped = bytes.get();
		app.run(3000);
		assertTrue(bytes.get() - stopped < 2000);
	}

	@Test
	public void digitalZoomAndFullScreenOnRotation() {
		AppDriver app = playOne(CAM, 0);
		click(app, R.id.iv_zoom_out);
		assertEquals(getString(R.string.electronic_enlargement), ((TextView) view(app, R.id.tv_top_title)).getText().toString());
		Monitor m = pane(app, 0);
		assertTrue(m.support_zoom);
		long t = SystemClock.uptimeMillis();
		// Two down/up pairs 150 ms apart make a double tap, which must put the zoom-enabled
		// Monitor into its enlarged state.
		for (long d : new long[] {0, 150}) {
			m.dispatchTouchEvent(MotionEvent.obtain(t + d, t + d, MotionEvent.ACTION_DOWN, 20, 20, 0));
			m.dispatchTouchEvent(MotionEvent.obtain(t + d, t + d + 40, MotionEvent.ACTION_UP, 20, 20, 0));
		}
		app.run(1000);
		assertTrue(m.isEnlarge());
		rotate(app, "+land");
		assertEquals(View.GONE, view(app, R.id.layout_header).getVisibility());
		assertEquals(View.VISIBLE, view(app, R.id.land_hscroll_bottom).getVisibility());
		// In landscape the header hides, the bottom scroll bar shows and the window becomes full
		// screen; a tap on the pane then hides the bar.
		assertTrue((app.current().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		pause();
		tap(app, m);
		assertEquals(View.GONE, view(app, R.id.land_hscroll_bottom).getVisibility());
		rotate(app, "+port");
		assertEquals(View.VISIBLE, view(app, R.id.layout_header).getVisibility());
		assertEquals(0, app.current().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/** MainActivity handles rotation itself (configChanges), so Android calls onConfigurationChanged. */
	static void rotate(AppDriver app, String qualifiers) {
		// Robolectric applies qualifiers that start with "+" on top of the current ones, so
		// "+land" and "+port" switch only the orientation.
		RuntimeEnvironment.setQualifiers(qualifiers);
		Activity a = app.current();
		a.onConfigurationChanged(new Configuration(a.getResources().getConfiguration()));
		app.run(500);
	}

	@Test
	public void reconnectsWhenTheCameraIsBack() {
		AppDriver app = playOne(CAM, 0);
		// The camera goes offline inside try/finally, so the shared server gets it back even when
		// an assertion fails and later tests still see it online.
		try {
			server().offline(CAM, true);
			network(app, false);
			// View 19000 is shown while the pane has lost its stream.
			app.until(() -> app.view(19000).getVisibility() == View.VISIBLE, 5000);
			// network back while the camera is still away: the pane stays offline
			network(app, true);
			// The network is restored while the camera is still away; 12 s later the pane must
			// still show the offline view.
			app.run(12000);
			assertEquals(View.VISIBLE, app.view(19000).getVisibility());
		} finally {
			server().offline(CAM, false);
		}
		final Monitor m = pane(app, 0);
		// Clearing the frame data makes playing() wait for new frames instead of passing on ones
		// from before the outage.
		m.m_yuvDatas = null;
		// Up to three taps on the offline view, each followed by 12 s, stopping early once frames
		// arrive.
		for (int i = 0; i < 3 && m.m_yuvDatas == null; i++) {
			pause();
			app.view(19000).performClick();
			app.run(12000);
		}
		playing(app, 0);
		assertEquals(View.GONE, app.view(19000).getVisibility());
	}

	/** The phone's Wi-Fi goes (or comes back) and Android says so. */
	static void network(AppDriver app, boolean up) {
		ConnectivityManager cm = (ConnectivityManager) app.current().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi is reported as connected or disconnected, and it is the active network only when
		// up.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, up);
		shadowOf(cm).setActiveNetworkInfo(up ? wifi : null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		// Mobile data is always reported as disconnected.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, false));
		// The connectivity broadcast tells the app's receivers that the state has changed.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		app.run(1000);
	}

	@Test
	public void stopSelectedThenStopAll() {
		AppDriver app = devices(NVR);
		row(app, NVR);
		okIfAsked(app);
		for (int i = 0; i < 4; i++)
			playing(app, i);
		pause();
		// Tapping pane 1 selects it, so the single-stop button stops only NVR channel 1 and leaves
		// 0, 2 and 3 streaming.
		tap(app, pane(app, 1));
		click(app, R.id.iv_single_stop);
		app.until(() -> set(0, 2, 3).equals(server().live(NVR)), 5000);
		// The stopped pane shows view 15000 + 1; after stop-all, every pane 15000 + i shows.
		assertEquals(View.VISIBLE, app.view(15000 + 1).getVisibility());
		click(app, R.id.iv_all_stop);
		app.until(() -> server().live(NVR).isEmpty(), 5000);
		for (int i = 0; i < 4; i++)
			assertEquals(View.VISIBLE, app.view(15000 + i).getVisibility());
	}

	@Test
	public void maskedOpenReportsEachChannelPlainly() {
		devices(NVR);
		final List<String> channels = new CopyOnWriteArrayList<String>();
		// Collects the "channel" extra of each open-stream result that the engine broadcasts.
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				channels.add(intent.getStringExtra("channel"));
			}
		}, new IntentFilter("com.welteren.gcd10000.RET_OPENSTREAM"));
		// Opens streams on the engine directly, without going through the UI.
		DevicesManage.getInstance().openVideoStream(NVR, "mask0101", "5");
		long end = System.currentTimeMillis() + 10000;
		// No AppDriver.run() is used here, so the main looper is idled by hand and polled every 50
		// ms until two reports arrive or 10 s pass.
		while (channels.size() < 2 && System.currentTimeMillis() < end) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// Reports can arrive in either order, so they are sorted before the comparison.
		Collections.sort(channels);
		assertEquals(Arrays.asList("1", "3"), channels);
	}

	static Set<Integer> set(Integer... channels) {
		// A TreeSet compares equal to any Set holding the same channels, whatever the order.
		return new TreeSet<Integer>(Arrays.asList(channels));
	}

	static String getString(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
