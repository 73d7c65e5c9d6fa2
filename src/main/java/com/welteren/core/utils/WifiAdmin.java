/*
 * Wraps the application's WifiManager to scan, find a saved network by SSID, classify a scan
 * result's security and build and join a network. A usual order is startScan, getWifiList,
 * getEncryptionMethod on the chosen result, isExsits, then createWifiInfo with that type and
 * addNetwork. SSIDs and keys are stored in double quotes, and lookups compare against that quoted
 * form.
 */
package com.welteren.core.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The phone's Wi-Fi: scans, saved networks, and joining a network by SSID and password.
 * Encryption methods: 0 open, 1 WEP, 2 WPA/WPA2 (PSK).
 */
public class WifiAdmin {

	public static final int TYPE_OPEN = 0;
	public static final int TYPE_WEP = 1;
	public static final int TYPE_WPA = 2;

	private WifiManager wifiManager;

	public WifiAdmin(Context context) {
		// The manager comes from the application context, so it is not tied to the lifetime of the
		// context that was passed in.
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public WifiManager getWifiManager() {
		return wifiManager;
	}

	public void startScan() {
		wifiManager.startScan();
	}

	public List<ScanResult> getWifiList() {
		return wifiManager.getScanResults();
	}

	/** The saved network of this SSID, null when there is none. */
	public WifiConfiguration isExsits(String ssid) {
		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		if (configs != null) {
			for (WifiConfiguration config : configs) {
				// Saved SSIDs carry quotes, so ssid Home matches a config whose SSID is
				// "\"Home\"".
				if (("\"" + ssid + "\"").equals(config.SSID)) {
					return config;
				}
			}
		}
		return null;
	}

	public int getEncryptionMethod(ScanResult result) {
		String caps = result.capabilities;
		// WPA is tested first, so WPA2 and mixed WPA/WEP capabilities count as WPA. A capabilities
		// string with neither, such as "[ESS]", is open.
		if (caps.contains("WPA")) {
			return TYPE_WPA;
		} else if (caps.contains("WEP")) {
			return TYPE_WEP;
		}
		return TYPE_OPEN;
	}

	public WifiConfiguration createWifiInfo(String ssid, String password, int type) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";
		if (type == TYPE_WPA) {
			config.preSharedKey = "\"" + password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		} else if (type == TYPE_WEP) {
			config.wepKeys[0] = "\"" + password + "\"";
			config.wepTxKeyIndex = 0;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		} else {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		return config;
	}

	/** Saves the network and joins it. */
	public void addNetwork(WifiConfiguration config) {
		// Passing true to enableNetwork disables the other saved networks, so the device tries
		// this one.
		int id = wifiManager.addNetwork(config);
		wifiManager.enableNetwork(id, true);
	}
}
