/*
 * Robolectric tests that start the app at the splash screen, log in through the local-device entry
 * and work the device list against CameraServer. Static helpers seed the device database and wait
 * until the engine broadcasts a camera as online. They find rows by rebuilding them from the
 * list's adapter, space taps by just over half a second and answer the dialogs the list opens.
 * Each test then adds, edits, deletes or configures a device and checks both the drawn list and
 * what the database or CameraServer now holds. After each test the app ends, the hotspot is
 * cleared and the LAN search is stopped, and teardown waits until UDP port 5556 is free.
 */
package com.welteren.c365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.welteren.c365.activity.DeviceAddActivity;
import com.welteren.c365.activity.DeviceAddTypeAPActivity;
import com.welteren.c365.activity.DeviceAddTypeActivity;
import com.welteren.c365.activity.DeviceLanSearchActivity;
import com.welteren.c365.activity.DevicevEditActivity;
import com.welteren.c365.activity.LoginActivity;
import com.welteren.c365.activity.MainActivity;
import com.welteren.c365.activity.NetWorkConfigActivity;
import com.welteren.c365.activity.QRActivity;
import com.welteren.c365.activity.SplashActivity;
import com.welteren.c365.activity.WifiConfigActivity;
import com.welteren.c365.activity.WifiConfigResultActivity;
import com.welteren.c365.database.DatabaseManager;
import com.welteren.c365.fragment.DeviceFragment;
import com.welteren.c365.fragment.LiveViewFragment;
import com.welteren.c365.model.DeviceInfo;
import com.welteren.gcd10000.Older;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.global.Constants;
import com.welteren.gcd10000.core.shake.ShakeManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.List;

import standin.camera.CameraServer;
import standin.start.AppDriver;

