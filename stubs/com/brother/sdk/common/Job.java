/* Stand-in for the Brother print SDK (a printer device, not rebuilt; see BrotherMFCNetworkConnectorDiscovery). */
package com.brother.sdk.common;

public abstract class Job {
	public enum JobState {
		SuccessJob, ErrorJob, CancelJob
	}

	private volatile boolean mCancelled;

	public void cancel() {
		mCancelled = true;
	}

	public boolean isCancelled() {
		return mCancelled;
	}
}
