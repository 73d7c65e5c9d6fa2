/*
 * Tests the Home tab's group list end to end under Robolectric, against the camera and cloud
 * servers that Older.standIns starts once for the class. Each test first puts data in the cloud
 * through MyHttpOperate, either directly or through cloudDevice and frontGroup. It then starts the
 * app already signed in with Older.start and acts on list rows found by name with row. Finally it
 * checks both the screen and the cloud's group records, read back with cloudGroups. The After hook
 * ends the app after every test. pickAndSave needs GroupAddActivity to be the current screen.
 */
package com.welteren.gcd10000;

import static com.welteren.gcd10000.Older.CAM;
import static com.welteren.gcd10000.Older.NVR;
import static com.welteren.gcd10000.Older.cloudDevice;
import static com.welteren.gcd10000.Older.cloudGroups;
import static com.welteren.gcd10000.Older.confirm;
import static com.welteren.c365.DevicesTest.reachable;
import static com.welteren.gcd10000.Older.row;
import static com.welteren.gcd10000.Older.state;
import static com.welteren.gcd10000.Older.string;
import static com.welteren.gcd10000.Older.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.welteren.gcd10000.activity.DeviceInfoActivity;
import com.welteren.gcd10000.activity.GroupAddActivity;
import com.welteren.gcd10000.activity.GroupMoreActivity;
import com.welteren.c365.util.MyHttpOperate;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.gcd10000.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.camera.CameraServer;
import standin.start.AppDriver;

