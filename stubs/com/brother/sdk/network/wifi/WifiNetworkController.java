/* Stand-in for the Brother print SDK (a printer device, not rebuilt; see BrotherMFCNetworkConnectorDiscovery). */
package com.brother.sdk.network.wifi;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class WifiNetworkController {
	public InetAddress getBroadcastAddress() {
		try {
			return InetAddress.getByAddress(new byte[] { (byte) 255, (byte) 255, (byte) 255, (byte) 255 });
		} catch (UnknownHostException e) {
			throw new IllegalStateException(e);
		}
	}
}
