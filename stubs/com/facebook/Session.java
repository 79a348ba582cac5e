/*
 * Stand-in for the Facebook SDK 3.x Session (sign-in service, not rebuilt). There is no Facebook
 * here, so no session ever opens: an open attempt ends in CLOSED_LOGIN_FAILED and the callback
 * hears it. isLowVersion and isLogin are flags that this app's code keeps on the class.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {
	public static boolean isLowVersion = false;
	public static boolean isLogin = false;

	private static Session sActiveSession;

	private SessionState mState = SessionState.CREATED;
	private final List<String> mPermissions = new ArrayList<String>();

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		StatusCallback mCallback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			mCallback = callback;
			return this;
		}

		/**
		 * This stub drops the list, while the SDK's OpenRequest keeps it as the permissions to ask
		 * for at login.
		 */
		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}
	}

	public static class NewPermissionsRequest {
		public NewPermissionsRequest(Activity activity, List<String> permissions) {
		}
	}

	public static class Builder {
		public Builder(Context context) {
		}

		public Session build() {
			return new Session();
		}
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public static void setActiveSession(Session session) {
		sActiveSession = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session();
		setActiveSession(session);
		session.failOpen(callback);
		return session;
	}

	public void openForPublish(OpenRequest request) {
		failOpen(request == null ? null : request.mCallback);
	}

	private void failOpen(final StatusCallback callback) {
		mState = SessionState.CLOSED_LOGIN_FAILED;
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.call(Session.this, mState, new FacebookException("Facebook sign-in is not available"));
				}
			});
		}
	}

	public SessionState getState() {
		return mState;
	}

	public boolean isOpened() {
		return mState.isOpened();
	}

	public boolean isClosed() {
		return mState.isClosed();
	}

	public List<String> getPermissions() {
		return mPermissions;
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not open.");
	}

	public void requestNewReadPermissions(NewPermissionsRequest request) {
		throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not open.");
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * This stub changes only the state, while the SDK also clears the cached token and tells the
	 * session's status callbacks that it closed.
	 */
	public void closeAndClearTokenInformation() {
		mState = SessionState.CLOSED;
	}
}
