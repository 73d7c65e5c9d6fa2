package com.welteren.c365.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetworkUtils {
	public static final String AP_NAME = "ZWAP_";

	public static String getWifiName(Context context){
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifiManager.getWifiState();
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		// 去掉SSID两端的引号
		String wifiId = wifiInfo != null ? wifiInfo.getSSID() : null;
		// getSSID wraps the name in double quotes, which are dropped here: "\"Home\"" becomes
		// Home. A value without the quotes is returned as it is.
		if (wifiId != null && wifiId.length() >= 2 && wifiId.startsWith("\"") && wifiId.endsWith("\"")) {
			return wifiId.substring(1, wifiId.length()-1);
		}
		return wifiId;
	}
}
