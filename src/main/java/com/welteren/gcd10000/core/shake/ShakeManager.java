package com.welteren.gcd10000.core.shake;

import android.os.Handler;

/**
 * Runs one LAN search (ShakeThread) at a time. Results go to the handler as what 18 (JSON text),
 * the end as what 17. The broadcast address comes from the system property "lan.broadcast"
 * (default 255.255.255.255) until setAddress changes it.
 */
public class ShakeManager {

	private static ShakeManager manager = null;

	private ShakeThread shakeThread;
	private Handler handler;
	private long searchTime = 10 * 1000;
	private String address = System.getProperty("lan.broadcast", "255.255.255.255");

	private ShakeManager() {
	}

	public static synchronized ShakeManager getInstance() {
		if (manager == null) {
			manager = new ShakeManager();
		}
		return manager;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setSearchTime(long time) {
		this.searchTime = time;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * Starts a search; false when one is already running.
	 */
	public synchronized boolean shaking() {
		if (shakeThread != null) {
			return false;
		}
		shakeThread = new ShakeThread(handler);
		shakeThread.setHandler(handler);
		shakeThread.setSearchTime(searchTime);
		shakeThread.setAddress(address);
		shakeThread.start();
		return true;
	}

	public synchronized boolean isShaking() {
		return shakeThread != null;
	}

	public synchronized void stopShaking() {
		if (shakeThread != null) {
			shakeThread.killThread();
			shakeThread = null;
		}
	}
}
