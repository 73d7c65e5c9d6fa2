/*
 * Reads one value from the application's manifest meta-data by key, through the PackageManager
 * entry for the app's own package. If that package lookup fails, the stack trace is printed, the
 * string variant returns null and the int variant returns 0.
 */
package com.welteren.c365.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class Tools {
	
	public static String getStringMetaData(Context context, String strKey){
		String strValue = null;
		ApplicationInfo appInfo;
		try {
			appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			strValue = appInfo.metaData.getString(strKey);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return strValue;
	}
	
	public static int getIntMetaData(Context context, String strKey){
		int nValue = 0;
		ApplicationInfo appInfo;
		try {
			appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			nValue = appInfo.metaData.getInt(strKey);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return nValue;
	}

}
