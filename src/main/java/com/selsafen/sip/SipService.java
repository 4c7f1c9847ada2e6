/*
 * Does nothing when started except return START_STICKY, so the system restarts it if killed, and
 * it cannot be bound.
 */
package com.selsafen.sip;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// Keeps the app's process alive while the SIP engine runs
public class SipService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
