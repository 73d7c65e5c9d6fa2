package com.welteren.gcd10000.global;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The signed-in user, as the login stored it.
 */
public class NpcCommon {

	/** The user's id (default preference USER_ID); it names the user's folders and database rows. */
	public static String getUserID(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("USER_ID", "");
	}
}
