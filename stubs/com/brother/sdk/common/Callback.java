/* Stand-in for the Brother print SDK (a printer device, not rebuilt; see BrotherMFCNetworkConnectorDiscovery). */
package com.brother.sdk.common;

public interface Callback {
	void onNotifyProcessAlive();

	void onUpdateProcessProgress(int percent);
}
