/*
 * Sends a push text as a broadcast under a fixed action, with the text in the "message" extra, so
 * any receiver registered for that action can read it.
 */
package com.obnorix;

import android.content.Context;
import android.content.Intent;

/**
 * Passes push texts to the screen that listens (HomeScreenActivity).
 */
public final class CommonUtilities {
	static final String DISPLAY_MESSAGE_ACTION = "com.androidhive.pushnotifications.DISPLAY_MESSAGE";
	static final String EXTRA_MESSAGE = "message";

	/**
	 * Package-private, so only code in com.obnorix can call it.
	 */
	static void displayMessage(Context context, String message) {
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra(EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
	}
}
