/* Stand-in for the Brother print SDK (a printer device, not rebuilt; see BrotherMFCNetworkConnectorDiscovery). */
package com.brother.sdk.network;

import com.brother.sdk.network.wifi.WifiNetworkController;

public class NetworkControllerManager {
	public static WifiNetworkController getWifiNetworkController() {
		return new WifiNetworkController();
	}
}
