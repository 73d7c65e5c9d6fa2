package com.google.firebase.iid;

import java.security.SecureRandom;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/** Stand-in for Firebase's FirebaseInstanceId (not served here; FCM can't be reached): a random push token made once per install and kept in the app's preferences. */
public class FirebaseInstanceId {

	private static FirebaseInstanceId sInstance;
	private String mToken;

	public static synchronized FirebaseInstanceId getInstance() {
		if (sInstance == null)
			sInstance = new FirebaseInstanceId();
		return sInstance;
	}

	public synchronized String getToken() {
		if (mToken != null)
			return mToken;
		SharedPreferences prefs = null;
		try {
			Application app = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			if (app != null)
				prefs = app.getSharedPreferences("firebase_iid", Context.MODE_PRIVATE);
		} catch (Exception e) {
		}
		mToken = prefs == null ? null : prefs.getString("token", null);
		if (mToken == null) {
			byte[] b = new byte[32];
			new SecureRandom().nextBytes(b);
			StringBuilder sb = new StringBuilder();
			for (byte x : b)
				sb.append(String.format("%02x", x & 0xff));
			mToken = sb.toString();
			if (prefs != null)
				prefs.edit().putString("token", mToken).commit();
		}
		return mToken;
	}
}
