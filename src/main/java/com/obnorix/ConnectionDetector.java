/*
 * Keeps a context and hands it to HttpUtils.internetAvailable on each call, returning its answer
 * unchanged.
 */
package com.obnorix;

import android.content.Context;

import com.obnorix.http.HttpUtils;

/**
 * Tells whether the device is online.
 */
public class ConnectionDetector {
	private final Context mContext;

	public ConnectionDetector(Context context) {
		mContext = context;
	}

	public boolean isConnectingToInternet() {
		return HttpUtils.internetAvailable(mContext);
	}
}
