package com.welteren.gcd10000.core.wifi;

import android.os.Handler;

/**
 * Runs one Wi-Fi provisioning exchange (WifiThread) at a time. The reply goes to the handler as
 * what 162, the end as what 161.
 */
public class WifiManager {

	private static WifiManager manager = null;

	private WifiThread wifiThread;
	private Handler handler;
	private WifiData wifiData;
	private long searchTime = 10 * 1000;

	private WifiManager() {
	}

	public static synchronized WifiManager getInstance() {
		if (manager == null) {
			manager = new WifiManager();
		}
		return manager;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setWifiData(WifiData wifiData) {
		this.wifiData = wifiData;
	}

	public void setSearchTime(long time) {
		this.searchTime = time;
	}

	/**
	 * Starts sending the current WifiData unless an exchange is already running.
	 */
	public synchronized void shaking() {
		if (wifiThread != null) {
			return;
		}
		wifiThread = new WifiThread(handler, wifiData);
		wifiThread.setSearchTime(searchTime);
		wifiThread.start();
	}

	public synchronized void stopShaking() {
		if (wifiThread != null) {
			wifiThread.killThread();
			wifiThread = null;
		}
	}
}
