package com.obnorix.sgtk;

import android.app.Activity;
import android.content.SharedPreferences;

import com.obnorix.utils.ContextManager;

/**
 * Tells the store server whether the user is an SGTK member, as SMPSClient does for au users:
 * the flag stored under "is_sgtkuser" in the HomeScreenActivity preferences.
 */
public class SGTKClient {
	private static final String REQNAME_SGTK = "&is_sgtkuser=";

	public static String getSGTKUserReq() {
		boolean isSgtkUser = false;
		if (ContextManager.getContext() != null) {
			SharedPreferences prefs = ContextManager.getContext().getSharedPreferences("HomeScreenActivity", Activity.MODE_PRIVATE);
			isSgtkUser = prefs.getBoolean("is_sgtkuser", false);
		}
		return REQNAME_SGTK + (isSgtkUser ? "1" : "0");
	}
}
