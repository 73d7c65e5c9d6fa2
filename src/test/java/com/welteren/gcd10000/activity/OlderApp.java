package com.welteren.gcd10000.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.gcd10000.Older;
import com.welteren.gcd10000.R;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import standin.start.AppDriver;

/** The older version as its user meets it: signed in, the account's cloud devices on Home. */
final class OlderApp {

	/** Starts from StartPageActivity signed in to account, whose devices (did, alias, ...) are all online on Home. */
	static AppDriver home(String account, String... didAlias) throws Exception {
		Older.standIns();
		for (int i = 0; i < didAlias.length; i += 2)
			Older.cloudDevice(account, didAlias[i], "123456", didAlias[i + 1]);
		final AppDriver app = Older.start(account);
		// a camera the last test's app let go of is reported offline once: refresh as the user would
		long start = System.currentTimeMillis(), refreshed = 0;
		for (int i = 1; i < didAlias.length; i += 2) {
			while (!app.screenText().contains(didAlias[i] + "\nOnline")) {
				if (app.screenText().contains(didAlias[i] + "\nOffline") && System.currentTimeMillis() - refreshed > 5500) {
					app.click(R.id.left_operate);
					refreshed = System.currentTimeMillis();
				}
				app.run(200);
				if (System.currentTimeMillis() - start > 15000) throw new AssertionError(app.screenText());
			}
		}
		return app;
	}

	/** Runs the app while ms of real time pass (the cameras and the app's threads keep real time). */
	static void waitReal(AppDriver app, long ms) {
		final long end = System.currentTimeMillis() + ms;
		app.until(() -> System.currentTimeMillis() >= end, ms + 5000);
	}

	/** The row of a list that shows this text. */
	static View row(AppDriver app, int listId, String text) {
		ViewGroup list = (ViewGroup) app.view(listId);
		for (int i = 0; i < list.getChildCount(); i++)
			if (shows(list.getChildAt(i), text)) return list.getChildAt(i);
		throw new AssertionError("no row " + text);
	}

	/** Taps the row of a ListView that shows this text. */
	static void tapRow(AppDriver app, int listId, String text) {
		ListView list = (ListView) app.view(listId);
		View row = row(app, listId, text);
		int p = list.getPositionForView(row);
		list.performItemClick(row, p, list.getItemIdAtPosition(p));
		app.run(600);
	}

	static boolean shows(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	/** The list of the popup shown last (a quality menu, a channel list). */
	static ListView popupList(AppDriver app) {
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.current().getSystemService(Context.WINDOW_SERVICE))).getViews();
		for (int i = views.size() - 1; i >= 0; i--) {
			ListView lv = find(views.get(i));
			if (lv != null) return lv;
		}
		throw new AssertionError("no popup list");
	}

	static ListView find(View v) {
		if (v instanceof ListView) return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView lv = find(((ViewGroup) v).getChildAt(i));
				if (lv != null) return lv;
			}
		return null;
	}
}
