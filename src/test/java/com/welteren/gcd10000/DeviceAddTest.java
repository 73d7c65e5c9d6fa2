/*
 * Covers adding a camera to a cloud account by typed DID, from the LAN scan and through the
 * camera's own hotspot, plus editing and deleting it. Older supplies the shared setup, run once
 * per class, and start(account), which opens the app signed in to that account. Its helpers menu,
 * row, state, text, toast and confirm open screens and read the device list, while
 * cloudDevices(account) reads what the cloud stored. homeNetwork undoes each test's network and
 * search state before the next test. The Wi-Fi tests steer the phone's network through
 * Robolectric's WifiManager and ConnectivityManager shadows.
 */
package com.welteren.gcd10000;

import static com.welteren.gcd10000.Older.AP2;
import static com.welteren.gcd10000.Older.CAM2;
import static com.welteren.gcd10000.Older.cloudDevices;
import static com.welteren.gcd10000.Older.confirm;
import static com.welteren.gcd10000.Older.menu;
import static com.welteren.c365.DevicesTest.reachable;
import static com.welteren.c365.DevicesTest.searchIdle;
import static com.welteren.gcd10000.Older.row;
import static com.welteren.gcd10000.Older.state;
import static com.welteren.gcd10000.Older.string;
import static com.welteren.gcd10000.Older.text;
import static com.welteren.gcd10000.Older.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.gcd10000.activity.DeviceAddActivity;
import com.welteren.gcd10000.activity.DeviceLANScanActivity;
import com.welteren.gcd10000.activity.DeviceWifiActivity;
import com.welteren.gcd10000.activity.DeviceWifiHotspotActivity;
import com.welteren.gcd10000.activity.MainActivity;
import com.welteren.gcd10000.core.shake.ShakeManager;
import com.welteren.gcd10000.entity.DeviceVO;
import com.welteren.gcd10000.global.FList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Arrays;

import standin.camera.CameraServer;
import standin.cloud.CloudServer;
import standin.start.AppDriver;

