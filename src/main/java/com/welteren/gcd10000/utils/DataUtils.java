/*
 * Turns a handler Message into a status string and shows a toast for error cases. It reads msg.obj
 * as JSON with "code" and "data" fields. It returns either the data or one of the marker strings
 * "-2", "-1" or "0".
 */
package com.welteren.gcd10000.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Message;
import android.util.Log;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;

import org.json.JSONObject;

public class DataUtils {

	private static final String TAG = DataUtils.class.getSimpleName();

	public static String alert(Context context, Message msg) {
		String data = "";
		Resources resources = context.getResources();
		// A what of -1 returns "-2" after a toast, without parsing the message.
		if (msg.what == -1) {
			Toast.makeShort(context, resources.getString(R.string.server_data_exception));
			return "-2";
		}
		try {
			// A null obj, invalid JSON or a missing key throws here or below, and the catch turns
			// that into "0".
			String result = msg.obj.toString();
			JSONObject obj = new JSONObject(result);
			String code = obj.getString("code");
			data = obj.getString("data");
			// Worked cases: code "-1" returns "-2". Code "1" with data "1" shows param_error and
			// returns "-1". Code "1" with data "abc" returns "abc".
			if ("-1".equals(code)) {
				Toast.makeShort(context, resources.getString(R.string.data_exception));
				data = "-2";
			} else if ("1".equals(code)) {
				if ("1".equals(data)) {
					Toast.makeShort(context, resources.getString(R.string.param_error));
					data = "-1";
				}
			} else {
				if ("0".equals(data)) {
					data = "0";
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
			data = "0";
		}
		return data;
	}
}
