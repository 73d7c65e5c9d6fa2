package com.welteren.gcd10000.utils;

import android.app.ProgressDialog;
import android.content.Context;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.global.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Helpers of the older screens: the loading dialog, device error toasts, the files of a device,
 * and the recording-plan texts (the device keeps a day as 48 characters, two per hour).
 */
public class Utils {

	public static ProgressDialog loading(Context context, String message) {
		ProgressDialog pd = new ProgressDialog(context);
		pd.setMessage(message);
		pd.setCancelable(true);
		pd.show();
		return pd;
	}

	/** A toast for a device's answer other than "ok". */
	public static void errorMessage(Context context, String result) {
		if (Constants.CommandResult.AUTH_ERROR_USER.equals(result) || Constants.CommandResult.AUTH_ERROR_PWD.equals(result)
				|| Constants.CommandResult.AV_ERROR_AUTH_FAILURE.equals(result)) {
			Toast.makeShort(context, R.string.pwd_error);
		} else if (Constants.CommandResult.AV_ERROR_UNSUPPORT.equals(result)) {
			Toast.makeShort(context, R.string.device_unsupport);
		} else {
			Toast.makeShort(context, context.getString(R.string.operate_failed, String.valueOf(result)));
		}
	}

	public static boolean isZh(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		return locale.getLanguage().startsWith("zh");
	}

	/** The folder of a device's pictures ("Image") or recordings ("Video"), where the live view saves them. */
	public static String getImageOrVideoPath(Context context, String type, String did) {
		return com.welteren.gcd10000.core.utils.Utils.getImageOrVideoPath(context, type, did);
	}

	/** The files in dir ending in ext, newest first; flag 1 gives their full paths, else their names. */
	public static List<String> getImageOrVideoPath(String dir, int flag, String ext) {
		List<String> paths = new ArrayList<String>();
		File[] files = new File(dir).listFiles();
		if (files == null) {
			return paths;
		}
		Arrays.sort(files);
		for (int i = files.length - 1; i >= 0; i--) {
			if (files[i].isFile() && files[i].getName().endsWith(ext)) {
				paths.add(flag == 1 ? files[i].getAbsolutePath() : files[i].getName());
			}
		}
		return paths;
	}

	public static void sleepThread(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The label of an hour: 5 gives "05:00". */
	public static String convertRecordTime(int hour) {
		return String.format(Locale.US, "%02d:00", hour);
	}

	/** The hour of an "HH:mm" label. */
	public static int convertRecordNo(String time) {
		return Integer.parseInt(time.substring(0, time.indexOf(':')));
	}

	/** A day's plan with the hours from start up to end set to type. */
	public static String convertRecordTime(String day, String start, String end, String type) {
		StringBuilder sb = new StringBuilder(day);
		while (sb.length() < 48) {
			sb.append('0');
		}
		for (int i = convertRecordNo(start) * 2; i < convertRecordNo(end) * 2 && i < 48; i++) {
			sb.setCharAt(i, type.charAt(0));
		}
		return sb.toString();
	}

	/** 24 hour types (one a character) to the device's day of 48. */
	public static String convertMinuteTime(String hours) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < hours.length(); i++) {
			sb.append(hours.charAt(i)).append(hours.charAt(i));
		}
		return sb.toString();
	}

	/** The device's day of 48 to 24 hour types: the first half-hour of each hour. */
	public static String convertHourTime(String day) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < day.length(); i += 2) {
			sb.append(day.charAt(i));
		}
		return sb.toString();
	}
}