/** The device list and the screens it opens, from the product's start, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

	/**
	 * The DIDs used as seeds: listShowsStates expects CAM and NVR to reach Online or Wrong
	 * password and UNSERVED to stay Offline.
	 */
	static final String CAM = "PZWYZ-000001-AAAAA";
	static final String NVR = "PZWYZ-000002-BBBBB";
	static final String NEW = "PZWYZ-000003-CCCCC";
	static final String UNSERVED = "PZWYZ-999999-ZZZZZ";

	@BeforeClass
	public static void camera() {
		// The same call is used throughout the tests to reach the server whose hotspot, offline
		// flags and cameras they change.
		CameraServer.start();
	}

	/** Back on the home network, with no search left running for the next test; the app ends. */
	@After
	public void leaveHotspot() throws Exception {
		// The app is ended first, so no screen is left to restart a LAN search while the search is
		// being stopped below.
		AppDriver.end();
		// Undoes the hotspot that onHotspot sets, so the next test starts on the home network.
		CameraServer.start().hotspot = null;
		ShakeManager.getInstance().stopShaking();
		// stopShaking alone does not free the reply port at once, so teardown blocks until
		// searchIdle sees it free.
		searchIdle();
	}

	static List<DeviceInfo> stored() {
		// A new DatabaseManager per call reads whatever the app has written up to now, not a
		// cached copy.
		return new DatabaseManager(RuntimeEnvironment.getApplication()).getDevices();
	}

	/**
	 * First stored device whose DID matches exactly, or null when none is stored.
	 */
	static DeviceInfo stored(String did) {
		for (DeviceInfo d : stored())
			if (d.getDid().equals(did))
				return d;
		return null;
	}

	static void store(String did, String pwd) {
		// The name is characters 6 to 11 of the DID: for CAM, "PZWYZ-000001-AAAAA" gives "000001",
		// the text listShowsStates later looks for on the live view pane. The user is always
		// "admin".
		new DatabaseManager(RuntimeEnvironment.getApplication()).addDevice(did.substring(6, 12), did, "", "", "admin", pwd, 3, 0);
	}

	/** Splash -> login -> "Local device" -> the device list. */
	static AppDriver devices() throws InterruptedException {
		// Each screen change gets up to 5 s; tap() adds its half-second spacing before the
		// local-device entry is pressed.
		final AppDriver app = AppDriver.launch(SplashActivity.class);
		app.until(() -> app.current() instanceof LoginActivity, 5000);
		tap(app, R.id.tv_local_device);
		app.until(() -> app.current() instanceof MainActivity, 5000);
		return app;
	}

	/** A view of the device list (the menu has a title bar too). */
	static View list(AppDriver app, int id) {
		// The lookup is limited to the DeviceFragment's views, so ids shared with the activity's
		// title bar resolve to the list's own.
		for (Fragment f : ((FragmentActivity) app.current()).getSupportFragmentManager().getFragments())
			if (f instanceof DeviceFragment)
				return f.getView().findViewById(id);
		throw new AssertionError("no device list on " + app.current());
	}

	/**
	 * The engine outlives each test's app: a session the last test's app closed is reported offline
	 * once and reconnected (see EngineTest), so the camera is reached once before the app starts.
	 */
	public static void reachable(final String did) throws InterruptedException {
		// A one-element array, so the anonymous receiver can write the status; 0 means no report
		// for this DID yet.
		final int[] status = {0};
		BroadcastReceiver r = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (did.equals(intent.getStringExtra("DID")))
					status[0] = intent.getIntExtra("status", 0);
			}
		};
		// Registered before any checkStatus call, so a report sent straight away is not missed.
		RuntimeEnvironment.getApplication().registerReceiver(r, new IntentFilter(Constants.Action.GET_DEVICES_STATE));
		long end = System.currentTimeMillis() + 10000;
		// Asks again after any report other than ONLINE: if the first reply is the offline report
		// for a session the last app closed, status becomes nonzero, the inner loop ends, status
		// is reset to 0 and checkStatus runs again. All retries share the one 10 s budget.
		while (status[0] != Constants.DeviceState.ONLINE && System.currentTimeMillis() < end) {
			status[0] = 0;
			DevicesManage.getInstance().checkStatus(did);
			while (status[0] == 0 && System.currentTimeMillis() < end) {
				// Broadcasts reach the receiver only when the main looper is run, so it is idled
				// every 20 ms while waiting.
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		}
		// Unregistered before the assertion, so a failing wait does not leave the receiver in
		// place for later tests.
		RuntimeEnvironment.getApplication().unregisterReceiver(r);
		assertEquals(Constants.DeviceState.ONLINE, status[0]);
	}

	/** The list row of the DID, as the list draws it, or null. */
	static View row(AppDriver app, String did) {
		ListView lv = (ListView) list(app, R.id.frag_device_lv);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Each row is built fresh from the adapter, so rows not yet laid out are found too;
			// rows with hidden content are skipped, and the DID is matched as a prefix of the row
			// text.
			View row = lv.getAdapter().getView(i, null, lv);
			if (row.findViewById(R.id.item_device_content).getVisibility() == View.VISIBLE
					&& ((TextView) row.findViewById(R.id.item_device_did)).getText().toString().startsWith(did))
				return row;
		}
		return null;
	}

	static String text(View row, int id) {
		// A missing row gives null, so state() checks such as "Online".equals(state(...)) stay
		// false instead of throwing while a device is still unlisted.
		return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
	}

	static String state(AppDriver app, String did) {
		return text(row(app, did), R.id.item_device_state);
	}

	static int position(AppDriver app, String did) {
		ListView lv = (ListView) list(app, R.id.frag_device_lv);
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (did.equals(((DeviceInfo) lv.getAdapter().getItem(i)).getDid()))
				return i;
		throw new AssertionError(did + " not listed");
	}

	static void tapRow(AppDriver app, String did) throws InterruptedException {
		// The same 510 ms spacing as tap(), then 600 ms of app time for whatever screen the tap
		// opens.
		Thread.sleep(510);
		ListView lv = (ListView) list(app, R.id.frag_device_lv);
		int p = position(app, did);
		lv.performItemClick(null, p, p);
		app.run(600);
	}

	/** A tap, half a second after the last one (the screens drop taps closer than that in real time). */
	static void tap(AppDriver app, View v) throws InterruptedException {
		Thread.sleep(510);
		app.click(v);
	}

	static void tap(AppDriver app, int id) throws InterruptedException {
		tap(app, app.view(id));
	}

	/** Long-press on the device's row, then the named entry of its pages. */
	static void page(AppDriver app, String did, int name) {
		ListView lv = (ListView) list(app, R.id.frag_device_lv);
		int p = position(app, did);
		// The long-click listener is called directly with a null view, the same way
		// performItemClick is used for taps.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, p, p);
		app.run(600);
		// The entry is given as a string resource and resolved on the current activity, so it
		// matches the dialog's wording.
		pick(app, app.current().getString(name));
	}

	/** Taps an entry of the list dialog shown. */
	static void pick(AppDriver app, String item) {
		ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The entry is picked by its position in the dialog's item texts.
		d.clickOnItem(Arrays.asList(d.getItems()).indexOf(item));
		app.run(600);
	}

	static void confirm(AppDriver app) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.run(600);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void listShowsStates() throws Exception {
		store(CAM, "123456");
		// NVR is given a wrong password so its row reads Wrong password, and UNSERVED is never
		// made reachable, so it stays Offline.
		store(NVR, "wrong");
		store(UNSERVED, "123456");
		reachable(CAM);
		reachable(NVR);
		final AppDriver app = devices();
		app.until(() -> "Online".equals(state(app, CAM)) && "Wrong password".equals(state(app, NVR))
				&& "Offline".equals(state(app, UNSERVED)), 20000);
		// an online camera opens in the live view, its name on the pane
		tapRow(app, CAM);
		app.until(() -> {
			// Waits until a visible LiveViewFragment exists and the screen shows "000001", the
			// name that store() gave CAM.
			for (Fragment f : ((FragmentActivity) app.current()).getSupportFragmentManager().getFragments())
				if (f instanceof LiveViewFragment && f.isVisible())
					return app.screenText().contains("000001");
			return false;
		}, 10000);
	}

	@Test
	public void stateFollowsTheCameraWhenTheListIsShownAgain() throws Exception {
		final AppDriver app = LiveViewTest.playOne(CAM, 0);
		try {
			// try/finally brings CAM back online even when the wait fails, so later tests find it
			// reachable.
			CameraServer.start().offline(CAM, true);
			LiveViewTest.menu(app, 1);
			app.until(() -> "Offline".equals(state(app, CAM)), 20000);
		} finally {
			CameraServer.start().offline(CAM, false);
		}
		// Leaving the list through menu 2 and showing it again must bring the row back to Online.
		LiveViewTest.menu(app, 2);
		LiveViewTest.menu(app, 1);
		app.until(() -> "Online".equals(state(app, CAM)), 20000);
	}

	@Test
	public void addByHand() throws Exception {
		reachable(CAM);
		final AppDriver app = devices();
		// The add button is looked up inside the device list, not on the activity's own title bar.
		tap(app, list(app, R.id.iv_right_back));
		pick(app, app.current().getString(R.string.device_add_title));
		tap(app, R.id.acti_add_type_add);
		app.current(DeviceAddActivity.class);
		// A malformed DID is tried first and must be refused with a toast; only the DID is retyped
		// afterwards, so the name and password are kept.
		app.type(R.id.add_device_did, "CAMERA-1").type(R.id.add_device_name, "Porch").type(R.id.add_device_pwd, "123456");
		tap(app, R.id.add_device_ok);
		assertEquals("Wrong DID", toast());
		app.type(R.id.add_device_did, CAM);
		tap(app, R.id.add_device_ok);
		app.until(() -> app.current() instanceof MainActivity && "Online".equals(state(app, CAM)), 20000);
		assertEquals("Porch", text(row(app, CAM), R.id.item_device_name));
		// The password is stored exactly as typed.
		assertEquals("123456", stored(CAM).getPassWord());
	}

	/** Waits until no LAN search holds the reply port (a search ends up to 5 s after it is stopped). */
	public static void searchIdle() throws Exception {
		// Up to 15 s, which covers a search that ends up to 5 s after it is stopped.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Binding 5556 fails while any socket holds it; try-with-resources closes it at once.
			// The method returns only when the bind works and no search is running, and it
			// rethrows the bind failure only after the deadline.
			try (DatagramSocket s = new DatagramSocket(5556)) {
				if (!ShakeManager.getInstance().isShaking())
					return;
			} catch (java.net.SocketException e) {
				if (System.currentTimeMillis() > end)
					throw e;
			}
			Thread.sleep(100);
		}
	}

	@Test
	public void addByLanSearch() throws Exception {
		// An earlier test's search may still hold the reply port, so the wait comes before the new
		// search starts.
		searchIdle();
		reachable(NVR);
		final AppDriver app = devices();
		tap(app, list(app, R.id.iv_right_back));
		pick(app, app.current().getString(R.string.device_lan_search));
		app.current(DeviceLanSearchActivity.class);
		final ListView lv = (ListView) app.view(R.id.lan_search_listview);
		app.until(() -> app.screenText().contains("DID:" + NVR) && app.screenText().contains("IP:127.0.0.12"), 15000);
		int p = 0;
		// Takes the first row whose UID text contains NVR; the wait above ensures such a row is
		// shown.
		while (!((TextView) lv.getAdapter().getView(p, null, lv).findViewById(R.id.tv_uid)).getText().toString().contains(NVR))
			p++;
		lv.performItemClick(null, p, p);
		app.run(600);
		app.current(DeviceAddActivity.class);
		app.type(R.id.add_device_pwd, "123456");
		tap(app, R.id.add_device_ok);
		app.until(() -> app.current() instanceof MainActivity && "Online".equals(state(app, NVR)), 20000);
		// A device added from the search is saved with the user name admin.
		assertEquals("admin", stored(NVR).getUserName());
	}

	/** From the device list to the hotspot screen; the phone joins the camera's "ZWAP_" network. */
	static AppDriver onHotspot() throws Exception {
		searchIdle();
		final AppDriver app = devices();
		tap(app, list(app, R.id.iv_right_back));
		pick(app, app.current().getString(R.string.device_add_title));
		tap(app, R.id.acti_add_type_ap);
		app.current(DeviceAddTypeAPActivity.class);
		final View start = app.view(R.id.acti_add_ap_lamb_wifi);
		// The start button is tapped only once it has a click listener, which is the sign that the
		// screen is ready.
		app.until(() -> start.hasOnClickListeners(), 10000);
		tap(app, start);
		Older.wifi("ZWAP_000003");
		// With the phone reported on "ZWAP_000003" and the hotspot set to NEW, the app goes on to
		// WifiConfigActivity; teardown sets it back to null.
		CameraServer.start().hotspot = NEW;
		app.until(() -> app.current() instanceof WifiConfigActivity, 20000);
		return app;
	}

	@Test
	public void addThroughHotspot() throws Exception {
		// NEW is reset so Wi-Fi settings from an earlier test do not carry over.
		CameraServer.start().camera(NEW).reset();
		final AppDriver app = onHotspot();
		app.until(() -> app.screenText().contains("HomeAP"), 10000);
		assertEquals("AP", stored(NEW).getNickName());
		// The hotspot path stores NEW under the nickname "AP", and it is the only stored device.
		assertEquals(1, stored().size());
		app.back();
		app.until(() -> app.current() instanceof MainActivity, 5000);
		app.until(() -> "Online".equals(state(app, NEW)), 10000);
	}

	static View find(View v, Class<?> type, String text) {
		// Depth-first, so the first match in child order wins. A null text matches any view of the
		// type; with a text, the type must be a TextView, because the view is cast to one.
		if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString())))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), type, text);
				if (f != null)
					return f;
			}
		return null;
	}

	/** Taps the network in the Wi-Fi list shown; returns the password dialog's field. */
	static EditText network(AppDriver app, String ssid) {
		ListView lv = (ListView) app.view(R.id.lv_wifi_info);
		int p = 0;
		// Looks for an exact match on the SSID; the caller waits until that network is shown.
		while (!ssid.equals(text(lv.getAdapter().getView(p, null, lv), R.id.tv_wifiName)))
			p++;
		lv.performItemClick(null, p, p);
		app.run(600);
		// The password field is the first EditText in the dialog that the tap opened.
		return (EditText) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class, null);
	}

	@Test
	public void giveCameraWifi() throws Exception {
		CameraServer.start().camera(NEW).reset();
		store(CAM, "123456");
		reachable(CAM);
		final AppDriver app = onHotspot();
		app.until(() -> app.screenText().contains("Office"), 10000);
		EditText password = network(app, "Office");
		password.setText("office-pass");
		Dialog d = ShadowDialog.getLatestDialog();
		// The dialog's confirm control is found by its label text in the dialog's view tree.
		tap(app, find(d.getWindow().getDecorView(), TextView.class, app.current().getString(R.string.confirm)));
		app.until(() -> app.current() instanceof WifiConfigResultActivity, 10000);
		assertEquals("Wi-Fi set", ((TextView) app.view(R.id.tv_setWifiResult)).getText().toString());
		// CameraServer records what the app sent to NEW, so the SSID and password are checked at
		// the camera's end.
		JSONObject wifi = CameraServer.start().camera(NEW).state("wifi");
		assertEquals("Office", wifi.getString("ssid"));
		assertEquals("office-pass", wifi.getString("password"));
		tap(app, R.id.btn_confirm);
		app.until(() -> app.current() instanceof MainActivity, 5000);
		// another camera's network page fills the remembered password in
		page(app, CAM, R.string.dev_wifi_set);
		app.until(() -> app.screenText().contains("Office"), 10000);
		// CAM's network page fills in the password saved while setting up NEW.
		assertEquals("office-pass", network(app, "Office").getText().toString());
	}

	@Test
	public void networkPage() throws Exception {
		CameraServer.start().camera(CAM).reset();
		store(CAM, "123456");
		reachable(CAM);
		final AppDriver app = devices();
		app.until(() -> "Online".equals(state(app, CAM)), 20000);
		page(app, CAM, R.string.dev_wifi_set);
		app.current(NetWorkConfigActivity.class);
		// Before switching, the page must show a wired connection in STA mode.
		app.until(() -> "Wired".equals(((TextView) app.view(R.id.tv_network_type)).getText().toString())
				&& "STA".equals(((TextView) app.view(R.id.tv_network_mode)).getText().toString()), 10000);
		tap(app, R.id.btn_setAPMode);
		confirm(app);
		app.until(() -> app.current() instanceof WifiConfigResultActivity, 10000);
		assertEquals("AP mode on", ((TextView) app.view(R.id.tv_setWifiResult)).getText().toString());
		try {
			assertEquals("AP", CameraServer.start().camera(CAM).state("netcard").optString("apMode"));
		} finally {
			// Resets CAM even when the assertion fails, so AP mode does not carry into later
			// tests.
			CameraServer.start().camera(CAM).reset();
		}
	}

	@Test
	public void qrCodeOfTheDevice() throws Exception {
		store(CAM, "123456");
		final AppDriver app = devices();
		page(app, CAM, R.string.qrcode);
		Bitmap qr = ((BitmapDrawable) ((ImageView) app.current(QRActivity.class).findViewById(R.id.acti_qr_iv)).getDrawable()).getBitmap();
		int[] px = new int[qr.getWidth() * qr.getHeight()];
		// The bitmap's pixels are fed to ZXing's QR reader; the decoded text must be exactly CAM's
		// DID.
		qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		BinaryBitmap bits = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)));
		assertEquals(CAM, new QRCodeReader().decode(bits).getText());
	}

	@Test
	public void editAndDelete() throws Exception {
		store(CAM, "wrong");
		reachable(CAM);
		final AppDriver app = devices();
		app.until(() -> "Wrong password".equals(state(app, CAM)), 20000);
		// With a wrong password, tapping the row opens the edit screen, not the live view.
		tapRow(app, CAM);
		app.current(DevicevEditActivity.class);
		app.type(R.id.edit_device_name, "Garden").type(R.id.edit_device_pwd, "123456");
		// The title bar's right button saves the edits, and the row must then reach Online with
		// the new password.
		tap(app, R.id.iv_right_back);
		app.until(() -> app.current() instanceof MainActivity && "Online".equals(state(app, CAM)), 20000);
		assertEquals("Garden", text(row(app, CAM), R.id.item_device_name));
		assertEquals("123456", stored(CAM).getPassWord());
		page(app, CAM, R.string.device_delete);
		confirm(app);
		// After the confirmed delete, both the drawn list and the database must be empty of CAM.
		assertNull(row(app, CAM));
		assertTrue(stored().isEmpty());
	}
}
