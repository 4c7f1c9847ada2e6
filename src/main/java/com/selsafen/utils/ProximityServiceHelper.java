/*
 * Keeps one proximity screen-off wake lock in a static field: startService releases any lock still
 * held and acquires a new one, and stopService releases it.
 */
package com.selsafen.utils;

import android.content.Context;
import android.os.PowerManager;

// Turns the screen off while the phone is held to the ear, from a call's start to its end
public class ProximityServiceHelper {

	private static PowerManager.WakeLock screenOff;

	public static void startService(Context context) {
		// Releasing first means a second start never leaves the earlier lock held after the field
		// is overwritten.
		stopService(context);
		screenOff = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "SipCall:proximity");
		screenOff.acquire();
	}

	public static void stopService(Context context) {
		if (screenOff != null && screenOff.isHeld())
			screenOff.release();
	}
}
