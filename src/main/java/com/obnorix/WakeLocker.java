/*
 * Keeps at most one wake lock, in a static field: acquire releases any lock already held, then
 * creates and takes a new one, and release drops the lock and clears the field.
 */
package com.obnorix;

import android.content.Context;
import android.os.PowerManager;

/**
 * Wakes the device while a push message is handled.
 */
public abstract class WakeLocker {
	private static PowerManager.WakeLock sWakeLock;

	public static void acquire(Context context) {
		// Releasing first means a second acquire never leaves the earlier lock held with no
		// reference to it.
		release();
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		sWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "obnorix:WakeLock");
		sWakeLock.acquire();
	}

	public static void release() {
		if (sWakeLock != null) {
			sWakeLock.release();
		}
		sWakeLock = null;
	}
}
