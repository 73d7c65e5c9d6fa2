/*
 * Robolectric tests of remote playback, reached from the app's start through the playback menu.
 * They check that the calendar marks the camera's recording days, that a chosen recording plays
 * and passes speed, pause and seek on to the camera, and that a channel and time chosen on the
 * playback screen start playback at that time. Each check reads CameraServer.playback(CAM), which
 * is null when no playback is open. Launch, menu taps, channel picking, pauses and touches reuse
 * LiveViewTest's helpers, and each test ends with AppDriver.end().
 */
package com.welteren.c365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TimePicker;

import com.ixnovia.calendar.CalendarView;
import com.ixnovia.calendar.DateWidgetDayCell;
import com.welteren.c365.activity.AddSingleChannelActivity;
import com.welteren.c365.activity.AddSingleChannelByPlayBackActivity;
import com.welteren.c365.activity.ChoosePlayBackActivity;
import com.welteren.c365.activity.MainActivity;
import com.welteren.c365.activity.RemotePlaybackActivity;
import com.welteren.c365.view.RuleView;
import com.welteren.gcd10000.core.device.custom.Monitor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TreeSet;

import standin.camera.CameraServer;
import standin.start.AppDriver;

/** Remote playback (menu "Playback") of the camera stand-in's recordings, from the product's start. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	/** The app ends with the test, as its process would: a live view left open would close the next test's streams. */
	@After
	public void end() {
		AppDriver.end();
	}

	/**
	 * The same camera id that LiveViewTest registers.
	 */
	static final String CAM = LiveViewTest.CAM;

	@BeforeClass
	public static void camera() {
		CameraServer.start();
	}

	/** Device list -> menu "Playback" -> its calendar button -> a channel of the camera picked there. */
	static AppDriver calendar() {
		AppDriver app = LiveViewTest.devices(CAM);
		LiveViewTest.menu(app, 3);
		// The playback fragment's right-hand header button opens RemotePlaybackActivity, whose
		// select button leads to the channel list.
		click(app, view(app, R.id.iv_right_back));
		app.current(RemotePlaybackActivity.class);
		app.click(R.id.bt_to_select);
		ExpandableListView list = (ExpandableListView) app.current(AddSingleChannelActivity.class).findViewById(R.id.ex_listview_channels);
		LiveViewTest.pick(list, CAM, 0);
		app.run(1000);
		app.current(RemotePlaybackActivity.class);
		return app;
	}

	/** The days of the month shown that the calendar marks as having recordings. */
	static TreeSet<Integer> marked(AppDriver app) {
		CalendarView cv = (CalendarView) app.view(R.id.calendarview);
		TreeSet<Integer> days = new TreeSet<Integer>();
		for (DateWidgetDayCell cell : cells(cv, new ArrayList<DateWidgetDayCell>()))
			if (cell.getRecord() && cell.iDateMonth + 1 == cv.getCurrentMonth())
				days.add(cell.iDateDay);
		return days;
	}

	/**
	 * Walks the view tree depth first and collects every day cell into out.
	 */
	static List<DateWidgetDayCell> cells(View v, List<DateWidgetDayCell> out) {
		if (v instanceof DateWidgetDayCell)
			out.add((DateWidgetDayCell) v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				cells(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	/** The camera stand-in's recording days of this month (cameras.properties records.days). */
	static TreeSet<Integer> recordingDays() {
		// Days 1 and 2 plus today; the TreeSet removes the duplicate when today is day 1 or 2.
		return new TreeSet<Integer>(Arrays.asList(1, 2, Calendar.getInstance().get(Calendar.DAY_OF_MONTH)));
	}

	@Test
	public void calendarMarksTheCamerasRecordingDaysAndArrowsQueryAgain() {
		final AppDriver app = calendar();
		app.until(() -> recordingDays().equals(marked(app)), 10000);
		// next month: the camera has none; back: asked again, the days come back
		app.click(R.id.iv_next_month);
		app.run(2000);
		assertEquals(new TreeSet<Integer>(), marked(app));
		app.click(R.id.iv_previous_month);
		app.until(() -> recordingDays().equals(marked(app)), 10000);
		app.click(R.id.iv_previous_year);
		app.run(2000);
		assertEquals(new TreeSet<Integer>(), marked(app));
		app.click(R.id.iv_next_year);
		app.until(() -> recordingDays().equals(marked(app)), 10000);
	}

	@Test
	public void recordingOfTheChosenDayPlaysWithPauseSpeedAndSeek() throws Exception {
		final AppDriver app = calendar();
		app.until(() -> recordingDays().equals(marked(app)), 10000);
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		// Here the month comparison is zero-based on both sides, so only today's cell in the
		// current month is clicked.
		for (DateWidgetDayCell cell : cells(app.view(R.id.calendarview), new ArrayList<DateWidgetDayCell>()))
			if (cell.iDateDay == today && cell.iDateMonth == Calendar.getInstance().get(Calendar.MONTH))
				click(app, cell);
		app.click(R.id.bt_next_play);
		app.current(MainActivity.class);
		// the day's two recordings (cameras.properties records.times)
		final ListView list = (ListView) view(app, R.id.frag_playback_lv);
		// The day has two recordings, and the first is listed as "08:00:00 - 08:10:00".
		app.until(() -> list.getAdapter().getCount() == 2, 10000);
		assertEquals("08:00:00 - 08:10:00", list.getAdapter().getItem(0));
		list.performItemClick(list.getChildAt(0), 0, 0);
		final Monitor m = (Monitor) view(app, R.id.frag_playback_monitor);
		app.until(() -> m.m_yuvDatas != null && view(app, R.id.frag_playback_progress).getVisibility() == View.GONE, 20000);
		assertEquals(640, m.m_width);
		assertNotNull(playback());
		// The camera must be playing channel 0 only.
		assertEquals(new org.json.JSONArray("[0]").toString(), playback().getJSONArray("channels").toString());
		// speed, pause and seek reach the camera
		click(app, view(app, R.id.frag_playback_speed));
		// One tap on the speed button must set the camera's speed to 2.
		app.until(() -> playback().getDouble("speed") == 2, 5000);
		click(app, view(app, R.id.frag_playback_pause));
		app.until(() -> playback().getBoolean("paused"), 5000);
		final RuleView rule = (RuleView) view(app, R.id.frag_playback_rule);
		// The rule is drawn once onto a bitmap before its middle time is read. Math.max keeps both
		// sizes at least 1, because Bitmap.createBitmap rejects a zero width or height.
		rule.draw(new Canvas(Bitmap.createBitmap(Math.max(1, rule.getWidth()), Math.max(1, rule.getHeight()), Bitmap.Config.ARGB_8888)));
		long before = rule.getMiddleTimeByLong();
		// Dragging from x 200 to 100 moves the rule's middle time later, and the camera's position
		// must then equal exactly that time.
		LiveViewTest.touch(rule, 200, 100);
		final long to = rule.getMiddleTimeByLong();
		assertTrue(to > before);
		app.until(() -> playback().getLong("pos") == to, 5000);
		// close: the camera stops
		click(app, view(app, R.id.frag_playback_close));
		app.until(() -> playback() == null, 5000);
	}

	@Test
	public void aChannelAndTimeChosenOnThePlaybackScreenPlayFromThere() throws Exception {
		final AppDriver app = LiveViewTest.devices(CAM);
		LiveViewTest.menu(app, 3);
		click(app, view(app, R.id.frag_playback_channel));
		ExpandableListView list = (ExpandableListView) app.current(AddSingleChannelByPlayBackActivity.class).findViewById(R.id.ex_listview_channels);
		LiveViewTest.pick(list, CAM, 0);
		app.run(1000);
		Calendar at = Calendar.getInstance();
		ChoosePlayBackActivity choose = app.current(ChoosePlayBackActivity.class);
		((DatePicker) choose.findViewById(R.id.choose_playback_date)).updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
		TimePicker time = (TimePicker) choose.findViewById(R.id.choose_playback_time);
		time.setCurrentHour(8);
		time.setCurrentMinute(5);
		LiveViewTest.pause();
		app.click(R.id.choose_playback_ok);
		app.current(MainActivity.class);
		// The expected start is today at 08:05:00.000 in milliseconds; the camera position must
		// fall in [from, from + 60000).
		at.set(Calendar.HOUR_OF_DAY, 8);
		at.set(Calendar.MINUTE, 5);
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		final long from = at.getTimeInMillis();
		final Monitor m = (Monitor) view(app, R.id.frag_playback_monitor);
		app.until(() -> m.m_yuvDatas != null, 20000);
		long pos = playback().getLong("pos");
		assertTrue(pos + " from " + from, pos >= from && pos < from + 60000);
		// closed as a user leaves it: the engine's playback state would outlive this test
		click(app, view(app, R.id.frag_playback_close));
		app.until(() -> playback() == null, 5000);
	}

	/**
	 * Calls CameraServer.start() to get the server, then returns CAM's playback state, which is
	 * null when no playback is open.
	 */
	static JSONObject playback() {
		return CameraServer.start().playback(CAM);
	}

	/** A view of the playback screen (other menu screens have views with the same ids). */
	static View view(AppDriver app, int id) {
		// The fragment tagged "REMOTE" holds the playback screen; if it is missing, this line
		// throws before the assertion.
		View v = ((MainActivity) app.current()).getSupportFragmentManager().findFragmentByTag("REMOTE").getView().findViewById(id);
		assertNotNull(v);
		return v;
	}

	/**
	 * Waits out the double-tap window before clicking a view directly.
	 */
	static void click(AppDriver app, View v) {
		LiveViewTest.pause();
		app.click(v);
	}
}
