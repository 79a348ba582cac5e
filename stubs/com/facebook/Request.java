/*
 * Stand-in for the Facebook SDK 3.x Request (sign-in service, not rebuilt). No session is ever
 * open, so every request answers with an error response and no data.
 */
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
	private Bundle mParameters = new Bundle();
	private final Callback mCallback;

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		if (parameters != null) mParameters = parameters;
		mCallback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				if (callback != null) callback.onCompleted(null, response);
			}
		});
	}

	public static void executeMeRequestAsync(Session session, GraphUserCallback callback) {
		newMeRequest(session, callback).executeAsync();
	}

	/**
	 * This stub drops the bitmap, so getParameters() stays empty, while the SDK puts the image in
	 * the request's parameters.
	 */
	public static Request newUploadPhotoRequest(Session session, Bitmap image, Callback callback) {
		return new Request(session, "me/photos", null, HttpMethod.POST, callback);
	}

	public Bundle getParameters() {
		return mParameters;
	}

	public void setParameters(Bundle parameters) {
		mParameters = parameters;
	}

	public Response executeAndWait() {
		Response response = new Response("No open Facebook session");
		if (mCallback != null) mCallback.onCompleted(response);
		return response;
	}

	/**
	 * This stub returns nothing, while the SDK returns the RequestAsyncTask it starts.
	 */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				executeAndWait();
			}
		});
	}
}