/** Home's groups: made and edited in GroupAddActivity, kept in the cloud, opened, deleted. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {

	/**
	 * Runs once before any test in the class, because Older.start and the cloud helpers need both
	 * servers to be listening.
	 */
	@BeforeClass
	public static void standIns() {
		Older.standIns();
	}

	@After
	public void end() {
		AppDriver.end();
	}

	/** The account's camera and NVR, and the group "Front" of both (channel 0 of each), put in the cloud as another phone of the user would. */
	static void frontGroup(String account) throws Exception {
		cloudDevice(account, CAM, "123456", "Gate");
		cloudDevice(account, NVR, "123456", "Yard");
		// Each member is the channel "0" of a device, with the same admin credentials cloudDevice
		// registered, and an alias cut from characters 6 to 11 of the DID.
		JSONArray members = new JSONArray();
		for (String did : new String[] {CAM, NVR})
			members.put(new JSONObject().put("alias", did.substring(6, 12)).put("did", did).put("channel", "0").put("username", "admin").put("pwd", "123456"));
		// The devices field carries the member array as a JSON string inside the outer object, not
		// as a nested array, and the whole body is then sent as a string.
		MyHttpOperate.requestPost(ErpConstants.ADD_GROUP, new JSONObject().put("sn", ErpConstants.WELTEREN_APPKEY).put("account", account)
				.put("name", "Front").put("devices", members.toString()).toString());
	}

	/** Ticks the channels at these rows of GroupAddActivity's list, then saves. */
	static void pickAndSave(AppDriver app, int... rows) {
		// Rows are built fresh with getView(r, null, lv) instead of being taken from the list's
		// laid-out children, so any adapter position can be ticked through the listener the
		// adapter binds.
		ListView lv = (ListView) app.current(GroupAddActivity.class).findViewById(R.id.lv_group_device);
		for (int r : rows)
			lv.getAdapter().getView(r, null, lv).findViewById(R.id.iv_option_check).performClick();
		// On this screen right_operate saves the group, while on Home the same id opens the add
		// screen.
		app.click(R.id.right_operate);
		// The wait looks for a row named "Front", so this helper only suits groups of that name.
		app.until(() -> app.current() instanceof MainActivity && row(app, "Front") != null, 5000);
	}

	@Test
	public void addEditOpenAndDeleteAGroup() throws Exception {
		final String account = "group@example.com";
		cloudDevice(account, CAM, "123456", "Gate");
		cloudDevice(account, NVR, "123456", "Yard");
		reachable(CAM);
		reachable(NVR);
		final AppDriver app = Older.start(account);
		// Both rows must read online first; state returns null while a row's progress bar is still
		// visible.
		app.until(() -> string(R.string.online).equals(state(app, CAM)) && string(R.string.online).equals(state(app, NVR)), 10000);
		app.click(R.id.tv_page_group);
		// With no group yet, the explanation view is shown.
		assertTrue(app.view(R.id.tv_explain).isShown());
		app.click(R.id.right_operate);
		app.type(R.id.et_group_name, "Front");
		// Ticking row 0 puts only the camera's channel in the group, which the checks on the cloud
		// record then confirm.
		pickAndSave(app, 0);
		JSONArray groups = cloudGroups(account);
		assertEquals("Front", groups.getJSONObject(0).getString("name"));
		assertEquals(CAM, groups.getJSONObject(0).getJSONArray("devices").getJSONObject(0).getString("did"));
		// a one-device group opens that channel's live view
		row(app, "Front").findViewById(R.id.iv_device_img).performClick();
		// Lets the tap's posted work run for 600 ms before the current screen is read.
		app.run(600);
		assertEquals(CAM, app.current(DeviceInfoActivity.class).getIntent().getStringExtra("DID"));
		app.back();
		// edit: the other camera joins under its name
		app.until(() -> app.current() instanceof MainActivity && row(app, "Front") != null, 5000);
		// The modify icon reopens GroupAddActivity with the group's name filled in, as the next
		// check shows.
		row(app, "Front").findViewById(R.id.iv_device_modify).performClick();
		app.run(600);
		assertEquals("Front", ((TextView) app.current(GroupAddActivity.class).findViewById(R.id.et_group_name)).getText().toString());
		// Ticking row 1 adds the recorder's channel to the one already ticked. The cloud then
		// holds two members, the second carrying the device alias "Yard" from cloudDevice.
		pickAndSave(app, 1);
		assertEquals(2, cloudGroups(account).getJSONObject(0).getJSONArray("devices").length());
		assertEquals("Yard", cloudGroups(account).getJSONObject(0).getJSONArray("devices").getJSONObject(1).getString("alias"));
		// a larger group opens the group view
		row(app, "Front").findViewById(R.id.ll_more_camera).performClick();
		app.run(600);
		app.current(GroupMoreActivity.class);
		app.back();
		app.until(() -> app.current() instanceof MainActivity && row(app, "Front") != null, 5000);
		// A long press on the group row asks for deletion, and confirm taps the dialog's positive
		// button.
		row(app, "Front").findViewById(R.id.ll_more_camera).performLongClick();
		app.run(300);
		confirm(app);
		app.until(() -> row(app, "Front") == null, 5000);
		assertEquals(0, cloudGroups(account).length());
	}

	@Test
	public void snapshotOfAnOfflineMemberSaysThereIsNoVideo() throws Exception {
		final String account = "away@example.com";
		frontGroup(account);
		reachable(NVR);
		// Only the recorder answers. The camera is set offline in the camera server, and the
		// finally block sets it back so that later tests find it online.
		CameraServer.start().offline(CAM, true);
		try {
			final AppDriver app = Older.start(account);
			app.click(R.id.tv_page_group);
			app.until(() -> row(app, "Front") != null, 5000);
			row(app, "Front").findViewById(R.id.ll_more_camera).performClick();
			app.run(600);
			final GroupMoreActivity more = app.current(GroupMoreActivity.class);
			// openStreamMap is keyed by DID, an underscore and the channel, so this waits for the
			// recorder's channel 0 stream to open.
			app.until(() -> Boolean.TRUE.equals(more.openStreamMap.get(NVR + "_0")), 10000);
			// the camera's window (the first) is selected
			app.click(R.id.iv_cut_photo);
			assertEquals(string(R.string.no_video), toast());
		} finally {
			CameraServer.start().offline(CAM, false);
		}
	}

	@Test
	public void groupsStillShowAfterAMemberCameraIsDeleted() throws Exception {
		final String account = "member@example.com";
		frontGroup(account);
		final AppDriver app = Older.start(account);
		app.until(() -> row(app, CAM) != null, 5000);
		// Deletes the camera itself from the device list. The group row must still show, and the
		// cloud's group then lists the recorder as its first member.
		row(app, CAM).findViewById(R.id.iv_device_img).performLongClick();
		app.run(300);
		confirm(app);
		app.until(() -> row(app, CAM) == null, 5000);
		app.click(R.id.tv_page_group);
		app.until(() -> row(app, "Front") != null, 5000);
		assertEquals(NVR, cloudGroups(account).getJSONObject(0).getJSONArray("devices").getJSONObject(0).getString("did"));
	}
}
