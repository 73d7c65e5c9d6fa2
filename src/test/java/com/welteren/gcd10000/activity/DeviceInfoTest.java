/*
 * Tests live-view screens opened from Home under Robolectric: one channel, a 4-channel recorder, a
 * two-device group and a 3D camera. Each test waits until CameraServer reports the channels live
 * and the screen has its stream or frames. It then drives snapshot, record, quality, audio or PTZ
 * controls. Effects are checked in CameraServer's per-channel state, in files saved under
 * Utils.getImageOrVideoPath, in toasts and in screen text. After going back, each test waits until
 * the server shows the stream closed.
 */
package com.welteren.gcd10000.activity;

import static com.welteren.gcd10000.Older.CAM;
import static com.welteren.gcd10000.Older.CAM_3D;
import static com.welteren.gcd10000.Older.NVR_N;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.welteren.c365.util.MyHttpOperate;
import com.welteren.erp.constants.ErpConstants;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import standin.camera.CameraServer;
import standin.start.AppDriver;

/** The older version's live views, opened from Home: one channel, a 4-channel recorder, a 3D camera. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

	/** The app ends with the test, as its process would: a live view left open would close the next test's streams. */
	@After
	public void end() {
		AppDriver.end();
	}

	/**
	 * File.list returns null when the directory does not exist yet, and count turns that into 0.
	 */
	static String[] files(AppDriver app, String type, String did, String ext) {
		return new File(Utils.getImageOrVideoPath(app.current(), type, did)).list((d, n) -> n.endsWith(ext));
	}

	static int count(AppDriver app, String type, String did, String ext) {
		String[] f = files(app, type, did, ext);
		return f == null ? 0 : f.length;
	}

	static String toast(int id) {
		return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * Reads the server's state for the camera under a key that names a setting and a channel, such
	 * as "quality/0".
	 */
	static JSONObject camera(String did, String key) {
		return CameraServer.start().camera(did).state(key);
	}

	/**
	 * Sends one touch at (5, 5) with the current time as both down and event time, so a test can
	 * hold the pointer between separate DOWN and UP calls.
	 */
	static void press(View v, int action) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, 5, 0));
	}

	@Test
	public void oneChannelSnapshotRecordQualityListenAndPtz() throws Exception {
		AppDriver app = OlderApp.home("live@example.com", CAM, "Gate");
		app.click(OlderApp.row(app, R.id.lv_device_info, "Gate").findViewById(R.id.iv_device_img));
		final DeviceInfoActivity live = app.current(DeviceInfoActivity.class);
		// Waits up to 15 s for the stream flag and for decoded frames in the monitor.
		app.until(() -> live.bOpenStream && live.monitor.m_yuvDatas != null, 15000);

		int shots = count(app, "Image", CAM, ".jpg");
		app.click(R.id.iv_cut_photo);
		assertEquals(toast(R.string.cut_photo_success), ShadowToast.getTextOfLatestToast());
		// The snapshot adds exactly one JPEG to the device's image directory.
		assertEquals(shots + 1, count(app, "Image", CAM, ".jpg"));

		int clips = count(app, "Video", CAM, ".mp4");
		app.click(R.id.iv_album_video); // the file starts at the next key frame
		app.until(() -> count(app, "Video", CAM, ".mp4") == clips + 1, 8000);
		// waitReal holds for real time so that the recording spans about a second before the
		// second tap stops it.
		OlderApp.waitReal(app, 1000);
		app.click(R.id.iv_album_video);
		assertEquals(toast(R.string.video_stop), ShadowToast.getTextOfLatestToast());

		app.click(R.id.iv_image_quality);
		OlderApp.popupList(app).performItemClick(null, 0, 0); // HD
		// Waits until the server's channel 0 quality reads "6" and the screen shows the HD label.
		app.until(() -> "6".equals(camera(CAM, "quality/0").getJSONObject("video").optString("quality"))
				&& app.screenText().contains(toast(R.string.quality_hd)), 5000);

		// click returns the driver, so the wait chains onto it.
		app.click(R.id.iv_monitor).until(() -> toast(R.string.open_audio_success).equals(ShadowToast.getTextOfLatestToast()), 5000);

		int tilt = camera(CAM, "ptz/0").optInt("tilt");
		press(app.view(R.id.iv_ptz_up), MotionEvent.ACTION_DOWN); // held: "up" every 550 ms
		// Held for 1300 ms at one command per 550 ms, so two or three commands go out, and the
		// tilt must rise by at least 20.
		OlderApp.waitReal(app, 1300);
		press(app.view(R.id.iv_ptz_up), MotionEvent.ACTION_UP);
		OlderApp.waitReal(app, 300);
		int moved = camera(CAM, "ptz/0").optInt("tilt") - tilt;
		assertTrue("tilt moved " + moved, moved >= 20);
		OlderApp.waitReal(app, 700);
		// The tilt stays unchanged 700 ms later, so the repeats stopped at ACTION_UP.
		assertEquals(moved, camera(CAM, "ptz/0").optInt("tilt") - tilt);
		press(app.view(R.id.iv_ptz_up), MotionEvent.ACTION_DOWN); // a tap: "up" once
		press(app.view(R.id.iv_ptz_up), MotionEvent.ACTION_UP);
		OlderApp.waitReal(app, 1200);
		// A quick DOWN and UP still sends one step, taking the tilt beyond what the hold moved it.
		assertTrue(camera(CAM, "ptz/0").optInt("tilt") - tilt > moved);

		app.back();
		app.until(() -> CameraServer.start().live(CAM).isEmpty(), 5000);
	}

	@Test
	public void fourChannelRecorderShowsItsChannelsAndActsOnTheChosenOne() throws Exception {
		AppDriver app = OlderApp.home("more@example.com", NVR_N, "Recorder");
		app.click(OlderApp.row(app, R.id.lv_device_info, "Recorder").findViewById(R.id.ll_more_camera));
		final DeviceMoreActivity more = app.current(DeviceMoreActivity.class);
		// All four channels, 0 to 3, must be live on the server and every monitor must hold
		// frames.
		app.until(() -> CameraServer.start().live(NVR_N).equals(new HashSet<>(Arrays.asList(0, 1, 2, 3)))
				&& more.monitors.stream().allMatch(m -> m.m_yuvDatas != null), 15000);

		// Monitor index 2 is the server's channel key 2 ("quality/2") but is labelled "Channel 3"
		// on screen.
		app.click(more.monitors.get(2));
		app.click(R.id.iv_image_quality);
		OlderApp.popupList(app).performItemClick(null, 0, 0); // HD
		app.until(() -> "6".equals(camera(NVR_N, "quality/2").getJSONObject("video").optString("quality"))
				&& app.screenText().contains("Channel 3  " + toast(R.string.quality_hd)), 5000);

		int shots = count(app, "Image", NVR_N, ".jpg");
		app.click(R.id.iv_cut_photo);
		assertEquals(shots + 1, count(app, "Image", NVR_N, ".jpg"));
		// The snapshot name starts with the DID and _2_, so it was taken from the selected
		// channel.
		assertTrue(Arrays.stream(files(app, "Image", NVR_N, ".jpg")).anyMatch(n -> n.startsWith(NVR_N + "_2_")));

		// remote playback lets the live channels go; coming back opens them again
		app.click(R.id.ll_remote_playback);
		app.until(() -> app.current() instanceof PlaybackActivity, 8000);
		assertTrue(CameraServer.start().live(NVR_N).isEmpty());
		app.back();
		// Going back must return to the same DeviceMoreActivity instance with all 4 channels
		// reopened.
		app.until(() -> app.current() == more && CameraServer.start().live(NVR_N).size() == 4, 8000);

		app.back();
		app.until(() -> CameraServer.start().live(NVR_N).isEmpty(), 5000);
	}

	/**
	 * A group member as the cloud takes it, with the channel as a string.
	 */
	static JSONObject member(String did, String channel, String alias) throws Exception {
		return new JSONObject().put("did", did).put("channel", channel).put("alias", alias).put("username", "admin").put("pwd", "123456");
	}

	@Test
	public void groupViewShowsItsChannelsAndActsOnTheChosenOne() throws Exception {
		String account = "pair@example.com";
		AppDriver app = OlderApp.home(account, CAM, "Gate", NVR_N, "Store");
		// Group "Pair" holds the camera's channel 0 and the recorder's channel 1, the latter under
		// the alias "Store 2".
		MyHttpOperate.requestPost(ErpConstants.ADD_GROUP, new JSONObject().put("sn", ErpConstants.WELTEREN_APPKEY).put("account", account)
				.put("name", "Pair").put("devices", new JSONArray().put(member(CAM, "0", "Gate")).put(member(NVR_N, "1", "Store 2")).toString())
				.toString());
		app.click(R.id.tv_page_group);
		app.until(() -> OlderApp.shows(app.view(R.id.lv_device_info), "Pair"), 5000);
		app.click(OlderApp.row(app, R.id.lv_device_info, "Pair").findViewById(R.id.ll_more_camera));
		final GroupMoreActivity group = app.current(GroupMoreActivity.class);
		app.until(() -> CameraServer.start().live(CAM).contains(0) && CameraServer.start().live(NVR_N).contains(1)
				&& Boolean.TRUE.equals(group.openStreamMap.get(NVR_N + "_1")), 10000);

		// Child 1 of the grid is the second member. Its label shows the alias with LD quality
		// before anything is changed.
		app.click(((ViewGroup) app.view(R.id.gl_monitors)).getChildAt(1));
		assertTrue(app.screenText().contains("Store 2  " + toast(R.string.quality_ld)));
		app.click(R.id.iv_image_quality);
		OlderApp.popupList(app).performItemClick(null, 0, 0); // HD
		app.until(() -> "6".equals(camera(NVR_N, "quality/1").getJSONObject("video").optString("quality"))
				&& app.screenText().contains("Store 2  " + toast(R.string.quality_hd)), 5000);
		// The snapshot is tapped again on every poll until a file from the recorder's channel 1
		// appears.
		app.until(() -> {
			app.click(R.id.iv_cut_photo);
			return files(app, "Image", NVR_N, ".jpg") != null
					&& Arrays.stream(files(app, "Image", NVR_N, ".jpg")).anyMatch(n -> n.startsWith(NVR_N + "_1_"));
		}, 8000);

		app.back();
		// Leaving the group view must close both members' channels on the server.
		app.until(() -> !CameraServer.start().live(NVR_N).contains(1) && !CameraServer.start().live(CAM).contains(0), 5000);
	}

	@Test
	public void threeDCameraPlaysOnTheHalfSphere() throws Exception {
		AppDriver app = OlderApp.home("fisheye@example.com", CAM_3D, "Dome");
		// The 3D icon opens DeviceInfo3DActivity rather than the plain live view.
		app.click(OlderApp.row(app, R.id.lv_device_info, "Dome").findViewById(R.id.iv_device_img_3d));
		final DeviceInfo3DActivity live = app.current(DeviceInfo3DActivity.class);
		app.until(() -> live.bOpenStream && CameraServer.start().live(CAM_3D).contains(0), 10000);
		// a snapshot is saved once a frame has reached the half-sphere
		app.until(() -> {
			app.click(R.id.iv_cut_photo);
			return count(app, "Image", CAM_3D, ".jpg") > 0;
		}, 10000);
		assertEquals(toast(R.string.cut_photo_success), ShadowToast.getTextOfLatestToast());
		app.back();
		app.until(() -> CameraServer.start().live(CAM_3D).isEmpty(), 5000);
	}
}
