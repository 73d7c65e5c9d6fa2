/*
 * Seeds the account with four cloud devices in different states, starts the app on Home through
 * Older.start and checks the state shown on each row. It also checks the toggle between list and
 * grid adapters and a refresh that brings in a device added after start. Before the app starts,
 * otherPhone opens four raw socket sessions to the NEW camera, and the app must then mark that
 * device isTooMany. The sockets stay open for the whole test and are closed in finally.
 */
package com.welteren.gcd10000.global;

import static com.welteren.gcd10000.Older.CAM;
import static com.welteren.gcd10000.Older.NEW;
import static com.welteren.gcd10000.Older.NVR;
import static com.welteren.gcd10000.Older.UNSERVED;
import static com.welteren.gcd10000.Older.cloudDevice;
import static com.welteren.gcd10000.Older.list;
import static com.welteren.c365.DevicesTest.reachable;
import static com.welteren.gcd10000.Older.row;
import static com.welteren.gcd10000.Older.state;
import static com.welteren.gcd10000.Older.string;
import static com.welteren.gcd10000.Older.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.welteren.gcd10000.Older;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.adapter.DeviceAdapter;
import com.welteren.gcd10000.adapter.DeviceColumnAdapter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import standin.start.AppDriver;

/** The Home tab: the account's cloud devices with the state the engine sets in the one FList. */
@RunWith(RobolectricTestRunner.class)
public class FListTest {

	/**
	 * All devices in this test belong to this one account.
	 */
	static final String ACCOUNT = "flist@example.com";

	@BeforeClass
	public static void standIns() {
		Older.standIns();
	}

	/** Another phone of the user signed in to the camera (the P2P stand-in's frames: channel, LE length, payload). */
	public static Socket otherPhone(String did, String pwd) throws Exception {
		String[] p2p = System.getProperty("camera.p2p", "127.0.0.1:32100").split(":");
		Socket s = new Socket(p2p[0], Integer.parseInt(p2p[1]));
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		DataInputStream in = new DataInputStream(s.getInputStream());
		// The first frame, on channel 0xFF, carries the device ID in ASCII; its reply is read and
		// discarded.
		frame(out, 0xFF, did.getBytes("US-ASCII"));
		read(in);
		// The MD5 of "did:admin:pwd" as hex; %032x keeps leading zeros that BigInteger drops, so a
		// digest starting 0x0a still gives 32 characters.
		String auth = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest((did + ":admin:" + pwd).getBytes("UTF-8"))));
		byte[] body = ("{\"username\":\"admin\",\"auth\":\"" + auth + "\"}").getBytes("UTF-8");
		// A 16-byte little-endian header whose last int is the body length, followed by the JSON
		// body.
		frame(out, 0, ByteBuffer.allocate(16 + body.length).order(ByteOrder.LITTLE_ENDIAN).putInt(0xFF0001A3).putShort((short) 11)
				.putShort((short) 0).putInt(0).putInt(body.length).put(body).array());
		// Returns only after the login reply, with the socket left open so the session stays held.
		read(in);
		return s;
	}

	/**
	 * Each frame is one channel byte, then the payload length as a little-endian int, then the
	 * payload; reverseBytes is needed because DataOutputStream writes big-endian, so a length of 5
	 * goes out as 05 00 00 00.
	 */
	static void frame(DataOutputStream out, int ch, byte[] b) throws Exception {
		out.write(ch);
		out.writeInt(Integer.reverseBytes(b.length));
		out.write(b);
		out.flush();
	}

	/**
	 * Reads and drops one frame, channel byte and payload alike; only reaching its end matters.
	 */
	static void read(DataInputStream in) throws Exception {
		in.readUnsignedByte();
		in.readFully(new byte[Integer.reverseBytes(in.readInt())]);
	}

	@Test
	public void homeListShowsEachStateTogglesAndRefreshes() throws Exception {
		// The devices cover four states: a good password, a wrong one, a device the server does
		// not serve, and an empty password.
		cloudDevice(ACCOUNT, CAM, "123456", "Gate");
		cloudDevice(ACCOUNT, NVR, "wrong", "Yard");
		cloudDevice(ACCOUNT, UNSERVED, "123456", "Shed");
		cloudDevice(ACCOUNT, NEW, "", "Hall");
		reachable(CAM);
		reachable(NVR);
		reachable(NEW);
		List<Socket> others = new ArrayList<Socket>();
		try {
			// Four sessions are opened on NEW before the app starts.
			for (int i = 0; i < 4; i++)
				others.add(otherPhone(NEW, ""));
			final AppDriver app = Older.start(ACCOUNT);
			// All four states must show in the same check, within 20 seconds.
			app.until(() -> string(R.string.online).equals(state(app, CAM)) && string(R.string.pwd_error).equals(state(app, NVR))
					&& string(R.string.offline).equals(state(app, UNSERVED)) && FList.getInstance().getDeviceVOById(NEW).isTooMany(), 20000);
			assertEquals("Gate", Older.text(row(app, CAM), R.id.tv_device_name));
			// Tapping the image of the busy device shows the too-many-clients toast.
			row(app, NEW).findViewById(R.id.iv_device_img).performClick();
			assertEquals(string(R.string.too_many_client), toast());
			// list / grid
			app.click(R.id.right_cut_operate);
			// The first tap switches to the column adapter and saves isCutHome as 1.
			assertTrue(list(app).getAdapter() instanceof DeviceColumnAdapter);
			assertEquals(1, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("isCutHome", 0));
			app.click(R.id.right_cut_operate);
			assertTrue(list(app).getAdapter() instanceof DeviceAdapter);
			// a device added on another phone shows after a refresh
			cloudDevice(ACCOUNT, "p6s---127.0.0.1:6060", "123456", "Porch");
			// A device added after start has no row until the list is refreshed.
			assertNull(row(app, "p6s---127.0.0.1:6060"));
			app.click(R.id.left_operate);
			app.until(() -> row(app, "p6s---127.0.0.1:6060") != null, 5000);
			assertEquals("Porch", Older.text(row(app, "p6s---127.0.0.1:6060"), R.id.tv_device_name));
		} finally {
			// Closes the other sessions even when an assertion fails, so that later tests can
			// connect to NEW.
			for (Socket s : others)
				s.close();
		}
	}
}
