/*
 * Stand-in for the GCM client library's GCMBaseIntentService (not served by any registry). Push
 * messages are handed to the app's callbacks when an intent reaches the service; nothing is
 * received from a server.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	public abstract void onError(Context context, String errorId);

	protected void onDeletedMessages(Context context, int total) {
	}

	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
			String regId = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			if (error != null) {
				onError(this, error);
			} else if (intent.getStringExtra("unregistered") != null) {
				GCMRegistrar.setRegistrationId(this, "");
				onUnregistered(this, intent.getStringExtra("unregistered"));
			} else if (regId != null) {
				GCMRegistrar.setRegistrationId(this, regId);
				onRegistered(this, regId);
			}
		} else if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
			onDeletedMessages(this, intent.getIntExtra("total_deleted", 0));
		} else {
			// Any action other than registration reaches this branch, while the library passes on
			// only intents whose action is com.google.android.c2dm.intent.RECEIVE.
			onMessage(this, intent);
		}
	}
}
