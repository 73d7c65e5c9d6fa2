/*
 * Tests the NVR channel list and its add, edit and delete screens under Robolectric against a
 * CameraServer device. Each test resets the NVR's state and may edit it. channels() then saves the
 * NVR in the local device database, logs in as a local device, waits for the NVR to show online,
 * and opens its channel list from the long-press menu. Results are checked twice: in the NVR's
 * stored "channels" state, flattened by held(), and in the screen text. Taps go through tapRow and
 * pause with 600 ms real-time sleeps, and leave() backs out after each test.
 */
package com.welteren.c365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welteren.c365.activity.AddChannalActivity;
import com.welteren.c365.activity.AddChannalByHandActivity;
import com.welteren.c365.activity.ChannelEditActivity;
import com.welteren.c365.activity.ChannelsManager;
import com.welteren.c365.activity.DeviceLanSearchActivity;
import com.welteren.c365.activity.LoginActivity;
import com.welteren.c365.activity.MainActivity;
import com.welteren.c365.activity.SplashActivity;
import com.welteren.c365.database.DatabaseManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.camera.Camera;
import standin.camera.CameraServer;
import standin.start.AppDriver;

/** NVR channel management, from the device list of the product's start, against the camera stand-in's NVR. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

	/**
	 * Device id of the NVR. channels() waits for this id shown with the channel count "(4)".
	 */
	static final String NVR = "PZWYZ-000002-BBBBB";
	/**
	 * Device id the LAN search must list. addFromLanSearch expects it saved as the channel's uid,
	 * together with the address, port and protocol the search fills in.
	 */
	static final String LAN = "p6s---127.0.0.1:6060";

	Camera nvr;
	AppDriver app;

	@Before
	public void nvr() {
		nvr = CameraServer.start().camera(NVR);
		// Undoes the previous test's changes, so each test starts from the same channel set.
		nvr.reset();
	}

	/** Leaves the channel screens, so that the list stops polling the NVR (as it does when closed). */
	@After
	public void leave() {
		// Presses back at most five times. It stops early once MainActivity is current, and does
		// nothing if no app was launched.
		for (int i = 0; i < 5 && app != null && !(app.current() instanceof MainActivity); i++)
			app.back();
	}

	/** The NVR's channel list, reached as a user does: local devices, the NVR's long-press menu, "Channels". */
	AppDriver channels() {
		// Saves the NVR on the phone before launch, so the local-device list shows it.
		new DatabaseManager(RuntimeEnvironment.getApplication()).addDevice("NVR", NVR, "", "", "admin", "123456", 3, 0);
		final AppDriver app = this.app = AppDriver.launch(SplashActivity.class);
		// The local-device entry skips account login and opens the device list.
		app.until(() -> app.current() instanceof LoginActivity, 5000).click(R.id.tv_local_device);
		app.until(() -> app.current() instanceof MainActivity, 5000);
		final ListView devices = (ListView) app.view(R.id.frag_device_lv);
		app.until(() -> {
			// Polls for up to 20 s. Whenever the NVR's row reads Offline it taps row 1 to
			// reconnect, and the wait ends when the row reads Online with 4 channels.
			if (app.screenText().contains(NVR + "\nOffline\n"))
				tapRow(app, devices, 1); // a session the last test's app closed: tap to reconnect
			return app.screenText().contains(NVR + " (4)\nOnline\n");
		}, 20000);
		// Calls the long-click listener directly for position 1, which opens the device's menu
		// dialog. pick then taps the channel-list item by its localized label.
		devices.getOnItemLongClickListener().onItemLongClick(devices, null, 1, 1);
		pick(RuntimeEnvironment.getApplication().getString(R.string.channelList));
		app.run(500).current(ChannelsManager.class);
		// The list counts as loaded once channel 2's camera uid appears.
		app.until(() -> app.screenText().contains("PZWYZ-0000102-DDDDD"), 10000);
		return app;
	}

	/** Taps the item of the latest list dialog that reads text. */
	static void pick(String text) {
		// Compares the string value of each adapter item with text. It taps the first match, and
		// throws if there is none.
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (text.equals(String.valueOf(items.getAdapter().getItem(i)))) {
				items.performItemClick(null, i, i);
				return;
			}
		throw new AssertionError("no item " + text);
	}

	/** The NVR stand-in's configured channels, as "ch uid ip port proto user password". */
	String held() throws Exception {
		// optString turns a missing field into an empty string. A channel added by IP therefore
		// reads with two spaces where the uid would be, as in "0  <ip> 6060 p6s admin 123456".
		JSONArray list = nvr.state("channels").getJSONArray("list");
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.length(); i++) {
			JSONObject c = list.getJSONObject(i);
			b.append(c.optString("ch")).append(' ').append(c.optString("uid")).append(' ').append(c.optString("ipc_address")).append(' ')
					.append(c.optString("port")).append(' ')
					.append(c.optString("proto")).append(' ').append(c.optString("username")).append(' ').append(c.optString("password")).append('\n');
		}
		return b.toString();
	}

	/** Empties the NVR's first channel, as if it had never been set. */
	void emptyFirstChannel() throws Exception {
		JSONObject channels = nvr.state("channels");
		// Dropping entry 0 leaves channel 0 unset, so tapping channel 0 opens the add screen
		// instead of the edit screen.
		channels.getJSONArray("list").remove(0);
		nvr.state("channels", channels);
	}

	/** Taps the list's row of channel ch (row 0 is the pull-down header). */
	static AppDriver tapChannel(AppDriver app, int ch) {
		// Row position is ch + 1 because row 0 is the header, so channel 0 is row 1.
		return tapRow(app, (ListView) app.view(R.id.lv_dev_manager), ch + 1);
	}

	/** Taps a list row, half a second (real time) from other taps as the app wants them. */
	static AppDriver tapRow(AppDriver app, ListView list, int position) {
		// Sleeps both before and after the tap, so this tap and the next are each at least 600 ms
		// from the others. The 500 ms run in between lets the screen change.
		pause();
		list.performItemClick(null, position, position);
		app.run(500);
		pause();
		return app;
	}

	static void pause() {
		try {
			Thread.sleep(600);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Picks a protocol in the form's drop-down list. */
	static AppDriver protocol(AppDriver app, int index) {
		app.click(R.id.edts);
		// The drop-down is a PopupWindow, so its list comes from the application's latest popup
		// rather than the activity's views. Index 0 leads to the UID fields, and index 2 to IP and
		// port.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ListView) popup.getContentView()).performItemClick(null, index, index);
		return app.run(500);
	}

	static void confirm(AppDriver app) {
		// Presses the positive button of the latest dialog, then runs the app 500 ms for the
		// request.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.run(500);
	}

	@Test
	public void listShowsChannelsAndPullDownRefreshes() throws Exception {
		final AppDriver app = channels();
		String screen = app.screenText();
		// The channel 1 row shows its number, the camera uid, its IP and the Connected state, one
		// label or value per line of screenText.
		assertTrue(screen, screen.contains("1\nUID\nPZWYZ-0000101-CCCCC\nIP\n127.0.0.21\nConnected\n"));
		// the camera of channel 1 drops off: the NVR says so, the list shows it after a pull
		JSONObject channels = nvr.state("channels");
		// Only the status field changes, so the uid and IP stay and just the state word must flip.
		channels.getJSONArray("list").getJSONObject(0).put("status", "network disconnect");
		nvr.state("channels", channels);
		pullDown((ListView) app.view(R.id.lv_dev_manager));
		// Pulling down re-reads the NVR, and the new state must show within 2500 ms.
		app.until(() -> app.screenText().contains("PZWYZ-0000101-CCCCC\nIP\n127.0.0.21\nDisconnected\n"), 2500);
	}

	static void pullDown(ListView list) {
		long t = SystemClock.uptimeMillis();
		// All events share one timestamp. The finger moves from y 100 to 700 in 50-pixel steps,
		// which is 12 moves.
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		for (int y = 150; y <= 700; y += 50)
			list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 700, 0));
	}

	@Test
	public void addByHandByUid() throws Exception {
		emptyFirstChannel();
		final AppDriver app = channels();
		tapChannel(app, 0).current(AddChannalActivity.class);
		app.click(R.id.add_channal_by_hand).current(AddChannalByHandActivity.class);
		// The uid and credentials are typed with protocol 0. The expected channel has an empty
		// address and port 10000, which was not typed.
		protocol(app, 0).type(R.id.edtUID, "TUTKUID0123456789ABC").type(R.id.edtUserName, "admin").type(R.id.edtSecurityCode, "123456");
		// The top-right button saves, and the test waits for the return to the list.
		app.click(R.id.iv_right_back).until(() -> app.current() instanceof ChannelsManager, 3000);
		assertTrue(held(), held().contains("0 TUTKUID0123456789ABC  10000 tutk admin 123456\n"));
		app.until(() -> app.screenText().contains("TUTKUID0123456789ABC\n"), 3000);
	}

	@Test
	public void addByHandByIpAndPort() throws Exception {
		emptyFirstChannel();
		final AppDriver app = channels();
		tapChannel(app, 0).click(R.id.add_channal_by_hand);
		protocol(app, 2).type(R.id.edtIp, "127.0.0.1").type(R.id.edtPort, "6060").type(R.id.edtUserName, "admin").type(R.id.edtSecurityCode, "123456");
		app.click(R.id.iv_right_back).until(() -> app.current() instanceof ChannelsManager, 3000);
		// With protocol 2 the uid is empty, hence two spaces after the channel number.
		assertTrue(held(), held().contains("0  127.0.0.1 6060 p6s admin 123456\n"));
		app.until(() -> app.screenText().contains("IP\n127.0.0.1\nConnected\n"), 3000);
	}

	@Test
	public void formRefusesAnEmptyUid() throws Exception {
		emptyFirstChannel();
		AppDriver app = channels();
		tapChannel(app, 0).click(R.id.add_channal_by_hand);
		app.type(R.id.edtUserName, "admin").click(R.id.iv_right_back);
		// The toast is read at once without waiting. The form must stay open and channel 0 must
		// stay unsaved.
		assertEquals("Enter the UID", ShadowToast.getTextOfLatestToast());
		app.current(AddChannalByHandActivity.class);
		// held() starts with "0 " only when a channel 0 entry exists, and emptyFirstChannel
		// removed it.
		assertFalse(held(), held().startsWith("0 "));
	}

	@Test
	public void addFromLanSearch() throws Exception {
		emptyFirstChannel();
		final AppDriver app = channels();
		tapChannel(app, 0).click(R.id.add_channal_by_lan).current(DeviceLanSearchActivity.class);
		final ListView found = (ListView) app.view(R.id.lan_search_listview);
		// Waits up to 8 s for the result, then taps the row whose uid label matches exactly.
		app.until(() -> app.screenText().contains("DID:" + LAN), 8000);
		// getChildCount covers only laid-out rows, so the device must be among the visible
		// children.
		for (int i = 0; i < found.getChildCount(); i++)
			if (("DID:" + LAN).equals(((TextView) found.getChildAt(i).findViewById(R.id.tv_uid)).getText().toString()))
				tapRow(app, found, i);
		app.current(AddChannalByHandActivity.class);
		app.type(R.id.edtUserName, "admin").type(R.id.edtSecurityCode, "123456").click(R.id.iv_right_back);
		app.until(() -> app.current() instanceof ChannelsManager, 3000);
		// The search fills uid, address, port and protocol, and only the user and password are
		// typed.
		assertTrue(held(), held().contains("0 " + LAN + " 127.0.0.1 6060 p6s admin 123456\n"));
	}

	@Test
	public void editChannel() throws Exception {
		final AppDriver app = channels();
		tapChannel(app, 0).current(ChannelEditActivity.class);
		assertTrue(app.screenText(), app.screenText().contains("admin\n"));
		// the recorder's own uid, kept, under the form's protocol ZWP2P
		app.type(R.id.edtUserName, "viewer").type(R.id.edtSecurityCode, "654321");
		protocol(app, 1).click(R.id.iv_right_back);
		app.until(() -> app.current() instanceof ChannelsManager, 3000);
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		// Checked in two parts because the address and port between them are left as the NVR had
		// them.
		assertTrue(held(), held().contains("0 PZWYZ-0000101-CCCCC ") && held().contains(" zwp2p viewer 654321\n"));
	}

	@Test
	public void editChannelIntoIpMode() throws Exception {
		final AppDriver app = channels();
		tapChannel(app, 0).current(ChannelEditActivity.class);
		protocol(app, 2).type(R.id.edtIp, "127.0.0.1").click(R.id.iv_right_back);
		app.until(() -> app.current() instanceof ChannelsManager, 3000);
		JSONArray list = nvr.state("channels").getJSONArray("list");
		// The saved entry is read as the list's last element after the edit.
		assertEquals("ip", list.getJSONObject(list.length() - 1).optString("mode"));
	}

	@Test
	public void deleteOne() throws Exception {
		final AppDriver app = channels();
		ListView list = (ListView) app.view(R.id.lv_dev_manager);
		// Long press on position 2, which is channel 1, shown as "2". After deletion that row must
		// read Disabled with Add.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
		confirm(app);
		app.until(() -> !held().contains("PZWYZ-0000102-DDDDD"), 3000);
		app.until(() -> app.screenText().contains("2\nDisabled\nAdd\n"), 3000);
	}

	@Test
	public void deleteSeveral() throws Exception {
		final AppDriver app = channels();
		// The top-right button enters multi-select mode here, and the next click selects every
		// row.
		app.click(R.id.iv_right_back).click(R.id.btn_select_all);
		View first = ((ListView) app.view(R.id.lv_dev_manager)).getChildAt(1).findViewById(R.id.id_item_select);
		// Row 1's checkbox background must come from the pressed checkbox drawable.
		assertEquals(R.drawable.img_checkbox_press, shadowOf(first.getBackground()).getCreatedFromResId());
		// Inverse clears the selection. Tapping channel 0 then selects it alone, and a second
		// inverse selects every channel except 0 before the delete.
		app.click(R.id.btn_inverse_all);
		tapChannel(app, 0).click(R.id.btn_inverse_all).click(R.id.btnDeleteAll);
		confirm(app);
		// Only channel 0 may remain, which is a single line in held().
		app.until(() -> held().split("\n").length == 1, 3000);
		assertTrue(held(), held().startsWith("0 PZWYZ-0000101-CCCCC "));
		app.until(() -> app.screenText().contains("2\nDisabled\n"), 3000);
	}
}
