package com.welteren.c365.util;

import android.util.Log;

/**
 * Info logging under a tag or a class's simple name.
 */
public class LogManager {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void i(Class<?> clazz, String msg) {
		Log.i(clazz.getSimpleName(), msg);
	}
}
