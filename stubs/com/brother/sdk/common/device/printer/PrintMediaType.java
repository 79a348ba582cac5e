/* Stand-in for the Brother print SDK (a printer device, not rebuilt; see BrotherMFCNetworkConnectorDiscovery). */
package com.brother.sdk.common.device.printer;

public enum PrintMediaType {
	Plain, Photographic
}
