/* Stand-in for Google Mobile Ads' AdRequest (not served by any registry). */
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public final class AdRequest {
	public static final int ERROR_CODE_INTERNAL_ERROR = 0;
	public static final int ERROR_CODE_INVALID_REQUEST = 1;
	public static final int ERROR_CODE_NETWORK_ERROR = 2;
	public static final int ERROR_CODE_NO_FILL = 3;
	public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";

	final List<Object> networkExtras;

	private AdRequest(Builder builder) {
		networkExtras = builder.networkExtras;
	}

	public static final class Builder {
		private final List<Object> networkExtras = new ArrayList<Object>();

		public Builder addNetworkExtras(Object extras) {
			networkExtras.add(extras);
			return this;
		}

		/**
		 * This stub drops the id, while the real builder records it so that the device is served
		 * test ads.
		 */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest(this);
		}
	}
}
