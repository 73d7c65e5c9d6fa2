/*
 * Drives the engine's DevicesManage, DevicesOperate and ShakeManager directly against
 * CameraServer, with no activity on screen. Results come back either as broadcasts collected by
 * Broadcasts or as decoded frames through an IAVListener. Most tests first call login, which
 * repeats checkStatus until the device reports status 1 and then calls verification; the caller
 * then awaits RET_AUTH on the receiver that login returns. The engine singletons outlive each
 * test, so login allows a first offline report, and every wait loop idles the main looper so
 * queued broadcasts and handler messages reach the test.
 */
package com.welteren.gcd10000.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.global.DevicesOperate;
import com.welteren.gcd10000.core.shake.ShakeManager;
import com.welteren.gcd10000.global.Constants.Action;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.camera.CameraServer;

/** The engine as MyApplication joins it, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

	/**
	 * CAM and NVR are the IDs that the search test expects to find on the LAN.
	 */
	static final String CAM = "PZWYZ-000001-AAAAA";
	static final String NVR = "PZWYZ-000002-BBBBB";
	/**
	 * The LAN ID carries a local host and port; the live-video and quality-change tests use it.
	 */
	static final String LAN = "p6s---127.0.0.1:6060";

	/**
	 * Starts the camera server once before any test in the class.
	 */
	@BeforeClass
	public static void camera() {
		CameraServer.start();
	}

	/** Collects the engine's broadcasts and waits for one, running the main looper meanwhile. */
	static class Broadcasts extends BroadcastReceiver {
		/**
		 * A copy-on-write list, because onReceive adds while await iterates and removes; iteration
		 * runs over a snapshot, so neither side throws ConcurrentModificationException.
		 */
		final List<Intent> got = new CopyOnWriteArrayList<>();

		Broadcasts(String... actions) {
			IntentFilter filter = new IntentFilter();
			for (String a : actions) filter.addAction(a);
			// Registers on the application context for all the given actions, before the caller
			// triggers anything, so no early broadcast is missed.
			RuntimeEnvironment.getApplication().registerReceiver(this, filter);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			got.add(intent);
		}

		/**
		 * Polls for up to 20 seconds for an intent matching both the action and the device,
		 * reading the ID from "DID" or else from "deviceId". The match is removed, so a second
		 * await for the same pair waits for a new broadcast. The return after fail only satisfies
		 * the compiler.
		 */
		Intent await(String action, String did) {
			long end = System.currentTimeMillis() + 20000;
			while (System.currentTimeMillis() < end) {
				// Robolectric delivers registered broadcasts through the main looper, so it must
				// be idled before got can fill.
				shadowOf(Looper.getMainLooper()).idle();
				for (Intent i : got) {
					String d = i.getStringExtra("DID") != null ? i.getStringExtra("DID") : i.getStringExtra("deviceId");
					if (action.equals(i.getAction()) && did.equals(d)) {
						got.remove(i);
						return i;
					}
				}
				sleep(20);
			}
			fail("no " + action + " for " + did);
			return null;
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Rethrows the interruption unchecked so that callers need not declare
			// InterruptedException.
			throw new RuntimeException(e);
		}
	}

	static Broadcasts login(String did, String password) {
		Broadcasts b = new Broadcasts(Action.GET_DEVICES_STATE, Action.RET_AUTH);
		// The engine outlives each test's application: a session that the last one closed is
		// reported offline once and reconnected, as the device list sees it after a drop.
		int status = 0;
		// Up to three checkStatus attempts, each awaiting its own state broadcast and stopping at
		// status 1; a missing extra reads as 0 and counts as not online.
		for (int i = 0; i < 3 && status != 1; i++) {
			DevicesManage.getInstance().checkStatus(did);
			status = b.await(Action.GET_DEVICES_STATE, did).getIntExtra("status", 0);
		}
		assertEquals(1, status);
		// verification's answer arrives later as RET_AUTH on b, which is why b is returned rather
		// than awaited here.
		DevicesManage.getInstance().verification(did, "admin", password);
		return b;
	}

	@Test
	public void checkStatusAndLogin() {
		assertEquals("ok", login(CAM, "123456").await(Action.RET_AUTH, CAM).getStringExtra("result"));
	}

	@Test
	public void wrongPasswordIsRefused() {
		assertNotEquals("ok", login(NVR, "wrong").await(Action.RET_AUTH, NVR).getStringExtra("result"));
	}

	@Test
	public void unknownCameraIsOffline() {
		Broadcasts b = new Broadcasts(Action.GET_DEVICES_STATE);
		DevicesManage.getInstance().checkStatus("PZWYZ-999999-ZZZZZ");
		// The default of 1 makes a broadcast without a status extra fail the test instead of
		// passing.
		assertNotEquals(1, b.await(Action.GET_DEVICES_STATE, "PZWYZ-999999-ZZZZZ").getIntExtra("status", 1));
	}

	@Test
	public void mirrorModeRoundTrip() {
		login(CAM, "123456").await(Action.RET_AUTH, CAM);
		Broadcasts b = new Broadcasts(Action.RET_SET_MIRROR_MODE, Action.RET_GET_MIRROR_MODE);
		// Sets mode "3" on channel "0" and reads it back, so the get must return what the set
		// stored.
		DevicesManage.getInstance().setMirrorMode(CAM, "0", "3");
		assertEquals("ok", b.await(Action.RET_SET_MIRROR_MODE, CAM).getStringExtra("result"));
		DevicesManage.getInstance().getMirrorMode(CAM, "0");
		assertEquals("3", b.await(Action.RET_GET_MIRROR_MODE, CAM).getStringExtra("mode"));
	}

	@Test
	public void cameraConfigOverCmd902() {
		login(CAM, "123456").await(Action.RET_AUTH, CAM);
		Broadcasts b = new Broadcasts(Action.GET_SET_CONFIG_BY_HTTP);
		// cmd902 sends HTTP-style request text; the reply comes back whole, headers included, in
		// the "http" extra.
		DevicesOperate.getInstance().cmd902(CAM, "GET /Pictures/1/OSD", "osd");
		String xml = b.await(Action.GET_SET_CONFIG_BY_HTTP, CAM).getStringExtra("http");
		// Keeps what follows the first blank line (CRLF CRLF); without one, indexOf gives -1 and
		// substring starts at 3.
		xml = xml.substring(xml.indexOf("\r\n\r\n") + 4);
		assertTrue(xml, xml.contains("<"));
		// Replaces only the first Name element; assertNotEquals proves the body had one to change.
		String changed = xml.replaceFirst("<Name>[^<]*</Name>", "<Name>Gate 7</Name>");
		assertNotEquals(xml, changed);
		// The PUT carries the edited body after a blank line, in the same shape as the reply.
		DevicesOperate.getInstance().cmd902(CAM, "PUT /Pictures/1/OSD\r\n\r\n" + changed, "osd");
		// Consumes the PUT's reply so that the next await gets the GET's answer and not this one.
		b.await(Action.GET_SET_CONFIG_BY_HTTP, CAM);
		DevicesOperate.getInstance().cmd902(CAM, "GET /Pictures/1/OSD", "osd");
		assertTrue(b.await(Action.GET_SET_CONFIG_BY_HTTP, CAM).getStringExtra("http").contains("Gate 7"));
		// two cameras asked at once: each answer carries the tag of its own request
		login(NVR, "123456").await(Action.RET_AUTH, NVR);
		DevicesOperate.getInstance().cmd902(CAM, "GET /Pictures/1/OSD", "camera");
		DevicesOperate.getInstance().cmd902(NVR, "GET /Pictures/1/OSD", "recorder");
		assertEquals("camera", b.await(Action.GET_SET_CONFIG_BY_HTTP, CAM).getStringExtra("tag"));
		assertEquals("recorder", b.await(Action.GET_SET_CONFIG_BY_HTTP, NVR).getStringExtra("tag"));
	}

	/** Counts the decoded frames one Monitor slot would get. */
	static class Frames implements IAVListener {
		/**
		 * Volatile because the engine's decoding thread writes these while the test thread polls
		 * them.
		 */
		volatile int count, width, height;
		volatile byte[] last;

		public void updateMoreYUVFrame(String did, int channel, byte[] yuv, int w, int h) {
			width = w;
			height = h;
			last = yuv;
			count++;
		}

		public void updateAVInfo(String did, int channel, int opentime, int videosize, String resolution) {}

		public void updateMoreDataAVInfo(String did, int channel, byte[] data, int decodeType, int channelType,
				int length, int width, int height, int time) {}

		public void updateMoreDataAVInfoDate(String did, int channel, int year, byte month, int day) {}

		public void updateMoreVFrame(String did, int channel, Bitmap frame) {}
	}

	static void liveVideo(String did) {
		login(did, "123456").await(Action.RET_AUTH, did);
		Frames frames = new Frames();
		DevicesManage.getInstance().regAVListener(did, 0, frames);
		// The listener is registered on channel 0 before the stream opens, so the first frames are
		// counted.
		DevicesManage.getInstance().openVideoStream(did, "0", "5");
		long end = System.currentTimeMillis() + 30000;
		while (frames.count < 3 && System.currentTimeMillis() < end) sleep(50);
		assertTrue("frames: " + frames.count, frames.count >= 3);
		assertEquals(640, frames.width);
		assertEquals(360, frames.height);
		// 640 * 360 * 3 / 2 = 345600 bytes, the size of a YUV 4:2:0 frame: a full-resolution luma
		// plane plus two quarter-size chroma planes.
		assertEquals(640 * 360 * 3 / 2, frames.last.length);
		DevicesManage.getInstance().closeVideoStream(did, "0");
		// The first 1.5 s lets frames already in flight arrive; no frame may come during the
		// second 1.5 s.
		sleep(1500);
		int stopped = frames.count;
		sleep(1500);
		assertEquals(stopped, frames.count);
		DevicesManage.getInstance().unregAVListener(did, 0, frames);
	}

	@Test
	public void liveVideoFromP2PCamera() {
		liveVideo(CAM);
	}

	@Test
	public void liveVideoFromLanCamera() {
		liveVideo(LAN);
	}

	@Test
	public void lanVideoGoesOnAfterAQualityChange() {
		login(LAN, "123456").await(Action.RET_AUTH, LAN);
		Frames frames = new Frames();
		DevicesManage.getInstance().regAVListener(LAN, 0, frames);
		DevicesManage.getInstance().openVideoStream(LAN, "0", "5");
		long end = System.currentTimeMillis() + 30000;
		while (frames.count < 3 && System.currentTimeMillis() < end) sleep(50);
		Broadcasts b = new Broadcasts(Action.RET_SET_DEVICEQUALITY);
		// Changes the quality to "6" mid-stream; frames must continue, at least three more within
		// 10 seconds.
		DevicesManage.getInstance().setDeviceImageQuality(LAN, 0, "6");
		assertEquals("ok", b.await(Action.RET_SET_DEVICEQUALITY, LAN).getStringExtra("result"));
		int changed = frames.count;
		end = System.currentTimeMillis() + 10000;
		while (frames.count < changed + 3 && System.currentTimeMillis() < end) sleep(50);
		assertTrue("frames after the change: " + (frames.count - changed), frames.count >= changed + 3);
		DevicesManage.getInstance().closeVideoStream(LAN, "0");
		DevicesManage.getInstance().unregAVListener(LAN, 0, frames);
	}

	@Test
	public void lanSearchFindsTheCameras() throws Exception {
		final List<String> found = new CopyOnWriteArrayList<>();
		final boolean[] ended = {false};
		ShakeManager shake = ShakeManager.getInstance();
		// The handler runs on the main looper, so its messages are only handled while the loop
		// below idles it.
		shake.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message 18 adds its obj as text to found; message 17 ends the wait loop.
				if (msg.what == 18) found.add(String.valueOf(msg.obj));
				if (msg.what == 17) ended[0] = true;
			}
		});
		// A 2000 ms search; shaking() must return true for the search to start.
		shake.setSearchTime(2000);
		assertTrue(shake.shaking());
		long end = System.currentTimeMillis() + 30000;
		while (!ended[0] && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(50);
		}
		assertTrue(ended[0]);
		String all = found.toString();
		assertTrue(all, all.contains(CAM) && all.contains(NVR));
		// The first entry found must parse as a JSON object that has "ip".
		assertTrue(all, new JSONObject(found.get(0)).has("ip"));
	}
}
