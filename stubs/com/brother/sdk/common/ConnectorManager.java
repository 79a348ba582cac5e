/* Stand-in for the Brother print SDK (a printer device, not rebuilt; see BrotherMFCNetworkConnectorDiscovery). */
package com.brother.sdk.common;

public class ConnectorManager {
	public interface OnDiscoverConnectorListener {
		void onDiscover(ConnectorDescriptor descriptor);
	}
}
