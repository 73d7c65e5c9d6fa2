/*
 * Stores and reads single int, boolean and string values in the private SharedPreferences file
 * named by ROOT, through one lazily created instance. Each put opens the file, writes one key and
 * commits before returning. Each get opens the file again and returns 0, false or an empty string
 * when the key is absent.
 */
package com.welteren.gcd10000.data;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionManager {
	
	private static SessionManager manager = null;
	public static final String ROOT = "welteren";
	public static final String IMG_WELCOME1 = "img_welcome1";
	public static final String IMG_WELCOME2 = "img_welcome2";
	public static final String IMG_WELCOME3 = "img_welcome3";
	public static final String MY_LOGO = "my_logo";
	
	private SessionManager() {
	}

	/**
	 * The method is already synchronized, so the inner check and lock repeat the same guard; the
	 * first caller creates the instance.
	 */
	public static synchronized SessionManager getInstance() {
		if (manager == null) {
			synchronized (SessionManager.class) {
				if (manager == null) {
					manager = new SessionManager();
				}
			}
		}
		return manager;
	}
	
	
	public void putValue(Context bootstrap,String valueName,Integer param){
		SharedPreferences session = bootstrap.getSharedPreferences(ROOT, bootstrap.MODE_PRIVATE);
		SharedPreferences.Editor editor = session.edit();
		editor.putInt(valueName, param);
		// commit writes synchronously on the calling thread, so a get made after it returns sees
		// the value.
		editor.commit(); 
	}
	
	public void putValue(Context bootstrap,String valueName,Boolean param){
		SharedPreferences session = bootstrap.getSharedPreferences(ROOT, bootstrap.MODE_PRIVATE);
		SharedPreferences.Editor editor = session.edit();
		editor.putBoolean(valueName, param);
		editor.commit(); 
	}
	
	public void putValue(Context bootstrap,String valueName,String param){
		SharedPreferences session = bootstrap.getSharedPreferences(ROOT, bootstrap.MODE_PRIVATE);
		SharedPreferences.Editor editor = session.edit();
		editor.putString(valueName, param);
		editor.commit(); 
	}
	
	
	public int getIntValue(Context bootstrap,String valueName){
		SharedPreferences session = bootstrap.getSharedPreferences(ROOT, bootstrap.MODE_PRIVATE);
		return session.getInt(valueName, 0);
	}
	
	public boolean getBooleanValue(Context bootstrap,String valueName){
		SharedPreferences session = bootstrap.getSharedPreferences(ROOT, bootstrap.MODE_PRIVATE);
		return session.getBoolean(valueName, false);
	}
	
	public String getStringValue(Context bootstrap,String valueName){
		SharedPreferences session = bootstrap.getSharedPreferences(ROOT, bootstrap.MODE_PRIVATE);
		return session.getString(valueName,"");
	}
}
