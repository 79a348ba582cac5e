/* Stand-in for the Brother print SDK (a printer device, not rebuilt; see BrotherMFCNetworkConnectorDiscovery). */
package com.brother.sdk;

import android.content.Context;

public class BrotherAndroidLib {
	public static void initialize(Context context) {
	}
}
