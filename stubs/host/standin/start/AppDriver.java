// Drives the app on Robolectric as a user would: starts a launcher activity, runs the app's clock
// and its network threads, starts each activity the app asks for, finishes and resumes them as
// Android would (results handed back), and finds, taps and types into views. The start command
// and the tests use it. It also gives the app the host's phone (phone()), as a user's phone has it,
// and, as a Robolectric plugin, puts the phone's SD card in before each app process starts.
package standin.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.jcodec.common.io.ByteBufferSeekableByteChannel;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.TempDirectory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class AppDriver implements TestEnvironmentLifecyclePlugin {

	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private final Deque<IntentForResult> requests = new LinkedList<>();

	private static AppDriver last;

	public static AppDriver launch(Class<? extends Activity> launcher) {
		phone();
		AppDriver d = last = new AppDriver();
		d.stack.push(Robolectric.buildActivity(launcher).setup());
		d.requests.push(null);
		d.run(1000);
		return d;
	}

	private static Application phoneOf;
	/** The phone's SD card: a folder with no "_" in its path, as a phone's has none. */
	private static final Path SDCARD = new TempDirectory("phone").create("sdcard");

	/**
	 * Puts the phone's SD card in before each app process starts (Robolectric calls this before it
	 * creates the Application, whose onCreate already reads the card's path; named in
	 * META-INF/services).
	 */
	@Override
	public void onSetupApplicationState() {
		ShadowEnvironment.setExternalStorageDirectory(SDCARD);
	}

	/**
	 * The host's phone, given once to each app process as a user's phone has it: its SD card in,
	 * with a media store that takes a picture's file path (_data), as the app's target SDK expects
	 * (Robolectric's does not); on a Wi-Fi network "HomeAP" whose DHCP gives it 127.0.0.1/32, so
	 * that its broadcasts stay on loopback (mobile data off); and a media player that knows each of
	 * the app's raw sounds and videos, with its length read from the file.
	 */
	public static void phone() {
		Application app = RuntimeEnvironment.getApplication();
		if (app == phoneOf) return;
		phoneOf = app;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
			final AtomicInteger rows = new AtomicInteger();

			public boolean onCreate() {
				return true;
			}

			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
				return null;
			}

			public String getType(Uri uri) {
				return null;
			}

			public Uri insert(Uri uri, ContentValues values) {
				return ContentUris.withAppendedId(uri, rows.incrementAndGet());
			}

			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		});
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(true);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007F;
		dhcp.netmask = 0xFFFFFFFF;
		shadowOf(wm).setDhcpInfo(dhcp);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HomeAP");
		shadowOf(wm).setConnectionInfo(info);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, false));
		try {
			for (Field f : Class.forName(app.getPackageName() + ".R$raw").getFields()) {
				int id = f.getInt(null);
				InputStream in = app.getResources().openRawResource(id);
				byte[] bytes = in.readAllBytes();
				in.close();
				int ms = millis(bytes);
				if (ms > 0)
					ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + id),
							new ShadowMediaPlayer.MediaInfo(ms, 0));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The length of a sound (WAV) or a video (MP4), in ms; 0 for anything else (a picture). */
	private static int millis(byte[] media) throws Exception {
		try {
			AudioInputStream sound = AudioSystem.getAudioInputStream(new BufferedInputStream(new ByteArrayInputStream(media)));
			AudioFormat format = sound.getFormat();
			return (int) (sound.getFrameLength() * 1000 / format.getFrameRate());
		} catch (javax.sound.sampled.UnsupportedAudioFileException notSound) {
			try {
				return (int) (MP4Demuxer.createMP4Demuxer(new ByteBufferSeekableByteChannel(ByteBuffer.wrap(media), media.length))
						.getVideoTrack().getMeta().getTotalDuration() * 1000);
			} catch (Exception notVideo) {
				return 0;
			}
		}
	}

	/** Ends the last run as Android does when its task goes: its activities are destroyed, the top one first (their timers and streams stop). */
	public static void end() {
		AppDriver d = last;
		last = null;
		if (d == null) return;
		if (!d.stack.isEmpty()) d.stack.pop().pause().stop().destroy();
		while (!d.stack.isEmpty()) d.stack.pop().destroy();
	}

	/** The activity on top. */
	public Activity current() {
		return stack.peek().get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T current(Class<T> type) {
		Activity a = current();
		if (!type.isInstance(a)) throw new AssertionError("showing " + a.getClass().getName() + ", not " + type.getName());
		return (T) a;
	}

	/** Runs the app for about ms of its clock (real time passes too, for the network). */
	public AppDriver run(long ms) {
		for (long t = 0; t < ms; t += 50) step();
		return this;
	}

	/** Runs the app until the condition holds, for at most ms of real time. */
	public AppDriver until(Callable<Boolean> condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		try {
			while (!Boolean.TRUE.equals(condition.call())) {
				if (System.currentTimeMillis() > end) throw new AssertionError("timed out on " + current().getClass().getSimpleName());
				step();
			}
		} catch (AssertionError | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return this;
	}

	private void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		dropFinishedBelowTop();
		IntentForResult next = shadowOf(current()).getNextStartedActivityForResult();
		if (next != null && next.intent.getComponent() != null) {
			ActivityController<? extends Activity> top = stack.peek();
			top.pause();
			try {
				Class<? extends Activity> c = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
				stack.push(Robolectric.buildActivity(c, next.intent).setup());
				requests.push(next);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
			if (!top.get().isFinishing()) top.stop();
		}
		while (stack.size() > 1 && current().isFinishing()) {
			ActivityController<? extends Activity> done = stack.pop();
			IntentForResult request = requests.pop();
			done.pause().stop().destroy();
			ActivityController<? extends Activity> back = stack.peek();
			if (back.get().isFinishing()) continue;
			if (request != null && request.requestCode >= 0)
				shadowOf(back.get()).receiveResult(request.intent, shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
			back.restart().resume();
		}
		dropFinishedBelowTop();
	}

	/**
	 * A finished activity below the top (e.g. the splash) leaves the stack at once, as it is not
	 * shown; a result it was started for goes to the activity below it.
	 */
	private void dropFinishedBelowTop() {
		ActivityController<?>[] shown = stack.toArray(new ActivityController[0]);
		IntentForResult[] asked = requests.toArray(new IntentForResult[0]);
		for (int i = 1; i < shown.length && stack.size() > 1; i++) {
			ActivityController<?> c = shown[i];
			if (!c.get().isFinishing()) continue;
			stack.remove(c);
			requests.remove(asked[i]);
			if (asked[i] != null && asked[i].requestCode >= 0 && i + 1 < shown.length)
				shadowOf(shown[i + 1].get()).receiveResult(asked[i].intent, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
			c.destroy();
		}
	}

	public View view(int id) {
		View v = current().findViewById(id);
		if (v == null) throw new AssertionError("no view " + id + " on " + current().getClass().getSimpleName());
		return v;
	}

	public AppDriver click(int id) {
		return click(view(id));
	}

	private static long lastClick;

	public AppDriver click(View v) {
		// the app drops taps that come within its double-tap time of the last one (real time)
		long wait = lastClick + 600 - System.currentTimeMillis();
		if (wait > 0) try {
			Thread.sleep(wait);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		lastClick = System.currentTimeMillis();
		if (!v.performClick()) throw new AssertionError("nothing listens to " + v);
		return run(500);
	}

	public AppDriver type(int id, String text) {
		((TextView) view(id)).setText(text);
		return this;
	}

	/** The user leaves the top screen at once, before what is already queued for it runs. */
	public AppDriver leave() {
		ActivityController<? extends Activity> done = stack.pop();
		requests.pop();
		done.get().finish();
		done.pause().stop().destroy();
		stack.peek().restart().resume();
		return this;
	}

	public AppDriver back() {
		current().onBackPressed();
		return run(500);
	}

	/** The text of every shown TextView, one per line, in layout order. */
	public String screenText() {
		StringBuilder b = new StringBuilder();
		text(current().getWindow().getDecorView(), b);
		return b.toString();
	}

	private static void text(View v, StringBuilder b) {
		if (!v.isShown()) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t.length() == 0) t = ((TextView) v).getHint();
			if (t != null && t.length() > 0) b.append(t).append('\n');
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) text(((ViewGroup) v).getChildAt(i), b);
	}
}
