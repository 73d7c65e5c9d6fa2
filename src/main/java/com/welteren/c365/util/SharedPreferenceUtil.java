/*
 * Stores a list of strings in the default SharedPreferences as a size key plus one key per index,
 * and reads it back in the same order.
 */
package com.welteren.c365.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class SharedPreferenceUtil {

	/** WIFI分隔符**/
	public final static String WIFI_SPLIT = "_apwifi";

	public final static String WIFILISTS = "wifiLists_";
	/**WIFI列表个数**/
	public final static String WIFILIST_SIZE = (WIFILISTS + "size");

	/**
	 * 保存WIFI列表
	 * @param context
	 * @param wifiLists
	 * @return boolean
	 */
	public static boolean saveArray(Context context, List<String> wifiLists){
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// ["A","B"] writes wifiLists_size=2, wifiLists_0="A" and wifiLists_1="B". Index keys above
		// the new size, left from a longer earlier list, stay stored, but loadArray never reads
		// them.
		editor.putInt(WIFILIST_SIZE, wifiLists.size());  
		for(int i=0;i<wifiLists.size();i++){
			editor.remove(WIFILISTS + i);
			editor.putString(WIFILISTS + i, wifiLists.get(i));
		}
		// commit writes synchronously and returns whether the write succeeded.
		return editor.commit();
	}

	/**
	 * 加载之前保存过的WIFI列表
	 * @param context
	 * @return List<String>
	 */
	public static List<String> loadArray(Context context){
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		int size = sharedPreferences.getInt(WIFILIST_SIZE, 0);
		List<String> wifiLists = new ArrayList<String>();
		for(int i=0;i<size;i++){
			// A missing index key adds a null entry, so the list length always equals the stored
			// size.
			wifiLists.add(sharedPreferences.getString(WIFILISTS + i, null));
		}
		return wifiLists;
	}

}
