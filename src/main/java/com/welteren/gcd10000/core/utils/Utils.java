package com.welteren.gcd10000.core.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * Small helpers of the device engine.
 */
public class Utils {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Four bytes, lowest first: 0xFF0001A3 gives A3 01 00 FF.
	 */
	public static byte[] intToByteArrayLittle(int value) {
		byte[] data = new byte[4];
		data[0] = (byte) (value & 0xff);
		data[1] = (byte) ((value >> 8) & 0xff);
		data[2] = (byte) ((value >> 16) & 0xff);
		data[3] = (byte) ((value >> 24) & 0xff);
		return data;
	}

	/**
	 * level is an android.util.Log priority, e.g. Log.ERROR (6).
	 */
	public static void showLog(int level, String tag, String msg) {
		Log.println(level, tag, msg == null ? "null" : msg);
	}

	public static void showLog(int level, String tag, String msg, Throwable tr) {
		Log.println(level, tag, (msg == null ? "null" : msg) + '\n' + Log.getStackTraceString(tr));
	}

	/**
	 * Folder of the app's files of one kind ("Image" or "Video") for one device, ending in '/'.
	 */
	public static String getImageOrVideoPath(Context context, String type, String did) {
		File dir = context.getExternalFilesDir(type);
		if (dir == null) {
			dir = new File(context.getFilesDir(), type);
		}
		return dir.getAbsolutePath() + "/" + did + "/";
	}
}
