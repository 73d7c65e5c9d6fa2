/*
 * Tests each settings page of a camera and an NVR under Robolectric. It checks what a page shows
 * against the CameraServer device's state, and what it saves against the device's JSON state or
 * HTTP XML. open() saves the device on the phone, logs in through the local-device list until the
 * device's row reads online, and opens one settings entry from that row's menu. Helpers type,
 * select spinner items, tap grid cells and confirm dialogs, and most then let the app run 300 ms.
 * toast() waits for a resource text and resets it. Both devices are reset after every test.
 */
package com.welteren.c365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.welteren.c365.activity.DeviceConfigActivity;
import com.welteren.c365.activity.LoginActivity;
import com.welteren.c365.activity.MainActivity;
import com.welteren.c365.activity.SplashActivity;
import com.welteren.c365.database.DatabaseManager;
import com.welteren.c365.view.WheelView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Callable;

import standin.camera.Camera;
import standin.camera.CameraServer;
import standin.start.AppDriver;

/** The settings pages of a device, opened from the device list, read from and saved to the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {

	static final String CAM = "PZWYZ-000001-AAAAA";
	static final String NVR = "PZWYZ-000002-BBBBB";

	/**
	 * JUnit builds a new instance per test, so both fields are fetched anew for each test.
	 * camera(id) gives the handle whose state tests read and write.
	 */
	final Camera cam = CameraServer.start().camera(CAM);
	final Camera nvr = CameraServer.start().camera(NVR);
	AppDriver app;

	@After
	public void factoryState() {
		// Runs after each test, so a page saved in one test does not change what the next one
		// reads.
		cam.reset();
		nvr.reset();
	}

	static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** "Local device" login with the device saved on the phone, until the device list shows it online. */
	void login(String did) {
		app = AppDriver.launch(SplashActivity.class);
		app.until(() -> app.current() instanceof LoginActivity, 10000);
		pause();
		app.click(R.id.tv_local_device);
		// A one-element array, so the lambda can update the next allowed retry time.
		long[] retry = {0};
		app.until(() -> {
			// The row is looked up only while MainActivity is current. Until then state stays
			// empty and polling continues.
			View row = app.current() instanceof MainActivity ? row(did) : null;
			String state = row == null ? "" : ((TextView) row.findViewById(R.id.item_device_state)).getText().toString();
			// an offline device is checked again when tapped, as a user retries it
			if (state.equals(str(R.string.device_state_offline)) && System.currentTimeMillis() > retry[0]) {
				retry[0] = System.currentTimeMillis() + 1000;
				ListView list = (ListView) app.view(R.id.frag_device_lv);
				list.performItemClick(row, list.getPositionForView(row), 0);
			}
			return state.equals(str(R.string.device_state_online));
		}, 20000);
	}

	/** Taps are 500 ms apart at least, or the app takes them for a double tap. */
	static void pause() {
		try {
			// 510 ms leaves a 10 ms margin over the 500 ms the app treats as a double tap.
			Thread.sleep(510);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Logs in with the device saved on the phone, then opens its settings entry `title`. */
	void open(String did, int title) {
		// Saves the device with its login fields before launch, so it appears in the local-device
		// list.
		new DatabaseManager(RuntimeEnvironment.getApplication()).addDevice("Cam", did, "admin", "123456", "admin", "123456", 0, 0);
		login(did);
		settings(did, title);
	}

	/** The device's settings entry `title`, from its row in the list shown. */
	void settings(String did, int title) {
		// The row's settings icon opens a list dialog. The item whose text equals the resource
		// string is clicked, then the wait lasts until DeviceConfigActivity is current.
		row(did).findViewById(R.id.item_device_set).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < menu.getListView().getCount(); i++)
			if (str(title).equals(String.valueOf(menu.getListView().getItemAtPosition(i)))) shadowOf(menu).clickOnItem(i);
		app.until(() -> app.current() instanceof DeviceConfigActivity, 5000);
	}

	View row(String did) {
		ListView list = (ListView) app.current().findViewById(R.id.frag_device_lv);
		// Scans only laid-out children. A row matches when its id label is shown and starts with
		// did. Null means no match, or no list on the current screen.
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			TextView tv = (TextView) list.getChildAt(i).findViewById(R.id.item_device_did);
			if (tv.isShown() && tv.getText().toString().startsWith(did)) return list.getChildAt(i);
		}
		return null;
	}

	String text(int id) {
		return ((TextView) app.view(id)).getText().toString();
	}

	void until(Callable<Boolean> condition) {
		app.until(condition, 10000);
	}

	/** Waits for the toast `id`, and clears it. */
	void toast(int id) {
		until(() -> str(id).equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	/**
	 * setSelection changes the spinner directly, and the 300 ms run lets the page react to the new
	 * selection.
	 */
	void select(int spinner, int position) {
		((Spinner) app.view(spinner)).setSelection(position);
		app.run(300);
	}

	void tapItem(int grid, int position) {
		AdapterView<?> v = (AdapterView<?>) app.view(grid);
		// Passes the child view at position, so the position must be among the laid-out cells.
		v.performItemClick(v.getChildAt(position), position, position);
		app.run(300);
	}

	void toggle(int id) {
		app.view(id).performClick();
		app.run(300);
	}

	void confirm(int button) {
		app.click(button);
		// Clicks the button, then the positive button of the dialog it opened.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.run(300);
	}

	/**
	 * Used as the sign that a save finished and the page closed itself.
	 */
	boolean closed() {
		return !(app.current() instanceof DeviceConfigActivity);
	}

	@Test
	public void infoShowsTheCamerasModelVersionAndNetwork() throws Exception {
		open(CAM, R.string.dev_info);
		until(() -> text(R.id.frag_dev_info_dns).length() > 0);
		// The first netcard in the netcfg state is the wired one the page must show.
		JSONObject wire = cam.state("netcfg").getJSONArray("netcard").getJSONObject(0);
		// Model, version and connection type are joined with spaces. The address fields below are
		// concatenated without separators.
		assertEquals("IPC-S1 V1.2.3 " + str(R.string.dev_info_type_wire), text(R.id.frag_dev_info_model) + " " + text(R.id.frag_dev_info_version) + " " + text(R.id.frag_dev_info_type));
		assertEquals(wire.getString("ip") + wire.getString("mac") + wire.getString("netmask") + wire.getString("gw") + wire.getString("dns1"),
				text(R.id.frag_dev_info_ip) + text(R.id.frag_dev_info_mac) + text(R.id.frag_dev_info_mask) + text(R.id.frag_dev_info_gateway) + text(R.id.frag_dev_info_dns));
	}

	@Test
	public void systemRebootsResetsAndShowsARefusedRestore() {
		open(NVR, R.string.dev_set_info);
		// The reboot must be recorded as Reboot 1, restoring defaults must end in the error toast,
		// and a factory reset must leave FactoryDefaultV2 1 as the whole system state.
		confirm(R.id.frag_dev_info_remote_reboot);
		toast(R.string.dev_reboot_success);
		assertEquals("{\"Reboot\":1}", nvr.state("system").toString());
		confirm(R.id.frag_dev_info_resume_default);
		toast(R.string.dev_resume_error);
		confirm(R.id.frag_dev_info_resume_factory);
		toast(R.string.dev_resume_success);
		assertEquals("{\"FactoryDefaultV2\":1}", nvr.state("system").toString());
	}

	@Test
	public void securityChangesThePasswordAndTheDeviceStillLogsIn() {
		open(CAM, R.string.dev_set_security);
		// The two new passwords differ, so the apply is refused and the stored password stays.
		app.type(R.id.frag_dev_security_passwd_old, "123456").type(R.id.frag_dev_security_passwd_new, "s3cret").type(R.id.frag_dev_security_passwd_new2, "s3cr3t");
		app.click(R.id.frag_dev_security_apply);
		toast(R.string.pwd_inconsistence);
		assertEquals("123456", cam.getPassword());
		app.type(R.id.frag_dev_security_passwd_new2, "s3cret").click(R.id.frag_dev_security_apply);
		until(this::closed);
		assertEquals("s3cret", cam.getPassword());
		// Logging in again must succeed with the password the page changed.
		login(CAM);
	}

	@Test
	public void mirrorSwitchIsSentAtOnce() throws Exception {
		open(CAM, R.string.dev_set_mirror);
		// Waits for the page's dialog to close before reading the switch.
		until(() -> !ShadowAlertDialog.getLatestDialog().isShowing());
		assertFalse(((android.widget.CompoundButton) app.view(R.id.frag_dev_mirror_up_down)).isChecked());
		toggle(R.id.frag_dev_mirror_up_down);
		toast(R.string.mirror_toast_success);
		assertEquals("up-down", cam.state("mirror/0").getString("mode"));
		// The switch is sent at once, and no dialog is left open afterwards.
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
	}

	@Test
	public void timeAndZoneAreSet() {
		open(CAM, R.string.dev_set_time);
		until(() -> text(R.id.frag_time_device_time).length() > 0);
		// Only the date part of the device time is compared.
		assertTrue(text(R.id.frag_time_device_time).startsWith(new SimpleDateFormat("yyyy-MM-dd").format(cam.time().getTime())));
		((WheelView) app.view(R.id.frag_time_year)).setCurrentItem(2031 - 2000);
		((WheelView) app.view(R.id.frag_time_zone)).setCurrentItem(5 + 12);
		app.click(R.id.iv_right_back);
		until(this::closed);
		Calendar time = cam.time();
		assertEquals(2031, time.get(Calendar.YEAR));
		assertEquals(5 * 3600000, time.getTimeZone().getRawOffset());
	}

	@Test
	public void sdcardIsShownAndFormatted() throws Exception {
		open(CAM, R.string.sdcard_set);
		until(() -> text(R.id.frag_sdcard_name).length() > 0);
		JSONObject sd = cam.state("sdcard");
		// The expected size is total divided by 1048576 and rounded to two places. For example,
		// 31457280 gives 30.0. Name, size and status are joined with spaces.
		assertEquals(sd.getString("sdcard_name") + " " + Math.round(sd.getDouble("total") / 1048576 * 100) / 100.0 + " " + str(R.string.sdcard_set_status_rw),
				text(R.id.frag_sdcard_name) + " " + text(R.id.frag_sdcard_total) + " " + text(R.id.frag_sdcard_status));
		confirm(R.id.frag_sdcard_format);
		toast(R.string.tips_format_sdcard_success);
		assertEquals("formatting", cam.state("sdcard").getString("status"));
	}

	@Test
	public void emailIsSavedAndATestMailSent() throws Exception {
		open(CAM, R.string.dev_mail_set);
		until(() -> text(R.id.frag_dev_mail_address1).length() > 0);
		assertEquals("127.0.0.1 25 camera@example.com user@example.com", text(R.id.frag_dev_mail_server_tv) + " " + text(R.id.frag_dev_email_port_tv)
				+ " " + text(R.id.frag_dev_mail_sender_tv) + " " + text(R.id.frag_dev_mail_address1));
		String before = cam.http("/Network/Email");
		// An address without a domain is refused, and the stored XML must stay exactly as before.
		app.type(R.id.frag_dev_mail_address2, "ops@").click(R.id.iv_right_back);
		toast(R.string.email_fmt_error);
		assertEquals(before, cam.http("/Network/Email"));
		// The ampersand in the topic must appear escaped as &amp; in the saved XML.
		app.type(R.id.frag_dev_mail_address2, "ops@example.com").type(R.id.frag_dev_mail_topic_tv, "Door & gate");
		// Index 0 is expected as Enable true, encryption index 1 as SMTPTLS on, and interval index
		// 2 as 300.
		select(R.id.frag_dev_email_set_sp, 0);
		select(R.id.frag_dev_email_encript_sp, 1);
		select(R.id.frag_dev_email_interval_sp, 2);
		app.click(R.id.iv_right_back);
		toast(R.string.modify_success);
		String xml = cam.http("/Network/Email");
		for (String s : new String[]{"<Enable>true</Enable>", "<SMTPTLS>on</SMTPTLS>", "<RefreshIntervals>300</RefreshIntervals>", "<EmailAddress>ops@example.com</EmailAddress>", "<Topic>Door &amp; gate</Topic>"})
			assertTrue(xml, xml.contains(s));
		// The test button must set SendTestEmail to 1 in the system state.
		app.click(R.id.frag_dev_email_test);
		toast(R.string.dev_email_sendersuc);
		assertEquals(1, cam.state("system").getInt("SendTestEmail"));
	}

	@Test
	public void ftpIsSavedAndTested() throws Exception {
		open(CAM, R.string.dev_ftp_set);
		until(() -> text(R.id.frag_dev_ftp_server_et).length() > 0);
		assertEquals("127.0.0.1 21 ftpuser /camera " + str(R.string.tips_wifi_disconnect), text(R.id.frag_dev_ftp_server_et) + " " + text(R.id.frag_dev_ftp_port_et)
				+ " " + text(R.id.frag_dev_ftp_mane_et) + " " + text(R.id.frag_dev_ftp_file_et) + " " + text(R.id.frag_dev_ftp_status_tv));
		app.type(R.id.frag_dev_ftp_port_et, "2121").type(R.id.frag_dev_ftp_file_et, "/cam1");
		select(R.id.frag_dev_ftp_set_sp, 0);
		// These picks are expected in the XML as Enable true, TransferContentTypeMask 11 and
		// FTPMode Active.
		select(R.id.frag_dev_ftp_content_sp, 2);
		select(R.id.frag_dev_ftp_model_sp, 1);
		app.click(R.id.iv_right_back);
		toast(R.string.modify_success);
		String xml = cam.http("/Network/FTP");
		for (String s : new String[]{"<Enable>true</Enable>", "<Port>2121</Port>", "<TransferContentTypeMask>11</TransferContentTypeMask>", "<FTPMode>Active</FTPMode>", "<StorageDirectory>/cam1</StorageDirectory>"})
			assertTrue(xml, xml.contains(s));
		app.click(R.id.frag_dev_ftp_test);
		toast(R.string.dev_ftp_senderFTPsuc);
		assertEquals(1, cam.state("system").getInt("SendTestFTP"));
	}

	@Test
	public void osdIsSavedWithinRange() {
		open(CAM, R.string.dev_set_osd);
		until(() -> text(R.id.frag_dev_osd_name).length() > 0);
		assertEquals("Camera 1 10 10 400 10", text(R.id.frag_dev_osd_name) + " " + text(R.id.frag_dev_osd_namex) + " " + text(R.id.frag_dev_osd_namey)
				+ " " + text(R.id.frag_dev_osd_timex) + " " + text(R.id.frag_dev_osd_timey));
		String before = cam.http("/Pictures/1/OSD");
		// X 704 is refused with no write, while 703 is accepted below.
		app.type(R.id.frag_dev_osd_name, "Gate").type(R.id.frag_dev_osd_namex, "704").click(R.id.frag_dev_osd_apply);
		toast(R.string.param_error);
		assertEquals(before, cam.http("/Pictures/1/OSD"));
		app.type(R.id.frag_dev_osd_namex, "703");
		// Toggling the time display turns it off, as the saved XML shows.
		toggle(R.id.frag_dev_osd_time_enable);
		app.click(R.id.frag_dev_osd_apply);
		until(this::closed);
		// Stripping whitespace makes matching independent of layout. It also removes the space
		// before Version, hence "DisplayNameVersion".
		String xml = cam.http("/Pictures/1/OSD").replaceAll("\\s", "");
		assertTrue(xml, xml.contains("<DisplayNameVersion=\"1.0\"><Enable>true</Enable><PosX>703</PosX><PosY>10</PosY><Name>Gate</Name>"));
		assertTrue(xml, xml.contains("<DisplayTimeVersion=\"1.0\"><Enable>false</Enable>"));
	}

	@Test
	public void subStreamIsSaved() {
		open(CAM, R.string.dev_stream);
		// The spinners fill after loading, and the wait ends once the resolution list has entries.
		until(() -> ((Spinner) app.view(R.id.frag_dev_stream_resolution)).getCount() > 0);
		assertEquals("1920*1080 25", ((Spinner) app.view(R.id.frag_dev_stream_resolution)).getSelectedItem() + " "
				+ ((Spinner) app.view(R.id.frag_dev_stream_frame)).getSelectedItem());
		app.click(R.id.frag_dev_stream_btn_sub);
		// Switching to the sub stream reloads the page, with 640*360 selected.
		until(() -> "640*360".equals(((Spinner) app.view(R.id.frag_dev_stream_resolution)).getSelectedItem()));
		select(R.id.frag_dev_stream_resolution, 1);
		select(R.id.frag_dev_stream_frame, 9);
		select(R.id.frag_dev_stream_bitrate_ctl, 1);
		select(R.id.frag_dev_stream_bitrate, 1);
		String before = cam.http("/Streams/1/2");
		// A custom bitrate of 4096 is refused with no write, and 300 is accepted.
		app.type(R.id.frag_dev_stream_bitrate_cus_et, "4096").click(R.id.frag_dev_stream_apply);
		toast(R.string.param_error);
		assertEquals(before, cam.http("/Streams/1/2"));
		app.type(R.id.frag_dev_stream_bitrate_cus_et, "300").click(R.id.frag_dev_stream_apply);
		until(this::closed);
		String xml = cam.http("/Streams/1/2").replaceAll("\\s", "");
		// Resolution index 1 must be saved as 320x180, frame index 9 as FrameRate 1000, and
		// bitrate type index 1 as CBR.
		assertTrue(xml, xml.contains("<ResolutionWidth>320</ResolutionWidth><ResolutionHeigth>180</ResolutionHeigth><FrameRate>1000</FrameRate><BitrateType>CBR</BitrateType><Bitrate>300</Bitrate>"));
	}

	@Test
	public void recordScheduleIsSaved() throws Exception {
		open(CAM, R.string.record_set);
		until(() -> !ShadowAlertDialog.getLatestDialog().isShowing());
		assertTrue(app.view(R.id.frag_record_gv).isShown());
		// SD quality must be saved as streamtype firstsubstream. With the alarm button and week
		// cell 1, entry 0 must hold 48 '2's and entry 1 must hold 48 '1's.
		app.click(R.id.frag_record_quality_SD_iv).click(R.id.frag_record_alarm);
		tapItem(R.id.frag_record_gv_week, 1);
		app.click(R.id.iv_right_back);
		toast(R.string.modify_success);
		JSONObject s = cam.state("schedule/0");
		assertEquals("firstsubstream", s.getString("streamtype"));
		// The 48 digits come from a 48-character array of NULs, with each NUL replaced.
		assertEquals(new String(new char[48]).replace('\0', '2'), s.getJSONArray("schedule").getJSONObject(0).getString("time"));
		assertEquals(new String(new char[48]).replace('\0', '1'), s.getJSONArray("schedule").getJSONObject(1).getString("time"));
	}

	@Test
	public void ircutSmartModeIsSavedAndReverseKept() {
		open(CAM, R.string.dev_set_ircut);
		// Slider progress 50 marks the page as loaded.
		until(() -> ((SeekBar) app.view(R.id.ircut_normal_sharp_sb)).getProgress() == 50);
		assertEquals(0, ((Spinner) app.view(R.id.ircut_reverse)).getSelectedItemPosition());
		assertEquals(2, ((Spinner) app.view(R.id.ircut_intelli_sharp)).getSelectedItemPosition());
		// timer with reverse off: the page opened again shows them
		select(R.id.ircut_normal_mode, 4);
		select(R.id.ircut_reverse, 1);
		app.click(R.id.iv_right_back);
		toast(R.string.modify_success);
		// Goes back to the list and reopens the page, so the saved values are read back from the
		// device.
		app.back();
		settings(CAM, R.string.dev_set_ircut);
		until(() -> ((SeekBar) app.view(R.id.ircut_normal_sharp_sb)).getProgress() == 50);
		assertEquals(4, ((Spinner) app.view(R.id.ircut_normal_mode)).getSelectedItemPosition());
		assertEquals(1, ((Spinner) app.view(R.id.ircut_reverse)).getSelectedItemPosition());
		// With these picks the XML must hold intelligent mode and ColorLastTime 120, and the
		// motion sensitivity must read highest.
		select(R.id.ircut_night_mode, 2);
		select(R.id.ircut_intelli_sharp, 4);
		app.type(R.id.ircut_intelli_et, "120").click(R.id.iv_right_back);
		toast(R.string.modify_success);
		String ir = cam.http("/Images/1/IrCutFilter").replaceAll("\\s", "");
		// The reverse choice 1 saved in the first round must read positive.
		assertTrue(ir, ir.contains("<Mode>intelligent</Mode>") && ir.contains("<IrCutReverse>positive</IrCutReverse>") && ir.contains("<ColorLastTime>120</ColorLastTime>"));
		assertTrue(cam.http("/Pictures/1/Motion").contains("<Senstive>highest</Senstive>"));
	}

	@Test
	public void motionAlarmIsSaved() {
		open(CAM, R.string.dev_alarm_set);
		until(() -> !ShadowAlertDialog.getLatestDialog().isShowing());
		assertEquals(2, ((Spinner) app.view(R.id.alarm_move_sharp_sp_cap)).getSelectedItemPosition());
		assertEquals(View.VISIBLE, app.view(R.id.dev_alarm_move_record_iv).getVisibility());
		select(R.id.alarm_move_sharp_sp_cap, 4);
		select(R.id.alarm_move_time_sp, 1);
		// After these three taps, TimeBlock_0 must be 48 zeros and TimeBlock_1 48 ones.
		tapItem(R.id.frag_record_gv_week, 0);
		tapItem(R.id.frag_record_gv_week, 0);
		tapItem(R.id.frag_record_gv_week, 2);
		// The two clicks must leave mail on and record off, with push on.
		app.click(R.id.dev_alarm_move_email).click(R.id.dev_alarm_move_record);
		app.click(R.id.iv_right_back);
		toast(R.string.modify_success);
		String xml = cam.http("/Pictures/1/Motion").replaceAll("\\s", "");
		// Forty-eight ones. The zero block below is made from it by replace.
		String ones = new String(new char[48]).replace('\0', '1');
		for (String s : new String[]{"<Senstive>highest</Senstive>", "<Mail Version=\"1.0\"><Enable>true</Enable>", "<Record Version=\"1.0\"><Enable>false</Enable>",
				"<Push Version=\"1.0\"><Enable>true</Enable>", "<AllDay>false</AllDay>", "<TimeBlock_0>" + ones.replace('1', '0') + "</TimeBlock_0><TimeBlock_1>" + ones + "</TimeBlock_1>"})
			assertTrue(xml, xml.contains(s.replaceAll("\\s", "")));
	}
}
