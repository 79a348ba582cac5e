/*
 * Stand-in for the KDDI au Market licence client (not served by any registry). It always refuses:
 * binding reports that no au Market app is installed, and an authorisation answers with an error
 * and no licence.
 */
package com.kddi.market.alml.lib;

import android.content.Context;

import java.util.Map;

public class ALMLClient {
	public static final int RESULT_NOT_INSTALLED = -1;

	public interface IALMLClientCallback {
		void onAuthorizeLicenseResult(int resultCode, String license, String createTime, Map<String, Object> resultInfo);
	}

	public int bind(Context context) {
		return RESULT_NOT_INSTALLED;
	}

	public void authorizeLicense(String packageName, IALMLClientCallback callback, String seed) {
		callback.onAuthorizeLicenseResult(RESULT_NOT_INSTALLED, null, null, null);
	}

	public void unbind() {
	}
}
