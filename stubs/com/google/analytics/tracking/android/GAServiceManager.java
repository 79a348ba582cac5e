/* Stand-in for Google Analytics v2's GAServiceManager (not served by any registry): dispatches nothing. */
package com.google.analytics.tracking.android;

public class GAServiceManager {
	private static final GAServiceManager INSTANCE = new GAServiceManager();

	public static GAServiceManager getInstance() {
		return INSTANCE;
	}

	public void setDispatchPeriod(int seconds) {
	}
}