/** Adding a camera to the cloud account (by its DID, from the LAN scan, through its hotspot), editing and deleting it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAddTest {

	@BeforeClass
	public static void standIns() {
		Older.standIns();
	}

	@After
	public void homeNetwork() throws Exception {
		// Clears the camera server's hotspot, stops shaking and waits for the search to go idle,
		// so no network state or background search carries into the next test.
		CameraServer.start().hotspot = null;
		ShakeManager.getInstance().stopShaking();
		searchIdle();
	}

	@Test
	public void addEditAndDelete() throws Exception {
		final String account = "add@example.com";
		// CAM2 must answer before the add starts, since success is judged by its row reaching the
		// online state.
		reachable(CAM2);
		final AppDriver app = Older.start(account);
		menu(app, R.string.menu_cloud_id);
		app.current(DeviceAddActivity.class);
		app.type(R.id.et_device_id, "CAMERA-000001-AAAAA").type(R.id.et_device_name, "Porch").type(R.id.et_device_password, "123456");
		// The first DID fails the format check with a toast, and the form keeps the other fields,
		// so only the ID is retyped.
		app.click(R.id.btn_submit);
		assertEquals(string(R.string.device_id_format), toast());
		app.type(R.id.et_device_id, CAM2).click(R.id.btn_submit);
		// Success needs both the return to MainActivity and CAM2's row showing the online string.
		app.until(() -> app.current() instanceof MainActivity && string(R.string.online).equals(state(app, CAM2)), 10000);
		// The cloud stores the name as "alias"; the new camera is the account's only device, at
		// index 0.
		assertEquals("Porch", cloudDevices(account).getJSONObject(0).getString("alias"));
		// edit
		row(app, CAM2).findViewById(R.id.iv_device_modify).performClick();
		app.run(600);
		app.current(DeviceAddActivity.class);
		assertEquals("Porch", ((TextView) app.view(R.id.et_device_name)).getText().toString());
		app.type(R.id.et_device_name, "Garden").click(R.id.btn_submit);
		app.until(() -> app.current() instanceof MainActivity && "Garden".equals(text(row(app, CAM2), R.id.tv_device_name)), 5000);
		assertEquals("Garden", cloudDevices(account).getJSONObject(0).getString("alias"));
		// delete
		row(app, CAM2).findViewById(R.id.iv_device_img).performLongClick();
		app.run(300);
		confirm(app);
		app.until(() -> row(app, CAM2) == null, 5000);
		assertEquals(0, cloudDevices(account).length());
	}

	@Test
	public void failedServerCallIsNotReportedAsAdded() throws Exception {
		final AppDriver app = Older.start("down@example.com");
		menu(app, R.string.menu_cloud_id);
		app.type(R.id.et_device_id, CAM2).type(R.id.et_device_name, "Porch").type(R.id.et_device_password, "123456");
		// The cloud is stopped only after the form is filled, so the failure hits the submit
		// itself; finally restarts it even if an assertion fails.
		CloudServer.start().stop();
		try {
			app.click(R.id.btn_submit);
			app.until(() -> string(R.string.server_data_exception).equals(toast()), 5000);
			app.current(DeviceAddActivity.class);
			// The failed call must leave no CAM2 entry in FList, the app's device list.
			assertNull(FList.getInstance().getDeviceVOById(CAM2));
		} finally {
			CloudServer.start();
		}
	}

	@Test
	public void addFromLanScan() throws Exception {
		final String account = "lan@example.com";
		// two cameras on the phone's network (each search reply holds the scan screen's thread 100 ms)
		for (String did : AWAY)
			CameraServer.start().offline(did, true);
		try {
			lanScan(account);
		} finally {
			for (String did : AWAY)
				CameraServer.start().offline(did, false);
		}
	}

	static final String[] AWAY = {Older.CAM, Older.NVR, "p6s---127.0.0.1:6060", Older.NEW, "PZWYZQ-000005-EEEEE", AP2};

	static void lanScan(String account) throws Exception {
		final AppDriver app = Older.start(account);
		menu(app, R.string.menu_lan_scan);
		app.current(DeviceLANScanActivity.class);
		final ListView lv = (ListView) app.view(R.id.lv_lan_scan);
		app.until(() -> position(lv, CAM2) >= 0 && position(lv, "PZWYZN-000004-DDDDD") >= 0, 10000);
		int p = position(lv, CAM2);
		// A scanned row opens the add screen with its DID already filled in.
		lv.performItemClick(null, p, p);
		app.run(600);
		assertEquals(CAM2, ((TextView) app.current(DeviceAddActivity.class).findViewById(R.id.et_device_id)).getText().toString());
		app.type(R.id.et_device_name, "Lobby").type(R.id.et_device_password, "123456").click(R.id.btn_submit);
		// After adding from the scan, the app returns to the scan screen rather than to
		// MainActivity.
		app.until(() -> app.current() instanceof DeviceLANScanActivity, 5000);
		JSONObject added = cloudDevices(account).getJSONObject(0);
		assertEquals(CAM2, added.getString("did"));
		assertEquals("Lobby", added.getString("alias"));
	}

	static int position(ListView lv, String did) {
		// Linear search over the adapter; -1 means the DID isn't listed yet.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (did.equals(((DeviceVO) lv.getAdapter().getItem(i)).getDid()))
				return i;
		return -1;
	}

	@Test
	public void addThroughCameraHotspot() throws Exception {
		// AP2 is reset so its Wi-Fi state starts empty before being set through the hotspot.
		CameraServer.start().camera(AP2).reset();
		final String hotspot = "VIEWCAM-020000000008";
		WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// The camera's network is the strongest at -40; HomeAP and Office are ordinary networks
		// the camera can later be told to join.
		shadowOf(wm).setScanResults(Arrays.asList(scan(hotspot, -40), scan("HomeAP", -50), scan("Office", -70)));
		final AppDriver app = Older.start("hotspot@example.com");
		menu(app, R.string.menu_wifi_config);
		app.current(DeviceWifiHotspotActivity.class);
		// the phone's Wi-Fi comes up 4 s after the screen opens: the screen waits for it
		NetworkInfo up = wifiDown(app);
		final long later = System.currentTimeMillis() + 4000;
		app.until(() -> System.currentTimeMillis() > later, 6000);
		shadowOf((ConnectivityManager) app.current().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, up);
		final ListView hotspots = (ListView) app.view(R.id.lv_wifi_hotspot);
		app.until(() -> hotspots.getAdapter().getCount() > 0, 10000);
		assertEquals(hotspot, hotspots.getAdapter().getItem(0));
		hotspots.performItemClick(null, 0, 0);
		app.run(300);
		// the phone joins the camera's network
		Older.wifi(hotspot);
		CameraServer.start().hotspot = AP2;
		confirm(app);
		app.current(DeviceWifiActivity.class);
		app.until(() -> string(R.string.wifi_get_info_success).equals(toast()), 10000);
		final ListView aps = (ListView) app.view(R.id.lv_wifi_list);
		int office = 0;
		// Finds Office's position by rendering each row and reading its tv_ssid.
		while (!"Office".equals(((TextView) aps.getAdapter().getView(office, null, aps).findViewById(R.id.tv_ssid)).getText().toString()))
			office++;
		aps.performItemClick(aps.getAdapter().getView(office, null, aps), office, office);
		app.run(300);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.et_wifi_pwd)).setText("office-pass");
		d.findViewById(R.id.btn_ok).performClick();
		app.until(() -> string(R.string.wifi_set_info_success).equals(toast()), 10000);
		// The camera's own stored Wi-Fi settings must hold the chosen SSID and the typed password.
		JSONObject wifi = CameraServer.start().camera(AP2).state("wifi");
		assertEquals("Office", wifi.getString("ssid"));
		assertEquals("office-pass", wifi.getString("password"));
		// the phone joins Office: the add screen, with the camera the search found on its network
		Older.wifi("Office");
		app.until(() -> app.current() instanceof DeviceAddActivity, 10000);
		assertEquals(AP2, ((TextView) app.view(R.id.et_device_id)).getText().toString());
	}

	@Test
	public void hotspotScreenStopsWaitingForWifiWhenLeft() throws Exception {
		AppDriver app = Older.start("hotspot-left@example.com");
		menu(app, R.string.menu_wifi_config);
		app.current(DeviceWifiHotspotActivity.class);
		wifiDown(app);
		// refreshed, the screen waits for Wi-Fi with no end, until it is left
		app.click(R.id.right_operate);
		app.back().current(MainActivity.class);
		Thread.sleep(1000);
		for (Thread t : Thread.getAllStackTraces().keySet())
			assertFalse(t.isAlive() && t.getName().equals("delay_loading_timer"));
	}

	/** The phone's Wi-Fi goes; returns how it was. */
	static NetworkInfo wifiDown(AppDriver app) {
		ConnectivityManager cm = (ConnectivityManager) app.current().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo up = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Replaced with a Wi-Fi NetworkInfo, subtype 0, that is available but DISCONNECTED and not
		// connected.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, false));
		return up;
	}

	static ScanResult scan(String ssid, int level) {
		// The BSSID's last digit is the SSID's length mod 10, so "HomeAP" (6 letters) gets
		// 02:00:00:00:00:06. The capabilities are [ESS] only, on 2412 MHz.
		return ShadowScanResult.newInstance(ssid, "02:00:00:00:00:0" + (ssid.length() % 10), "[ESS]", level, 2412);
	}
}
