/*
 * Forwards debug, error, info and verbose messages to android.util.Log under the given tag, and
 * passes the text through String.valueOf so a null message is written as the text null.
 */
package com.obnorix.custom;

import android.util.Log;

import com.obnorix.config.DebugOptions;

/**
 * Log wrapper: writes only when DebugOptions.ENABLE_LOG is set.
 */
public class ALog {
	public static void d(String tag, String msg) {
		if (DebugOptions.ENABLE_LOG) Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		if (DebugOptions.ENABLE_LOG) Log.e(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		if (DebugOptions.ENABLE_LOG) Log.i(tag, String.valueOf(msg));
	}

	public static void v(String tag, String msg) {
		if (DebugOptions.ENABLE_LOG) Log.v(tag, String.valueOf(msg));
	}
}
