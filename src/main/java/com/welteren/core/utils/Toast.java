package com.welteren.core.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Short and long toasts from a text or a string resource. Callable from any thread: off the main
 * thread the toast is posted to it.
 */
public class Toast {

	public static void makeShort(Context context, String text) {
		show(context, text, android.widget.Toast.LENGTH_SHORT);
	}

	public static void makeShort(Context context, int resId) {
		show(context, context.getString(resId), android.widget.Toast.LENGTH_SHORT);
	}

	public static void makeLong(Context context, String text) {
		show(context, text, android.widget.Toast.LENGTH_LONG);
	}

	private static void show(final Context context, final String text, final int duration) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			android.widget.Toast.makeText(context, text, duration).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					android.widget.Toast.makeText(context, text, duration).show();
				}
			});
		}
	}
}
