package com.welteren.erp.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Background service the application starts at launch (started, never bound). Nothing in the app
 * sends it work.
 */
public class WelterenService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}
}
