/*
 * Stand-in for the Brother print SDK (a printer device, not rebuilt). No network is searched:
 * discovery reports the printers named in the system property obnorix.brother.printers, as
 * "Model@address" entries separated by commas (none by default). Jobs submitted to them are
 * written to the folder named by obnorix.brother.output (by default brother-print under the
 * temporary folder) and reported as done.
 */
package com.brother.sdk.network.discovery.mfc;

import com.brother.sdk.common.ConnectorDescriptor;
import com.brother.sdk.common.ConnectorManager;

import java.io.File;
import java.util.List;

public class BrotherMFCNetworkConnectorDiscovery {
	public static final String PRINTERS_PROPERTY = "obnorix.brother.printers";
	public static final String OUTPUT_PROPERTY = "obnorix.brother.output";

	public BrotherMFCNetworkConnectorDiscovery(List<String> broadcastAddresses) {
	}

	public void startDiscover(ConnectorManager.OnDiscoverConnectorListener listener) {
		File output = new File(System.getProperty(OUTPUT_PROPERTY,
				new File(System.getProperty("java.io.tmpdir"), "brother-print").getPath()));
		for (String entry : System.getProperty(PRINTERS_PROPERTY, "").split(",")) {
			int at = entry.indexOf('@');
			if (at > 0) {
				listener.onDiscover(new ConnectorDescriptor(entry.substring(0, at).trim(), entry.substring(at + 1).trim(), output));
			}
		}
	}

	public void stopDiscover() {
	}
}
