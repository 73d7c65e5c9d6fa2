/*
 * Tests the Album tab's per-device lists of files that the app itself would have saved, under
 * Robolectric. The test writes two JPEG snapshots and one recording for CAM into the paths
 * Utils.getImageOrVideoPath gives. It then opens the device's snapshots from the Album tab, pages
 * through them and deletes one in the image dialog. Next it opens the device's recordings, checks
 * the view intent a tap starts and deletes the recording with a long press. Each deletion is
 * checked both on disk and in the adapter's count.
 */
package com.welteren.gcd10000.activity;

import static com.welteren.gcd10000.Older.CAM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListView;

import com.welteren.gcd10000.R;
import com.welteren.gcd10000.utils.Utils;
import com.welteren.gcd10000.widget.MyImageViewDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import standin.start.AppDriver;

/** Album tab: a device's snapshots (pager, delete) and recordings (play, delete). */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

	/**
	 * Creates the device's image or video directory if needed and returns a File in it; the file
	 * itself is not created here.
	 */
	static File file(AppDriver app, String type, String name) throws Exception {
		File dir = new File(Utils.getImageOrVideoPath(app.current(), type, CAM));
		dir.mkdirs();
		return new File(dir, name);
	}

	/**
	 * Only taps the positive button of the latest alert; callers run the app for 300 ms
	 * afterwards.
	 */
	static void confirm() {
		AlertDialog ok = ShadowAlertDialog.getLatestAlertDialog();
		ok.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void snapshotsPagedAndDeletedRecordingsPlayedAndDeleted() throws Exception {
		AppDriver app = OlderApp.home("album@example.com", CAM, "Porch");
		// what the live view saved earlier
		File[] shots = {file(app, "Image", CAM + "_0_1000.jpg"), file(app, "Image", CAM + "_0_2000.jpg")};
		for (File f : shots)
			try (FileOutputStream out = new FileOutputStream(f)) {
				// Real 64 by 36 JPEGs are written so the grid and pager can decode them, while the
				// recording is only 64 zero bytes because its presence is all that is checked.
				Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
			}
		File clip = file(app, "Video", CAM + "_0_3000.mp4");
		try (FileOutputStream out = new FileOutputStream(clip)) {
			out.write(new byte[64]);
		}
		// The list row label is device_name_info formatted with the alias "Porch".
		String row = app.current().getString(R.string.device_name_info, "Porch");

		app.click(R.id.ll_tab_album);
		OlderApp.tapRow(app, R.id.lv_album_device, row);
		app.current(AlbumActivity.class);
		GridView grid = (GridView) app.view(R.id.gv_list_grid);
		assertEquals(2, grid.getAdapter().getCount());
		grid.performItemClick(grid.getChildAt(0), 0, 0); // newest first
		app.run(300);
		Dialog pager = ShadowDialog.getLatestDialog();
		assertTrue(pager instanceof MyImageViewDialog && pager.isShowing());
		assertEquals(2, ((ViewPager) pager.findViewById(R.id.viewer)).getAdapter().getCount());
		pager.findViewById(R.id.iv_delete_one).performClick();
		confirm();
		app.run(300);
		// Deleting page 0 removed the _2000 file, which matches the newest-first order.
		assertFalse(shots[1].exists());
		assertTrue(shots[0].exists());
		pager.dismiss();
		// The grid shows one item once the dialog is dismissed.
		assertEquals(1, grid.getAdapter().getCount());
		app.back();

		app.click(R.id.ll_video);
		OlderApp.tapRow(app, R.id.lv_video_device, row);
		VideoActivity videos = app.current(VideoActivity.class);
		ListView list = (ListView) app.view(R.id.lv_video_recode);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Tapping a recording starts an ACTION_VIEW intent whose data path is the clip's absolute
		// path.
		Intent play = shadowOf(videos).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(clip.getAbsolutePath(), play.getData().getPath());
		// The long-click listener is called directly, with the first child and position 0.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		confirm();
		app.run(300);
		assertFalse(clip.exists());
		assertEquals(0, list.getAdapter().getCount());
	}
}
