package com.welteren.c365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welteren.c365.activity.ImagePagerActivity;
import com.welteren.c365.activity.MP4PlayActivity;
import com.welteren.c365.activity.MainActivity;
import com.welteren.c365.util.MediaManager;
import com.welteren.c365.view.SingleMonitor;
import com.welteren.gcd10000.global.FList;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import standin.camera.CameraServer;
import standin.start.AppDriver;

/** The file manager (menu "Files"), the image pager and local playback over what live view made. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

	/** The app ends with the test, as its process would: a live view left open would close the next test's streams. */
	@After
	public void end() {
		AppDriver.end();
	}

	static final String CAM = LiveViewTest.CAM;

	@BeforeClass
	public static void camera() {
		CameraServer.start();
	}

	/** Live view of the camera: snapshots, then a recording of about ms; then menu "Files". */
	static AppDriver liveThenFiles(int snapshots, long ms) throws Exception {
		for (String dir : new String[] {MediaManager.SCREEN_SHOT_PATH, MediaManager.RECORD_VIDEO_PATH, MediaManager.ALBUM_PATH, stills().getPath()})
			for (File f : files(dir))
				f.delete();
		// the phone's camera album
		new File(MediaManager.ALBUM_PATH).mkdirs();
		final AppDriver app = LiveViewTest.live(CAM);
		// the engine may still hold what an earlier test played, and plays it again: stop it
		app.run(1000);
		if (app.view(15000).getVisibility() != View.VISIBLE) {
			LiveViewTest.click(app, R.id.iv_all_stop);
			app.until(() -> app.view(15000).getVisibility() == View.VISIBLE, 5000);
		}
		LiveViewTest.addSingle(app, 0, CAM, 0);
		LiveViewTest.playing(app, 0);
		if (ms > 0) {
			app.until(() -> FList.getInstance().getDeviceInfoById(CAM).isChannelUsed(0), 5000);
			LiveViewTest.click(app, R.id.iv_record);
			app.until(() -> files(MediaManager.RECORD_VIDEO_PATH).size() == 1, 5000);
			Thread.sleep(ms);
			LiveViewTest.click(app, R.id.iv_record);
			// stopped: the recording's thumbnail is written
			app.until(() -> names(MediaManager.SCREEN_SHOT_PATH).toString().contains("_video_"), 5000);
		}
		for (int i = 0; i < snapshots; i++) {
			Thread.sleep(i > 0 ? 500 : 0);
			LiveViewTest.click(app, R.id.iv_capture);
		}
		LiveViewTest.menu(app, 4);
		return app;
	}

	/** Where LocalPlaybackActivity puts its stills. */
	static File stills() {
		return new File(android.os.Environment.getExternalStorageDirectory(), "p2pviewcam/Snapshot");
	}

	static List<File> files(String dir) {
		File[] fs = new File(dir).listFiles();
		return fs == null ? new ArrayList<File>() : Arrays.asList(fs);
	}

	static TreeSet<String> names(String dir) {
		TreeSet<String> out = new TreeSet<String>();
		for (File f : files(dir))
			out.add(f.getName());
		return out;
	}

	static Fragment fragment(AppDriver app, String tag) {
		Fragment f = ((MainActivity) app.current()).getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, f);
		return f;
	}

	static View view(AppDriver app, String tag, int id) {
		View v = fragment(app, tag).getView().findViewById(id);
		assertNotNull(v);
		return v;
	}

	/** AppDriver spaces its taps as the app needs. */
	static void click(AppDriver app, View v) {
		app.click(v);
	}

	/** The title's drop-down: 0 by time, 1 by type, 2 by device. */
	static void show(AppDriver app, int item) {
		click(app, view(app, "ALARM", R.id.tv_top_title));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) find(popup.getContentView(), ListView.class);
		list.performItemClick(null, item, item);
		app.run(500);
	}

	static View find(View v, Class<?> type) {
		if (type.isInstance(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), type);
				if (f != null)
					return f;
			}
		return null;
	}

	/** The paths an adapter lists (each item a path, or '#'-joined paths). */
	static TreeSet<String> listed(AdapterView<?> v) {
		TreeSet<String> out = new TreeSet<String>();
		for (int i = 0; i < v.getAdapter().getCount(); i++) {
			Object item = v.getAdapter().getItem(i);
			String s = item instanceof com.welteren.c365.model.ImageBean ? ((com.welteren.c365.model.ImageBean) item).getImagePath() : String.valueOf(item);
			for (String p : s.split("#"))
				out.add(new File(p).getName());
		}
		return out;
	}

	/** The adapters listening for "select all". */
	static int selectAllReceivers() {
		return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("FileManagerByTimesFragment_SET_IMAGE_SELECTALL_SUCCESS")).size();
	}

	static void confirm(AppDriver app) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.run(300);
	}

	/** Taps a view and returns what it asked Android to share. */
	static Intent share(AppDriver app, View button) {
		LiveViewTest.pause();
		while (shadowOf(app.current()).getNextStartedActivity() != null)
			;
		click(app, button);
		Intent chooser = null;
		for (Intent i; (i = shadowOf(app.current()).getNextStartedActivity()) != null;)
			if (Intent.ACTION_CHOOSER.equals(i.getAction()))
				chooser = i;
		assertNotNull(chooser);
		return (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	static TreeSet<String> streams(Intent send) {
		TreeSet<String> out = new TreeSet<String>();
		List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		if (uris == null)
			uris = Arrays.asList((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM));
		for (Uri u : uris) {
			assertTrue(u.getPath(), new File(u.getPath()).isFile());
			out.add(new File(u.getPath()).getName());
		}
		return out;
	}

	@Test
	public void byTimeTypeAndDeviceListShareExportAndDelete() throws Exception {
		AppDriver app = liveThenFiles(1, 1000);
		TreeSet<String> shots = names(MediaManager.SCREEN_SHOT_PATH);
		TreeSet<String> videos = names(MediaManager.RECORD_VIDEO_PATH);
		assertEquals(2, shots.size());
		assertEquals(1, videos.size());
		String video = videos.first();
		String thumb = shots.first().contains("_video_") ? shots.first() : shots.last();
		String image = shots.first().contains("_video_") ? shots.last() : shots.first();
		assertTrue(thumb.endsWith("_video_" + video + ".jpg"));
		// by time: one group of today with the snapshot and the recording's thumbnail
		ListView byTime = (ListView) view(app, "FILETIME", R.id.datalist);
		assertEquals(1, byTime.getAdapter().getCount());
		assertEquals(shots, listed(byTime));
		// by type: the snapshot on the images page, the thumbnail on the videos page
		show(app, 1);
		assertEquals(new TreeSet<String>(Arrays.asList(image)), listed((GridView) find(fragment(app, "FILETYPE").getView(), GridView.class)));
		ViewPager pager = (ViewPager) view(app, "FILETYPE", R.id.viewPager);
		app.click(view(app, "FILETYPE", R.id.ll_video));
		View videoPage = ((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView();
		assertEquals(new TreeSet<String>(Arrays.asList(thumb)), listed((GridView) videoPage.findViewById(R.id.gridview_photos)));
		// by device: the camera's row; share all sends the snapshot and the recording as files
		show(app, 2);
		ListView devices = (ListView) view(app, "DEVICEFRAGMENT", R.id.list_view_video);
		assertEquals(1, devices.getAdapter().getCount());
		// the camera's row: its snapshot and the recording's thumbnail, under the camera's name
		devices.performItemClick(devices.getChildAt(0), 0, 0);
		app.run(300);
		ListView detail = (ListView) view(app, "DEVICEFRAGMENT", R.id.datalist);
		assertEquals(shots, listed(detail));
		assertEquals(CAM, ((TextView) detail.getChildAt(0).findViewById(R.id.deviceName)).getText().toString());
		click(app, view(app, "ALARM", R.id.iv_left_back));
		click(app, view(app, "ALARM", R.id.iv_right_back));
		click(app, view(app, "DEVICEFRAGMENT", R.id.ll_multi_photo_device));
		Intent send = share(app, view(app, "DEVICEFRAGMENT", R.id.ll_share_photo_device));
		assertEquals(new TreeSet<String>(Arrays.asList(image, video)), streams(send));
		assertFalse(send.getType().startsWith("audio"));
		// by time: select all, export copies them to the album, delete removes them with the recording
		int receivers = selectAllReceivers();
		show(app, 0);
		click(app, view(app, "ALARM", R.id.iv_right_back));
		click(app, view(app, "FILETIME", R.id.ll_multi_photo));
		// shown again and in edit mode, the list's grids replace their adapters, and the old ones stop listening
		assertEquals(receivers, selectAllReceivers());
		click(app, view(app, "FILETIME", R.id.ll_export_photo));
		confirm(app);
		assertEquals(new TreeSet<String>(Arrays.asList(image, video)), names(MediaManager.ALBUM_PATH));
		assertEquals(getString(R.string.export_files_success), ShadowToast.getTextOfLatestToast());
		click(app, view(app, "FILETIME", R.id.ll_del_photo));
		confirm(app);
		assertEquals(new TreeSet<String>(), names(MediaManager.SCREEN_SHOT_PATH));
		assertEquals(new TreeSet<String>(), names(MediaManager.RECORD_VIDEO_PATH));
		assertEquals(View.VISIBLE, view(app, "FILETIME", R.id.no_photo_layout).getVisibility());
	}

	/** In the start's native graphics (StartApp), where the pages decode the files as a phone would. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void imagePagerSwipesSharesAndDeletes() throws Exception {
		AppDriver app = liveThenFiles(2, 0);
		List<String> shots = new ArrayList<String>(names(MediaManager.SCREEN_SHOT_PATH));
		assertEquals(2, shots.size());
		ListView byTime = (ListView) view(app, "FILETIME", R.id.datalist);
		GridView grid = (GridView) byTime.getChildAt(0).findViewById(R.id.gridview_photos);
		LiveViewTest.pause();
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		app.run(1000);
		ImagePagerActivity pager = app.current(ImagePagerActivity.class);
		TextView indicator = (TextView) pager.findViewById(R.id.indicator);
		assertEquals(getString(R.string.viewpager_indicator, 1, 2), indicator.getText().toString());
		ViewPager vp = (ViewPager) pager.findViewById(R.id.pager);
		vp.setCurrentItem(1);
		app.run(500);
		assertEquals(getString(R.string.viewpager_indicator, 2, 2), indicator.getText().toString());
		String second = new File(String.valueOf(((List<?>) pager.getIntent().getSerializableExtra("image_urls")).get(1))).getName();
		assertEquals(new TreeSet<String>(Arrays.asList(second)), streams(share(app, pager.findViewById(R.id.ll_share_photo))));
		click(app, pager.findViewById(R.id.ll_del_photo));
		confirm(app);
		assertFalse(names(MediaManager.SCREEN_SHOT_PATH).contains(second));
		assertEquals(1, names(MediaManager.SCREEN_SHOT_PATH).size());
		assertEquals(getString(R.string.viewpager_indicator, 1, 1), indicator.getText().toString());
		app.back();
		app.current(MainActivity.class);
		assertEquals(new TreeSet<String>(names(MediaManager.SCREEN_SHOT_PATH)), listed((ListView) view(app, "FILETIME", R.id.datalist)));
	}

	@Test
	public void localRecordingPlaysPausesSeeksAndCaptures() throws Exception {
		AppDriver app = liveThenFiles(0, 3000);
		ListView byTime = (ListView) view(app, "FILETIME", R.id.datalist);
		GridView grid = (GridView) byTime.getChildAt(0).findViewById(R.id.gridview_photos);
		LiveViewTest.pause();
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		app.run(500);
		final MP4PlayActivity player = app.current(MP4PlayActivity.class);
		final SeekBar bar = (SeekBar) player.findViewById(R.id.local_playback_progressbar);
		final SingleMonitor monitor = (SingleMonitor) player.findViewById(R.id.local_playback_video);
		java.lang.reflect.Field bitmap = SingleMonitor.class.getDeclaredField("mBitmap");
		bitmap.setAccessible(true);
		app.until(() -> bitmap.get(monitor) != null && bar.getProgress() >= 1, 5000);
		assertEquals(640, ((android.graphics.Bitmap) bitmap.get(monitor)).getWidth());
		// pause: the position stays
		click(app, player.findViewById(R.id.local_playback_controlbar_play));
		int at = bar.getProgress();
		app.run(1000);
		assertEquals(at, bar.getProgress());
		// back to the start and on: the position shown is the start's
		bar.setProgress(0);
		shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		click(app, player.findViewById(R.id.local_playback_controlbar_play));
		Thread.sleep(300);
		app.run(200);
		assertEquals(0, bar.getProgress());
		assertEquals("00:00", ((TextView) player.findViewById(R.id.local_playback_progress_text)).getText().toString());
		// a still of the frame shown
		click(app, player.findViewById(R.id.local_playback_controlbar_capture));
		File dir = stills();
		app.until(() -> files(dir.getPath()).size() == 1, 3000);
		java.awt.image.BufferedImage jpeg = javax.imageio.ImageIO.read(files(dir.getPath()).get(0));
		assertEquals(640, jpeg.getWidth());
		assertEquals(360, jpeg.getHeight());
		// delete: the recording and its thumbnail go, and the list by time follows
		click(app, player.findViewById(R.id.mp4_play_delete));
		confirm(app);
		app.until(() -> app.current() instanceof MainActivity, 3000);
		assertEquals(new TreeSet<String>(), names(MediaManager.RECORD_VIDEO_PATH));
		app.until(() -> ((ListView) view(app, "FILETIME", R.id.datalist)).getAdapter().getCount() == 0, 3000);
	}

	static String getString(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}
}
