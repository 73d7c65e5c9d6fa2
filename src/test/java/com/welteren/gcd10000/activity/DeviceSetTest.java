/*
 * Drives the app's device-settings screens under Robolectric and checks each change against the
 * camera that CameraServer serves. Each test starts on Home through OlderApp.home and opens
 * DeviceSetActivity from a row's gear icon. It then opens settings rows into DeviceSetFragActivity
 * and reads the camera's state or clock to confirm the change. Steps alternate between fixed
 * looper runs and polls with app.until that fail on timeout. After every test factoryState resets
 * the CAM camera; the NVR schedule test resets its own camera at its end.
 */
package com.welteren.gcd10000.activity;

import static com.welteren.gcd10000.Older.CAM;
import static com.welteren.gcd10000.Older.NVR;
import static com.welteren.gcd10000.Older.NVR_N;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.welteren.c365.util.MyHttpOperate;
import com.welteren.c365.view.SwitchButton;
import com.welteren.c365.view.WheelView;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.gcd10000.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import standin.camera.Camera;
import standin.camera.CameraServer;
import standin.start.AppDriver;

/** Device settings from Home's gear: the rows the camera can use, then each settings page against the camera. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSetTest {

	/**
	 * Looks up the CAM camera on the server CameraServer.start() returns; tests read its time and
	 * state through this after each change in the app.
	 */
	static Camera cam() {
		return CameraServer.start().camera(CAM);
	}

	/**
	 * Puts CAM back after each test so that password, clock, Wi-Fi, schedule and SD card changes
	 * do not carry into the next test; no other camera is reset here.
	 */
	@After
	public void factoryState() {
		cam().reset();
	}

	/**
	 * Resolves a string resource against the Robolectric application, so toasts and labels are
	 * compared with the same text the app shows.
	 */
	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * Finds the Home list row showing alias and clicks its gear icon; OlderApp.row throws
	 * AssertionError when no row shows that alias.
	 */
	static void settings(AppDriver app, String alias) {
		app.click(OlderApp.row(app, R.id.lv_device_info, alias).findViewById(R.id.iv_device_set));
		app.current(DeviceSetActivity.class);
	}

	/** Opens a settings row and waits for the page to load. */
	static void open(AppDriver app, int row) {
		// The fixed 1500 ms run, not a polled condition, is what lets a caller read fields such as
		// the SD card name right after this returns.
		app.click(row).current(DeviceSetFragActivity.class);
		app.run(1500);
	}

	/**
	 * Presses the positive button of the newest AlertDialog, so it must follow the click that
	 * raised the confirmation; the 300 ms run lets the resulting request start.
	 */
	static void confirm(AppDriver app) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.run(300);
	}

	static void backOnSettings(AppDriver app, int toast) {
		// Both conditions must hold in the same check within 8000 ms: the settings list is current
		// again and the latest toast reads the given string; a different toast times the test out.
		app.until(() -> app.current() instanceof DeviceSetActivity && text(toast).equals(ShadowToast.getTextOfLatestToast()), 8000);
	}

	static boolean shown(AppDriver app, int id) {
		// Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
		return app.view(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void rowsFollowTheCamerasCapabilitiesAndType() throws Exception {
		AppDriver app = OlderApp.home("caps@example.com", NVR, "Yard", NVR_N, "Store");
		settings(app, "Yard"); // no SD card, no Wi-Fi
		// Polls up to 6000 ms, because these rows are hidden only once the page has the camera's
		// capabilities.
		app.until(() -> !shown(app, R.id.ll_set_sdcard) && !shown(app, R.id.ll_set_network), 6000);
		// The rows checked here must show for this camera type.
		assertTrue(shown(app, R.id.ll_set_mirror) && shown(app, R.id.ll_set_ircut) && shown(app, R.id.ll_set_time));
		assertTrue(!shown(app, R.id.ll_set_email) && !shown(app, R.id.ll_set_wifi));
		// no settings page hosts the firmware update
		assertTrue(!shown(app, R.id.ll_check_device_update));
		app.back();
		settings(app, "Store"); // an "N" recorder: no mirror, no IR-cut
		// its capabilities came: the page's own loading dialog has closed
		final Dialog loading = ShadowDialog.getShownDialogs().stream().filter(d -> ((ContextWrapper) d.getContext()).getBaseContext() == app.current()).findFirst().get();
		// The rows are asserted only after that dialog closes, so the check reads the visibility
		// set from the capabilities.
		app.until(() -> !loading.isShowing(), 6000);
		assertTrue(!shown(app, R.id.ll_set_mirror) && !shown(app, R.id.ll_set_ircut));
		assertTrue(shown(app, R.id.ll_set_sdcard) && shown(app, R.id.ll_set_network));
	}

	@Test
	public void timeAndPasswordReachTheCameraAndTheServer() throws Exception {
		AppDriver app = OlderApp.home("secure@example.com", CAM, "Gate");
		settings(app, "Gate");
		open(app, R.id.ll_set_time);
		// Targets two hours past the camera's current hour, wrapping at midnight: 22 becomes 0 and
		// 23 becomes 1, so the submitted hour always differs from the current one.
		int hour = (cam().time().get(Calendar.HOUR_OF_DAY) + 2) % 24;
		((WheelView) app.view(R.id.date_hour)).setCurrentItem(hour);
		app.click(R.id.btn_timeset_submit);
		backOnSettings(app, R.string.time_set_success);
		assertEquals(hour, cam().time().get(Calendar.HOUR_OF_DAY));

		open(app, R.id.ll_set_security);
		// The old password must match the "123456" that OlderApp.home registered for the device.
		app.type(R.id.et_old_pwd, "123456").type(R.id.et_new_pwd, "654321").type(R.id.et_enter_new_pwd, "654321");
		app.click(R.id.btn_security_submit);
		backOnSettings(app, R.string.modify_device_pwd_success);
		assertEquals("654321", cam().getPassword());
		// The same change must also reach the cloud record, read back through
		// FIND_DEVICE_BY_ACCOUNT; index 0 is the account's only device.
		JSONArray mine = new JSONObject(MyHttpOperate.requestGet(ErpConstants.FIND_DEVICE_BY_ACCOUNT + "?sn=" + ErpConstants.WELTEREN_APPKEY
				+ "&account=secure@example.com", null)).getJSONArray("data");
		assertEquals("654321", mine.getJSONObject(0).getString("pwd"));
	}

	@Test
	public void wifiJoinsAChosenNetworkAndEntersSoftAp() throws Exception {
		AppDriver app = OlderApp.home("wifi@example.com", CAM, "Gate");
		settings(app, "Gate");
		open(app, R.id.ll_set_network);
		// The network list fills asynchronously, so the test waits up to 5000 ms for the "Office"
		// row.
		app.until(() -> app.screenText().contains("Office"), 5000);
		OlderApp.tapRow(app, R.id.lv_wifi_list, "Office");
		// The newest AlertDialog is the join dialog that tapping the row opened; its password
		// field is filled directly.
		AlertDialog join = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) join.findViewById(R.id.et_wifi_pwd)).setText("officepass");
		join.findViewById(R.id.btn_ok).performClick();
		backOnSettings(app, R.string.wifi_set_info_success);
		assertEquals("Office", cam().state("wifi").getString("ssid"));
		assertEquals("officepass", cam().state("wifi").getString("password"));

		// The page is opened again because the Wi-Fi save returned to the settings list.
		open(app, R.id.ll_set_network);
		app.click(R.id.btn_enter_soft_ap);
		confirm(app);
		backOnSettings(app, R.string.enter_soft_ap_success);
		assertEquals("AP", cam().state("netcard").getString("apMode"));
	}

	@Test
	public void recordScheduleGridSetsADay() throws Exception {
		AppDriver app = OlderApp.home("plan@example.com", CAM, "Gate");
		settings(app, "Gate");
		open(app, R.id.ll_set_video);
		// Selects motion recording and Sunday, then right_operate saves the grid.
		app.click(R.id.rl_record_motion).click(R.id.tv_week_sun).click(R.id.right_operate);
		// All seven days must be present, with Sunday at index 0 as 48 '3' characters; Monday at
		// index 1 must stay 48 '1' characters, so only the chosen day changed.
		app.until(() -> days().length() == 7 && days().getJSONObject(0).getString("time").equals(repeat('3')), 5000);
		assertEquals(repeat('1'), days().getJSONObject(1).getString("time"));
	}

	@Test
	public void recordScheduleKeepsEachChannelsOwn() throws Exception {
		AppDriver app = OlderApp.home("plan4@example.com", NVR, "Yard");
		settings(app, "Yard");
		open(app, R.id.ll_set_video);
		// Channel 1's Sunday is read before anything changes, to show later that saving channel 0
		// did not overwrite it.
		String sunday = days(NVR, 1).getJSONObject(0).getString("time");
		app.click(R.id.rl_record_motion).click(R.id.tv_week_sun).click(R.id.right_operate);
		app.until(() -> days(NVR, 0).getJSONObject(0).getString("time").equals(repeat('3')), 5000);
		((Spinner) app.view(R.id.sp_record_channel)).setSelection(1);
		// Gives the page time to load channel 1's schedule after the spinner selection.
		app.run(1000);
		app.click(R.id.rl_record_motion).click(R.id.tv_week_mon).click(R.id.right_operate);
		app.until(() -> days(NVR, 1).getJSONObject(1).getString("time").equals(repeat('3')), 5000);
		assertEquals(sunday, days(NVR, 1).getJSONObject(0).getString("time"));
		// factoryState resets only CAM, so the NVR is reset here.
		CameraServer.start().camera(NVR).reset();
	}

	static JSONArray days() throws Exception {
		return days(CAM, 0);
	}

	static JSONArray days(String did, int channel) throws Exception {
		// The schedule may be stored as a JSONArray or as its JSON text, and both are accepted; a
		// missing key becomes "null", which the JSONArray constructor rejects with a
		// JSONException.
		Object s = CameraServer.start().camera(did).state("schedule/" + channel).opt("schedule");
		return s instanceof JSONArray ? (JSONArray) s : new JSONArray(String.valueOf(s));
	}

	static String repeat(char c) {
		// Builds 48 NUL characters and replaces each with c, so repeat('1') is a string of 48
		// ones, the length of each day's schedule string.
		return new String(new char[48]).replace('\0', c);
	}

	@Test
	public void sdCardInfoAndFormatThenRebootAndFactoryReset() throws Exception {
		AppDriver app = OlderApp.home("storage@example.com", CAM, "Gate");
		settings(app, "Gate");
		open(app, R.id.ll_set_sdcard);
		assertEquals("SD1", ((TextView) app.view(R.id.tv_sdcard_name)).getText().toString());
		assertEquals("29.03 GB", ((TextView) app.view(R.id.tv_sdcard_total)).getText().toString());
		assertEquals(text(R.string.sdcard_status_rw), ((TextView) app.view(R.id.tv_sdcard_status)).getText().toString());
		app.click(R.id.btn_sdcard_submit);
		confirm(app);
		// Formatting shows no toast to wait for, so only the return to the settings list is
		// awaited.
		app.until(() -> app.current() instanceof DeviceSetActivity, 5000);
		assertEquals("formatting", cam().state("sdcard").getString("status"));

		open(app, R.id.ll_set_reboot_reset);
		assertEquals("V1.2.3", ((TextView) app.view(R.id.tv_device_version)).getText().toString());
		app.click(R.id.btn_remote_reboot);
		confirm(app);
		backOnSettings(app, R.string.remote_reboot_success);

		open(app, R.id.ll_set_reboot_reset);
		app.click(R.id.btn_resume_factory);
		confirm(app);
		backOnSettings(app, R.string.resume_factory_success);
		// After the factory reset the SD card reads "rw" again, so the reset also clears the
		// "formatting" state set above.
		assertEquals("rw", cam().state("sdcard").getString("status"));
	}

	@Test
	public void mirrorAndIrCutChangeTheCamera() throws Exception {
		AppDriver app = OlderApp.home("image@example.com", CAM, "Gate");
		settings(app, "Gate");
		open(app, R.id.ll_set_mirror);
		((SwitchButton) app.view(R.id.frag_dev_mirror_up_down)).setChecked(true);
		// Polls for both the camera's mirror mode and the success toast, since the switch applies
		// the change without a submit button.
		app.until(() -> "up-down".equals(cam().state("mirror/0").getString("mode"))
				&& text(R.string.mirror_toast_success).equals(ShadowToast.getTextOfLatestToast()), 5000);
		app.back();
		open(app, R.id.ll_set_ircut);
		((Spinner) app.view(R.id.frag_dev_ircut_mode)).setSelection(2);
		// Lets the spinner selection settle before the apply button reads it.
		app.run(300);
		app.click(R.id.frag_dev_ircut_apply);
		app.until(() -> "night".equals(cam().state("ircut/0").getString("mode")), 5000);
	}
}
