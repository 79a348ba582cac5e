/*
 * Application subclass whose startup only runs the default onCreate; it also holds a
 * developer-mode flag set to false and a tag.
 */
package com.obnorix.ui.buyproduct.activities;

import android.annotation.TargetApi;
import android.app.Application;
import android.os.Build;

public class UILApplication extends Application {

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public void onCreate() {
		super.onCreate();
	}

	public final boolean DEVELOPER_MODE = false;
	public static final String TAG = "kiip";

}
