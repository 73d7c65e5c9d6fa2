package com.welteren.gcd10000.activity;

import static com.welteren.gcd10000.Older.NVR_N;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.welteren.c365.LiveViewTest;
import com.welteren.core.ui.widget.calendar.CalendarAdapter;
import com.welteren.gcd10000.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Locale;

import standin.camera.CameraServer;
import standin.start.AppDriver;

/** Playback tab: a camera's recordings of a chosen day and channel on the time line, played from where the line is let go. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackActivityTest {

	/** The app ends with the test, as its process would: a live view left open would close the next test's streams. */
	@After
	public void end() {
		AppDriver.end();
	}

	/** The calendar dialog's cell of a day of the shown month. */
	static int cell(GridView grid, int day) {
		CalendarAdapter days = (CalendarAdapter) grid.getAdapter();
		for (int p = 0; p < days.getCount(); p++)
			if (days.getStartPositon() <= p + 7 && p <= days.getEndPosition() - 7
					&& days.getDateByClickItem(p).split("\\.")[0].equals(String.valueOf(day)))
				return p;
		throw new AssertionError("no day " + day);
	}

	static TextView dayText(GridView grid, int day) {
		return (TextView) grid.getAdapter().getView(cell(grid, day), null, grid).findViewById(R.id.tvtext);
	}

	/** Taps a day of the shown month in the calendar dialog. */
	static void pickDay(AppDriver app, GridView grid, int day) {
		int p = cell(grid, day);
		View v = grid.getChildAt(p - grid.getFirstVisiblePosition());
		grid.performItemClick(v != null ? v : grid.getAdapter().getView(p, null, grid), p, p);
		app.run(300);
	}

	@Test
	public void recordingsOfAChosenDayAndChannelPlayFromTheTimeLine() throws Exception {
		AppDriver app = OlderApp.home("playback@example.com", NVR_N, "Vault");
		app.click(R.id.ll_tab_video);
		OlderApp.tapRow(app, R.id.lv_playback_device, app.current().getString(R.string.device_name_info, "Vault"));
		final PlaybackActivity pb = app.current(PlaybackActivity.class);
		app.until(() -> pb.records.size() == 2, 5000); // today's

		app.click(R.id.tv_playback_date);
		// the month shown, its days with recordings marked
		// the calendar, whichever dialog came last
		final Dialog calendar = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.mydate_yearandmonth) != null).findFirst().get();
		final GridView grid = (GridView) calendar.findViewById(R.id.gridview);
		final String month = String.format(Locale.US, "%1$tY-%1$tm", Calendar.getInstance());
		app.until(() -> month.equals(((TextView) calendar.findViewById(R.id.mydate_yearandmonth)).getText().toString()), 5000);
		assertEquals(Color.RED, dayText(grid, 2).getCurrentTextColor());
		assertEquals(Color.RED, dayText(grid, 1).getCurrentTextColor());
		int none = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == 3 ? 4 : 3;
		assertEquals(Color.DKGRAY, dayText(grid, none).getCurrentTextColor());
		pickDay(app, grid, 1);
		assertTrue(((TextView) app.view(R.id.tv_playback_date)).getText().toString().endsWith("-01"));
		app.until(() -> pb.records.size() == 2 && !calendar.isShowing(), 5000);
		assertEquals("01", pb.records.get(0).getStart_time().substring(6, 8));

		app.click(R.id.tv_playback_channel);
		assertEquals(4, OlderApp.popupList(app).getAdapter().getCount());
		OlderApp.popupList(app).performItemClick(null, 1, 1);
		app.run(300);
		assertEquals(app.current().getString(R.string.channel_no, 2), ((TextView) app.view(R.id.tv_playback_channel)).getText().toString());
		app.until(() -> pb.records.size() == 2, 5000);

		// 8:04:48, inside the 08:00-08:10 recording
		LiveViewTest.touch(app.view(R.id.tv_time_line), 1000, 192);
		app.until(() -> {
			JSONObject play = CameraServer.start().playback(NVR_N);
			return play != null && play.getJSONArray("channels").toString().equals("[1]") && pb.monitor.m_yuvDatas != null;
		}, 10000);
		app.back();
		app.until(() -> CameraServer.start().playback(NVR_N) == null, 5000);
	}
}
